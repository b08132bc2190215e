/*
 * Runs the app's start screen, where a visitor either begins signup or slides up a form to log in.
 * The login path hashes the typed password and passes it to loginAndRetrieveContent. That method
 * logs in through the profile manager, then syncs the initial data behind a progress dialog,
 * applies the profile's locale and opens the intro or dashboard screen. Both signup launches use
 * request code 1, and their results come back through onActivityResult, either to restart signup
 * or to log in with returned credentials. The flags inLoginState and backPressed steer the back
 * button, and mLoginCredentials picks the hint and error texts.
 */
package com.weltenex.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.AboutActivity;
import com.weltenex.activities.ForgotPasswordActivity;
import com.weltenex.activities.LoginActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.auth.ProfileManager;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.SignupContent;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.SynchronizerHelper;
import com.weltenex.introguide.IntroActivity;
import com.weltenex.modules.signup.SignupWelcomeActivity;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.selrolor.tools.StringTools;
import com.squareup.picasso.Picasso;

import java.util.Locale;

/**
 * The start screen, letting the user either sign up or slide in a login form.
 */
public class LoginShinyActivity extends MFActivity {

	/**
	 * Configuration key read in onCreate; a non-null value is loaded by Picasso as the background
	 * instead of the bundled front-page drawable.
	 */
	public static final String LOGIN_SCREEN_CUSTOM_BACKGROUND_IMAGE = "Login.LOGIN_SCREEN_CUSTOM_BACKGROUND_IMAGE";

	// Boot Screen first time views
	private RelativeLayout topBar1;
	private ImageView topLogo;
	private ImageView infoButton;
	private LinearLayout welcomeMessageBox;
	private TextView welcomeLine1;
	private TextView welcomeLine2;
	private LinearLayout bottomButtonBox;
	private RelativeLayout buttonImNew;
	private RelativeLayout buttonLogin;

	// On-login-click views
	private RelativeLayout topBar2;
	private ImageView loginBackButton;
	private TextView loginTitle;
	private RelativeLayout loginDetailsBox;
	private LinearLayout signinBox;
	private EditText loginIdField;
	private EditText loginPasswordField;
	private Button loginButton;
	private TextView forgotPassword;

	//Background
	private ImageView backgroundImage;

	/**
	 * Set true when the slide-in animation starts and false only when the slide-out ends;
	 * onBackPressed checks it to close the form before anything else.
	 */
	boolean inLoginState = false;
	/**
	 * First back press sets this and shows a toast, and a second press then leaves the screen;
	 * onPause resets it.
	 */
	boolean backPressed = false;
	/**
	 * Set when the launching intent supplies a username, which is then shown in a disabled id
	 * field.
	 */
	boolean forceUseEditUsername = false;
	/**
	 * Which kind of login id is accepted; read in onCreate before initializeWidgets, whose hint
	 * switch depends on it, and reused for the empty-field and wrong-login messages.
	 */
	private ProfileManager.LoginCredentials mLoginCredentials;

	/**
	 * Code handed back by the signup-code screen when it backtracks for a language change;
	 * performSignupStart forwards it once as the "savedCode" extra and then clears it.
	 */
	String tmpSavedCode = null;

