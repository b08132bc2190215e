/*
 * First signup screen, shown only when the signup-code flag is configured: it asks whether the
 * user has a signup code, may offer a language choice, and then loads the signup questions before
 * moving on. onCreate reads the flags from ApplicationConfiguration, then findViews and
 * initializeViews fill and wire the views. Both the Next button and the keyboard Done action lead
 * to btnNextClicked, which validates the code, disables Next, and asks app.content.signup for the
 * questions. On success it starts the signup class for a result, and any RESULT_OK coming back is
 * passed to this screen's caller. Picking a language instead ends the screen with RESULT_OK, the
 * typed code and a locale flag.
 */
package com.weltenex.modules.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.LoginActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFRadioButton;
import com.weltenex.ui.MFSpinner;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.animation.Animate;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;

import java.util.Locale;

public class SignupWelcomeActivity extends MFActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

	private MFTextView txtLabelWelcome, txtLabelSignupCodeHeader, txtLabelSignupCodeText, txtSignupCodeInfo, textView1;
	private MFButton btnNext;
	private MFRadioButton radioSignupCodeYes, radioSignupCodeNo;
	private RadioGroup radioGroupSignupCode;
	private MFEditText editSignupCode;
	private FrameLayout layoutSignupCodeInfo;
	private ImageView btnSignupCodeInfo;
	private MFTextView txtExtraInfo;
	/**
	 * Value read from configuration; it is -1 when unset, and only a positive value shows the info
	 * button and text.
	 */
	private int mSignupCodeInfoTextRes;
	/**
	 * Null when the configuration has no extra-info key, which keeps the extra text hidden.
	 */
	private Integer mExtraInfoTextRes;
	private boolean mIsSignupCodeRequired;
	private RelativeLayout topSection;
	private MFSpinner spinnerLanguage;
	private RelativeLayout chooseLanguage;
	private MFTextView txtLabelLangauge;
	private MFTextView txtLabelLangaugeIntro;

	/**
	 * Configuration keys; the three boolean flags read below default to false when absent.
	 */
	public static final String CONFIG_USE_SIGNUPCODE = "signup_welcome.use_signupcode";
	public static final String CONFIG_SIGNUPCODE_INFO_TEXT_RES = "signup_welcome.signupcode_info_text_res";
	public static final String CONFIG_EXTRA_INFO_TEXT_RES = "signup_welcome.signupcode_extra_info_text_res";
	public static final String CONFIG_SIGNUPCODE_REQUIRED = "signup_welcome.signupcode_required";
	public static final String CONFIG_CAN_CHOOSE_LANGUAGE = "signup_welcome.can_choose_language";

	public static boolean isSignupCodeRequired() {
		return ApplicationConfiguration.getBoolean(CONFIG_SIGNUPCODE_REQUIRED, false);
	}

	public static boolean canChooseLanguage() {
		return ApplicationConfiguration.getBoolean(CONFIG_CAN_CHOOSE_LANGUAGE, false);
	}

	public static boolean useSignupCode() {
		return ApplicationConfiguration.getBoolean(CONFIG_USE_SIGNUPCODE, false);
	}

	/**
	 * Get the codified signup code info text for the current
	 * application, or -1 if it's not set.
	 */
	private static int getSignupCodeInfoTextRes() {
		return ApplicationConfiguration.getInt(CONFIG_SIGNUPCODE_INFO_TEXT_RES, -1);
	}

	/**
	 * Get the codified extra information text for the current
	 * application's signup code.
	 *
	 * This information text is optional and will be null if it's not
	 * set.
	 * */
	private static Integer getExtraInfoTextRes() {
		// Returns null rather than -1 for a missing key, so initializeViews can test only for
		// null; a key that is present is used as stored.
		return (ApplicationConfiguration.has(CONFIG_EXTRA_INFO_TEXT_RES)) ? ApplicationConfiguration.getInt(CONFIG_EXTRA_INFO_TEXT_RES, -1) : null;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the flag is already in place while the base class's
		// onCreate runs.
		setActivityRequiresLogin(false);
		super.onCreate(savedInstanceState);

		if (useSignupCode()) {
			setContentView(R.layout.activity_signup_welcome_signupcode);
			mIsSignupCodeRequired = isSignupCodeRequired();
			mSignupCodeInfoTextRes = getSignupCodeInfoTextRes();
			mExtraInfoTextRes = getExtraInfoTextRes();
			
			// findViews must come first because initializeViews uses every view field without null
			// checks.
			findViews();
			initializeViews();
		}
		else {
			// Without the signup-code flag there is nothing to show; finishing without setResult
			// gives the caller RESULT_CANCELED.
			finish();
		}
	}

	private void initializeViews() {
		txtLabelWelcome.setText(getString(R.string.signup_welcome_page_welcome_format, WelteNexApplication.APP_NAME));

		btnNext.setOnClickListener(this);
		editSignupCode.setOnEditorActionListener(this);
		radioSignupCodeYes.setChecked(true);
		radioSignupCodeNo.setChecked(false);
		editSignupCode.setVisibility(View.VISIBLE);
		editSignupCode.requestFocus();

		// savedCode is the extra the language listener below puts on the result; when the screen
		// is started again with it, the typed code comes back.
		String savedCode = getIntent().getStringExtra("savedCode");
		if (savedCode != null) {
			editSignupCode.setText(savedCode);
		}

		// Listeners are attached after the setChecked calls above, so those initial settings do
		// not run onCheckedChanged.
		radioSignupCodeYes.setOnCheckedChangeListener(this);
		radioSignupCodeNo.setOnCheckedChangeListener(this);

		if (mIsSignupCodeRequired) {
			// see if the signup code is necessary and adjust the UI based on that
			txtLabelSignupCodeHeader.setText(R.string.signup_welcome_signup_code_required_question_title);
			txtLabelSignupCodeText.setText(R.string.signup_welcome_signup_code_required_question_description);
			editSignupCode.setHint(R.string.signup_welcome_enter_signup_code_required_hint);
			// When a code is required, the yes/no choice is hidden and yes stays checked, so
			// btnNextClicked always reads the text field.
			radioGroupSignupCode.setVisibility(View.GONE);
			radioSignupCodeYes.setChecked(true);
		}

		// The info text starts hidden and is faded in or out by the info button in onClick.
		txtSignupCodeInfo.setVisibility(View.GONE);
		// With the default of -1 the whole info layout is hidden and the button gets no listener.
		if (mSignupCodeInfoTextRes > 0)  {
			btnSignupCodeInfo.setOnClickListener(this);
			txtSignupCodeInfo.setText(mSignupCodeInfoTextRes);
		}
		else {
			layoutSignupCodeInfo.setVisibility(View.GONE);
		}

		if (mExtraInfoTextRes != null) {
			txtExtraInfo.setVisibility(View.VISIBLE);
			txtExtraInfo.setText(mExtraInfoTextRes);
		}

		if (canChooseLanguage()) {
			// initialize spinner
			WelteNexApplication.LocaleAnswer[] asnwers = app.getLocaleChoices();
			languageAdapter = new ArrayAdapter<WelteNexApplication.LocaleAnswer>(SignupWelcomeActivity.this, R.layout.spinneritem_simple, R.id.txt, asnwers);
			languageAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
			spinnerLanguage.setAdapter(languageAdapter);

			// The Handler is created on the UI thread, so both runnables run on it after onCreate
			// has returned.
			Handler seqHandler = new Handler();
			seqHandler.post(new Runnable() {
				public void run() {
					WelteNexApplication.LocaleAnswer[] asnwers = app.getLocaleChoices();
					Locale locale = WelteNexApplication.getChosenLocale();
					if (locale != null) {
						for (int i = 0; i < asnwers.length; i++) {
							if (asnwers[i].locale.equals(locale)) {
								spinnerLanguage.setSelection(i);
								// langaugeChosen becomes true only when a stored locale matches
								// one of the choices; otherwise onClick refuses Next.
								langaugeChosen = true;
								break;
							}
						}
					}
				}
			});

			// pause for a few MS to let the posted locale selection take effect before setting the listener
			seqHandler.postDelayed(new Runnable() {
				public void run() {
					// Any later selection applies the locale and ends the screen with RESULT_OK,
					// the typed code and backtrackBecauseLocale=true. This lets the caller tell it
					// apart from a completed signup forwarded by onActivityResult.
					spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							WelteNexApplication.LocaleAnswer answer = (WelteNexApplication.LocaleAnswer) languageAdapter.getItem(position);
							app.updateLocale(answer.locale);

							// getIntent() is the launching intent, reused as result data, so it
							// also keeps any extras it arrived with.
							setResult(Activity.RESULT_OK, getIntent().putExtra("savedCode", editSignupCode.getText().toString())
																					  .putExtra("backtrackBecauseLocale", true));
							finish();
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
				}
			}, 150);
		}
		else {
			chooseLanguage.setVisibility(View.GONE);
		}
	}

	/**
	 * Raw-typed adapter, created only when language choice is enabled; onItemSelected reads the
	 * chosen LocaleAnswer from it.
	 */
	ArrayAdapter languageAdapter;
	boolean langaugeChosen = false;

	@Override
	public void onClick(View view) {
		if (view == btnNext) {
			// When language choice is on, Next shows a toast instead of continuing until a stored
			// locale has been matched.
			if (canChooseLanguage() && !langaugeChosen) {
				Toast.makeText(this, R.string.v_lg_et_sprog, Toast.LENGTH_SHORT).show();
			}
			else {
				btnNextClicked();
			}
		}
		else if (view == btnSignupCodeInfo) {
			if (txtSignupCodeInfo.getVisibility() == View.GONE) {
				Animate.fadeIn(txtSignupCodeInfo, 250);
			}
			else {
				Animate.fadeOut(txtSignupCodeInfo, 250);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Visibility follows the yes button rather than buttonView, because both radios call this
		// method and the result must not depend on which one fired.
		int visibility = (radioSignupCodeYes.isChecked()) ? View.VISIBLE : View.GONE;

		editSignupCode.setVisibility(visibility);

		if (mSignupCodeInfoTextRes > 0) {
			layoutSignupCodeInfo.setVisibility(visibility);
		}

		// Choosing "no" also collapses the info text, so it starts hidden if "yes" is picked
		// again.
		if (radioSignupCodeNo.isChecked()) {
			txtSignupCodeInfo.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (v == editSignupCode) {
			// The Done key calls btnNextClicked directly, without the language check that onClick
			// applies.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				handled = true;
				btnNextClicked();
			}
		}
		return handled;
	}

	private void btnNextClicked() {
		final String signupCode;

		// A code is read only when the feature is on and "yes" is checked; otherwise null is
		// passed, meaning no code.
		if (useSignupCode() && radioSignupCodeYes.isChecked()) {
			signupCode = editSignupCode.getText().toString();
			// An empty code shows one of two messages, depending on whether a code is required,
			// and returns before any request is made.
			if (TextUtils.isEmpty(signupCode)) {
				if (mIsSignupCodeRequired) {
					// signup code is required and no signup code was entered
					MFDialog.showOKDialog(this, R.string.signup_welcome_enter_signup_code_required);
					return;
				}
				else {
					// has selected that they have a signup code but no text was entered
					MFDialog.showOKDialog(this, R.string.signup_welcome_enter_signup_code);
					return;
				}
			}
		}
		else {
			signupCode = null;
		}

		// Next stays disabled while the questions load, so repeated taps cannot start a second
		// request; both callbacks enable it again.
		if (btnNext != null)
			btnNext.setEnabled(false);

		// com.weltenex.content.SignupContent is a different class from this package's
		// SignupContent, so it is named in full.
		app.content.signup.ensureSignupQuestionsExistWithProgressDialog(this, signupCode, new com.weltenex.content.SignupContent.EnsureSignupQuestionsExistCallback() {
			@Override
			public void signupQuestionsExist() {
				Intent i = new Intent(SignupWelcomeActivity.this, LoginActivity.getSignupClass());
				if (signupCode != null) {
					// The code goes both into the shared SignupInformation and into the intent
					// extra for the next screen.
					SignupInformation.signupCode = signupCode;
					i.putExtra("signupCode", signupCode);
				}
				// Request code 0; the result arrives in onActivityResult.
				startActivityForResult(i, 0);
				if (btnNext != null)
					btnNext.setEnabled(true);
			}

			@Override
			public void errorRetrievingSignupQuestions(WebserviceCallError error) {
				app.informUserOfError(SignupWelcomeActivity.this, error);
				if (btnNext != null)
					btnNext.setEnabled(true);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is forwarded with the returned data, and this screen closes; any other
		// result leaves the user here to try again.
		if (resultCode == RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public String getNameForStatistics() {
		return "Signup welcome";
	}



	/**
	 * The ids come from activity_signup_welcome_signupcode; each cast throws ClassCastException if
	 * the layout uses a different view type.
	 */
	private void findViews() {
		topSection = (RelativeLayout) findViewById(R.id.topSection);
		textView1 = (MFTextView) findViewById(R.id.textView1);
		btnNext = (MFButton) findViewById(R.id.btnNext);
		txtLabelWelcome = (MFTextView) findViewById(R.id.txtLabelWelcome);
		txtLabelSignupCodeHeader = (MFTextView) findViewById(R.id.txtLabelSignupCodeHeader);
		txtLabelSignupCodeText = (MFTextView) findViewById(R.id.txtLabelSignupCodeText);
		radioGroupSignupCode = (RadioGroup) findViewById(R.id.radioGroupSignupCode);
		radioSignupCodeYes = (MFRadioButton) findViewById(R.id.radioSignupCodeYes);
		radioSignupCodeNo = (MFRadioButton) findViewById(R.id.radioSignupCodeNo);
		editSignupCode = (MFEditText) findViewById(R.id.editSignupCode);
		layoutSignupCodeInfo = (FrameLayout) findViewById(R.id.layoutSignupCodeInfo);
		btnSignupCodeInfo = (ImageView) findViewById(R.id.btnSignupCodeInfo);
		txtSignupCodeInfo = (MFTextView) findViewById(R.id.txtSignupCodeInfo);
		txtExtraInfo = (MFTextView) findViewById(R.id.txtExtraInfo);

		chooseLanguage = (RelativeLayout) findViewById(R.id.choose_language);
		txtLabelLangauge = (MFTextView) findViewById(R.id.txtLabelLangauge);
		txtLabelLangaugeIntro = (MFTextView) findViewById(R.id.txtLabelLangaugeIntro);
		spinnerLanguage = (MFSpinner) findViewById(R.id.spinnerLanguage);
	}
}
