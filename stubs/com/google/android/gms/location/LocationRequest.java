/*
 * Stand-in for Google Play Services' LocationRequest (com.google.android.gms.location), which no package
 * registry serves: the wishes (accuracy, intervals, distance) a caller attaches to a request for location updates.
 */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long mInterval = 60 * 60 * 1000L;
	private long mFastestInterval = mInterval / 6;
	private float mSmallestDisplacement = 0;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	/** Wished time between updates, in milliseconds. */
	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	/** Shortest time between updates the caller can handle, in milliseconds. */
	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	/** Least movement between updates, in meters. */
	public LocationRequest setSmallestDisplacement(float meters) {
		mSmallestDisplacement = meters;
		return this;
	}

	@Override
	public String toString() {
		return "LocationRequest[priority=" + mPriority + " interval=" + mInterval + "ms fastest=" + mFastestInterval
				+ "ms smallestDisplacement=" + mSmallestDisplacement + "m]";
	}
}
