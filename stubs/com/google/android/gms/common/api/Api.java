/*
 * Stand-in for Google Play Services' Api (com.google.android.gms.common.api), which no package registry
 * serves: names one service (location, activity recognition) that a GoogleApiClient is built for.
 */
package com.google.android.gms.common.api;

public final class Api {

	private final String mName;

	public Api(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	@Override
	public String toString() {
		return "Api(" + mName + ")";
	}
}
