package com.weltenex.pedometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.weltenex.activities.base.MFActivity;
import com.weltenex.login.LoginTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The step counter, started as the auto tracker starts it when it sees the user on foot. */
@RunWith(RobolectricTestRunner.class)
public class StepServiceTest {

	/** Four swings half a second apart are four steps of the profile's step length; a swing 100 ms after the last is none. */
	@Test
	public void accelerometerSwingsAreCountedAsStepsButNotCloserThanTheMinimum() throws Exception {
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		SensorManager sensors = (SensorManager) dashboard.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Added before the service is created, so a lookup for an accelerometer there finds one.
		shadowOf(sensors).addSensor(accelerometer);
		Robolectric.buildService(StepService.class, new Intent(dashboard, StepService.class).putExtra("command", "restart")).create().startCommand(0, 1);

		long millis = 1000;
		// Swings start at 1500, 2000, 2500 and 3000 ms.
		for (int step = 0; step < 4; step++)
			swing(sensors, accelerometer, millis += 500);
		// At 3100 ms, 100 ms after the last counted swing, too soon to be a step.
		swing(sensors, accelerometer, millis + 100);
		assertEquals(4, StepService.mSteps);
		// Each step adds height * 0.415 / 100000; for height 180, four steps give 0.002988.
		assertEquals(4 * dashboard.app.profileManager.getCurrentLoginProfile().height * 0.415 / 100000, StepService.mDistance, 1e-9);
	}

	/** The acceleration of a step starting at that time: 40 ms of 2 g, then 40 ms of none, a sample each 10 ms. */
	private static void swing(SensorManager sensors, Sensor accelerometer, long millis) {
		// Samples at 0 to 70 ms after millis; timestamps are in nanoseconds, as SensorEvent has
		// them.
		for (int sample = 0; sample < 8; sample++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 0, 0, sample < 4 ? 2 * SensorManager.GRAVITY_EARTH : 0 }).setTimestamp((millis + 10 * sample) * 1000000L).build());
	}
}
