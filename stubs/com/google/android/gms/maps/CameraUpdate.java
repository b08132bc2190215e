/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), which no package registry serves:
 * a camera move made by CameraUpdateFactory. The stand-in map has no size or projection, so a move to
 * bounds centres the camera on them and keeps the zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final float mZoom;
	private final LatLngBounds mBounds;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
		mBounds = null;
	}

	CameraUpdate(LatLngBounds bounds) {
		mTarget = null;
		mZoom = 0;
		mBounds = bounds;
	}

	/** The camera after this update, starting from current. */
	CameraPosition apply(CameraPosition current) {
		if (mBounds == null) {
			return new CameraPosition(mTarget, mZoom);
		}
		return new CameraPosition(mBounds.getCenter(), current.zoom);
	}
}
