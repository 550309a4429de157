/*
 * STAND-IN, not the Firebase library. There is no Firebase project or messaging server here, so
 * no message ever arrives; subscribing only keeps the topic name. It has only the members
 * SplashActivity calls.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	private final Set<String> topics = new LinkedHashSet<String>();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	/** Keeps the topic; nothing is sent anywhere. */
	public synchronized void subscribeToTopic(String topic) {
		topics.add(topic);
	}
}
