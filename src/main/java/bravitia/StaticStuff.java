package bravitia;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/* 
 * static helper methods
 * 
 */


public class StaticStuff {
	
	/** 
	 * Prints the List of responses received from providers to screen
	 * 
	 * @param resultList
	 * 			form: List of Response
	 */			
	public static void results2Screen(List resultList) {
		// The list is locked while iterating because UnitRequest fills a synchronizedList from
		// several threads, and that wrapper does not lock iterators itself.
		synchronized (resultList) {
			Iterator i = resultList.iterator();
			int j = 1;
			while (i.hasNext()) {
				System.out.println("Count: " + j++);
				Response r = (Response)i.next();
				r.rawResponse2Screen();	
				}
		}
	}
	
	
	/** 
	 * Formats the List of responses received from providers as a string
	 * 
	 * @param resultList 
	 * 			form: List of Response
	 * @return resultList as String
	 */			
	public static String createEmailContent(List resultList) {
		StringBuffer sb = new StringBuffer();
		synchronized (resultList) {
			Iterator i = resultList.iterator();
			int j = 1;
			sb.append("This document represents the list of responses belonging to the query ");
			sb.append("you sent at ");
			// The time the content is built is what the header reports as the query time.
			sb.append(StaticStuff.getDateAndTime());
			sb.append(" to the BioCASE system. Please note that the list might contain failed " +
							  "and timeouted responses.\n");
			
			while (i.hasNext()) {
				Response r = (Response)i.next();
				sb.append("____________________________________________________________\n");
				sb.append("your query:\n");
				sb.append(r.getProtocolQuery());
				sb.append("\n");
				sb.append("------------------------------------------------------------\n");
				sb.append("count: " + j++ + "\n");		
				sb.append("url: " + r.getURL() + "\n");
				sb.append("cgiscript: " + r.getCGIScriptPath() + "\n");
				sb.append("status: " + r.getStatus() + "\n");
				sb.append("message: " + r.getMessage() + "\n");
				sb.append("time needed: " + r.getTimeNeeded() + "\n");
				sb.append("type: " + r.getType() + "\n");
				sb.append("provider software: " + r.getProvSoftware() + "\n");
				sb.append("send time: " + r.getSendTime() + "\n");
				sb.append("source: " + r.getSource() + "\n");
				sb.append("destination: " + r.getDestination() + "\n");
				sb.append("diagnostics: " + r.getDiagnostics() + "\n");
				sb.append("totalSearchHits: " + r.getTotalSearchHits() + "\n");
				sb.append("recordCount: " + r.getRecordCount() + "\n");
				sb.append("recordStart: " + r.getRecordStart() + "\n");
				sb.append("recordsDropped: " + r.getRecordDropped() + "\n\n");
				sb.append(r.getContent() + "\n\n");	
				}
		}
		
		return sb.toString();
	}


