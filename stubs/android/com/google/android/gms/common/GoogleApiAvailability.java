/*
 * STAND-IN, not the Google Play services library (which needs Gradle's AAR merging and a Play
 * services install). The app uses Play services only for push messages, which do not exist here,
 * so the check always passes. Only the members SplashActivity calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	/** Always {@link ConnectionResult#SUCCESS}. */
	public int isGooglePlayServicesAvailable(Context context) {
		// The context is ignored here; the library checks the installed Play services and can
		// return error codes.
		return ConnectionResult.SUCCESS;
	}

	/** Nothing can be resolved here (and with SUCCESS always answered, nothing needs to be). */
	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	/** No dialog: never asked for, since no error is user-resolvable. */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return null;
	}
}
