/*
 * Sends one query as an HTTP POST on its own thread and parses the XML reply with a SAX parser
 * whose content and error handler is an XmlExtractor. The extracted header values and document are
 * packed into a Response and handed to the UnitRequest through callBackHandler together with this
 * thread's number. Handled failures (bad URL, HTTP status of 300 or more, parse errors, I/O or
 * module errors, interruption) produce a Response with an empty document, -1 for all four counts,
 * a state of "failed" or "timeout" and a message.
 */
package bravitia;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xerces.parsers.SAXParser;
import org.jdom.Namespace;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PosterThread extends Thread
{
	/**
	 * Passed straight to the parser's schema-validation feature in run.
	 */
	private  boolean validation;
    private String urlStr;
    private URL url;
    private String cgiScriptPath;
    private String theQuery;
    /**
     * Receives exactly one callBackHandler call for each outcome that run catches or produces.
     */
    private UnitRequest callBack;
    /**
     * Index passed back with every callback so the receiver can tell which thread's Response it is
     * getting.
     */
    private int iAmNumber;
    private int timeout;
    private Namespace ns;
    
	/**
	 * All fields are set here and never changed, so the thread should be started only after
	 * construction.
	 */
	public PosterThread(int n, String urlStr, String cgiScriptPath, String theQuery, int timeout, boolean validation, UnitRequest callBack)
    {
        this.urlStr = urlStr;
        try {
            // On a malformed URL the error is printed, url stays null and run reports the failure.
            this.url = new URL(urlStr);
        } catch (MalformedURLException e) {
            System.out.println("URL seems to be malformed ("+urlStr+").");
            e.printStackTrace();
        }
        this.cgiScriptPath = cgiScriptPath;
        this.theQuery = theQuery;
        this.callBack = callBack;
        this.iAmNumber = n;
        this.timeout = timeout;
        this.validation = validation;
        // The cookie policy handler is a static, process-wide setting of the HTTP library, so this
        // call affects every connection, not only this thread's.
        CookieModule.setCookiePolicyHandler(null);
        ns = Namespace.getNamespace(StaticStuff.getParam("protocolNsURI"));
    }

    public String getUrlStr() { 
        return urlStr; 
    }
    
    public String getCGIScriptPath() { 
        return cgiScriptPath; 
    }
       
    public int getThreadNumber() {
        return iAmNumber;
    }

    /** The run method performs the HTTP POST. In case of error (such as a connectivity 
     * problem), the run method fills the necessary fields in the Response object by
     * hand --its xml response document field is an empty string and its failureState
     * is set to "failed". */
    public void run()
    {
	try {
		// MalformedURLException is an IOException, so a URL that failed to parse in the
		// constructor ends up in the IOException handler and yields a "failed" Response.
		if (url == null) throw new MalformedURLException("URL seems to be malformed ("+urlStr+").");
		HTTPConnection con = new HTTPConnection(url);
		con.setTimeout(timeout);
		NVPair [] queryData = new NVPair[1];
		// The whole query travels as a single name/value pair named "query" in the POST body.
		queryData[0]= new NVPair("query", this.theQuery);
		HTTPResponse rsp = con.Post(this.cgiScriptPath,queryData);
  
		// Status codes from 300 up, redirects included, count as failures; the server's reason
		// line becomes the failure message.
		if( rsp.getStatusCode() >= 300) {
                        Response response = new Response(this.theQuery, this.urlStr, this.cgiScriptPath, "", -1, -1, -1, -1, "failed", rsp.getReasonLine(), "", "", "", "", "", "");
                        this.callBack.callBackHandler(this.iAmNumber, response);
                } else {
                    InputStream in = rsp.getInputStream();
                    // The interruption flag is checked only once, after the response stream is
                    // obtained; an interruption at that point skips parsing and reports "timeout".
                    if (!this.isInterrupted()) {
                                try {
                                    InputSource ins = new InputSource(in);
                                    XMLReader xrp = new SAXParser();
                                    // Schema validation follows the responseValidation setting; its
                                    // messages go to the error handler, which is the extractor itself.
                                    xrp.setFeature("http://apache.org/xml/features/validation/schema", validation);
                                    xrp.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
                                    // the response comes from a remote source: do not resolve external entities
                                    xrp.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                    xrp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                    XmlExtractor xe = new XmlExtractor();
                                    xrp.setContentHandler(xe);
                                    xrp.setErrorHandler(xe);
                                    xrp.parse(ins);
                                    // The extractor's getters are read only after parse returns,
                                    // so these values describe the complete reply; the document
                                    // string and counts come from the reply, not from this
                                    // request.
                                    String docStr = xe.getDocStr();
                                    int recordCountValue = xe.getRecordCountValue();
                                    int recordStartValue = xe.getRecordStartValue();
                                    int recordDroppedValue = xe.getRecordDroppedValue();
                                    int totalSearchHitsValue = xe.getTotalSearchHitsValue();
                                    String failureStat = xe.getFailureState();
                                    String failureMessage = xe.getFailureMessage();
                                    String software = xe.getSoftware();
                                    String sendTime = xe.getSendTime();
                                    String source = xe.getSource();
                                    String destination = xe.getDestination();
                                    String type = xe.getType();
                                    String diagnostics = xe.getDiagnostics();
                                    Response response = new Response(this.theQuery, this.urlStr, this.cgiScriptPath, docStr, recordCountValue, recordStartValue, recordDroppedValue, totalSearchHitsValue, failureStat, failureMessage, software, sendTime, source, destination, type, diagnostics);
                                    this.callBack.callBackHandler(this.iAmNumber, response);
                                } catch (SAXException saxe) {
                                    Response response = new Response(this.theQuery, this.urlStr, this.cgiScriptPath, "", -1, -1, -1, -1, "failed", saxe.getMessage(), "", "", "", "", "", "");
                                    this.callBack.callBackHandler(this.iAmNumber, response);
                                } catch (Exception e) {
                                    Response response = new Response(this.theQuery, this.urlStr, this.cgiScriptPath, "", -1, -1, -1, -1, "failed", e.toString(), "", "", "", "", "", "");
                                    this.callBack.callBackHandler(this.iAmNumber, response);
                                }
                    } else {
                        Response response = new Response(this.theQuery, this.urlStr, this.cgiScriptPath, "", -1, -1, -1, -1, "timeout", "application timeout", "", "", "", "", "", "");
                        this.callBack.callBackHandler(this.iAmNumber, response);
                    }
                }
    } catch (IOException ioe) {
            Response response = new Response(this.theQuery, this.urlStr, this.cgiScriptPath, "", -1, -1, -1, -1, "failed", ioe.toString(), "", "", "", "", "", "");
            this.callBack.callBackHandler(this.iAmNumber, response);
    } catch (ModuleException me) {
            Response response = new Response(this.theQuery, this.urlStr, this.cgiScriptPath, "", -1, -1, -1, -1, "failed", me.toString(), "", "", "", "", "", "");
            this.callBack.callBackHandler(this.iAmNumber, response);
    }
    }
 }
