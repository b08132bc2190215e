/*
 * Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps), which no package registry
 * serves: makes the camera moves a GoogleMap can apply.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Look at latLng from zoom level zoom. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	/**
	 * Show all of bounds, at least padding pixels away from the map's edges; the stand-in map has no size,
	 * so it only centres on bounds (see CameraUpdate).
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds);
	}
}
