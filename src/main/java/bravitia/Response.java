package bravitia;

/**
 * Holds one provider reply to a protocol query, plus timing and the search paging figures for read
 * and search operations.
 */
public class Response {

	private String protocolQuery;
	private String url;
	private String cgiScriptPath;
	private String status;
	private String message;
	/**
	 * timeNeeded is not set by the constructor, so it stays 0 until setTimeNeeded is called.
	 */
	private int timeNeeded;
		
	// subsequently the fields which are only needed by read and search operations	
	private String content;
	private int recordCount;
	private int recordStart;
	private int recordDropped;
	private int totalSearchHits;
	private String provSoftware;
	private String sendTime;
	private String source;
	private String destination;
	private String type;
	private String diagnostics;
	
	
	
	// constructor, just to make sure the status value is correct
	public Response(String protocolQuery, String url, String cgiScriptPath, String content, int recordCount, int recordStart, int recordDropped, int totalSearchHits,
			String status, String message, String provSoftware, String sendTime, String source, String destination, String type, String diagnostics) {
		// The status must be exactly "ok", "failed" or "timeout", compared case-sensitively; any
		// other value throws before a field is set, and a null status throws a
		// NullPointerException from equals.
		if (!(status.equals("ok") || status.equals("failed") || status.equals("timeout"))) {
			throw new IllegalArgumentException("'"+status+"'"+" is not a valid status. Use 'ok', 'failed', or 'timeout' instead");
		} else {
			this.protocolQuery = protocolQuery;
			this.status = status;
			this.url = url;
			this.cgiScriptPath = cgiScriptPath;
			
			this.content = content;
			this.recordCount = recordCount;
			this.recordStart = recordStart;
			this.recordDropped = recordDropped;
			this.totalSearchHits = totalSearchHits;
			this.message = message;
			this.provSoftware = provSoftware;
			this.sendTime = sendTime;
			this.source = source;
			this.destination = destination;
			this.type = type;
			this.diagnostics = diagnostics;
		}
	}
	
	
	/**
	* Method for:
	* getting the query which the object was based on
	*
	* @return protocolQuery query from which the response is only
	*/
	public String getProtocolQuery() {
		return this.protocolQuery;
	}
	
	
	/**
	* Method for:
	* getting the provided URL
	*
	* @return url= URL of the provider for which this object is the response
	*/
	public String getURL() {
		return this.url;
	}

	
	/**
	* Method for:
	* getting the provided CGI script
	*
	* @return path= CGI script name of the provider
	*/
	public String getCGIScriptPath() {
		return this.cgiScriptPath;
	}
	
	
	/**
	* Method for:
	* getting the status of the response
	*
	* @return status= current status of the object (ok, failed or timeout)
	*/
	public String getStatus() {
		return this.status;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public int getTimeNeeded() {
		return this.timeNeeded;
	}
	
	/**
	* Method for:
	* getting the content of the response
	*
	* @return content= the content of the xml tags within the response xml
	*/
	public String getContent() {
		// The header prefix here contains "\r\n", as XmlExtractor writes it.
		String startString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<DataSets ";
		String correctStartString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<DataSets xmlns";
		int stringlength = startString.length();
		// Content that already starts with the full header, or does not start with a <DataSets
		// tag, is returned unchanged; a null content throws a NullPointerException here.
		if (this.content.startsWith(correctStartString) || !this.content.startsWith(startString)) {
			return this.content;
		} else {
			// Otherwise the <DataSets start tag lost its "xmlns": startString is replaced by the full
			// header.
			return correctStartString + this.content.substring(stringlength);
		}
	}
	
	
	/**
	* Method for:
	* getting the number of records contained in the response content
	*
	* @return recordCount= number of records passed by the respond on the search
	*/
	public int getRecordCount() {
		return this.recordCount;
	}
	
	
	/**
	* Method for:
	* getting the number of the first record contained in the response content
	*
	* @return recordStart= start number for the record retrieval
	*/
	public int getRecordStart() {
		return this.recordStart;
	}
	
	
	/**
	* Method for:
	* getting the number of the first record which is dropped from the search operation
	*
	* @return recordDropped= number of the record which is dropped
	*/
	public int getRecordDropped() {
		return this.recordDropped;
	}
	
	public int getTotalSearchHits() {
		return this.totalSearchHits;
	}
		
	public String getProvSoftware() {
		return this.provSoftware;
	}
	
	public String getSendTime() {
		return this.sendTime;
	}
	
	public String getSource() {
		return this.source;
	}
	
	public String getDestination() {
		return this.destination;
	}
	
	public String getType() {
		return this.type;
	}
	
	public String getDiagnostics() {
		return this.diagnostics;
	}
	
	/**
	* Method for:
	* setting the value of the query which the response is based on
	*
	* @param protocolQuery query which the response is only based on
	*/
	public void setProtocolQuery(String protocolQuery) {
		this.protocolQuery = protocolQuery;
	}
	
	/**
	* Method for:
	* setting the value of the timeNeeded of the loading operation
	*
	* @param timeNeeded time needed for the loading operation
	*/
	public void setTimeNeeded(int timeNeeded) {
		this.timeNeeded = timeNeeded;
	}
	
	
	/**
	* Method for:
	* setting the value of a response to a protocol request
	*
	* @param content string representing the content tags of the response (see @getContent)
	*/
	public void setContent(String content) {
		this.content = content;
	}
	
	
	/**
	* Method for:
	* setting the number of records contained in the response content
	*
	* @param recordCount= number of records passed by the respond on the search
	*/
	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}
	
	
	/**
	* Method for:
	* setting the number of the first record contained in the response content
	*
	* @param recordStart number at which a search resume is possible
	*/
	public void setRecordStart(int recordStart) {
		this.recordStart = recordStart;
	}
	
	
	/**
	* Method for:
	* setting the number of the first record which is blocked at the search operation
	*
	* @param recordDropped= number of the record which is dropped
	*/
	public void setRecordDropped(int recordDropped) {
		this.recordDropped = recordDropped;
	}
	
