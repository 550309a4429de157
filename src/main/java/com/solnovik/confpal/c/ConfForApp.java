/*
 * Runs once per app process, before any screen. It hands Configuration the application context,
 * which is all the database code needs before its first query. The existence result of that call
 * is ignored here.
 */
package com.solnovik.confpal.c;

import android.app.Application;

/**
 * The application class named in the manifest.
 */
public class ConfForApp extends Application {

	/**
	 * Name of the app's SharedPreferences file, and the default organisation key ("kAppKeyName").
	 */
	public static final String APP_KEYNAME = "confpal";

	/**
	 * True for a generic app that serves several organisations: the splash screen then asks for an
	 * organisation code first when none is stored. This build serves one conference.
	 */
	public static boolean isGenericApp = false;

	@Override
	public void onCreate() {
		// The platform's own setup runs first, so the context passed on below is fully
		// initialised.
		super.onCreate();
		// Gives the local store the application context, also when the phone restores a screen
		// without the splash screen having run.
		Configuration.isDatabaseExist(this);
	}
}
