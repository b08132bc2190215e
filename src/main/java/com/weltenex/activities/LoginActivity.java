/*
 * Drives the sign-in screen: it shows the username input as a free-text field or as a spinner of
 * accounts already registered with the Android AccountManager, checks the entered credentials,
 * hashes the password and hands it to the profile manager's asynchronous login. On success it
 * shows a progress dialog while SynchronizerHelper downloads the user's data, then applies the
 * profile's locale, opens the intro screen or the dashboard, and finishes. A failure after login
 * succeeded dismisses the dialogs and clears the current account and the database. A signup button
 * starts a configurable signup activity; its result either logs the new user straight in or
 * restarts signup.
 */
package com.weltenex.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.auth.AccountAuthenticator;
import com.weltenex.auth.ProfileManager;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.SignupContent;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.SynchronizerHelper;
import com.weltenex.introguide.IntroActivity;
import com.weltenex.modules.signup.SignupActivity;
import com.weltenex.modules.signup.SignupWelcomeActivity;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.selrolor.tools.StringTools;

import java.util.Locale;

public class LoginActivity extends MFActivity {

	public final static int REQUEST_SIGNUP = 1;

	public static final String EXTRA_USERNAME = "username";

	public static final String EXTRA_HASHED_PASSWORD = "hashedPassword";

	public static final String EXTRA_AUTHTOKEN_TYPE = "auth_token_type";

	/** Configuration key. - Defines what activity the signup button on the login screen shoots. */
	public	static	final	String	SIGNUP_ACTIVITY = "login.what_signup_activity";

	/**
	 * Configuration key for the activity started by the signup button when signup codes are in
	 * use; getSignupClass covers the case without codes.
	 */
	public	static	final	String	SIGNUP_CODE_ACTIVITY = "login.what_signup_code_activity";

	public	static	final	String	CONFIG_USE_INTRO_SCREEN = "login.shoot.intro.screen";

	/**
	 * Falls back to SignupActivity when the key is not configured. Because of the cast, a value
	 * under this key that is not a Class fails here with a ClassCastException.
	 */
	public	static	Class	getSignupClass() {
		return	(Class) ApplicationConfiguration.get(SIGNUP_ACTIVITY, SignupActivity.class);
	}

	public	static	Class	getSignupCodeClass() {
		return	(Class) ApplicationConfiguration.get(SIGNUP_CODE_ACTIVITY, SignupWelcomeActivity.class);
	}

	/**
	 * Defaults to false, so without this setting a successful login opens the dashboard instead of
	 * the intro.
	 */
	public	static	boolean	useIntroScreen() {
		return ApplicationConfiguration.getBoolean(CONFIG_USE_INTRO_SCREEN, false);
	}

	/**
	 * Set by the first back press and cleared in onPause, so a second press exits only if the
	 * screen was not left in between.
	 */
	boolean backPressed = false;

	/**
	 * Set in onCreate only after checkForExistingAccounts has run, which is why onCreate also
	 * switches to the text field itself.
	 */
	boolean	forceUseEditUsername = false;

	/**
	 * Which identifier the login accepts (email, username or both); it chooses the hints, the
	 * spinner's add-new label and the error texts.
	 */
	private	ProfileManager.LoginCredentials	mLoginCredentials;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before the base onCreate runs so the flag is already in place when it executes.
		setActivityRequiresLogin(false);
		super.onCreate(savedInstanceState);
		// Keep the screen on for as long as this activity is active.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_login);

		// Read before initializeWidgets, which switches on it to pick the username hint.
		mLoginCredentials = ProfileManager.getLoginCredentials();

		initializeWidgets();
		// Must follow initializeWidgets because it fills the spinner and toggles widget
		// visibility.
		checkForExistingAccounts();
		
