/*
 * A plain holder for an announcement's title, body and creation time, with no logic beyond its
 * accessors.
 */
package com.solnovik.confpal.c.model;

/** An announcement sent to all attendees. */
public class Announcement {
	private String title;
	private String body;
	private long created;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}
}
