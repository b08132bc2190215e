/*
 * Stand-in for Google Maps' PolylineOptions (com.google.android.gms.maps.model), which no package registry
 * serves: the points and look of a line added to a GoogleMap. The map copies them.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;
	float width = 10;
	float zIndex = 0;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	/** ARGB color of the line. */
	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	/** Width of the line in screen pixels. */
	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	/** Lines with a higher z-index are drawn on top. */
	public PolylineOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
