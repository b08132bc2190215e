package com.weltenex.pedometer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.autotracker.AutoTrackerSettingsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Counts steps from the accelerometer while the auto tracker sees the user on foot, and adds up the distance
 * walked from the steps and the user's step length.
 *
 * Started with the extra "command": "restart" starts a new count, "stop" stops counting and the service; anything
 * else (or no command) keeps counting. The results are read from the static fields by TrackedActivity.
 */
public class StepService extends Service implements SensorEventListener {

	public static final String EXTRA_COMMAND = "command";
	public static final String COMMAND_RESTART = "restart";
	public static final String COMMAND_STOP = "stop";

	/** Steps counted since the last restart */
	public static int mSteps = 0;
	/** Distance walked since the last restart, in kilometres */
	public static double mDistance = 0;
	/** Speed between each step and the one before it, in km/h (0 after a pause) */
	public static final List<Float> speeds = Collections.synchronizedList(new ArrayList<Float>());

	/** Acceleration above gravity (m/s^2) that makes a step at normal sensitivity */
	private static final float BASE_STEP_THRESHOLD = 2.0f;
	/** Smoothing of the acceleration magnitude (0..1, higher follows the signal faster) */
	private static final float FILTER_ALPHA = 0.25f;
	/** Steps closer together than this are one step (nobody takes more than 4 steps a second) */
	private static final long MIN_STEP_INTERVAL_MILLIS = 250;
	/** Steps further apart than this had a pause between them */
	private static final long MAX_STEP_INTERVAL_MILLIS = 2000;
	/** Step length as a fraction of the body height */
	private static final double STEP_LENGTH_PER_HEIGHT = 0.415;
	private static final double DEFAULT_STEP_LENGTH_METERS = 0.7;

	private SensorManager mSensorManager;
	private PowerManager.WakeLock mWakeLock;
	private boolean mCounting = false;

	private float mThreshold = BASE_STEP_THRESHOLD;
	private double mSpeedScaling = 1.0;
	private double mStepLengthMeters = DEFAULT_STEP_LENGTH_METERS;

	private float mFilteredMagnitude = SensorManager.GRAVITY_EARTH;
	private boolean mAboveThreshold = false;
	private long mLastStepMillis = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StepService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String command = intent == null ? null : intent.getStringExtra(EXTRA_COMMAND);

		if (COMMAND_STOP.equals(command)) {
			stopCounting();
			stopSelf();
			return START_NOT_STICKY;
		}

		if (COMMAND_RESTART.equals(command)) {
			resetCount();
		}
		startCounting();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopCounting();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void resetCount() {
		mSteps = 0;
		mDistance = 0;
		speeds.clear();
		mLastStepMillis = 0;
		mAboveThreshold = false;
		mFilteredMagnitude = SensorManager.GRAVITY_EARTH;
	}

	private void startCounting() {
		if (mCounting) {
			return;
		}
		readSettings();
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null) {
			WelteNexApplication.LogWarn("StepService: no accelerometer");
			return;
		}
		mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		mWakeLock.acquire();
		mCounting = true;
	}

	private void stopCounting() {
		if (!mCounting) {
			return;
		}
		mSensorManager.unregisterListener(this);
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		mCounting = false;
	}

	/**
	 * Read the user's step counter settings (sensitivity and speed scaling) and the step length from the height.
	 */
	private void readSettings() {
		WelteNexApplication app = (WelteNexApplication) getApplication();

		double sensitivity = AutoTrackerSettingsFragment.getSensitivityScalingDouble(app);
		mThreshold = sensitivity > 0 ? (float) (BASE_STEP_THRESHOLD / sensitivity) : BASE_STEP_THRESHOLD;
		mSpeedScaling = AutoTrackerSettingsFragment.getSpeedScalingDouble(app);

		mStepLengthMeters = DEFAULT_STEP_LENGTH_METERS;
		LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		if (profile != null && profile.height > 0) {
			mStepLengthMeters = profile.height / 100.0 * STEP_LENGTH_PER_HEIGHT;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
		mFilteredMagnitude += FILTER_ALPHA * (magnitude - mFilteredMagnitude);

		// A step is a swing of the acceleration above gravity + threshold and back below gravity
		if (!mAboveThreshold) {
			if (mFilteredMagnitude > SensorManager.GRAVITY_EARTH + mThreshold) {
				mAboveThreshold = true;
			}
		} else if (mFilteredMagnitude < SensorManager.GRAVITY_EARTH) {
			mAboveThreshold = false;
			onStep(event.timestamp / 1000000L);
		}
	}

	private void onStep(long timeMillis) {
		if (mLastStepMillis > 0 && timeMillis - mLastStepMillis < MIN_STEP_INTERVAL_MILLIS) {
			return;
		}
		mSteps++;
		mDistance += mStepLengthMeters / 1000.0;

		if (mLastStepMillis > 0) {
			long interval = timeMillis - mLastStepMillis;
			if (interval <= MAX_STEP_INTERVAL_MILLIS) {
				double metersPerSecond = mStepLengthMeters / (interval / 1000.0);
				speeds.add((float) (metersPerSecond * 3.6 * mSpeedScaling));
			} else {
				speeds.add(0f);
			}
		}
		mLastStepMillis = timeMillis;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * @param speeds            speeds in km/h
	 * @param includeStandstill whether the pauses (speed 0) count in the average
	 * @return the average speed in km/h, 0 if there is none
	 */
	public static float getAvgSpeed(List<Float> speeds, boolean includeStandstill) {
		float sum = 0;
		int count = 0;
		synchronized (speeds) {
			for (Float speed : speeds) {
				if (speed == null || (!includeStandstill && speed <= 0)) {
					continue;
				}
				sum += speed;
				count++;
			}
		}
		return count == 0 ? 0 : sum / count;
	}
}