	/**
	 * Must run after setContentView; an id missing from the layout leaves its field null, and of
	 * these only backgroundImage is null-checked before use.
	 */
	private void findViews(){
		this.topBar1 = (RelativeLayout) findViewById(R.id.topBar1);
		this.topLogo = (ImageView) findViewById(R.id.top_logo);
		this.infoButton = (ImageView) findViewById(R.id.info_button);
		this.topBar2 = (RelativeLayout) findViewById(R.id.topBar2);
		this.loginBackButton = (ImageView) findViewById(R.id.login_back_button);
		this.loginTitle = (TextView) findViewById(R.id.login_title);
		this.welcomeMessageBox = (LinearLayout) findViewById(R.id.welcome_message_box);
		this.welcomeLine1 = (TextView) findViewById(R.id.welcome_line1);
		this.welcomeLine2 = (TextView) findViewById(R.id.welcome_line2);
		this.bottomButtonBox = (LinearLayout) findViewById(R.id.bottom_button_box);
		this.buttonImNew = (RelativeLayout) findViewById(R.id.button_im_new);
		this.buttonLogin = (RelativeLayout) findViewById(R.id.button_login);
		this.loginDetailsBox = (RelativeLayout) findViewById(R.id.login_details_box);
		this.signinBox = (LinearLayout) findViewById(R.id.signin_box);
		this.loginIdField = (EditText) findViewById(R.id.login_id_field);
		this.loginPasswordField = (EditText) findViewById(R.id.login_password_field);
		this.loginButton = (Button) findViewById(R.id.login_button);
		this.forgotPassword = (TextView) findViewById(R.id.forgot_password);
		this.backgroundImage = (ImageView) findViewById(R.id.background_image);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base activity is
		// created.
		setActivityRequiresLogin(false);
		super.onCreate(savedInstanceState);
		// With a stored user, credentials are checked in the background while the rest of the
		// screen is still built below; success replaces this screen with the dashboard.
		if (app.profileManager.hasCurrentUser()) {
			app.profileManager.validateCurrentUserCredentials(new ProfileManager.LoginCallback() {
				@Override
				public void loginSuccess(UserAccountContent.UserAccount userAccount) {
					startActivity(new Intent(LoginShinyActivity.this, WelteNexApplication.getDashboardActivityClass()));
					finish();
				}

				@Override
				public void loginError(WebserviceCallError error) {
					// On a validation error the user is still sent to the dashboard, as long as
					// the profile manager keeps a current user, with a null account.
					if (app.profileManager.hasCurrentUser())
						loginSuccess(null);
				}
			});
		}
		setContentView(R.layout.activity_login_new);
		// Keeps the display awake for as long as this window is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		findViews();

		// The null default means a missing key falls back to the bundled drawable.
		String customLink = ApplicationConfiguration.getString(LOGIN_SCREEN_CUSTOM_BACKGROUND_IMAGE, null);
		if(backgroundImage != null){
			if (customLink != null) {
				Picasso.with(this).load(customLink).fit().centerCrop().into(backgroundImage);
			} else {
				Picasso.with(this).load(R.drawable.bg_overview_frontpage).fit().centerCrop().into(backgroundImage);
			}
		}

		loginTitle.setText(getString(R.string.login_to_app, WelteNexApplication.APP_NAME));

		buttonImNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unless configuration enables language choice, signup starts directly; otherwise
				// a single-choice dialog of locales is shown first.
				if (!ApplicationConfiguration.getBoolean("signup_welcome.can_choose_language", false)) {
					performSignupStart();
					return;
				}

				final WelteNexApplication.LocaleAnswer[] answers = app.getLocaleChoices();
				ArrayAdapter<WelteNexApplication.LocaleAnswer> languageAdapter = new ArrayAdapter<WelteNexApplication.LocaleAnswer>(LoginShinyActivity.this, R.layout.spinneritem_simple_dropdown, R.id.txt, answers);
				MFDialog.showSingleChoiceAdapterDialog(LoginShinyActivity.this, R.string.v_lg_sprog, R.string.langauge_choice_msg, languageAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index of the tapped row selects from the same array that backs the
						// adapter; the locale is applied before signup so the following screens
						// use it.
						app.updateLocale(answers[which].locale);
						performSignupStart();
					}
				});
			}
		});

		this.setupLoginViews();

		this.buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				makeTransitionToLogin();
			}
		});
		// Loaded here because initializeWidgets, on the next line, switches on it.
		mLoginCredentials = ProfileManager.getLoginCredentials();
		this.initializeWidgets();

		if (getIntent() != null) {
			app.logDebug("LoginActivity.intent: %s, extras: %s", getIntent(), getIntent().getExtras());
			// A passed-in username is filled in and locked so the user can only enter a password.
			if (getIntent().hasExtra("username")) {
				LoginShinyActivity.this.loginIdField.setText(getIntent().getStringExtra("username"));
				LoginShinyActivity.this.loginIdField.setEnabled(false);
				forceUseEditUsername = true;
			}
		}

	}

	private void setupLoginViews(){
		this.loginBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				makeTransitionBackToMain();

			}
		});

		this.loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginButton();
			}
		});

		this.infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LoginShinyActivity.this, AboutActivity.class);
				LoginShinyActivity.this.startActivity(i);
			}
		});
	}

	/**
	 * The details box is made visible before the animation so it can be seen sliding; setFillAfter
	 * keeps it at its end position. inLoginState turns true at animation start, so a back press
	 * during the slide-in already reverses it. At the end the id field takes focus and the
	 * keyboard is forced open.
	 */
	private void makeTransitionToLogin(){
		topBar1.setVisibility(View.GONE);
		topBar2.setVisibility(View.VISIBLE);
		loginDetailsBox.setVisibility(View.VISIBLE);

		Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_to_top);
		slideIn.setFillAfter(true);
		slideIn.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				//Mark that we're in login state
				inLoginState = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				loginIdField.setFocusableInTouchMode(true);
				loginIdField.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
		loginDetailsBox.startAnimation(slideIn);
	}

	/**
	 * Reverses the login transition. The top bars swap at once, but the details box is hidden and
	 * the keyboard closed only after the slide-out finishes.
	 */
	private void makeTransitionBackToMain(){
		topBar1.setVisibility(View.VISIBLE);
		topBar2.setVisibility(View.GONE);

		Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_to_top);
		slideOut.setFillAfter(true);
		slideOut.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				//Mark that we're out of login state
				inLoginState = false;

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(loginIdField.getWindowToken(), 0);

				loginDetailsBox.setVisibility(View.GONE);
			}
		});
		loginDetailsBox.startAnimation(slideOut);
	}

	@Override
	protected void onStart() {
		app.logDebug("LoginActivity.active := true");
		super.onStart();

		// Checked on every start, so returning to this screen offline shows the lost-network
		// dialog again.
		if (!app.connectionManager.isConnected()) {
			showLostNetworkDialog();
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the screen cancels a pending first back press, so the exit toast must be shown
		// again.
		this.backPressed = false;
	}

	@Override
	protected void onStop() {
		app.logDebug("LoginActivity.active := false");
		super.onStop();
	}

	private void initializeWidgets() {

		// A value matching none of the three cases keeps whatever hint the layout defines.
		switch (mLoginCredentials) {
			case Email:
				loginIdField.setHint(R.string.login_enter_email);
				break;
			case Username:
				loginIdField.setHint(R.string.login_enter_username);
				break;
			case Both:
				loginIdField.setHint(R.string.login_enter_email_or_username);
				break;

		}

		loginIdField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		loginPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Any editor action on the password field, including Done, triggers the login button;
		// returning true consumes the action.
		loginPasswordField.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				loginButton.performClick();
				return true;
			}
		});

		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent pwForgottenIntent = new Intent(LoginShinyActivity.this, ForgotPasswordActivity.class);
				startActivity(pwForgottenIntent);
			}

		});
	}

	/**
	 * Empty id or password shows a credential-specific toast and stops. Otherwise the keyboard is
	 * closed and the raw password is hashed with SHA1 before use. Only the id is trimmed, so "
	 * anna " is sent as "anna" while spaces in the password are kept.
	 */
	private void loginButton() {

		if (loginIdField.length() == 0 || loginPasswordField.length() == 0) {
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

			Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			return;
		}

		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(loginIdField.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(loginPasswordField.getWindowToken(), 0);
		String hashedPassword = StringTools.SHA1(loginPasswordField.getText().toString());
		loginAndRetrieveContent(loginIdField.getText().toString().trim(), hashedPassword, false);
	}

	/**
	 * Shared by the login button and by a finished signup. The loginFromSignup flag only controls
	 * whether the dashboard intent gets the "loginSuccess" extra.
	 */
	private void loginAndRetrieveContent(final String username, String hashedPassword, final boolean loginFromSignup) {
		if (!app.connectionManager.isConnected()) {
			showLostNetworkDialog();
			return;
		}
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(loginPasswordField.getWindowToken(), 0);
		final AlertDialog loginDialog = MFDialog.showInderminateProgressDialog(this, null, getString(R.string.logger_ind_vent_venligst));
		app.profileManager.login(username, hashedPassword, new ProfileManager.LoginCallback() {

			@Override
			public void loginSuccess(UserAccountContent.UserAccount currentUserAccount) {
				// If the wait dialog is no longer showing when the result arrives, the login is
				// discarded and the stored account content cleared.
				if (!loginDialog.isShowing()) {
					app.profileManager.clearCurrentUserAccountsContent();
					return;
				}
				loginDialog.dismiss();
				// The connection may drop between login and sync; in that case both account
				// content and the database are cleared before reporting it.
				if (!app.connectionManager.isConnected()) {
					app.profileManager.clearCurrentUserAccountsContent();
					app.content.clearDatabase();
					onLostNetworkConnection();
					return;
				}
				// The title starts at 0 percent and is rewritten by each progress callback.
				final AlertDialog contentDialog = MFDialog.showInderminateProgressDialog(LoginShinyActivity.this,
						getString(R.string.login_dialog_fetching_data_title_percent_format, 0),
						getString(R.string.login_dialog_fetching_data_content),
						false);
				SynchronizerHelper.synchronizeInitizialData(LoginShinyActivity.this, currentUserAccount.account, false, new SynchronizerHelper.SynchronizeDataCallback() {
					@Override
					public void onSynchronizeDataStarted() {
					}

					@Override
					public void onSynchronizeDataProgress(int progress, int max) {
						if (!contentDialog.isShowing()) {
							return;
						}
						if (!app.connectionManager.isConnected()) {
							contentDialog.dismiss();
							onLostNetworkConnection();
							return;
						}
						// Integer percentage, e.g. progress 3 of max 8 gives 300 / 8 = 37.
						contentDialog.setTitle(getString(R.string.login_dialog_fetching_data_title_percent_format, progress * 100 / max));
					}

					@Override
					public void onSynchronizeDataComplete() {
						if (contentDialog.isShowing()) {
							contentDialog.dismiss();
						}
						// A completion seen while offline is treated as a failure, which clears
						// the partly loaded data.
						if (!app.connectionManager.isConnected()) {
							app.logError("Synchronize disconnect didn't cause failure!");
							onSynchronizeDataFailure();
							return;
						}

						// Resources and a content sync are started before leaving, so the next
						// screen starts with fresh data.
						app.resources.reload();
						app.content.requestSync();

						try {
							LoginProfile loginProfile = app.profileManager.getCurrentLoginProfile();

							String localeString1 = loginProfile.locale1;
							String localeString2 = loginProfile.locale2;
							// The locale is applied only when both parts are non-empty, e.g. "da"
							// and "DK" become Locale("da", "DK"); any exception is logged and does
							// not stop navigation.
							if (localeString1 != null && localeString2 != null && !localeString1.equals("") && !localeString2.equals("")) {
								app.updateLocale(new Locale(localeString1, localeString2));
							}
						} catch (Exception e) {
							Log.e("", "", e);
						}
						// The intro screen always gets the "loginSuccess" extra; the dashboard
						// gets it only for logins that did not come from signup.
						if (LoginActivity.useIntroScreen()) {
							Intent i = new Intent(LoginShinyActivity.this, IntroActivity.class);
							i.putExtra("loginSuccess", true);
							startActivity(i);
						} else {
							Intent i = new Intent(LoginShinyActivity.this, WelteNexApplication.getDashboardActivityClass());
							if (!loginFromSignup) {
								i.putExtra("loginSuccess", true);
							}
							startActivity(i);
						}

						// Finishing removes the login screen, so back from the next screen does
						// not return here.
						LoginShinyActivity.this.finish();
					}

					@Override
					public void onSynchronizeDataFailure() {
						Log.e("", "LOGIN FAILED!!");
						if (contentDialog.isShowing()) {
							contentDialog.dismiss();
						}
						// A failed sync undoes the login by clearing account content and the
						// database, then reports either lost network or a generic connection
						// error.
						app.profileManager.clearCurrentUserAccountsContent();
						app.content.clearDatabase();
						if (!app.connectionManager.isConnected()) {
							onLostNetworkConnection();
						} else {
							app.informUserOfError(LoginShinyActivity.this, WebserviceCallError.ConnectionError);
						}

					}
				});
			}

			@Override
			public void loginError(WebserviceCallError error) {
				if (loginDialog.isShowing()) {
					loginDialog.dismiss();
				}
				// Wrong credentials show a message worded for the accepted id type and clear only
				// the password, leaving the id for another try.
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
					Toast.makeText(LoginShinyActivity.this, resId, Toast.LENGTH_LONG).show();
					LoginShinyActivity.this.loginPasswordField.setText("");
				} else if (!app.connectionManager.isConnected()) {
					onLostNetworkConnection();
				} else {
					app.informUserOfError(LoginShinyActivity.this, error);
				}
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is used by both launches in performSignupStart. A locale backtrack saves
		// the returned code and clicks the "new" button again, which shows the language choice
		// when enabled and restarts signup with that code. Returned username and hashed password
		// log in directly as a signup login.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data != null && data.getBooleanExtra("backtrackBecauseLocale", false)) {
				tmpSavedCode = data.getStringExtra("savedCode");
				buttonImNew.performClick();
			} else if (data != null && data.hasExtra("username") && data.hasExtra("hashedPassword")) {
				final String username = data.getStringExtra("username");
				final String hashedPassword = data.getStringExtra("hashedPassword");
				loginAndRetrieveContent(username, hashedPassword, true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected MFDialog getLostNetworkDialog() {
		// Offline dialog worded for the login screen, replacing the base activity's dialog.
		return MFDialog.showOKDialog(this, R.string.offline_mode_dialog_title, R.string.offline_mode_login_dialog_content);
	}

	@Override
	public String getNameForStatistics() {
		return "Login";
	}

	@Override
	public void onBackPressed() {

		// Back handling order: close the open login form, then swallow back when the phone is
		// locked to the app, then require a second press to exit.
		if(inLoginState) {
			makeTransitionBackToMain();
			return;
		}

		if(ApplicationConfiguration.LOCK_PHONE_TO_APP) {
			return;
		}

		if (!this.backPressed) {
			this.backPressed = true;

			Toast.makeText(this, getString(R.string.tryk_tilbage_igen_for_at_g_ud_af_life,getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
			return;
		}

		super.onBackPressed();
	}

	/**
	 * Offline shows a signup-specific dialog and starts nothing. With signup codes enabled, the
	 * code screen opens with any saved code. Otherwise the "new" button stays disabled while
	 * signup questions load, which blocks repeated taps, and is re-enabled in both the success and
	 * the error callback.
	 */
	private void performSignupStart() {
		if (!app.connectionManager.isConnected()) {
			MFDialog.showOKDialog(LoginShinyActivity.this, R.string.offline_mode_dialog_title, R.string.offline_mode_signup_dialog_content);
		} else {
			if (SignupWelcomeActivity.useSignupCode()) {
				Intent signupCodeIntent = new Intent(LoginShinyActivity.this, LoginActivity.getSignupCodeClass());
				if (tmpSavedCode != null) {
					signupCodeIntent.putExtra("savedCode", tmpSavedCode);
					tmpSavedCode = null;
				}

				startActivityForResult(signupCodeIntent, 1);
			} else {
				buttonImNew.setEnabled(false);
				app.content.signup.ensureSignupQuestionsExistWithProgressDialog(this, null, new SignupContent.EnsureSignupQuestionsExistCallback() {
					@Override
					public void signupQuestionsExist() {
						Intent initialSignupIntent = new Intent(LoginShinyActivity.this, LoginActivity.getSignupClass());
						startActivityForResult(initialSignupIntent, 1);
						if (buttonImNew != null) {
							buttonImNew.setEnabled(true);
						}
					}

					@Override
					public void errorRetrievingSignupQuestions(WebserviceCallError error) {
						app.informUserOfError(LoginShinyActivity.this, error);
						if (buttonImNew != null) {
							buttonImNew.setEnabled(true);
						}
					}
				});
			}
		}
	}

}