	/** 
	 * Queries parameters needed to process a query and returns them as String
	 * @param pName
	 * 			form: String
	 * @return config parameter corresponding to pName, in string form 
	 */
	public static String getParam(String pName) {
		// Stays "" when the file cannot be read or an element is missing. A missing element makes
		// getChild return null, and the resulting NullPointerException ends in the catch below.
		String result = "";
		String[] validParam = {"protocolNsName", "protocolNsURI", "protocolNsLocation",
							   "requestFormatURI", "responseFormatURI", "responseValidation", 
							   "typeChecking", "queryConceptFile", "operatorsFile", 
							   "xsiNsName", "xsiNsURI", "protocolVersion", "thisIP", "emailHost",
							   "emailSender", "emailSubject"};
		
		// Names outside validParam throw IllegalArgumentException before the file is opened.
		boolean isCorrect = false;
				for(int i = 0; i < validParam.length; i++) {
					if(validParam[i].equals(pName)) {
						isCorrect = true;
					}
				}
		
		if(isCorrect) { 
			try {
					SAXBuilder builder = new SAXBuilder();
					// The configuration file is parsed again on every call, so edits take effect
					// without a restart.
					Document conf = builder.build(new File(getApplicationHome() + 
																		 "configuration.xml"));
					Element confRoot = conf.getRootElement();
					
					if(pName.equals("protocolVersion")) {
						result = confRoot.getChild("protocolVersion").getText();
					}
					if(pName.equals("thisIP")) {
						result = confRoot.getChild("thisIP").getText();
					}
					if(pName.equals("requestFormatURI")) { 
						result = confRoot.getChild("requestFormatURI").getText();
					}
					if(pName.equals("responseFormatURI")) {
						result = confRoot.getChild("responseFormatURI").getText();
					}
					if(pName.equals("responseValidation")) {
						result = confRoot.getChild("responseValidation").getText();
					}
					if(pName.equals("typeChecking")) {
						result = confRoot.getChild("typeChecking").getText();
					}
					if(pName.equals("queryConceptFile")) {
						result = confRoot.getChild("queryConceptFile").getText();
					}
					if(pName.equals("operatorsFile")) {
						result = confRoot.getChild("operatorsFile").getText();
					}
					if(pName.equals("protocolNsName")) {
						result = confRoot.getChild("protocolNs").getChild("name").getText();
					}
					if(pName.equals("protocolNsURI")) {
						result = confRoot.getChild("protocolNs").getChild("uri").getText();
					}
					if(pName.equals("protocolNsLocation")) {
						result = confRoot.getChild("protocolNs").getChild("location").getText();
					}
					if(pName.equals("xsiNsName")) {
						result = confRoot.getChild("xsiNs").getChild("name").getText();
					}
					if(pName.equals("xsiNsURI")) {
						result = confRoot.getChild("xsiNs").getChild("uri").getText();
					}
					if(pName.equals("emailHost")) {
						result = confRoot.getChild("emailConf").getChild("host").getText();
					}
					if(pName.equals("emailSender")) {
						result = confRoot.getChild("emailConf").getChild("sender").getText();
					}
					if(pName.equals("emailSubject")) {
						result = confRoot.getChild("emailConf").getChild("subject").getText();
					}
			} catch(Exception e) {
					e.printStackTrace();
					System.out.println("Exception when trying to read configuration file");
			} 
			
			return result;
		} else {
			throw new IllegalArgumentException(pName + 
					" is not a valid parameter.");
		} 
	}//end getParam()

	  
	/** 
	 * used to translate a short query concept name from the query concept file 
	 * @param shortName
	 * 				form: String
	 * @return protocol path corresponding to shortName, in string form 
	 */			 
	public static String getQueryConcept(String shortName) {
			
		String result = "";
		String conceptFileName = getParam("queryConceptFile");
			
		try {
			SAXBuilder builder = new SAXBuilder();
			Document concepts = builder.build(
					new File(getApplicationHome() + conceptFileName));
			Element conceptsRoot = concepts.getRootElement();
			if(conceptsRoot.getChildren("queryConcept") != null) {
				List conceptList = conceptsRoot.getChildren("queryConcept");
				Iterator i = conceptList.iterator();
				boolean found = false;
				// Stops at the first match, so with duplicate short names the first entry wins.
				while(!found && i.hasNext()) {
					Element oneConcept = (Element)i.next();
					if(oneConcept.getChild("shortName").getText()
																 .equals(shortName)) {
						found = true;
						result = oneConcept.getChild("path").getText();
					}
				}
				// This exception is thrown inside the try and caught below, so callers never see
				// it. An unknown shortName only prints a stack trace and the method returns "".
				if(!found) {
					throw new IllegalArgumentException(shortName +
						" not listed in query concept configuration file");
				}
			} 
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("Exception when trying to read " + shortName + 
																		 " from query concept file");
		}
		
		return result;
	}
			
			
	/** 
	 * read the value of the type attribute of the queryConcept element 
	 * @param concept
	 * 				form: String
	 * @return the value of the type attribute of concept, in string form 
	 */						 
	public static String getQueryConceptType(String concept) {
		String result = "";
		String conceptFileName = getParam("queryConceptFile");
			
		try {
			SAXBuilder builder = new SAXBuilder();
			Document concepts = builder.build(
					new File(getApplicationHome() + conceptFileName));
			Element conceptsRoot = concepts.getRootElement();
			if(conceptsRoot.getChildren("queryConcept") != null) {
				List conceptList = conceptsRoot.getChildren("queryConcept");
				Iterator i = conceptList.iterator();
				boolean found = false;
				while(!found && i.hasNext()) {
					Element oneConcept = (Element)i.next();
					if(oneConcept.getChild("path").getText()
																 .equals(concept)) {
						found = true;
						// Null if the matching concept has no type attribute.
						result = oneConcept.getAttributeValue("type");
					}
				}
				// As above, an unknown path is caught below and "" is returned.
				if(!found) {
					throw new IllegalArgumentException(concept +
						" not listed in query concept configuration file");
				}
			} 
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("Exception when trying to read type attribute of " 
								+ concept + " from query concept file");
		}
			
		return result;
	}


