/*
 * Sends one plain-text email built from this object's fields. The two-argument constructor takes
 * host, sender and subject from StaticStuff.getParam under the keys shown, and the setters can
 * replace those three before sendMail runs. Recipient and body are set only by a constructor.
 */
package bravitia;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * tries to send mails from the class
 *
 */
public class ResponseMail {
	
	private String mailHost;
	private String fromAddr;
	private String toAddr;
	private String content;
	private String subject;
	
	public ResponseMail(String mailHost, String fromAddr, String toAddr, String content, String subject) {
		this.mailHost = mailHost;
		this.fromAddr = fromAddr;
		this.toAddr = toAddr;
		this.content = content;
		this.subject = subject;
	}
	
	public ResponseMail(String toAddr, String content) {
		this.mailHost = StaticStuff.getParam("emailHost");
		this.fromAddr = StaticStuff.getParam("emailSender");
		this.toAddr = toAddr;
		this.content = content;
		this.subject = StaticStuff.getParam("emailSubject");
	}
	

	/**
	 * setting the mailHost
	 * @param mailHost
	 */
	public void setMailHost(String mailHost) {
		this.mailHost = mailHost;
	}
	
	/**
	 * setting the fromAddr
	 * @param fromAddr
	 */
	public void setFromAddr(String fromAddr) {
		this.fromAddr = fromAddr;
	}
	
	/**
	 * setting the subject
	 * @param subject
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * send an email per mailHost to toAddr
	 */
	public void sendMail() {
	    try {
    	    Properties props = new Properties();
    	    // mail.host is the only session property set, so no port or login is configured here.
    	    props.put("mail.host",this.mailHost);
    	    Session mailConnection = Session.getInstance(props, null);
    	    Message msg = new MimeMessage(mailConnection);

    	    // The sender carries a fixed display name; a malformed address throws here and is
    	    // handled by the catch below.
    	    Address biocase = new InternetAddress(this.fromAddr, "BioCASE");
    	    Address recipient = new InternetAddress(this.toAddr);

    	    msg.setFrom(biocase);
    	    msg.setRecipient( Message.RecipientType.TO, recipient);
    	    msg.setSubject(this.subject);
    	    msg.setContent(this.content, "text/plain");

    	    // short way
    	    Transport.send( msg );
	    } catch (Exception e) {
	    	// Every failure, from address parsing to delivery, is only printed; sendMail returns
	    	// normally, so callers cannot tell whether the mail went out.
	    	e.printStackTrace();
	    }
	}

}
