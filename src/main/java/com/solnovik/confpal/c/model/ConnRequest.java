/*
 * Adds the request's sender, receiver, time and personal message to the inherited User fields, so
 * one object describes both the other person and the request.
 */
package com.solnovik.confpal.c.model;

/** A connection request; getId() is the other person's user id. */
public class ConnRequest extends User {
	private static final long serialVersionUID = 1L;

	private int fromUserId;
	private int toUserId;
	/**
	 * toBean reads this from key "request_time" with optLong, so values beyond the int range are
	 * kept.
	 */
	private long requestTime;
	private String personalMsg;

	public int getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(int fromUserId) {
		this.fromUserId = fromUserId;
	}

	public int getToUserId() {
		return toUserId;
	}

	public void setToUserId(int toUserId) {
		this.toUserId = toUserId;
	}

	public long getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}

	public String getPersonalMsg() {
		return personalMsg;
	}

	public void setPersonalMsg(String personalMsg) {
		this.personalMsg = personalMsg;
	}
}
