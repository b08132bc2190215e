/*
 * Part of the Google Maps stand-in (com.google.android.gms.maps), which no package registry serves:
 * Web Mercator math. World coordinates run from 0 to 1 (x west to east, y north to south); at zoom z
 * the world is 256dp * 2^z wide.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

final class Mercator {

	static final float MAX_ZOOM = 21f;
	private static final double EARTH_RADIUS_METERS = 6378137.0;

	private Mercator() {
	}

	static double x(LatLng point) {
		return (point.longitude + 180.0) / 360.0;
	}

	static double y(LatLng point) {
		double sin = Math.sin(Math.toRadians(point.latitude));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static LatLng latLng(double x, double y) {
		double longitude = x * 360.0 - 180.0;
		double latitude = 90.0 - 360.0 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
		return new LatLng(latitude, longitude);
	}

	/** Width of the whole world in pixels at zoom. */
	static double worldSize(float zoom, float density) {
		return 256.0 * density * Math.pow(2, zoom);
	}

	/** Pixels per meter at latitude and zoom. */
	static double pixelsPerMeter(double latitude, float zoom, float density) {
		double worldMeters = 2 * Math.PI * EARTH_RADIUS_METERS * Math.cos(Math.toRadians(latitude));
		return worldSize(zoom, density) / Math.max(1, worldMeters);
	}
}
