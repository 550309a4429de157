/*
 * Holds one note: its own id, the id of the object noted and the text. toBean reads the object id
 * from key "object_id".
 */
package com.solnovik.confpal.c.model;

/** A note of a user on a person, session or exhibitor. */
public class Note {
	private int id;
	private int objectId;
	private String body;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
