/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil (com.google.android.gms.common), which no package
 * registry serves. The stand-in services are part of the app, so they are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** Always ConnectionResult.SUCCESS: the stand-in services ship with the app. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** A readable name for a ConnectionResult error code. */
	public static String getErrorString(int errorCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return "SUCCESS";
		}
		return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
	}
}
