/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model), which no package
 * registry serves: makes marker images from a drawable resource or as the default pin in a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static final float HUE_RED = 0.0f;

	private BitmapDescriptorFactory() {
	}

	/** The default pin in the given hue (0-360). */
	public static BitmapDescriptor defaultMarker(float hue) {
		if (hue < 0 || hue >= 360) {
			throw new IllegalArgumentException("Hue must be in [0, 360): " + hue);
		}
		return new BitmapDescriptor(0, hue);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, HUE_RED);
	}
}
