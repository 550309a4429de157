/*
 * STAND-IN, not the Google Play services library (which needs Gradle's AAR merging and a Play
 * services install). Only the constant SplashActivity reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
