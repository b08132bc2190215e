/*
 * Settings screen for the movement autotracker: an on/off button plus GPS mode, GPS accuracy, step
 * speed and step sensitivity sliders, each choice stored through app.content. On resume it starts
 * and binds MovementConnectionService; once bound it registers itself as the tracking listener and
 * pushes the stored enabled flag to the service, and trackingStatusUpdated rebuilds the button.
 * Turning tracking on first needs activity-article rows with the special tracked ids; if none
 * exist it wipes local data and caches and runs a full sync, and the user must tap again
 * afterwards. Static getters let other code read the stored scaling and accuracy values with
 * fallbacks.
 */
package com.weltenex.autotracker;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.sync.SynchronizerHelper;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.movementautotracker.MovementConnectionService;
import com.weltenex.movementautotracker.R;
import com.weltenex.ui.HorizontalSlideChooser;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.dialogs.MFDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AutoTrackerSettingsFragment extends Fragment implements MovementConnectionService.TrackingListener {

	public static final String NOTIFY_STILL = "autotracker_notify_when_still";
	public static final String NOTIFY_ON_FOOT = "autotracker_notify_on_foot";
	public static final String NOTIFY_IN_TRANSPORT = "autotracker_notify_transport";
	public static final String NOTIFY_BICYCLE = "autotracker_notify_bicycle";
	/**
	 * Stored as an int: 1 means tracking on, any other value (default 0) means off.
	 */
	public static final String TRACKING_ENABLED = "autotracker_tracking_is_enabled";
	public static final String AUTOTRACKER_STEPCOUNTER_SENSITIVTY_SCALE_FACTOR = "autotracker_steps_sensitivity_scaling_double";
	/**
	 * The matching getter passes the string "1.0" as its default, so this constant is not what it
	 * falls back to.
	 */
	public static final double AUTOTRACKER_DEFAULT_STEPCOUNTER_SENSITIVTY_SCALE_FACTOR = 1;

	public static final String AUTOTRACKER_STEPCOUNTER_SPEED_SCALE_FACTOR = "autotracker_steps_speed_scaling_double";
	public static final double AUTOTRACKER_DEFAULT_STEPCOUNTER_SPEED_SCALE_FACTOR = 1;
	public static final String AUTOTRACKER_GPS_SETTING = "autotracker_gps_settings_integer";
	/**
	 * Holds GPS_ACCURACY_BALANCED (0) or GPS_ACCURACY_HIGH (1).
	 */
	public static final String AUTOTRACKER_GPS_ACCURACY_SETTING = "AUTOTRACKER_GPS_ACCURACY_SETTING_integer";
	public static final int GPS_ACCURACY_BALANCED = 0;
	public static final int GPS_ACCURACY_HIGH = 1;

	/**
	 * The setting values 0, 1 and 2 are also the indices of the three-position GPS mode slider, so
	 * a slider index is stored and compared directly.
	 */
	public enum GPS_Setting {
		NONE(0), NORMAL(1), ALL(2);
		public int setting;

		GPS_Setting(int setting) {
			this.setting = setting;
		}
	}

	WelteNexApplication app;
	Context mContext;

	/**
	 * The factor is stored as a string and parsed here; a value that is not a number, such as
	 * "abc", leaves the result at 1 without logging.
	 */
	public static double getSensitivityScalingDouble(WelteNexApplication app) {
		double sensitivity = 1;
		try {
			String sensitivitySetting = app.content.getSetting(AUTOTRACKER_STEPCOUNTER_SENSITIVTY_SCALE_FACTOR,
					"1.0");
			sensitivity = Double.parseDouble(sensitivitySetting);
		} catch (Exception ignored) {

		}

		return sensitivity;
	}

	/**
	 * Same parsing as the sensitivity factor, but a parse failure is logged before falling back to
	 * 1.
	 */
	public static double getSpeedScalingDouble(WelteNexApplication app) {
		double speedScaling = 1;
		try {
			String speedSetting = app.content.getSetting(AUTOTRACKER_STEPCOUNTER_SPEED_SCALE_FACTOR, "1.0");
			speedScaling = Double.parseDouble(speedSetting);
		} catch (Exception e) {
			Log.e("", "", e);
		}

		return speedScaling;
	}

	/**
	 * Falls back to 0, which equals GPS_ACCURACY_BALANCED, if reading the setting throws.
	 */
	public static int getAccuracySetting(WelteNexApplication app) {
		int defaultAccuracy = 0;

		try {
			defaultAccuracy = app.content.getSettingInt(AUTOTRACKER_GPS_ACCURACY_SETTING, defaultAccuracy);
		} catch (Exception ignored) {

		}

		return defaultAccuracy;
	}

	private MFButton autotrackerEnabledStateButton;
	private TextView stepSpeedTitle;
	private TextView stepSpeedText;
	private HorizontalSlideChooser stepSpeedSlider;

	private TextView stepSensitivityTitle;
	private TextView stepSensitivityText;
	private HorizontalSlideChooser stepSensitivitySlider;


	private TextView gpsSettingTitle;
	private TextView gpsSettingText;
	private HorizontalSlideChooser gpsModeSlider;

	private TextView gpsAccuracyTitle;
	private TextView gpsAccuracyText;
	private HorizontalSlideChooser gpsAccuracySlider;


	private void findViews(View view) {
		autotrackerEnabledStateButton = (MFButton) view.findViewById(R.id.autotracker_enabled_state_button);

		stepSpeedTitle = (TextView) view.findViewById(R.id.step_speed_title);
		stepSpeedText = (TextView) view.findViewById(R.id.step_speed_text);
		stepSpeedSlider = (HorizontalSlideChooser) view.findViewById(R.id.step_speed_slider);

		stepSensitivityTitle = (TextView) view.findViewById(R.id.step_sensitivity_title);
		stepSensitivityText = (TextView) view.findViewById(R.id.step_sensitivity_text);
		stepSensitivitySlider = (HorizontalSlideChooser) view.findViewById(R.id.step_sensitivity_slider);

		gpsSettingTitle = (TextView) view.findViewById(R.id.gps_setting_title);
		gpsSettingText = (TextView) view.findViewById(R.id.gps_setting_text);
		gpsModeSlider = (HorizontalSlideChooser) view.findViewById(R.id.gps_mode_slider);
		
		gpsAccuracyTitle = (TextView) view.findViewById(R.id.gps_accuracy_title);
		gpsAccuracyText = (TextView) view.findViewById(R.id.gps_accuracy_text);
		gpsAccuracySlider = (HorizontalSlideChooser) view.findViewById(R.id.gps_accuracy_slider);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		app = (WelteNexApplication) getActivity().getApplication();

		final View rootView = inflater.inflate(R.layout.autotracker_settings, container, false);
		findViews(rootView);

		// Needs app and the views found above, so it must stay after findViews and the app lookup.
		setupTrackingButton();
		setupGPSslider();


		SettingsSlidersManager settingsManager = new SettingsSlidersManager();
		settingsManager.setupSensitivitySettings(app, stepSensitivityTitle, stepSensitivityText, stepSensitivitySlider);
		settingsManager.setupSpeedSettings(app, stepSpeedTitle, stepSpeedText, stepSpeedSlider);
		settingsManager.setupAccuracySettings(app, gpsAccuracyTitle, gpsAccuracyText, gpsAccuracySlider);

		return rootView;
	}

	private void setupGPSslider() {
		// Default 1 is GPS_Setting.NORMAL when nothing has been stored yet.
		int gpsSetting = app.content.getSettingInt(AUTOTRACKER_GPS_SETTING, 1);

		gpsModeSlider.initialize(
				3,
				gpsSetting,
				new HorizontalSlideChooser.SelectionMadeListener() {
					@Override
					public void selectionMade(int indexOfSelection) {
						setupGPSTexts(indexOfSelection);
						// The slider index is saved as is, e.g. the third position saves 2 (ALL).
						app.content.putSettingInt(AUTOTRACKER_GPS_SETTING, indexOfSelection);
					}
				}
		);

		// The listener presumably runs only on user selection, so the stored value's texts are set
		// once here.
		setupGPSTexts(gpsSetting);
	}

	/**
	 * A value outside 0 to 2 matches no branch and leaves both texts as they were.
	 */
	protected void setupGPSTexts(int gpsSetting) {
		if (gpsSetting == GPS_Setting.NONE.setting) {
			gpsSettingTitle.setText(R.string.gps_setting_none_title);
			gpsSettingText.setText(R.string.gps_setting_none_text);
		}

		if (gpsSetting == GPS_Setting.NORMAL.setting) {
			gpsSettingTitle.setText(R.string.gps_setting_normal_title);
			gpsSettingText.setText(R.string.gps_setting_normal_text);
		}

		if (gpsSetting == GPS_Setting.ALL.setting) {
			gpsSettingTitle.setText(R.string.gps_setting_all_title);
			gpsSettingText.setText(R.string.gps_setting_all_text);
		}
	}

	/**
	 * Null until the service connects and again after onServiceDisconnected; click handlers check
	 * it before use.
	 */
	MovementConnectionService.ActivityAnalyzerBinder moveBinder = null;

	private ServiceConnection mMovementConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			moveBinder = (MovementConnectionService.ActivityAnalyzerBinder) service;
			moveBinder.setTrackingListener(AutoTrackerSettingsFragment.this);

			// The stored flag drives the service on every new connection, so a toggle made while
			// unbound still takes effect.
			int autotrackerStatus = app.content.getSettingInt(AutoTrackerSettingsFragment.TRACKING_ENABLED, 0);
			if (autotrackerStatus == 1) {
				moveBinder.start();
			} else {
				moveBinder.stop();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.e("", "onServiceDisconnected");
			moveBinder = null;
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		Intent movementIntent = new Intent(getActivity(), MovementConnectionService.class);
		// Starting the service as well as binding means it can keep running after onPause unbinds.
		getActivity().startService(movementIntent);

		boolean isConnected = getActivity().bindService(movementIntent, mMovementConnection, Context.BIND_AUTO_CREATE);

		if (!isConnected) {
			Toast.makeText(getActivity(), "Not connected to activity recognizer service", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			getActivity().unbindService(mMovementConnection);
		} catch (Exception e) {
			Log.e("", "", e);
		}
	}

	/**
	 * Called at view creation and on every trackingStatusUpdated; a click only changes the stored
	 * flag and the service, and the label changes when this method runs again.
	 */
	private void setupTrackingButton() {
		if (app.content.getSettingInt(AutoTrackerSettingsFragment.TRACKING_ENABLED, 0) == 1) {
			autotrackerEnabledStateButton.setText(R.string.aktiveret);
			autotrackerEnabledStateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(mContext, R.string.autotracker_slukket, Toast.LENGTH_SHORT).show();
					app.content.putSettingInt(AutoTrackerSettingsFragment.TRACKING_ENABLED, 0);
					// Not bound yet: the stored setting is applied once the service connects
					if (moveBinder != null) {
						moveBinder.stop();
					}
				}
			});

		} else {
			autotrackerEnabledStateButton.setText(R.string.ikke_aktiveret);
			autotrackerEnabledStateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tracking is enabled only when the required activity articles already exist;
					// otherwise that call starts a reload and this tap does nothing more.
					boolean okToAActivate = checkIfAllNeedsToBeFetched();
					if (okToAActivate) {
						Toast.makeText(mContext, R.string.autotracker_aktiveret, Toast.LENGTH_SHORT).show();
						app.content.putSettingInt(AutoTrackerSettingsFragment.TRACKING_ENABLED, 1);
						// Not bound yet: the stored setting is applied once the service connects
						if (moveBinder != null) {
							moveBinder.start();
						}
					}
				}
			});
		}

		if (getActivity() != null) {
			// Sent on each rebuild of the button, skipped when the fragment is no longer attached
			// to an activity.
			getActivity().sendBroadcast(new Intent().setAction("com.weltenex.autotracker.activity_change"));
		}
	}

	/**
	 * Returns true when at least one activity-article row has tracked_id -100, -200 or -300.
	 * Despite the variable name, needsToBeFetched is true when such rows are present, and the
	 * reload below runs only when none are.
	 */
	protected boolean checkIfAllNeedsToBeFetched() {
		boolean needsToBeFetched = false;

		Cursor activityArticlesCursor = mContext.getContentResolver().query(
				TableActivityArticles._CONTENT_URI,
				null,
				"tracked_id = -100 OR tracked_id = -200 OR tracked_id = -300",
				null,
				null
		);

		int count = activityArticlesCursor.getCount();
		needsToBeFetched = count > 0;
		activityArticlesCursor.close();


		if (!needsToBeFetched) {
			Toast.makeText(app, "AutoTrackeren har brug for opdatering af aktivitets-databasen.", Toast.LENGTH_LONG).show();
			// Offline, the reload is not attempted and the user only sees the no-network dialog.
			if (!app.connectionManager.isConnected()) {
				MFDialog.showOKDialog(app, R.string.offline_mode_dialog_title, R.string.connection_error_nonetwork);
			} else {
				app.logDebug("Settings: clearing database");
				// Database, resources and both image caches are cleared before the sync so
				// everything is fetched again.
				app.content.clearDatabase();

				app.logDebug("Settings: clearing resources");
				app.resources.clearResources();

				app.logDebug("Settings: clearing dics");
				ImageLoader.getInstance().clearDiscCache();

				app.logDebug("Settings: clearing mem");
				ImageLoader.getInstance().clearMemoryCache();

				app.logDebug("Settings: clearing done");

				final AlertDialog progressDialog = MFDialog.showInderminateProgressDialog(getActivity(), getString(R.string.login_dialog_fetching_data_title_percent_format, 0), getString(R.string.login_dialog_fetching_data_content), false);

				SynchronizerHelper.synchronizeData(getActivity(), app.profileManager.getCurrentUserAccount().account, false, new SynchronizerHelper.SynchronizeDataCallback() {
					@Override
					public void onSynchronizeDataStarted() {

					}

					@Override
					public void onSynchronizeDataProgress(int currentProgress, int maxProgress) {
						if (progressDialog.isShowing()) {
							// Integer percentage, e.g. 3 of 8 items gives 300 / 8 = 37.
							progressDialog.setTitle(app.getString(R.string.login_dialog_fetching_data_title_percent_format, (100 * currentProgress / maxProgress)));
						}
					}

					@Override
					public void onSynchronizeDataComplete() {

						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}

						// A sync that completes while the connection is gone is handled as a
						// failure.
						if (!app.connectionManager.isConnected()) {
							app.logError("Synchronize disconnect didn't cause failure!");
							onSynchronizeDataFailure();
						} else {
							Toast.makeText(app, "AutoTrackeren kan nu aktiveres", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onSynchronizeDataFailure() {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// After a failed reload, local data and the current account's content are
						// cleared, and closing the dialog sends the user to the login screen.
						app.content.clearDatabase();
						app.profileManager.clearCurrentUserAccountsContent();
						MFDialog.showOKDialog(app, app.getString(R.string.offline_mode_dialog_title), app.getString(R.string.offline_mode_during_reloading_content), new Runnable() {
							@Override
							public void run() {
								app.sendUserToLoginScreen(app);
							}
						});
					}
				});
			}
		}

		// When no rows were found this returns false even if a sync was started, so tracking stays
		// off until the user taps again.
		return count > 0;
	}

	@Override
	public void trackingStatusUpdated() {
		setupTrackingButton();
	}

}
