/*
 * Holds one answer as an indicator id, an integer score and an optional comment. toBean reads
 * "indicator_id", "score_int" and "comment", and a missing comment stays null.
 */
package com.solnovik.confpal.c.model;

/** The answer to one indicator of a scorecard. */
public class ScorecardAnswer {
	private int indicatorId;
	private int scoreInt;
	private String comment;

	public int getIndicatorId() {
		return indicatorId;
	}

	public void setIndicatorId(int indicatorId) {
		this.indicatorId = indicatorId;
	}

	public int getScoreInt() {
		return scoreInt;
	}

	public void setScoreInt(int scoreInt) {
		this.scoreInt = scoreInt;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
