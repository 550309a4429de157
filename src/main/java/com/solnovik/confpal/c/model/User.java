/*
 * Holds one person's profile as plain Serializable fields. ConnRequest and Contact extend it.
 * toBean walks getMethods, which lists inherited public setters, so filling either subclass also
 * fills every field below from the same answer object.
 */
package com.solnovik.confpal.c.model;

/** A person (user account). */
public class User implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Apart from interests, the only field read with optInt; an answer without "id" leaves 0.
	 */
	private int id;
	/**
	 * All text fields are read with optString. A key that is missing or JSON null is skipped, so
	 * the field stays null rather than empty.
	 */
	private String firstName;
	private String lastName;
	private String suffix;
	private String credentials;
	private String title;
	private String organization;
	/**
	 * Phone numbers are text, so leading zeros and separators stay as the server sends them.
	 */
	private String phone;
	private String cellphone;
	/**
	 * The three addresses use keys "email", "email1" and "email2": no underscore goes before the
	 * digit, since only capitals get one.
	 */
	private String email;
	private String email1;
	private String email2;
	/**
	 * Address keys split before each inner capital: setAddrStreet1 reads "addr_street1" and
	 * setAddrZip reads "addr_zip".
	 */
	private String addrStreet1;
	private String addrStreet2;
	private String addrCity;
	private String addrState;
	private String addrZip;
	private String addrCountry;
	private String url;
	/**
	 * Each social profile is one word in its setter name, so the keys are plain "linkedin",
	 * "twitter" and "facebook".
	 */
	private String linkedin;
	private String twitter;
	private String facebook;
	/**
	 * bio and photo are plain strings; nothing here checks their length or format.
	 */
	private String bio;
	private String photo;
	/**
	 * An int read with optInt, so an answer without "interests" leaves 0, and optInt converts a
	 * numeric string.
	 */
	private int interests;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getCredentials() {
		return credentials;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail1() {
		return email1;
	}

	public void setEmail1(String email1) {
		this.email1 = email1;
	}

	public String getEmail2() {
		return email2;
	}

	public void setEmail2(String email2) {
		this.email2 = email2;
	}

	public String getAddrStreet1() {
		return addrStreet1;
	}

	public void setAddrStreet1(String addrStreet1) {
		this.addrStreet1 = addrStreet1;
	}

	public String getAddrStreet2() {
		return addrStreet2;
	}

	public void setAddrStreet2(String addrStreet2) {
		this.addrStreet2 = addrStreet2;
	}

	public String getAddrCity() {
		return addrCity;
	}

	public void setAddrCity(String addrCity) {
		this.addrCity = addrCity;
	}

	public String getAddrState() {
		return addrState;
	}

	public void setAddrState(String addrState) {
		this.addrState = addrState;
	}

	public String getAddrZip() {
		return addrZip;
	}

	public void setAddrZip(String addrZip) {
		this.addrZip = addrZip;
	}

	public String getAddrCountry() {
		return addrCountry;
	}

	public void setAddrCountry(String addrCountry) {
		this.addrCountry = addrCountry;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLinkedin() {
		return linkedin;
	}

	public void setLinkedin(String linkedin) {
		this.linkedin = linkedin;
	}

	public String getTwitter() {
		return twitter;
	}

	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}

	public String getFacebook() {
		return facebook;
	}

	public void setFacebook(String facebook) {
		this.facebook = facebook;
	}

	public String getBio() {
		return bio;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public int getInterests() {
		return interests;
	}

	public void setInterests(int interests) {
		this.interests = interests;
	}
}