	/** 
	 * checks whether the operator supports the given type
	 * @param op
	 * 				form: String
	 * @param type
	 * 				form: String
	 * @return true if type is listed for the operator in the operators file
	 */						
	public static boolean matchOpType(String op, String type) {
		String opFileName = getParam("operatorsFile");
		boolean result = false;
			
		try {
			SAXBuilder builder = new SAXBuilder();
			Document operators = builder.build(
					new File(getApplicationHome() + opFileName));
			Element operatorsRoot = operators.getRootElement();
			if(operatorsRoot.getChildren("operator") != null) {
				List operatorList = operatorsRoot.getChildren("operator");
				Iterator i = operatorList.iterator();
				boolean found = false;
				while(!found && i.hasNext()) {
					Element oneOperator = (Element)i.next();
					if(oneOperator.getAttributeValue("short")
																 .equals(op)) {
						found = true;
						// An operator listed with no type elements never matches any type.
						List typeList = oneOperator.getChildren("type");
						Iterator j = typeList.iterator();
						while(j.hasNext()) {
							Element oneType = (Element)j.next();
						/* if type present in configuration file, then we have a match */
							if(oneType.getText().equals(type)) {
								result = true;
							} 
						}
					}
				}
				// As above, an unknown op is caught below and the method returns false.
				if(!found) {
					throw new IllegalArgumentException(op +
						" not listed in query concept configuration file");
				}
			} 
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("Exception when trying to read type attribute of " 
								+ op + " from query concept file");
		}
			
		return result;
	}
	
	
	/** 
	 * prints time in secs to screen for debugging
	 * @param marker
	 * 				label for timer
	 */							
	public static void debugTimer(String marker) {
		// Whole seconds since the epoch, so differences between markers are only accurate to a
		// second.
		System.out.println(marker + ": " + (System.currentTimeMillis()/1000));
	}
		
	/** 
	 * get current date 
	 * 
	 * @return Date as String: yyyy-MM-dd'T'HH:mm:ss followed by the time zone offset
	 */		
	public static String getDateAndTime() {
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String result = sdf.format(now);
		
		//now add time zone offset, daylight saving time included
		int time = TimeZone.getDefault().getOffset(now.getTime());
		int secs = time / 1000;
		int minutes = secs / 60;
		int hours = minutes / 60;
		
		if(time >= 0) {
			result += "+";
		} else {
			result += "-";
		}
		// Pads single-digit hours to two digits, so 5 becomes "05" and -5 becomes "-05".
		if(hours >= -9 && hours <= 9) {
			result += "0";
		}
		
		int restMinutes = Math.abs(minutes % 60);
		result += Math.abs(hours) + (restMinutes < 10 ? ":0" : ":") + restMinutes;
		
		return result;
	}
	
	private static String timeOfTheDay() {
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return sdf.format(now);
	}
	
