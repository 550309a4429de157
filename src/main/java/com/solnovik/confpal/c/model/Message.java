/*
 * Holds one stored message; toBean reads keys "object_id", "user_id", "body" and "created", and an
 * id left out of the answer stays 0.
 */
package com.solnovik.confpal.c.model;

/**
 * A text a user sent, kept on the server: a chat message (object = chat group), a question
 * (object = session) or a meeting request (object = exhibitor). created: epoch ms.
 */
public class Message {
	private int objectId;
	private int userId;
	private String body;
	/**
	 * A long, so optLong keeps epoch milliseconds, which overflow an int.
	 */
	private long created;

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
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
