/*
 * Stand-in for Google Play Services' ConnectionResult (com.google.android.gms.common), which no package
 * registry serves: the outcome of connecting to Play Services, an error code and an optional resolution.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

	/**
	 * Only SUCCESS is defined here, unlike the real class's many error codes.
	 */
	public static final int SUCCESS = 0;

	private final int mErrorCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	/** Whether the user can fix the problem by starting the resolution. */
	public boolean hasResolution() {
		return mErrorCode != SUCCESS && mResolution != null;
	}
}
