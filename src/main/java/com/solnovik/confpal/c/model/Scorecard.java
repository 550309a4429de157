/*
 * Links a survey, the answering user and the object answered about by int ids. toBean reads
 * "survey_id", "user_id", "object_id" and "object_type", leaving 0 for any key the answer lacks.
 */
package com.solnovik.confpal.c.model;

/** A user's answers to one survey about one object. */
public class Scorecard implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int surveyId;
	private int userId;
	private int objectId;
	private int objectType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(int surveyId) {
		this.surveyId = surveyId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}
}
