/*
 * Pairs a survey id with its description; for toBean the id's key is "survey_id", not "id".
 */
package com.solnovik.confpal.c.model;

/** A survey. */
public class Survey {
	private int surveyId;
	private String description;

	public int getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(int surveyId) {
		this.surveyId = surveyId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
