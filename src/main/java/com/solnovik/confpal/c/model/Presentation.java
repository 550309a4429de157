/*
 * Holds one presentation as plain Serializable fields and carries the session's name next to its
 * id, so both travel in one object.
 */
package com.solnovik.confpal.c.model;

/** A presentation (slides) of a session. */
public class Presentation implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int sessionId;
	private String subject;
	private String summary;
	/**
	 * Two separate ints read from "attachmentlist_id" and "attachment_id". The first has no inner
	 * underscore because the setter name has no capital between "attachment" and "list".
	 */
	private int attachmentlistId;
	private int attachmentId;
	/**
	 * An int read with optInt; an answer without "show" leaves 0.
	 */
	private int show;
	/**
	 * A long read with optLong, so values past the int range are kept.
	 */
	private long timestamp;
	private String sessionName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getAttachmentlistId() {
		return attachmentlistId;
	}

	public void setAttachmentlistId(int attachmentlistId) {
		this.attachmentlistId = attachmentlistId;
	}

	public int getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(int attachmentId) {
		this.attachmentId = attachmentId;
	}

	public int getShow() {
		return show;
	}

	public void setShow(int show) {
		this.show = show;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
}
