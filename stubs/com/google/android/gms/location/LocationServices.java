/*
 * Stand-in for Google Play Services' LocationServices (com.google.android.gms.location), which no package
 * registry serves: the location Api to build a GoogleApiClient with and the (stand-in) fused location provider.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

	public static final Api API = new Api("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
