/*
 * Stand-in for Google Maps' Marker (com.google.android.gms.maps.model), which no package registry serves:
 * a marker on a GoogleMap; changing it redraws the map, remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final MapObjectHost mHost;
	private LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final BitmapDescriptor mIcon;
	private boolean mVisible;
	private boolean mDraggable;

	public Marker(MarkerOptions options, MapObjectHost host) {
		if (options.position == null) {
			throw new IllegalArgumentException("no position in MarkerOptions");
		}
		mHost = host;
		mPosition = options.position;
		mTitle = options.title;
		mSnippet = options.snippet;
		mIcon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
		mVisible = options.visible;
		mDraggable = options.draggable;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
		mHost.onMapObjectChanged();
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		mHost.onMapObjectChanged();
	}

	public boolean isDraggable() {
		return mDraggable;
	}

	public void setDraggable(boolean draggable) {
		mDraggable = draggable;
	}

	public void remove() {
		mHost.onMapObjectRemoved(this);
	}
}
