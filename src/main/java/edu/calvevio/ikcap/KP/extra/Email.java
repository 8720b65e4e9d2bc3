/*
 * Plain mail record whose recipient lists and attachments stay null until set, while body, subject
 * and uri start as empty strings.
 */
package edu.calvevio.ikcap.KP.extra;

import java.util.List;

public class Email {
	
	public List<EmailAddress> to;
	public List<EmailAddress> from;	
	public List<EmailAddress> cc;
	public List<EmailAddress> bcc;
	public String body = "";
	public String subject = "";
	public String uri = "";
	/**
	 * File is this package's own class, not java.io.File.
	 */
	public List<File> attachments;
	
	public List<EmailAddress> getTo() {
		return to;
	}
	
	/**
	 * The passed list itself is stored, not copied, so later changes by the caller show through;
	 * the other setters work the same way.
	 */
	public void setTo(List<EmailAddress> addresses) {
		to = addresses;
	}
	
	public List<EmailAddress> getFrom() {
		return from;
	}
	
	public void setFrom(List<EmailAddress> addresses) {
		from = addresses;
	} 
	
	public List<EmailAddress> getCc() {
		return cc;
	}
	
	public void setCc(List<EmailAddress> addresses) {
		cc = addresses;
	}
	
	public List<EmailAddress> getBcc() {
		return bcc;
	}
	
	public void setBcc(List<EmailAddress> addresses) {
		bcc = addresses;
	}
	
	public String getBody() {
		return body;
	}
	
	public void setBody(String newBody) {
		body = newBody;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setSubject(String newSubject) {
		subject = newSubject;
	}
	
	public String getUri() {
		return uri;
	}
	
	public void setUri(String newUri) {
		uri = newUri;
	}
	
	public List<File> getAttachments() {
		return attachments;
	}
	
	public void setAttachments(List<File> newAttachments) {
		attachments = newAttachments;
	}
}
