/*
 * Pairs a category kind's name with an int value, which toBean would read from keys "name" and
 * "value".
 */
package com.solnovik.confpal.c.model;

/** A kind of category. */
public class CategoryType {
	private String name;
	private int value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
