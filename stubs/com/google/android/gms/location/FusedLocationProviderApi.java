/*
 * Stand-in for Google Play Services' FusedLocationProviderApi (com.google.android.gms.location), which no
 * package registry serves. There is no location source behind it: it delivers the locations it is fed through
 * pushLocation(Location) (e.g. by a test) to every registered PendingIntent, under KEY_LOCATION_CHANGED,
 * and answers getLastLocation with the last of them.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

	/** Intent extra holding the delivered Location. */
	public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

	private static final String TAG = "FusedLocationApi";

	private static class Registration {
		final Context context;
		final LocationRequest request;

		Registration(Context context, LocationRequest request) {
			this.context = context;
			this.request = request;
		}
	}

	private final Map<PendingIntent, Registration> mRegistrations = new LinkedHashMap<PendingIntent, Registration>();
	private Location mLastLocation;

	FusedLocationProviderApi() {
	}

	/** The last location fed in, or null if none yet. */
	public synchronized Location getLastLocation(GoogleApiClient client) {
		return mLastLocation == null ? null : new Location(mLastLocation);
	}

	/** From now on, every location fed in is sent to callbackIntent (replacing an earlier request for it). */
	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
		mRegistrations.put(callbackIntent, new Registration(client.getContext(), request));
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		mRegistrations.remove(callbackIntent);
	}

	/**
	 * Feeds a location in: it becomes the last location and is sent to every registered PendingIntent.
	 * @return the number of registrations it was sent to
	 */
	public synchronized int pushLocation(Location location) {
		mLastLocation = new Location(location);
		int sent = 0;
		for (Map.Entry<PendingIntent, Registration> entry : new LinkedHashMap<PendingIntent, Registration>(mRegistrations).entrySet()) {
			Intent fillIn = new Intent();
			fillIn.putExtra(KEY_LOCATION_CHANGED, new Location(location));
			try {
				entry.getKey().send(entry.getValue().context, 0, fillIn);
				sent++;
			} catch (PendingIntent.CanceledException e) {
				Log.w(TAG, "dropping cancelled location request " + entry.getValue().request);
				mRegistrations.remove(entry.getKey());
			}
		}
		return sent;
	}
}
