/*
 * Stand-in for Google Maps' MapsInitializer (com.google.android.gms.maps), which no package registry serves.
 * The real one loads the Play Services map renderer before BitmapDescriptorFactory may be used; the
 * stand-in map draws nothing, so there is nothing to load and the maps are always available.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/** @return ConnectionResult.SUCCESS (the stand-in services are always available) */
	public static int initialize(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}
}
