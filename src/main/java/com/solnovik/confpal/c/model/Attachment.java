/*
 * A plain holder for an attachment's id, the id of the list it belongs to, and its file name, with
 * no logic beyond the accessors.
 */
package com.solnovik.confpal.c.model;

/** A downloadable file of an attachment list. */
public class Attachment {
	private int id;
	/**
	 * Links the file to its attachment list; nothing here checks that the value is set.
	 */
	private int attachmentlistId;
	private String fileName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAttachmentlistId() {
		return attachmentlistId;
	}

	public void setAttachmentlistId(int attachmentlistId) {
		this.attachmentlistId = attachmentlistId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
