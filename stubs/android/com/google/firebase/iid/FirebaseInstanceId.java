/*
 * STAND-IN, not the Firebase library. This app gets no push messages here: there is no Firebase
 * project or messaging server, and the real AARs need Gradle's manifest and resource merging. It
 * has only the member SplashActivity calls, and the device never has a messaging token.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	/**
	 * Never throws, unlike Firebase, which needs an initialized FirebaseApp.
	 */
	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/** Always null: no messaging server gives this device a token. */
	public String getToken() {
		return null;
	}
}
