/*
 * Stand-in for Google Play Services' ActivityRecognition (com.google.android.gms.location), which no package
 * registry serves: the activity recognition Api to build a GoogleApiClient with and its (stand-in) service.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class ActivityRecognition {

	public static final Api API = new Api("ActivityRecognition.API");

	public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

	private ActivityRecognition() {
	}
}
