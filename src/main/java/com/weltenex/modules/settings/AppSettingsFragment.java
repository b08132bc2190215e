/*
 * Builds the app settings screen and keeps its controls in step with local storage, the webservice
 * and the system sync settings. onCreateView inflates the layout, wires the email,
 * push-notification and autologin toggles plus the sync-period, clear-content, logout,
 * delete-profile and auto-tracker buttons, and then fills them through updateValues. The email
 * flag is mirrored in shared preferences under "settings_email": the fragment is its own
 * webservice callback, fetching the flag with request id 1 when none is stored and sending it with
 * id 2 when toggled. Push notifications use a separate JSONTask that commits the profile setting
 * only on success. The sync button's label is derived from the account's first periodic sync.
 */
package com.weltenex.modules.settings;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.SynchronizerHelper;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.providers.WelteNexContentProvider;
import com.weltenex.tools.pdf.PDFTools;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONCallbackListener;
import com.weltenex.webservice.json.JSONTask;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsFragment extends MFFragment implements View.OnClickListener, WebserviceCallback
{
	/**
	 * Activity class opened by the auto-tracker button, read from ApplicationConfiguration; when
	 * it is null the whole auto-tracker box is hidden and the button gets no listener.
	 */
	Class autoTrackerSettingsClass = null;
	public static final String AUTOTRACKER_OVERVIEW_CLASS = "AUTOTRACKER_OVERVIEW_CLASS";
    public static final String AUTOTRACKER_SETTINGS_CLASS = "AUTOTRACKER_SETTINGS_CLASS";
	/**
	 * Configuration key; when it is false the terms box is collapsed to zero height, and it
	 * defaults to visible.
	 */
	public static final String TERMS_VISIBLE_IN_SETTINGS = "TERMS_VISIBLE_IN_SETTINGS";
	
	/**
	 * Request ids passed to app.webservice.call and handed back to getRequestObject and
	 * parseResultOnBackgroundThread, which use them to choose the request body and the parsing.
	 */
	private static final int JSON_ID_SETTINGS = 1;
	private static final int JSON_ID_SETTINGS_UPDATE = 2;
	
    Context mContext;
	
	//handle email, autologin, notifications
 	private ToggleButton chkNotifications, chkAutologin, 
						 chkEmail;
	
	private MFButton btnClearContent, btnDeleteProfile, btnAutoTracker,
					 btnPeriodicSync;
	
	private TextView textUnderEulaLink, textUnderEulaLinkPrivacy;
	
	/**
	 * True while updateValues sets the toggles from stored values, so the email listener does not
	 * send an update for a change the user did not make.
	 */
	private boolean updatingValues = false;
	/**
	 * True only while a failed notification request puts the toggle back, so the listener does not
	 * start another request for that programmatic change.
	 */
	private boolean revertingNotifications = false;
	
	private View boxAutoTracker;

	private ScrollView scrollView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent; the root ScrollView is both the lookup root for every view
		// and the view this method returns.
		scrollView = (ScrollView) inflater.inflate(R.layout.fragment_settings_app, null);

        // Kept for the notification task and the PDF viewer links, which run after this method
        // returns.
        mContext = container.getContext();
		
		initializeViews();

		// Presence of the stored key decides the fetch; the reply is stored on the background
		// thread and parseResult then refreshes the toggles.
		if (!hasSettingsStored())
			app.webservice.call(getActivity(), JSON_ID_SETTINGS, null, this);
		
		// Fills the controls at once; until a reply arrives the email toggle shows true, the
		// default of retrieveEmail.
		updateValues();
		return scrollView;
	}
	
	private void setupEULA()
	{
	}
	
	private void initializeViews()
	{		
		chkEmail = (ToggleButton) scrollView.findViewById(R.id.chkEmail);
		chkNotifications = (ToggleButton) scrollView.findViewById(R.id.chkNotifications);
		chkAutologin = (ToggleButton) scrollView.findViewById(R.id.chkAutologin);
		btnPeriodicSync = (MFButton) scrollView.findViewById(R.id.btnPeriodicSync);
		btnClearContent = (MFButton) scrollView.findViewById(R.id.btnClearContent);
		btnDeleteProfile = (MFButton) scrollView.findViewById(R.id.btnDeleteUser);
		
		btnPeriodicSync = (MFButton) scrollView.findViewById(R.id.btnPeriodicSync);
		btnClearContent = (MFButton) scrollView.findViewById(R.id.btnClearContent);
		
		btnPeriodicSync.setOnClickListener(this);
		btnClearContent.setOnClickListener(this);
		scrollView.findViewById(R.id.btnLogout).setOnClickListener(this);
		
		boxAutoTracker = scrollView.findViewById(R.id.boxAutoTracker);
		btnAutoTracker = (MFButton) scrollView.findViewById(R.id.btnAutoTracker);
		
		autoTrackerSettingsClass = (Class) ApplicationConfiguration.get(AUTOTRACKER_SETTINGS_CLASS, null);
		
		if (autoTrackerSettingsClass != null)
		{
			btnAutoTracker.setOnClickListener(this);
		}
		else
		{
			boxAutoTracker.setVisibility(View.GONE);
		}
		
		// The request body is built later in getRequestObject, which reads chkEmail.isChecked() at
		// that point rather than the isChecked passed here.
		chkEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (!updatingValues)
					app.webservice.call(getActivity(), JSON_ID_SETTINGS_UPDATE, null, AppSettingsFragment.this);
			}
		});
		
		chkNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
			{
				if (revertingNotifications)
					return;
				// Id 0 and its own listener keep this call away from the fragment's webservice
				// callbacks; the stored profile setting changes only on success, and on error the
				// toggle returns to the stored value.
				JSONTask task = new JSONTask(mContext, 0, null, new JSONCallbackListener()
				{
					@Override
					public Object parseResultOnBackgroundThread(JSONObject resultObject, int id, Object tag)
					{
						return null;
					}
					@Override
					public void parseResult(JSONObject resultObject, Object processedObject, int id, Object tag)
					{
						Log.i("", "PUSH SETTING RESULT: " + resultObject);
						
						app.profileManager.setNotificationsEnabled(isChecked);
						chkNotifications.setEnabled(true);
					}
					@Override
					public void onError(JSONCall.JSONCallError error, int id, Object tag)
					{
						revertingNotifications = true;
						chkNotifications.setChecked(app.profileManager.areNotificationsEnabled());
						revertingNotifications = false;
						chkNotifications.setEnabled(true);
					}

					@Override
					public JSONObject getRequestObject(int id, Object tag)
					{
						return JSONTask.StandardRequest("settings", "push", isChecked); 
					}
				});
				
				task.execute();
				// Disabled until either callback re-enables it, so a second tap cannot start an
				// overlapping request.
				chkNotifications.setEnabled(false);
			}
		});
		
		// Autologin is stored locally only; no request is sent.
		chkAutologin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				app.profileManager.setAutologinEnabled(isChecked);
			}
		});
		
		//hide terms if app wants it
		if (!ApplicationConfiguration.getBoolean(TERMS_VISIBLE_IN_SETTINGS, true))
			scrollView.findViewById(R.id.boxTerms).getLayoutParams().height = 0;
		
		textUnderEulaLink = (TextView) scrollView.findViewById(R.id.textUnderEulaLink);
		textUnderEulaLinkPrivacy = (TextView) scrollView.findViewById(R.id.textUnderEulaLinkPrivacy);
		
		UserAccountContent.UserAccount currentUserAccount = app.profileManager.getCurrentUserAccount();
		
		// Hides the privacy link when its URL is null or empty; in the empty case the later else
		// branch never restores visibility, so it stays hidden.
		if (currentUserAccount.loginProfile.privacy_url == null || currentUserAccount.loginProfile.privacy_url.equals("")) 
		{
			textUnderEulaLinkPrivacy.setVisibility(View.GONE);
		}
		String eulaUrl;
		// The account's license URL takes priority, with the configured "signup.eula_url" as
		// fallback; the result can still be null.
		if (currentUserAccount.loginProfile.license_url == null)
			eulaUrl = ApplicationConfiguration.getString("signup.eula_url", null);
		else
			eulaUrl = currentUserAccount.loginProfile.license_url; 
		
		String eulaLinkString = app.getString(R.string.signup_eula_link_format, WelteNexApplication.APP_NAME);
		
		textUnderEulaLink.setText(R.string.signup_eula_acceptance);
		textUnderEulaLink.setText(eulaLinkString);
		textUnderEulaLink.setPaintFlags(textUnderEulaLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		// Final copy so the click listener below can capture it.
		final String eulaLinkUrl = eulaUrl;
		
		textUnderEulaLink.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PDFTools.showPDFUrl(mContext, eulaLinkUrl);
			}
		});
		
		final String privacyUrl = currentUserAccount.loginProfile.privacy_url;
		if (privacyUrl == null) 
		{
			textUnderEulaLinkPrivacy.setVisibility(View.GONE);
		}
		else
		{
			String privacyLinkString = app.getString(R.string.signup_privacy_link_format, WelteNexApplication.APP_NAME);
			textUnderEulaLinkPrivacy.setText(privacyLinkString);
			textUnderEulaLinkPrivacy.setPaintFlags(textUnderEulaLinkPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
			textUnderEulaLinkPrivacy.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PDFTools.showPDFUrl(mContext, privacyUrl);
				}
			});
		}
					
		btnDeleteProfile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Confirmation and deletion are left to DeleteUserManager, which receives the
				// clicked view's context.
				DeleteUserManager.showConfirmationDialogs((v.getContext()), app);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes on return, for example after the auto-tracker activity has changed whether
		// tracking is active.
		updateValues();
	}
	
	@Override
	public void onClick(View view)
	{
		// The logout check does not return, so the later checks still run, but a logout view
		// matches none of them.
		if (view.getId() == R.id.btnLogout)
			app.userLogout();
		// Reachable only when autoTrackerSettingsClass was non-null, since otherwise this button
		// never gets the listener.
		if (view.equals(btnAutoTracker))
		{
			Intent autotrackerStart = new Intent(getActivity(), autoTrackerSettingsClass);
			autotrackerStart.putExtra("goToSettings", true);
			startActivity(autotrackerStart);
		}
		
		// The isEnabled check and the immediate disable stop a second tap from starting another
		// clear-and-sync; the button is re-enabled when offline or when the sync completes.
		if (view == btnClearContent && btnClearContent.isEnabled())
		{
			btnClearContent.setEnabled(false);
			
			if (!app.connectionManager.isConnected())
			{
				MFDialog.showOKDialog(getActivity(), R.string.offline_mode_dialog_title, R.string.connection_error_nonetwork);
				btnClearContent.setEnabled(true);
			}
			else
			{
				app.logDebug("Settings: clearing database");
				// Local content is wiped in this order, database, resources, then the image
				// loader's disc and memory caches, before a full resync of the current account.
				app.content.clearDatabase();
				
				app.logDebug("Settings: clearing resources");
				app.resources.clearResources();
				
				app.logDebug("Settings: clearing dics");
				ImageLoader.getInstance().clearDiscCache();
		
				app.logDebug("Settings: clearing mem");
				ImageLoader.getInstance().clearMemoryCache();
				
				app.logDebug("Settings: clearing done");
				
				// Non-cancelable progress dialog whose title starts at 0 percent and is updated by
				// the progress callback.
				final AlertDialog progressDialog = MFDialog.showInderminateProgressDialog(getActivity(), getString(R.string.login_dialog_fetching_data_title_percent_format, 0), getString(R.string.login_dialog_fetching_data_content), false);
				
				SynchronizerHelper.synchronizeData(getActivity(), app.profileManager.getCurrentUserAccount().account, false, new SynchronizerHelper.SynchronizeDataCallback()
				{
					
					@Override
					public void onSynchronizeDataStarted()
					{
					}
					
					@Override
					public void onSynchronizeDataProgress(int progress, int totalItems)
					{
						if (progressDialog.isShowing())
							progressDialog.setTitle(app.getString(R.string.login_dialog_fetching_data_title_percent_format, progress * 100 / totalItems));
					}
					
					@Override
					public void onSynchronizeDataComplete()
					{
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						
						// A completion seen while offline is routed to the failure path, which
						// after the OK button sends the user to login.
						if (!app.connectionManager.isConnected())
						{
							// If the network disconnects, report failure anyway.
							app.logError("Synchronize disconnect didn't cause failure!");
							onSynchronizeDataFailure();
						}
						else
							updateValues();	
						
						btnClearContent.setEnabled(true);
					}
					
					@Override
					public void onSynchronizeDataFailure()
					{
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						
						// After a failed reload the local data and the account's content are
						// cleared, and the OK dialog then sends the user to the login screen.
						app.content.clearDatabase();
						app.profileManager.clearCurrentUserAccountsContent();
						
						MFDialog.showOKDialog(getActivity(), app.getString(R.string.offline_mode_dialog_title), app.getString(R.string.offline_mode_during_reloading_content), new Runnable()
						{
							
							@Override
							public void run()
							{
								app.sendUserToLoginScreen(getActivity());
							}
						});
					}
				});
			}
		}
		else if (view == btnPeriodicSync)
		{
			// The array order sets the dialog index, so which maps straight back to a string
			// resource here.
			final int[] options = { 
					R.string.settings_automatic_sync_every_hour,
					R.string.settings_automatic_sync_every_two_hours,
					R.string.settings_automatic_sync_every_six_hours,
					R.string.settings_automatic_sync_every_twelve_hours,
					R.string.settings_automatic_sync_every_day,
			};

			CharSequence[] optionStrings = new CharSequence[options.length];
			
			for (int i = 0; i < options.length; i++)
				optionStrings[i] = getString(options[i]);
			
			MFDialog.showSingleChoiceDialog(getActivity(), 
					getString(R.string.settings_automatic_sync), 
					getSherlockActivity().getString(R.string.settings_automatic_sync_prompt), 
					optionStrings, 
					new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							int selected = options[which];
							
							// Period in seconds, for example six hours gives 60 * 60 * 6 = 21600;
							// if no branch matches it stays 0.
							long period = 0;
							
							if (selected == R.string.settings_automatic_sync_every_five_minutes)
								period = 60 * 5;
							else if (selected == R.string.settings_automatic_sync_every_hour)
								period = 60 * 60;
							else if (selected == R.string.settings_automatic_sync_every_two_hours)
								period = 60 * 60 * 2;
							else if (selected == R.string.settings_automatic_sync_every_six_hours)
								period = 60 * 60 * 6; 
							else if (selected == R.string.settings_automatic_sync_every_twelve_hours)
								period = 60 * 60 * 12; 
							else if (selected == R.string.settings_automatic_sync_every_day)
								period = 60 * 60 * 24; 
								
							// Applies the new period, then relabels the button from the system's
							// stored periodic sync rather than from the choice itself.
							SynchronizerHelper.setPeriodicSync(app, period);
							
							updatePeriodicSyncValue();
						}
					});
		}
	}
	
	private boolean hasSettingsStored()
	{
		// The presence of the key, not its value, marks the settings as already fetched.
		return app.sharedPreferences().contains("settings_email");
	}
	
	private boolean retrieveEmail()
	{
		return app.sharedPreferences().getBoolean("settings_email", true);
	}
	
	private void storeSettings(boolean email)
	{
		SharedPreferences.Editor editor = app.sharedPreferences().edit();
		
		editor.putBoolean("settings_email", email);
		
		// commit writes synchronously; it runs on the background thread when reached from
		// parseResultOnBackgroundThread.
		editor.commit();
	}
	
	private void updateValues()
	{
		// Skipped when the fragment is not attached, because callbacks may arrive after it is
		// detached and getString needs an attached fragment.
		if (isAdded())
		{
			updatingValues = true;
			chkEmail.setChecked(retrieveEmail());
			chkNotifications.setChecked(app.profileManager.areNotificationsEnabled());
			chkAutologin.setChecked(app.profileManager.isAutologinEnabled());
			btnAutoTracker.setText(app.isAutoTrackerActive() ? getString(R.string.aktiveret) : getString(R.string.ikke_aktiveret));
			
			updatePeriodicSyncValue();
			
			updatingValues = false;
		}
	}
	
	private void updatePeriodicSyncValue()
	{
		int periodicSyncTextRes = getPeriodicSyncTextRes();
		
		if (periodicSyncTextRes != -1)
			btnPeriodicSync.setText(periodicSyncTextRes);
	}
	
	/**
	 * Maps the first periodic sync's period up to the next listed bucket, for example 5400 s is
	 * over 3600 and at most 7200, so it shows two hours; returns -1 when there is no current
	 * account.
	 */
	private int getPeriodicSyncTextRes()
	{
		UserAccountContent.UserAccount currentUserAccount = app.profileManager.getCurrentUserAccount();
		
		if (currentUserAccount == null)
			return -1;
		
		List<PeriodicSync> periodicSyncs = ContentResolver.getPeriodicSyncs(currentUserAccount.account, WelteNexContentProvider.AUTHORITY); 
				
		if (periodicSyncs.size() > 0)
		{
			PeriodicSync periodicSync = periodicSyncs.get(0);
			
			if (periodicSync.period <= 60 * 60)
				return R.string.settings_automatic_sync_every_hour; 
			else if (periodicSync.period <= 60 * 60 * 2)
				return R.string.settings_automatic_sync_every_two_hours;
			else if (periodicSync.period <= 60 * 60 * 6)
				return R.string.settings_automatic_sync_every_six_hours; 
			else if (periodicSync.period <= 60 * 60 * 12)
				return R.string.settings_automatic_sync_every_twelve_hours; 
			else if (periodicSync.period <= 60 * 60 * 24)
				return R.string.settings_automatic_sync_every_day; 
		}
		
		//if reached, no predefined periods are used. Set default.
		SynchronizerHelper.setPeriodicSync(app, 60 * 60);
		updatePeriodicSyncValue();
		
		return R.string.settings_automatic_sync_fallback; 
	}
	
	@Override
	public JSONObject getRequestObject(int id, Object tag)
	{
	    // Id 1 asks for the settings, id 2 sends the email flag; any other id gets no body.
	    if (id == JSON_ID_SETTINGS)
	        return JSONTask.StandardRequest("settings");
        else if (id == JSON_ID_SETTINGS_UPDATE)
			return JSONTask.StandardRequest("settings", "email", chkEmail.isChecked());
		else
			return null;
	}

	@Override
	public Object parseResultOnBackgroundThread(JSONObject resultObject, int id, Object tag)
	{
		// Both replies may carry "email", which is stored on this background thread; a malformed
		// value is only logged and the stored flag is left as it was.
		if (id == JSON_ID_SETTINGS || id == JSON_ID_SETTINGS_UPDATE)
		{
			if (resultObject.has("email"))
			{
				try
				{
					storeSettings(resultObject.getBoolean("email"));
				}
				catch (JSONException e)
				{
					app.logError(e);
				}
			}
		}
		
		return null;
	}

	@Override
	public void parseResult(JSONObject resultObject, Object processedObject, int id, Object tag)
	{
		// Refreshes every control after either request, so the email toggle shows the stored
		// value.
		updateValues();
	}

	@Override
	public void onError(WebserviceCallError error, int id, Object tag)
	{
		// Errors are only reported; the email toggle keeps the user's change and is not reverted
		// here.
		app.informUserOfError(getActivity(), error);
	}
}
