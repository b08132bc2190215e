/*
 * Stand-in for Google Maps' Circle (com.google.android.gms.maps.model), which no package registry serves:
 * a circle (radius in meters) on a GoogleMap.
 */
package com.google.android.gms.maps.model;

public final class Circle {

	private final LatLng mCenter;
	private final double mRadius;
	private final int mFillColor;
	private final int mStrokeColor;
	private final float mStrokeWidth;

	public Circle(CircleOptions options) {
		if (options.center == null) {
			throw new IllegalArgumentException("no center in CircleOptions");
		}
		mCenter = options.center;
		mRadius = options.radius;
		mFillColor = options.fillColor;
		mStrokeColor = options.strokeColor;
		mStrokeWidth = options.strokeWidth;
	}

	public LatLng getCenter() {
		return mCenter;
	}

	/** Radius in meters. */
	public double getRadius() {
		return mRadius;
	}

	public int getFillColor() {
		return mFillColor;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}
}
