/*
 * STAND-IN, not the Firebase library. There is no Firebase project or messaging server here, so
 * no message ever arrives and subscribing does nothing. It has only the members
 * SplashActivity calls.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	/**
	 * Unlike Firebase, works without an initialized FirebaseApp.
	 */
	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	/** Nothing is sent anywhere. */
	public void subscribeToTopic(String topic) {
	}
}
