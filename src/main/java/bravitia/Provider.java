package bravitia;

/** This class is for bundling a url string and a cgi script path string. Instances of this
 * class are used for defining data structures that represent routes to XML-generating 
 * internet sources. */
public class Provider
{
        /**
         * Both values are kept as given; no check is made that they form a reachable address.
         */
        private String urlString;
        private String cgiScriptPath;

        public Provider(String urlString, String cgiScriptPath)
        {
                this.urlString = urlString;
                this.cgiScriptPath = cgiScriptPath;
        }

        public String getUrlString()
        {
                return this.urlString;
        }

        public String getCGIScriptPath()
        {
                return this.cgiScriptPath;
        }
}
