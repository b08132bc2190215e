/*
 * Stand-in for Splunk Mint's crash reporter (com.splunk.mint.Mint), which no package registry serves:
 * nothing is sent anywhere; sessions, breadcrumbs, extra data and handled exceptions are only written to the Android log.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

	private static final String TAG = "Mint";

	private Mint() {
	}

	public static void startSession(Context context) {
		Log.d(TAG, "start session: " + context.getClass().getSimpleName());
	}

	public static void closeSession(Context context) {
		Log.d(TAG, "close session: " + context.getClass().getSimpleName());
	}

	public static void leaveBreadcrumb(String breadcrumb) {
		Log.d(TAG, "breadcrumb: " + breadcrumb);
	}

	public static void addExtraData(String key, String value) {
		Log.d(TAG, "extra data: " + key + "=" + value);
	}

	public static void removeExtraData(String key) {
		Log.d(TAG, "extra data removed: " + key);
	}

	public static void logException(Exception exception) {
		Log.w(TAG, "handled exception", exception);
	}
}
