/*
 * Stand-in for Google Play Services' DetectedActivity (com.google.android.gms.location), which no package
 * registry serves: one kind of activity the user may be doing, with the recognizer's confidence (0-100).
 */
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

public class DetectedActivity implements Parcelable {

	public static final int IN_VEHICLE = 0;
	public static final int ON_BICYCLE = 1;
	public static final int ON_FOOT = 2;
	public static final int STILL = 3;
	public static final int UNKNOWN = 4;
	/**
	 * The real class also defines WALKING (7) and RUNNING (8), which are missing here.
	 */
	public static final int TILTING = 5;

	private final int mType;
	private final int mConfidence;

	public DetectedActivity(int type, int confidence) {
		mType = type;
		mConfidence = confidence;
	}

	public int getType() {
		return mType;
	}

	/** 0-100: how likely the user does this activity. */
	public int getConfidence() {
		return mConfidence;
	}

	@Override
	public String toString() {
		return "DetectedActivity[type=" + mType + ", confidence=" + mConfidence + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
		dest.writeInt(mConfidence);
	}

	public static final Parcelable.Creator<DetectedActivity> CREATOR = new Parcelable.Creator<DetectedActivity>() {
		@Override
		public DetectedActivity createFromParcel(Parcel in) {
			int type = in.readInt();
			return new DetectedActivity(type, in.readInt());
		}

		@Override
		public DetectedActivity[] newArray(int size) {
			return new DetectedActivity[size];
		}
	};
}
