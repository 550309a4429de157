/*
 * Builds every server URL from one base address, read when the class first loads, so the property
 * must be set before any code touches these constants; changing it later has no effect for the
 * rest of the process. Callers append raw values after the trailing "=" of each prefix and add the
 * further parameters the comments name.
 */
package com.solnovik.confpal.c;

/**
 * Server addresses. The server is the setting (system property) "confpal.server", read once when
 * this class loads. Each URL prefix ends in a parameter name and "=", so the callers append its value.
 */
public class Constants {
	/**
	 * When the property is unset, the built-in default base is used; every URL below is built from
	 * whatever value this holds at class load.
	 */
	public static final String SERVER = System.getProperty("confpal.server", "http://127.0.0.1:8080");

	/** + userId + "&confid=" + confId */
	public static final String URL_PREFIX_FILE_USERPHOTO = SERVER + "/file/userphoto?userid=";
	/** + confId + "&name=" + file name */
	public static final String URL_PREFIX_FILE_IMAGES = SERVER + "/file/images?confid=";
	/** + confId + "&id=" + attachment id */
	public static final String URL_PREFIX_FILE_ATTACHMENT = SERVER + "/file/attachment?confid=";
	/**
	 * + confId + "&amp;fmuserid=..&amp;touserid=..&amp;msg=..": connect accepts touserid's pending request to
	 * fmuserid, or else sends fmuserid's request to touserid; ignore refuses touserid's request.
	 */
	public static final String URL_PREFIX_SEND_CONN_REQUEST_CONNECT = SERVER + "/connrequest?action=connect&confid=";
	/**
	 * Same parameters as the connect prefix; only the action differs.
	 */
	public static final String URL_PREFIX_SEND_CONN_REQUEST_IGNORE = SERVER + "/connrequest?action=ignore&confid=";
	/** + confId, then "&media=..&userid=|exhid=|sessionid=..": answers {"message": "<text to share>"} */
	public static final String URL_PREFIX_WSPOSTINFO = SERVER + "/postinfo?confid=";
	/**
	 * A value for the media parameter of the postinfo URL.
	 */
	public static final String MEDIA_TWITTER = "twitter";
}
