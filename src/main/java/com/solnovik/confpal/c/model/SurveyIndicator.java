/*
 * Holds one survey question as an id and its text, Serializable so it can be passed whole; toBean
 * reads "indicator_id" and "body".
 */
package com.solnovik.confpal.c.model;

/** A question of a survey. */
public class SurveyIndicator implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int indicatorId;
	private String body;

	public int getIndicatorId() {
		return indicatorId;
	}

	public void setIndicatorId(int indicatorId) {
		this.indicatorId = indicatorId;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
