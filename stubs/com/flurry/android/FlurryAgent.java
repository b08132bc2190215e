/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (com.flurry.android), which no package registry serves:
 * nothing is sent anywhere; sessions, events, errors and user data are only written to the Android log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	/**
	 * apiKey is ignored here; Flurry starts the session for that key.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "start session: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session: " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventName) {
		Log.d(TAG, "event: " + eventName);
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		Log.d(TAG, "event: " + eventName + " " + parameters);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.d(TAG, "error " + errorId + " in " + errorClass + ": " + message);
	}

	public static void setUserId(String userId) {
		Log.d(TAG, "user id: " + userId);
	}

	public static void setAge(int age) {
		Log.d(TAG, "age: " + age);
	}

	public static void setGender(byte gender) {
		Log.d(TAG, "gender: " + gender);
	}
}
