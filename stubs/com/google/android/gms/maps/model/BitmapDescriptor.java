/*
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), which no package registry
 * serves: a marker image, either a drawable resource or the default pin in a given hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	/** The drawable resource, or 0 for the default pin. */
	private final int mResourceId;
	/** Hue (0-360) of the default pin. */
	private final float mHue;

	BitmapDescriptor(int resourceId, float hue) {
		mResourceId = resourceId;
		mHue = hue;
	}
}
