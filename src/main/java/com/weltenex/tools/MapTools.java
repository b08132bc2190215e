package com.weltenex.tools;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class MapTools {
	/**
	 * @return the distance in metres between the two points (on the WGS84 ellipsoid)
	 */
	public static double calculateLengthBetweenTwoPoints(LatLng a, LatLng b) {
		float[] results = new float[1];
		Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
		return results[0];
	}
}
