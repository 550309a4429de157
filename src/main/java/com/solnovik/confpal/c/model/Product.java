/*
 * Holds one product of an exhibitor as plain Serializable fields; toBean can fill it from an
 * object with keys id, name, photo, description, summary and attachmentlist_id.
 */
package com.solnovik.confpal.c.model;

/** A product of an exhibitor. */
public class Product implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String photo;
	private String description;
	private String summary;
	/**
	 * The key is "attachmentlist_id" because toBean inserts underscores only before capitals; a
	 * missing key leaves 0.
	 */
	private int attachmentlistId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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
}
