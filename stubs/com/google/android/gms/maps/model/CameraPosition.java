/*
 * Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps.model), which no package registry
 * serves: where the map looks (target) and how close (zoom: the world is 256dp * 2^zoom wide).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	/**
	 * This has no tilt or bearing, unlike the real class.
	 */
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}
}
