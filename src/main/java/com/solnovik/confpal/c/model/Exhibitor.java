/*
 * Holds one exhibitor's listing as plain Serializable fields, so it can be passed whole. toBean
 * can fill it from a server object whose keys are the setter names in snake case, such as
 * "booth_num" for setBoothNum.
 */
package com.solnovik.confpal.c.model;

/** An exhibitor. */
public class Exhibitor implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String logo;
	/**
	 * Read by toBean from key "membership_level_logo", since each capital in the setter name adds
	 * an underscore.
	 */
	private String membershipLevelLogo;
	private String sponsorLevelName;
	/**
	 * The booth number is text, so labels with letters are kept; toBean reads it with optString,
	 * which turns a numeric value into its decimal text.
	 */
	private String boothNum;
	private String url;
	private String address;
	private String phone;
	private String description;
	/**
	 * These three ints come from "contact_user_id", "location_id" and "interests" through optInt;
	 * a missing or null key leaves 0.
	 */
	private int contactUserId;
	private int locationId;
	private int interests;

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

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getMembershipLevelLogo() {
		return membershipLevelLogo;
	}

	public void setMembershipLevelLogo(String membershipLevelLogo) {
		this.membershipLevelLogo = membershipLevelLogo;
	}

	public String getSponsorLevelName() {
		return sponsorLevelName;
	}

	public void setSponsorLevelName(String sponsorLevelName) {
		this.sponsorLevelName = sponsorLevelName;
	}

	public String getBoothNum() {
		return boothNum;
	}

	public void setBoothNum(String boothNum) {
		this.boothNum = boothNum;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getContactUserId() {
		return contactUserId;
	}

	public void setContactUserId(int contactUserId) {
		this.contactUserId = contactUserId;
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public int getInterests() {
		return interests;
	}

	public void setInterests(int interests) {
		this.interests = interests;
	}
}
