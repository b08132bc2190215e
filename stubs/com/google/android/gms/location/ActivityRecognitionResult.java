/*
 * Stand-in for Google Play Services' ActivityRecognitionResult (com.google.android.gms.location), which no
 * package registry serves: the activities the user probably does at a moment, as delivered in an Intent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityRecognitionResult implements Parcelable {

	/** Intent extra holding the delivered result. */
	static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

	private final List<DetectedActivity> mProbableActivities;
	private final long mTime;

	/**
	 * @param probableActivities the activities with their confidences (at least one)
	 * @param time               when they were detected, in milliseconds since the epoch
	 */
	public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time) {
		if (probableActivities == null || probableActivities.isEmpty()) {
			throw new IllegalArgumentException("Must have at least 1 detected activity");
		}
		mProbableActivities = Collections.unmodifiableList(new ArrayList<DetectedActivity>(probableActivities));
		// No check on time here; the real class rejects a time that is not positive.
		mTime = time;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_ACTIVITY_RESULT);
	}

	/** The result in intent, or null if it holds none. */
	public static ActivityRecognitionResult extractResult(Intent intent) {
		if (!hasResult(intent)) {
			return null;
		}
		intent.setExtrasClassLoader(ActivityRecognitionResult.class.getClassLoader());
		return intent.getParcelableExtra(EXTRA_ACTIVITY_RESULT);
	}

	/** The activity with the highest confidence. */
	public DetectedActivity getMostProbableActivity() {
		DetectedActivity best = mProbableActivities.get(0);
		for (DetectedActivity activity : mProbableActivities) {
			if (activity.getConfidence() > best.getConfidence()) {
				best = activity;
			}
		}
		return best;
	}

	public List<DetectedActivity> getProbableActivities() {
		return mProbableActivities;
	}

	/** When the activities were detected, in milliseconds since the epoch. */
	public long getTime() {
		return mTime;
	}

	@Override
	public String toString() {
		return "ActivityRecognitionResult[time=" + mTime + ", " + mProbableActivities + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(mProbableActivities);
		dest.writeLong(mTime);
	}

	public static final Parcelable.Creator<ActivityRecognitionResult> CREATOR = new Parcelable.Creator<ActivityRecognitionResult>() {
		@Override
		public ActivityRecognitionResult createFromParcel(Parcel in) {
			List<DetectedActivity> activities = new ArrayList<DetectedActivity>();
			in.readTypedList(activities, DetectedActivity.CREATOR);
			return new ActivityRecognitionResult(activities, in.readLong());
		}

		@Override
		public ActivityRecognitionResult[] newArray(int size) {
			return new ActivityRecognitionResult[size];
		}
	};
}
