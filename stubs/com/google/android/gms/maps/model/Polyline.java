/*
 * Stand-in for Google Maps' Polyline (com.google.android.gms.maps.model), which no package registry serves:
 * a line kept by a GoogleMap; it keeps a copy of its points.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private List<LatLng> mPoints;

	public Polyline(PolylineOptions options) {
		mPoints = new ArrayList<LatLng>(options.points);
	}

	/** Replaces the points with a copy of points. */
	public void setPoints(List<LatLng> points) {
		mPoints = new ArrayList<LatLng>(points);
	}
}
