package com.weltenex.pedometer;

/**
 * Settings of the step counter (StepService).
 */
public class PedometerSettings {

	/**
	 * Correction applied to the counted steps and the distance when they are stored with a tracked activity.
	 * The peak detector counts one step per detected step, so no correction is needed.
	 */
	public static final float FINAL_SCALE_FACTOR = 1.0f;
}
