/*
 * Holds a venue place's name and map address as Serializable strings; toBean fills mapAddress from
 * key "map_address" and leaves it null when that key is missing.
 */
package com.solnovik.confpal.c.model;

/** A place of the conference venue. */
public class Location implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String mapAddress;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMapAddress() {
		return mapAddress;
	}

	public void setMapAddress(String mapAddress) {
		this.mapAddress = mapAddress;
	}
}