	public void setTotalSearchHits(int totalSearchHits) {
		this.totalSearchHits = totalSearchHits;
	}
		
	public void setProvSoftware(String provSoftware) {
		this.provSoftware = provSoftware;
	}
	
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	public void setDestination(String destination) {
		this.destination = destination;
	}
	
	/**
	 * setting the type; only scan, search or capabilities are accepted
	 * @param type
	 */
	public void setType(String type) {
		// Only "scan", "search" and "capabilities" are accepted, compared case-sensitively; the
		// constructor does not check its type argument against these values.
		if (!(type.equals("scan") || type.equals("search") || type.equals("capabilities"))) {
			throw new IllegalArgumentException(type+" is a wrong parameter for method setType in response object. Use scan, search, or capabilities instead");
		}
		this.type = type;
	}
	
	
	public void setDiagnostics(String diagnostics) {
		this.diagnostics = diagnostics;
	}
		
	/**
	* Method for:
	* writing the whole content of the object on STDOUT
	*
	*/
	public void response2Screen() {
		
		System.out.println("url:\t\t\t"+url);
		System.out.println("path:\t\t\t"+cgiScriptPath);
		System.out.println("status:\t\t\t"+status);
		System.out.println("message:\t\t\t"+this.message);
		System.out.println("time needed:\t\t"+this.timeNeeded);
		// For any status other than "ok", only the url, path, status, message and time lines are
		// printed before the separator.
		if (status.equals("ok")) {
			System.out.println("type:\t\t\t"+this.type);
			System.out.println("provider software:\t"+this.provSoftware);
			System.out.println("send time:\t\t"+this.sendTime);
			System.out.println("source:\t\t\t"+this.source);
			System.out.println("destination:\t\t"+this.destination);
			System.out.println("diagnostics:\t\t"+this.diagnostics);
			System.out.println("total search hits:\t"+this.totalSearchHits);
			System.out.println("record start:\t\t"+this.recordStart);
			System.out.println("record count:\t\t"+recordCount);
			System.out.println("records dropped:\t\t"+this.recordDropped);
			System.out.println();
			System.out.println(content);
		}
		System.out.println("------------------------------------------------------");
	}
	
	// writes all fields on STDOUT, whatever the status is
	public void rawResponse2Screen() {
		
		System.out.println("url:\t\t\t"+url);
		System.out.println("path:\t\t\t"+cgiScriptPath);
		System.out.println("status:\t\t\t"+status);
		System.out.println("message:\t\t\t"+this.message);
		System.out.println("time needed:\t\t"+this.timeNeeded);
		System.out.println("type:\t\t\t"+this.type);
		System.out.println("provider software:\t"+this.provSoftware);
		System.out.println("send time:\t\t"+this.sendTime);
		System.out.println("source:\t\t\t"+this.source);
		System.out.println("destination:\t\t"+this.destination);
		System.out.println("diagnostics:\t\t"+this.diagnostics);
		System.out.println("total search hits:\t"+this.totalSearchHits);
		System.out.println("record start:\t\t"+this.recordStart);
		System.out.println("record count:\t\t"+recordCount);
		System.out.println("records dropped:\t\t"+this.recordDropped);
		System.out.println();
		System.out.println(content);
		System.out.println("------------------------------------------------------");
		
	}
	
	/**
	* Method for:
	* creating a HTML output string containing the result fields
	*
	* @return result content string while a:b represents content of a and b, br means line break
	*/
	public String response2HTML() {
		// Field values are HTML-escaped, so markup in content or in the messages shows as text.
		StringBuffer result = new StringBuffer();
		result.append("url: "+html(url)+"<br>");
		result.append("path: "+html(cgiScriptPath)+"<br>");
		result.append("status: "+status+"<br>");
		result.append("message: "+html(message)+"<br>");
		result.append("time needed: "+timeNeeded+"<br>");
		// Outside the "ok" case, the HTML holds only the url, path, status, message and time
		// values.
		if (status.equals("ok")) {
			result.append("type: "+html(type)+"<br>");
			result.append("provider software: "+html(provSoftware)+"<br>");
			result.append("send time: "+html(sendTime)+"<br>");
			result.append("source: "+html(source)+"<br>");
			result.append("destination: "+html(destination)+"<br>");
			result.append("diagnostics: "+html(diagnostics)+"<br>");
			result.append("<br>");
			// This check always holds here, because the enclosing block already requires an "ok"
			// status.
			if (status.equals("ok")) {
				result.append(html(content)+"<br><br>");
			}
		}
		return result.toString();
	}

	// escapes a value for HTML text; null gives "null", as in plain concatenation
	private static String html(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
