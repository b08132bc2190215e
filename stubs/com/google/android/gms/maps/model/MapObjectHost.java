/*
 * Part of the Google Maps stand-in (com.google.android.gms.maps), which no package registry serves:
 * what markers, lines and circles tell the GoogleMap that holds them when they change or are removed.
 */
package com.google.android.gms.maps.model;

public interface MapObjectHost {
	void onMapObjectChanged();

	void onMapObjectRemoved(Object mapObject);
}
