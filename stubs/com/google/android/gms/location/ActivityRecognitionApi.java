/*
 * Stand-in for Google Play Services' ActivityRecognitionApi (com.google.android.gms.location), which no
 * package registry serves. There is no recognizer behind it: it delivers the results it is fed through
 * pushResult(ActivityRecognitionResult) (e.g. by a test) to every registered PendingIntent, where
 * ActivityRecognitionResult.hasResult/extractResult find them.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityRecognitionApi {

	private static final String TAG = "ActivityRecognitionApi";

	private final Map<PendingIntent, Context> mRegistrations = new LinkedHashMap<PendingIntent, Context>();

	ActivityRecognitionApi() {
	}

	/** From now on, every result fed in is sent to callbackIntent. */
	public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
		mRegistrations.put(callbackIntent, client.getContext());
	}

	public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		mRegistrations.remove(callbackIntent);
	}

	/**
	 * Feeds a recognition result in: it is sent to every registered PendingIntent.
	 * @return the number of registrations it was sent to
	 */
	public synchronized int pushResult(ActivityRecognitionResult result) {
		int sent = 0;
		for (Map.Entry<PendingIntent, Context> entry : new LinkedHashMap<PendingIntent, Context>(mRegistrations).entrySet()) {
			Intent fillIn = new Intent();
			fillIn.putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result);
			try {
				entry.getKey().send(entry.getValue(), 0, fillIn);
				sent++;
			} catch (PendingIntent.CanceledException e) {
				Log.w(TAG, "dropping cancelled activity recognition request");
				mRegistrations.remove(entry.getKey());
			}
		}
		return sent;
	}
}
