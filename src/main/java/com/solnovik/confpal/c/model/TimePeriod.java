/*
 * Holds a start and end time as ints from keys "start_time" and "end_time"; nothing checks their
 * order.
 */
package com.solnovik.confpal.c.model;

/** A time slot of a conference day. */
public class TimePeriod {
	private int startTime;
	private int endTime;

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}
}
