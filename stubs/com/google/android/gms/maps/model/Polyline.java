/*
 * Stand-in for Google Maps' Polyline (com.google.android.gms.maps.model), which no package registry serves:
 * a line on a GoogleMap; setting its points redraws the map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final MapObjectHost mHost;
	private List<LatLng> mPoints;
	private final int mColor;
	private final float mWidth;
	private final float mZIndex;

	public Polyline(PolylineOptions options, MapObjectHost host) {
		mHost = host;
		mPoints = new ArrayList<LatLng>(options.points);
		mColor = options.color;
		mWidth = options.width;
		mZIndex = options.zIndex;
	}

	/** A copy of the points. */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(mPoints);
	}

	/** Replaces the points with a copy of points. */
	public void setPoints(List<LatLng> points) {
		mPoints = new ArrayList<LatLng>(points);
		mHost.onMapObjectChanged();
	}

	public int getColor() {
		return mColor;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getZIndex() {
		return mZIndex;
	}
}
