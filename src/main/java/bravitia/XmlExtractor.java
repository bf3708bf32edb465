package bravitia;

import java.io.CharArrayWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the SAX event handler which extracts the response elements, if the response is valid.
 * The handler recreates the <content> part of the response and makes it available
 * to other components.
 */
public class XmlExtractor extends DefaultHandler {
	private boolean incontents = false;
	private CharArrayWriter textBuffer;
	private String ns="";
	private final String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
	private String sendTime = "";
	private String source ="";
	private String destination = "";
	private String type = "";
	private String docStr = "";
	private String recordCount = "";
	private String recordStart = "";
	private String totalSearchHits = "";
	private String recordDropped = "";
	private String diagnostics = "";
	private String software = "";

	/**
	 * Default constructor. Retrieves response namespace uri from the configuration
	 * properties and creates a shared char array buffer for format recreation.
	 */
	public XmlExtractor() {
		// Only elements in this namespace fill the header fields.
		ns=StaticStuff.getParam("protocolNsURI");
		textBuffer = new CharArrayWriter();
	}

	/**
	 * Settings appropriate for an element whose start tag was seen.
	 */
	public void startElement(String namespaceURI, String localname, String qname, Attributes attributes) throws SAXException {
		// The buffer restarts at every start tag, so only the text after the last opened tag is
		// kept; text that comes before a child element is dropped.
		textBuffer.reset();
		if(namespaceURI.equals(ns)) {
			if(localname.equals("version")) {
				// The first attribute of a version element opens an entry; the end tag completes
				// it as "attr -> text|".
				software+=attributes.getValue(0);
			} else if(localname.equals("diagnostic")) {
				if(attributes.getValue(0)!=null) diagnostics+="code="+attributes.getValue(0)+";";
				if(attributes.getValue(1)!=null) diagnostics+="severity="+attributes.getValue(1)+";";
			} else if(localname.equals("content")) {
			incontents = true;
			}
		}
		// If we are receiving <content>, store all elements which are child of content.
		// And store all the child elements along with their attributes (local names only).
		// Also replace invalid characters.
		if(incontents) {
			if(!localname.equals("content")) {
				String attr = "";
				for(int i = 0;i<attributes.getLength();i++) {
					// Only local names are kept, so attribute namespace prefixes are lost in the
					// rebuilt document.
					attr+=" "+replaceInvalidChar(attributes.getLocalName(i))+"=\""+replaceInvalidChar(attributes.getValue(i))+"\"";
				}
				docStr+="<"+localname+attr+">";
			} else {
				// This is the <content>, store all its attributes by name; a missing one is null.
				recordDropped = attributes.getValue("recordDropped");
				recordCount = attributes.getValue("recordCount");
				recordStart = attributes.getValue("recordStart");
				totalSearchHits = attributes.getValue("totalSearchHits");
			}
		}
	}
	
	/**
	 * Cleanup appropriate for an element whose end tag has been seen. Also
	 * write text and closing tags for the elements inside content.
	 */
	public void endElement(String namespaceURI, String localname, String qname) throws SAXException {
		if(namespaceURI.equals(ns)) {
			if(localname.equals("version")) {
				software+=" -> "+textBuffer.toString();
				software+="|";
			} else if(localname.equals("sendTime")) {
				sendTime = textBuffer.toString();
			} else if(localname.equals("source")) {
				source = textBuffer.toString();
			} else if(localname.equals("destination")) {
				destination = textBuffer.toString();
			} else if(localname.equals("type")) {
				type = textBuffer.toString();
			} else if(localname.equals("diagnostic")) {
				diagnostics+="message="+textBuffer.toString();
				diagnostics+="|";
			} else if(localname.equals("content")) {
				incontents = false;
			}
		}
		// The closing tag of <content> itself is never written, because the branch above has
		// already cleared the flag. Elements outside the protocol namespace are still copied
		// while inside content.
		if(incontents && !localname.equals("content")) {
			// The text is written just before the closing tag, so the rebuilt document keeps leaf
			// text only.
			docStr+= replaceInvalidChar(textBuffer.toString()) + "</"+localname+">\r\n";
			textBuffer.reset();
		}

	}

	/**
	 * Gather characters as indicated.
	 */
	public void characters(char[] buffer, int start, int length) {
		textBuffer.write(buffer, start, length);
	}

	/**
	 * Report an XML parsing error.
	 */
	protected void report(SAXException exception) {
		System.out.println(exception.getMessage());
	}

	public void warning(SAXParseException exception) {
		report(exception);
	}

	public void error(SAXParseException exception) {
		report(exception);
	}

	/**
	 * Returns recreated <content> as a string.
	 */
	protected String getDocStr() {
		// The XML header is added only when some content was rebuilt, so an empty result stays
		// empty.
		if(docStr!=""){
			return xmlHeader + docStr;
		}else {
			return docStr;
		}
	}
	
	/**
	 * Returns -1 when the attribute is missing or empty.
	 */
	protected int getRecordCountValue() {
		if(recordCount!=null && recordCount.length()>0){
			return Integer.parseInt(recordCount);
		}else {
			return -1;
		}
	}
	
	protected int getRecordStartValue() {
		if(recordStart!=null && recordStart.length()>0){
			return Integer.parseInt(recordStart);
		}else {
			return -1;
		}
	}
	
	protected int getRecordDroppedValue() {
		if(recordDropped!=null && recordDropped.length()>0){
			return Integer.parseInt(recordDropped);
		}else {
			return -1;
		}
	}

	protected int getTotalSearchHitsValue() {
		if(totalSearchHits!=null && totalSearchHits.length()>0){
			return Integer.parseInt(totalSearchHits);
		}else {
			return -1;
		}
	}

	protected String getFailureState() {
		// A document with no rebuilt content counts as failed.
		if(docStr!=""){
			return "ok";
		}else {
			return "failed";
		}
	}
	
	protected String getFailureMessage() {
		if(docStr!=""){
			return "";
		}else {
			return "Protocol document is valid but does not have any <content>.";
		}
	}
	
	protected String getSoftware() {
		if(software!="") {
			// Each entry ends with "|", so cutting at the last one removes only the trailing
			// separator; "a -> 1|b -> 2|" gives "a -> 1|b -> 2".
			int lastIndex = software.lastIndexOf("|");
			return software.substring(0, lastIndex);
		}else {
			return software;
		}
	}
	
	protected String getSendTime() {
		return sendTime;
	}	
	
	protected String getSource() {
		return source;
	}

	protected String getDestination() {
		return destination;
	}
	
	protected String getType() {
		return type;
	}
	
	protected String getDiagnostics() {
		if(diagnostics!="") {
			// Diagnostics end with "|" after each message, which is cut in the same way.
			int lastIndex = diagnostics.lastIndexOf("|");
			return diagnostics.substring(0, lastIndex);
		}else {
			return diagnostics;
		}
	}
	
	
	/**
	 * Replace any characters which are invalid for an XML format 
	 */	
	private String replaceInvalidChar(String givenString) {
		 // Ampersands must be escaped first, or the "&" in entities added by later steps would be
		 // escaped again; "<" gives "&lt;", not "&amp;lt;".
		 givenString = givenString.replaceAll("&", "&amp;");
		 givenString = givenString.replaceAll(">", "&gt;");
		 givenString = givenString.replaceAll("<", "&lt;");
		 givenString = givenString.replaceAll("'", "&apos;"); 
		 givenString = givenString.replaceAll("\"", "&quot;");
        return givenString;
    }
	
	


}
