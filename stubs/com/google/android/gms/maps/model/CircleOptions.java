/*
 * Stand-in for Google Maps' CircleOptions (com.google.android.gms.maps.model), which no package registry
 * serves: center, radius (meters) and look of a circle added to a GoogleMap.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

	LatLng center;
	double radius = 0;
	int fillColor = 0x00000000;
	float strokeWidth = 10;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	/** Radius in meters. */
	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	/** ARGB color inside the circle. */
	public CircleOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}

	/** Width of the outline in screen pixels. */
	public CircleOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}
}
