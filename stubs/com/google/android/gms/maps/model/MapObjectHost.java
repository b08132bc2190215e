/*
 * Part of the Google Maps stand-in (com.google.android.gms.maps), which no package registry serves:
 * how a marker tells the GoogleMap that holds it that it has been removed.
 */
package com.google.android.gms.maps.model;

public interface MapObjectHost {
	void onMapObjectRemoved(Object mapObject);
}
