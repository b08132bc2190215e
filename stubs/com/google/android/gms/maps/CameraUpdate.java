/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), which no package registry serves:
 * a camera move made by CameraUpdateFactory, worked out against the map's size when applied.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final float mZoom;
	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
		mBounds = null;
		mPadding = 0;
	}

	CameraUpdate(LatLngBounds bounds, int padding) {
		mTarget = null;
		mZoom = 0;
		mBounds = bounds;
		mPadding = padding;
	}

	/** The camera after this update, on a map of width x height pixels. */
	CameraPosition apply(int width, int height, float density) {
		if (mBounds == null) {
			return new CameraPosition(mTarget, Math.max(0, Math.min(Mercator.MAX_ZOOM, mZoom)));
		}
		// the largest zoom that shows the whole box inside the padding
		double west = Mercator.x(mBounds.southwest);
		double east = Mercator.x(mBounds.northeast);
		double north = Mercator.y(mBounds.northeast);
		double south = Mercator.y(mBounds.southwest);
		double availableWidth = Math.max(1, width - 2 * mPadding);
		double availableHeight = Math.max(1, height - 2 * mPadding);
		double zoomX = east > west ? log2(availableWidth / ((east - west) * 256.0 * density)) : Mercator.MAX_ZOOM;
		double zoomY = south > north ? log2(availableHeight / ((south - north) * 256.0 * density)) : Mercator.MAX_ZOOM;
		float zoom = (float) Math.max(0, Math.min(Mercator.MAX_ZOOM, Math.min(zoomX, zoomY)));
		return new CameraPosition(Mercator.latLng((west + east) / 2, (north + south) / 2), zoom);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
