/*
 * Stand-in for Google Maps' Circle (com.google.android.gms.maps.model), which no package registry serves:
 * the handle of a circle kept by a GoogleMap (the project's code only adds circles, so it holds nothing more).
 */
package com.google.android.gms.maps.model;

public final class Circle {

	public Circle(CircleOptions options) {
		if (options.center == null) {
			throw new IllegalArgumentException("no center in CircleOptions");
		}
	}
}