		if (getIntent() != null) {
			app.logDebug("LoginActivity.intent: %s, extras: %s", getIntent(), getIntent().getExtras());
			// A username passed by the caller locks the field to that value and shows the text
			// field even when accounts exist.
			if (getIntent().hasExtra(EXTRA_USERNAME)) {
				editUsername.setText(getIntent().getStringExtra(EXTRA_USERNAME));
				editUsername.setEnabled(false);
				forceUseEditUsername = true;
				switchEditTextSpinner(true);
			}
		}

	}

	@Override
	protected void	onStart() {
		app.logDebug("LoginActivity.active := true");
		super.onStart();
		editUsername.requestFocus();

		// Connectivity is checked every time the screen becomes visible, not only on creation.
		if (! app.connectionManager.isConnected())
			showLostNetworkDialog();
	}

	@Override
	public	void	onPause() {
		super.onPause();
		backPressed = false;
	}

	@Override
	protected void	onStop() {
		app.logDebug("LoginActivity.active := false");
		super.onStop();
	}

	/**
	 * Initialize method for widgets.
	 */
	private void initializeWidgets() {
		imgLogoHideAutomatically = (ImageView) findViewById(R.id.imgLogoHideAutomatically);
		controlLayout = findViewById(R.id.controlLayout);
		editUsername = (MFEditText) findViewById(R.id.editUsername);
		spinnerUsername = (Spinner) findViewById(R.id.spinnerUsername);
		spinnerUsernameLayout = findViewById(R.id.spinnerUsernameLayout);
		editPassword = (MFEditText) findViewById(R.id.editPassword);
		btnLogin = (MFButton) findViewById(R.id.btnLogin);
		btnOpretBruger = (MFButton) findViewById(R.id.btnOpretBruger);
		txtLabelMessage = (MFTextView) findViewById(R.id.txtLabelMessage);
		txtForgotPassword = (MFTextView) findViewById(R.id.txtForgotPassword);

		if (imgLogoHideAutomatically != null && controlLayout != null) {
			controlLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				// -1 marks that no height has been recorded yet.
				private int initialLogoHeight = -1;

				@Override
				public void onGlobalLayout() {
					// Record the logo height once, after the first layout pass
					if (initialLogoHeight == -1) {
						initialLogoHeight = imgLogoHideAutomatically.getHeight();
					}
				}
			});
		}

		switch (mLoginCredentials) {
			case Email:
                editUsername.setHint(R.string.login_enter_email);
				break;
			case Username:
                editUsername.setHint(R.string.login_enter_username);
				break;
			case Both:
                editUsername.setHint(R.string.login_enter_email_or_username);
				break;
		}
		// The keyboard's Next action moves from the username to the password field.
		editUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// Pre-fills the text field with the current profile's username when there is one. This
		// matters only while the text field is visible.
		final String	username = app.profileManager.getCurrentUsername();
		if(username!= null)
		{
			editUsername.setText(username);
		}
		editPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Any editor action on the password field, not just Done, starts a login; returning true
		// consumes the event.
		editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				loginButton();
				return true;
			}
		});
		editPassword.setTransformationMethod(new PasswordTransformationMethod());

		spinnerUsername.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SpinnerUsernameObject	obj = (SpinnerUsernameObject) parent.getItemAtPosition(position);
				// Choosing the trailing add-new entry swaps in an empty text field. Choosing an
				// existing account keeps the spinner, and loginButton reads its name from there.
				if(obj.isCreateNew)
				{
					switchEditTextSpinner(true);
                    editUsername.setText("");
					editUsername.requestFocus();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginButton();
			}
		});
		if(btnOpretBruger!= null)
		{
			btnOpretBruger.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Signup needs the network, so offline it only shows an explanation.
					if (! app.connectionManager.isConnected()) {
						MFDialog.showOKDialog(LoginActivity.this, R.string.offline_mode_dialog_title, R.string.offline_mode_signup_dialog_content);
					} else {
						// With signup codes, any code saved by a locale restart in
						// onActivityResult is passed on once and then cleared.
						if	(SignupWelcomeActivity.useSignupCode()) {
							Intent	i = new Intent(LoginActivity.this, getSignupCodeClass());
							if	(tmpSavedCode != null) {
								i.putExtra("savedCode", tmpSavedCode);
								tmpSavedCode = null;
							}
							startActivityForResult(i, REQUEST_SIGNUP);
						}
						else {
							// Disabled while the signup questions are fetched so repeated taps do
							// not start several fetches. Both callbacks enable it again.
							btnOpretBruger.setEnabled(false);
							app.content.signup.ensureSignupQuestionsExistWithProgressDialog(LoginActivity.this, null, new SignupContent.EnsureSignupQuestionsExistCallback() {
								@Override
								public void	signupQuestionsExist() {
									Intent i = new Intent(LoginActivity.this, getSignupClass());
									startActivityForResult(i,REQUEST_SIGNUP);
									if(btnOpretBruger != null)
									{
										btnOpretBruger.setEnabled(true);
									}
								}
								@Override
								public void errorRetrievingSignupQuestions(WebserviceCallError error)
								{
									app.informUserOfError(LoginActivity.this, error);
									if(btnOpretBruger != null)
									{
										btnOpretBruger.setEnabled(true);
									}
								}
							});
						}
					}
				}
			});
		}
		if(txtForgotPassword!= null)
			txtForgotPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
				}
			});
	}

	private void checkForExistingAccounts()
	{
		final AccountManager	am = AccountManager.get(this);
		final Account[]			accounts = am.getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE);

		// With no accounts of this app's type, or a username forced by the caller, only the text
		// field is shown.
		if(forceUseEditUsername || accounts.length == 0)
		{
			switchEditTextSpinner(true);
		}
		else
		{
			//Find account that was logged in the latest
			final String latestUsedUsername = app.profileManager.getLatestUsedUsername();
			int selectedItem = 0;

			// One slot per account plus a final slot for the add-new entry. For example, accounts
			// "a" and "b" give [a, b, add-new]; if the latest used username is "b", selectedItem
			// becomes 1. When no name matches, index 0 (the first account) stays selected.
			final SpinnerUsernameObject[] objects = new SpinnerUsernameObject[(accounts != null ? accounts.length : 0) + 1];

			for (int i = 0; i < accounts.length; i++)
			{
				objects[i] = new SpinnerUsernameObject(accounts[i]);
				if (accounts[i].name.equals(latestUsedUsername))
				{
					selectedItem = i;
				}
			}
			objects[objects.length-1] = SpinnerUsernameObject.createNew(this, mLoginCredentials);

			switchEditTextSpinner(false);

			// The adapter labels each row with SpinnerUsernameObject.toString, which is the
			// account name or the add-new text.
			final ArrayAdapter<SpinnerUsernameObject> adapterUsername = new ArrayAdapter<SpinnerUsernameObject>(this, R.layout.spinneritem_simple, R.id.txt, objects);
			adapterUsername.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);

			spinnerUsername.setAdapter(adapterUsername);
			spinnerUsername.setSelection(selectedItem);
		}
	}

	/**
	 * Validates the input, hides the keyboard and starts the login. The username is trimmed but
	 * the password is used exactly as typed.
	 */
	private void loginButton() {
		txtLabelMessage.setText("");
		final String password = editPassword.getText().toString();
		final String	username;
		// The visible widget decides where the username comes from, so the text field's content is
		// ignored while the spinner is shown.
		if (editUsername.getVisibility() == View.VISIBLE) {
			username = editUsername.getText().toString().trim();
		} else {
			username = ((SpinnerUsernameObject)spinnerUsername.getSelectedItem()).username;
		}

		// An empty username or password only shows the credential-specific message; no request is
		// made.
		if (username.length() == 0 || password.length() == 0) {
			int resId = 0;
			switch (mLoginCredentials) {
				case Email:
					resId = R.string.login_email_password_required;
					break;
				case Username:
					resId = R.string.login_username_password_required;
					break;
				case Both:
					resId = R.string.login_email_or_username_password_required;
					break;
			}
			txtLabelMessage.setText(resId);
		} else {
			final InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
			manager.hideSoftInputFromWindow(editUsername.getWindowToken(), 0);
			manager.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);

			// Only the SHA-1 hex of the password is passed on; signup returns the same form in
			// EXTRA_HASHED_PASSWORD.
			final String hashedPassword = StringTools.SHA1(password);
			loginAndRetrieveContent(username, hashedPassword, false);
		}
	}

	/**
	 * loginFromSignup is true when the credentials come from a finished signup; then the dashboard
	 * intent gets no loginSuccess extra.
	 */
	private	void	loginAndRetrieveContent(final String username, final String hashedPassword, final boolean loginFromSignup) {
		if (! app.connectionManager.isConnected()) {
			showLostNetworkDialog();
			return;
		}

		final InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
		manager.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);

		// The progress dialog also serves as a flag: the callbacks check isShowing to tell whether
		// this screen is still waiting for the result.
		final	AlertDialog loginDialog = MFDialog.showInderminateProgressDialog(this, null, getString(R.string.logger_ind_vent_venligst));
		app.profileManager.login(username, hashedPassword, new ProfileManager.LoginCallback() {
			@Override
			public void loginSuccess(final UserAccountContent.UserAccount userAccount) {
				if (!loginDialog.isShowing()) {
					//Login dialog is gone, so no user feedback is possible
					//Remember that login is performed async
					//Remember to clear the credentials, so next time the user login, the ui is empty
					app.profileManager.clearCurrentUserAccountsContent();
				} else {
					loginDialog.dismiss();
					// The network was lost between login and the start of synchronization; the
					// fresh login is undone and the database cleared.
					if (! app.connectionManager.isConnected()) {
						// will cause the user to be logged out
						app.profileManager.clearCurrentUserAccountsContent();
						app.content.clearDatabase();
						onLostNetworkConnection();
					} else {
						// The title format starts at 0 percent and is updated as progress arrives.
						final	AlertDialog contentDialog = MFDialog.showInderminateProgressDialog(LoginActivity.this, getString(R.string.login_dialog_fetching_data_title_percent_format,0), getString(R.string.login_dialog_fetching_data_content), false);
						SynchronizerHelper.synchronizeData(LoginActivity.this, userAccount.account, false, new SynchronizerHelper.SynchronizeDataCallback() {
							@Override
							public	void	onSynchronizeDataStarted() {
							}

							@Override
							public void onSynchronizeDataProgress(int progress, int total) {
								if (contentDialog.isShowing()) {
									if (app.connectionManager.isConnected()) {
										// The percentage is integer arithmetic: progress 3 of
										// total 8 gives 300 / 8 = 37.
										contentDialog.setTitle(getString(R.string.login_dialog_fetching_data_title_percent_format, progress * 100 / total));
									} else {
										contentDialog.dismiss();
										onLostNetworkConnection();
									}
								}
							}

							@Override
							public void onSynchronizeDataComplete() {
								if (contentDialog.isShowing()) {
									contentDialog.dismiss();
								}
								// Completion reported while offline is handled like a failure,
								// which logs the user out.
								if (! app.connectionManager.isConnected()) {
									app.logError("Synchronize disconnect didn't cause failure!");
									onSynchronizeDataFailure();
								}
								else {
									//New locale
									app.resources.reload();
									final LoginProfile profile = app.profileManager.getCurrentLoginProfile();
									final String localeString1 = profile.locale1, localeString2 = profile.locale2;
									if (localeString1 != null && localeString2 != null && !localeString1.equals("") && !localeString2.equals("")) {
										app.updateLocale(new Locale(localeString1, localeString2));
									}

									// The intro always receives loginSuccess. The dashboard
									// receives it only for a normal login, not one that follows
									// signup.
									if	(useIntroScreen()) {
										final	Intent	introIntent = new Intent(LoginActivity.this, IntroActivity.class);
										introIntent.putExtra("loginSuccess", true);
										startActivity(introIntent);
									}
									else {
										final Intent i = new Intent(LoginActivity.this, WelteNexApplication.getDashboardActivityClass());
										if (!loginFromSignup) {
											i.putExtra("loginSuccess", true);
										}
										startActivity(i);
									}
									// Finishing removes the login screen so back does not return
									// to it after a successful login.
									finish();
								}
							}

							@Override
							public void onSynchronizeDataFailure() {
								Log.e("","LOGIN FAILED!!");
								if (contentDialog.isShowing()) {
									contentDialog.dismiss();
								}
								// will cause the user to be logged out
								app.profileManager.clearCurrentUserAccountsContent();
								app.content.clearDatabase();
								if (! app.connectionManager.isConnected()) {
									onLostNetworkConnection();
								} else {
									app.informUserOfError(LoginActivity.this, WebserviceCallError.ConnectionError);
								}
							}
						});
					}
				}
			}

			@Override
			public void loginError(final WebserviceCallError error) {
				if (loginDialog.isShowing()) {
					loginDialog.dismiss();
				}
				// Wrong credentials show an inline message and clear only the password. Other
				// errors go to the lost-network handler when offline, or to the generic error
				// dialog otherwise.
				if (error == WebserviceCallError.LoginFailed) {
					int resId = 0;
					switch (mLoginCredentials) {
						case Email:
							resId = R.string.login_wrong_email_or_password;
							break;
						case Username:
							resId = R.string.login_wrong_username_or_password;
							break;
						case Both:
							resId = R.string.login_wrong_email_username_or_password;
							break;
					}
					txtLabelMessage.setText(resId);
					editPassword.setText("");
				} else {
					if (!app.connectionManager.isConnected()) {
						onLostNetworkConnection();
					} else {
						app.informUserOfError(LoginActivity.this, error);
					}
				}
			}
		});
	}

	/**
	 * Exactly one username input is visible at a time: the text field, or the spinner together
	 * with its surrounding layout.
	 */
	private void switchEditTextSpinner(boolean useEditText) {
		editUsername.setVisibility(useEditText ? View.VISIBLE : View.GONE);
		spinnerUsername.setVisibility(useEditText ? View.GONE : View.VISIBLE);
		spinnerUsernameLayout.setVisibility(useEditText ? View.GONE : View.VISIBLE);
	}

	@Override
	protected	void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only successful results from the signup request are handled; other requests go straight
		// to the base class.
		if (requestCode == REQUEST_SIGNUP && resultCode == RESULT_OK) {
			// Signup asked to start over because of a locale change. The code is kept in
			// tmpSavedCode, and the simulated click on the signup button passes it to the new
			// signup activity.
			if	(data != null && data.getBooleanExtra("backtrackBecauseLocale", false)) {
				tmpSavedCode = data.getStringExtra("savedCode");
				btnOpretBruger.performClick();
			}
			else if (data != null && data.hasExtra(EXTRA_USERNAME) && data.hasExtra(EXTRA_HASHED_PASSWORD)) {
				final String username = data.getStringExtra(EXTRA_USERNAME);
				final String hashedPassword = data.getStringExtra(EXTRA_HASHED_PASSWORD);

				loginAndRetrieveContent(username, hashedPassword, true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	///////////////////////////////////////////// Lost network connection methods /////////////////////////

	@Override
	protected MFDialog getLostNetworkDialog() {
		// Same offline dialog as the base class's lost-network handling, but with text specific to
		// the login screen.
		return MFDialog.showOKDialog(this, R.string.offline_mode_dialog_title, R.string.offline_mode_login_dialog_content);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String getNameForStatistics() {
		return "Login";
	}

	@Override
	public void onBackPressed() {
		// In locked-phone mode the back button is ignored completely.
		if (ApplicationConfiguration.LOCK_PHONE_TO_APP) {
			return;
		}

		// The first press only shows a toast; a second press before onPause lets the base class
		// handle back.
		if (!backPressed) {
			backPressed = true;

			Toast.makeText(this, getString(R.string.tryk_tilbage_igen_for_at_g_ud_af_life, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}

	/////////////////////////////////////////////// View "wiring" code.
	private View controlLayout;
	private ImageView imgLogoHideAutomatically;
	private MFTextView txtLabelMessage;
	private MFButton btnLogin;
	private MFButton btnOpretBruger;
	private MFEditText editUsername;
	private MFEditText editPassword;
	private Spinner spinnerUsername;
	private View spinnerUsernameLayout;

	private MFTextView txtForgotPassword;
	/////////////////////////////////////////////// 
	String	tmpSavedCode = null;
	/////////////////////////////////////////////// 
	private static class SpinnerUsernameObject
	{
		public final boolean isCreateNew;
		public final String username;

		private SpinnerUsernameObject(final String username, boolean isCreateNew) {
			this.username = username;
			this.isCreateNew = isCreateNew;
		}

		public SpinnerUsernameObject(final Account account) {
			this(account.name, false);
		}

		/**
		 * The add-new label is stored in the username field. Because of that, code must test
		 * isCreateNew, not the text, to recognize this entry.
		 */
		public static SpinnerUsernameObject createNew(final Context context, final ProfileManager.LoginCredentials loginCredentials) {
			int resId = 0;
			switch (loginCredentials) {
				case Email:
					resId = R.string.login_account_add_new_email;
					break;
				case Username:
					resId = R.string.login_account_add_new_username;
					break;
				case Both:
					resId = R.string.login_account_add_new_email_or_username;
					break;
			}
			return new SpinnerUsernameObject(context.getString(resId), true);
		}

		@Override
		public String toString() {
			return this.username;
		}
	}
}