	/** 
	 * Writes information about query responses to file
	 * @param resultList
	 * 				form: List of Response
	 */		
	public static void response2Log(List resultList) {
		String pathAndFile = getApplicationHome() + getLogFileName();
		
		try {
			File f = new File(pathAndFile);
			// true appends, so repeated calls on the same day add to one file. If the log
			// directory is missing, FileWriter throws and nothing is written.
			PrintWriter out = new PrintWriter(new FileWriter(f, true));
		
			synchronized (resultList) {
				Iterator i = resultList.iterator();
				while (i.hasNext()) {
					Response r = (Response)i.next();
					String oneMessage = r.getURL() + "\t" +
										r.getCGIScriptPath() + "\t" +
										timeOfTheDay() + "\t" +
					    				r.getMessage() + "\t" +
					    				r.getTimeNeeded() + "\t" +
					    				r.getProtocolQuery().toString();

					out.println(oneMessage);
				}
			}
			out.close();
		} catch(Exception e) {
			System.out.println("Exception when writing to file " + pathAndFile);
			e.printStackTrace();
		}
	}
	
	
	/** 
	 * Writes information about failed query responses to file
	 * @param resultList
	 * 				form: List of Response
	 */	
	public static void failures2Log(List resultList) {
		
		String pathAndFile = getApplicationHome() + getLogFileName();
		
		try {
			File f = new File(pathAndFile);
			PrintWriter out = new PrintWriter(new FileWriter(f, true));
			
			synchronized (resultList) {
				Iterator i = resultList.iterator();
				while (i.hasNext()) {
					Response r = (Response)i.next();
					// Only the exact string "ok" counts as success; any other status is logged.
					if (!r.getStatus().equals("ok")) {
						String oneMessage = r.getURL() + "\t" +
											r.getCGIScriptPath() + "\t" +
											timeOfTheDay() + "\t" +
											r.getMessage() + "\t" +
											r.getTimeNeeded();
						out.println(oneMessage);
						}				
					}
			}
			out.close();
		} catch(Exception e) {
			System.out.println("Exception when writing to file " + pathAndFile);
			e.printStackTrace();
		}
	}//end failures2Log()
	
	
	/** 
	 * Assembles log file name 
	 * 
	 * @return log file name with date
	 */	
	private static String getLogFileName() {
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// One log file per calendar day, named log/uloaderyyyy-MM-dd.log under the application
		// home.
		return "log/uloader" + sdf.format(now) + ".log";
	}
	
	/** 
	 * Gets application path
	 * 
	 * @return application Home path
	 */		
	public static String getApplicationHome() {
		String separator = System.getProperty("file.separator");
		String OS = System.getProperty("os.name").toLowerCase();
		String result;
		
		/* no own folder under user.home if os = win9x */
		if(OS.indexOf("windows 9") > -1) {
			result = "C:" + separator + "bravitia" + separator;
		} else {
			String userHome = System.getProperty("user.home");
			result = userHome + separator + "bravitia" + separator;
		}
	    return result;
	}
	
	
	/** 
	 * Divides full url into 2 parts.
	 * 
	 * @param urlStr
	 * 			url in String form
	 * @return path/CGIscript part of the url in String form
	 */		
	public static String url2cgiPath(String urlStr) {
		String result = "";
		
		try {
			URL u = new URL(urlStr);
			result = u.getFile();
		}
		catch (MalformedURLException e) {
			System.out.println("Exception when trying to create url object from " +
					urlStr);
			e.printStackTrace();
		}
		
		
		return result;
	}

	
	/** 
	 * Divides full url into 2 parts.
	 * 
	 * @param urlStr
	 * 			url in String form
	 * @return host and port part of the url in String form
	 */		
	public static String url2hostAndPort(String urlStr) {
		String result = "";
		
		try {
			URL u = new URL(urlStr);
			result = "http://" + u.getHost();
			if(u.getPort() != -1) {
				result = result + ":" + u.getPort();
			}
			
			
		}
		catch (MalformedURLException e) {
			System.out.println("Exception when trying to create url object from " +
					urlStr);
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	/** 
	 * Checks whether the whole string is an email address in the form of
	 * local-name@(sub-)domain-name.
	 * 
	 * @param arg
	 *       string to be matched
	 * @return if match return true, otherwise false 
	 */
	public static boolean isEmailAdr(String arg) {
		
		// both parts of an email: one or more word chars, dots or hyphens
		
		String re = "[\\w\\.\\-]+\\@[\\w\\.\\-]+";
		
		// matches() requires the whole string to fit. A domain without a dot such as "a@b" passes,
		// and a null arg throws NullPointerException.
		Pattern p = Pattern.compile(re);
		Matcher m = p.matcher(arg);
		
		return m.matches();
   }
		
	
} //end StaticStuff
