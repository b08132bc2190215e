/*
 * Stand-in for Google Maps' Marker (com.google.android.gms.maps.model), which no package registry serves:
 * a marker kept by a GoogleMap, with its position, visibility and draggability; remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final MapObjectHost mHost;
	private LatLng mPosition;
	private boolean mVisible;
	private boolean mDraggable;

	public Marker(MarkerOptions options, MapObjectHost host) {
		if (options.position == null) {
			throw new IllegalArgumentException("no position in MarkerOptions");
		}
		mHost = host;
		mPosition = options.position;
		mVisible = options.visible;
		mDraggable = options.draggable;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public void setDraggable(boolean draggable) {
		mDraggable = draggable;
	}

	public void remove() {
		mHost.onMapObjectRemoved(this);
	}
}
