/*
 * Runs a one-screen account signup form. It loads signup questions for an optional code from the
 * intent, builds the inputs from them and keeps every choice (birthday, gender, team, goal,
 * motivation, smoker) in member fields. Edits to height and weight flow through
 * weightAndHeightChanged into bmiChanged and then weightPlanChanged, which recompute BMI, guide
 * weights and the suggested duration, and clamp the desired weight and duration. The register
 * button runs validateInput, which stops at the first bad field with a dialog and a scroll. Only
 * if every check passes does doRegister build a JSON request from the same fields and hand it to
 * SignupContent. onCreate must run findViews before initializeViews, and several initializers
 * depend on fields set by earlier ones.
 */
package com.weltenex.modules.signup;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.auth.ProfileManager;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer.SignupQuestionsResult;
import com.weltenex.tools.pdf.PDFTools;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFCheckBox;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFRadioButton;
import com.weltenex.ui.MFSpinner;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;
import com.selrolor.tools.StringTools;

import org.joda.time.DateMidnight;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the inherited app field for content loading and logging; all form state lives in the view
 * fields and the m-prefixed fields below.
 */
public class MinimalSignupActivity extends MFActivity {
	/**
	 * Scrolled by scrollToTableRow so that the row of a failing field is centred in view.
	 */
	private ScrollView scrollView;
	private MFButton btnRegister;
	private TableRow tableRowPhone;
	private MFEditText editMobil;
	private TableRow tableRowBirthday;
	private MFEditText editBirthday;
	private TableRow tableRowGender;
	private MFRadioButton radioButtonMand;
	private MFRadioButton radioButtonKvinde;
	private TableRow tableRowSignupCode;
	private MFEditText editSignupCode;
	private TableRow tableRowTeamCategory;
	private MFTextView txtLabelTeamCategory;
	private MFSpinner spinnerTeamCategory;
	private TableRow tableRowTeam;
	private MFTextView txtLabelTeam;
	private MFSpinner spinnerTeam;
	private TableRow tableRowUsername;
	private MFEditText editBrugernavn;
	/**
	 * Holds usernameValidityProgress and usernameValidityWarningImage. It is visible while a
	 * username check runs or after an invalid result, and tapping it shows the last reason.
	 */
	private FrameLayout frameLayoutUsernameValidity;
	private ProgressBar usernameValidityProgress;
	private ImageView usernameValidityWarningImage;
	private TableRow tableRowEmail;
	private MFEditText editEmail;
	private TableRow tableRowEmail2;
	private MFEditText editEmail2;
	private TableRow tableRowPassword;
	private MFEditText editKodeord;
	private TableRow tableRowPassword2;
	private MFEditText editKodeord2;
	private TableRow tableRowHeight;
	private MFEditText editHoejde;
	private TableRow tableRowWeight;
	private MFEditText editVaegt;
	private MFTextView textBMI;
	private TableRow tableRowTextBelowBMI;
	private MFTextView txtTextBelowBMI;
	private TableRow tableRowEulaLink;
	private MFTextView txtLabelEulaLink;
	private MFCheckBox chkExtendedSignup;
	/**
	 * Visible only while chkExtendedSignup is checked. scrollToTableRow adds this layout's top
	 * offset for rows inside it.
	 */
	private LinearLayout layoutExtendedSignup;
	private TableRow tableRowFirstname;
	private MFEditText editFornavn;
	private TableRow tableRowLastname;
	private MFEditText editEfternavn;
	private TableRow tableRowSmoker;
	private MFRadioButton radioButtonRygerJa;
	private MFRadioButton radioButtonRygerNej;
	private MFTextView txtLabelGoal;
	private TableRow tableRowSpinnerGoal;
	private MFSpinner spinnerGoal;
	private TableRow tableRowSpinnerMotivation;
	private MFSpinner spinnerMotivation;
	private MFTextView txtHeaderWeightPlan;
	/**
	 * Shown together with txtHeaderWeightPlan only when the selected goal has
	 * requires_weight_details set.
	 */
	private TableLayout tableWeightPlan;
	private MFTextView textStartVaegt;
	private MFTextView textVejledendeVaegt;
	private TableRow tableRowDesiredEndWeight;
	private MFEditText editOensketSlutvaegt;
	private MFTextView textOensketVaegttab;
	private MFTextView textVejledendeVarighed;
	private TableRow tableRowDesiredTimeperiod;
	private MFEditText editOensketVarighed;

    /**
     * Value of the intent extra "signupCode", or null when the extra is absent. It is passed to
     * the question and username lookups, decides which extra text fields appear, and is the
     * fallback signup code in the request.
     */
    private String mSignupCodeFromWelcomePage = null;
    /**
     * True when the questions carry a teamcategories list. It chooses between a category spinner
     * that drives the team spinner and a single flat team list.
     */
    private boolean mHasTeamCategories = false;
    /**
     * Static field definitions from SignupActivity. insertExtraTextFields sets enabled and vh on
     * the ones it shows, and the later loops skip the disabled ones.
     */
    private SignupActivity.ExtraTextField mExtraTextFields[];
    /**
     * When true, the signup code row is shown, must be filled in, and its text is sent as
     * signup_code.
     */
    private boolean mUseSignupCode = false;
    /**
     * Today's midnight minus minimum_signup_age years. The birthday picker opens on this date, and
     * any birthday after it fails validation.
     */
    private DateMidnight mLatestAllowedBirthday;
    /**
     * Null until a gender is confirmed, true for male, false for female. validateInput rejects
     * null, and createSignupRequestObject unboxes it, so it must be set before a request is built.
     */
    private Boolean mGenderMale = null;
    /**
     * Both dialogs are null until initializeDialogs runs, which is why updateBirthday checks the
     * picker for null.
     */
    private DatePickerDialog mBirthdayPickerDialog;
    private MFDialog mChooseGenderDialog;
    private ArrayAdapter<SignupQuestionsResult.TeamCategory> mAdapterTeamCategories = null;
    private ArrayAdapter<SignupQuestionsResult.Team> mAdapterTeams;
    /**
     * Team sent as teamid. It is set by the team spinner listener or directly when at most one
     * team exists, and stays null when there are no teams.
     */
    private SignupQuestionsResult.Team mSelectedTeam = null;
    /**
     * Username for which the latest check result arrived; blurring the field with the same text
     * skips a new check. The reason is that result's message; it is null before any result and is
     * cleared when a new check starts.
     */
    private String mLastUsernameCheckedForValidity = null;
    private String mLastUsernameCheckedForValidityReason = null;
    /**
     * Null until a smoker radio button is checked. Extended validation rejects null.
     */
    private Boolean mIsSmoker = null;
    /**
     * Mirrors chkExtendedSignup. It gates the extra validation block and the extra request fields.
     */
    private boolean mIsExtendedSignup = false;
    private ArrayAdapter<SignupQuestionsResult.Goal> mAdapterGoals;
    private ArrayAdapter<SignupQuestionsResult.MotivationAnswer> mAdapterMotivation;
    /**
     * Set only by the goal spinner listener. Its requires_weight_details flag decides whether the
     * weight plan is shown, validated and sent.
     */
    private SignupQuestionsResult.Goal mSelectedGoal = null;
    private SignupQuestionsResult.MotivationAnswer mSelectedMotivation = null;

    /**
     * Loaded once in onCreate and read by the initializers, dialogs, BMI text and validation, so
     * it must be set before initializeViews.
     */
    private SignupQuestionsResult mSignupQuestions;
    /**
     * Null until a date is picked. It is set only through updateBirthday, which also keeps the
     * text field and the picker in step.
     */
    private DateMidnight mSelectedBirthday = null;



    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the setting is in place while MFActivity.onCreate runs.
        setActivityRequiresLogin(false);
		super.onCreate(savedInstanceState);
		
		// The layout must be inflated before findViews, because every findViewById call below
		// needs it.
		setContentView(R.layout.activity_signup_minimal);

        // Get parameters from the intent
        if (getIntent().hasExtra("signupCode")) {
            mSignupCodeFromWelcomePage = getIntent().getStringExtra("signupCode");
        }
        // The returned questions are used at once by the following lines and by every initializer.
        // A null signup code is passed through as is.
        mSignupQuestions = app.content.signup.getSignupQuestions(this, mSignupCodeFromWelcomePage);
        mHasTeamCategories = mSignupQuestions.teamcategories != null;
        mExtraTextFields = SignupActivity.getExtraTextFields();
        // Both values come from SignupActivity's static configuration, so this screen shares them
        // with it.
        mUseSignupCode = SignupActivity.useSignupCode();

        // findViews must run first; the initializers dereference the view fields without null
        // checks.
        findViews();
        initializeViews();

	}

    @Override
    public String getNameForStatistics() {
        return "Signup";
    }


    /**
     * Order matters here. initializeBirthdayField sets mLatestAllowedBirthday, which
     * initializeDialogs later uses as the picker's start date. insertExtraTextFields sets enabled
     * and vh, which the date listener and validation read. initializeExtendedSignupMotivation
     * reads mSelectedMotivation while it is still null, so the server default is applied.
     */
    private void initializeViews() {
        initializeRegisterButton();
        initializeBirthdayField();
        initializeGenderButtons();
        initializeSignupCodeField();
        initializeTeamAndCategories();
        initializeUsernameField();
        initializePasswordFields();
        initializeHeightWeightFields();
        initializeSmokerButtons();
        initializeEulaLink();
        initializeExtendedSignupCheckbox();
        initializeExtendedSignupGoals();
        initializeExtendedSignupMotivation();
        initializeExtendedSignupWeightplan();
        insertExtraTextFields();
        // Runs last, so the picker is built after mLatestAllowedBirthday exists. Until then
        // updateBirthday only touches the text field.
        initializeDialogs();
    }

    private void initializeRegisterButton() {
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the soft keyboard before validation runs, so any dialog from
                // validateInput appears over the changed keyboard state.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                // doRegister runs only after every check passes. Its request builder relies on
                // mSelectedBirthday and mGenderMale being non-null.
                if (validateInput()) {
                    doRegister();
                }
            }
        });
    }

    private void initializeBirthdayField() {
        // With minimum_signup_age 18, this is today's midnight minus 18 years. A birthday even one
        // day later counts as too young.
        mLatestAllowedBirthday=  DateTools.midnightTodayCopenhagen().minusYears(mSignupQuestions.minimum_signup_age);
        // Clears the text. mBirthdayPickerDialog is still null here, so updateBirthday skips the
        // picker update.
        updateBirthday(null);
        // Removing the key listener stops typing into the field, so a date can only arrive through
        // the picker.
        editBirthday.setKeyListener(null);
        // A tap can trigger both the click and the focus listener. The isShowing checks keep the
        // picker from being shown twice.
        editBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBirthdayPickerDialog.isShowing()) {
                    mBirthdayPickerDialog.show();
                }
            }
        });
        editBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !mBirthdayPickerDialog.isShowing()) {
                    mBirthdayPickerDialog.show();
                }
            }
        });
    }

    private void initializeGenderButtons() {
        // Button labels come from the questions. The same strings label the gender dialog's
        // buttons.
        radioButtonMand.setText(mSignupQuestions.label_male);
        radioButtonKvinde.setText(mSignupQuestions.label_female);

        // The two gender buttons are kept exclusive in code: each listener unchecks the other one,
        // and an uncheck event is ignored.
        radioButtonMand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioButtonKvinde.setChecked(false);
                    if (isChecked) mGenderMale = true;
                }
            }
        });
        radioButtonKvinde.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioButtonMand.setChecked(false);

                    // When the pregnancy question is hidden, choosing female is accepted at once,
                    // and the optional disclaimer text is shown as an OK dialog.
                    if (mSignupQuestions.pregnant_question_hidden) {
                        if (isChecked) {
                            mGenderMale = false;
                            if (mSignupQuestions.pregnant_disclaimer != null) {
                                MFDialog.showOKDialog(MinimalSignupActivity.this, mSignupQuestions.pregnant_disclaimer);
                            }
                        }
                    } else {
                        // Here mGenderMale keeps its previous value until one of the callbacks
                        // runs. The first callback undoes the female choice and leaves gender
                        // unset with a notice; the second records female.
                        MFDialog.showYesNoDialog(MinimalSignupActivity.this, 0, R.string.signup_are_you_pregnant,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Unchecking fires this same listener with isChecked
                                        // false, which does nothing, so there is no loop.
                                        radioButtonKvinde.setChecked(false);
                                        MinimalSignupActivity.this.mGenderMale = null;
                                        MFDialog.showOKDialog(MinimalSignupActivity.this,
                                                getString(R.string.signup_no_pregnant_women_title),
                                                getString(R.string.signup_no_pregnant_women_format, WelteNexApplication.APP_NAME));
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        MinimalSignupActivity.this.mGenderMale = false;
                                    }
                                });
                    }
                }
            }
        });

    }

    private void initializeSignupCodeField() {
        // Hidden when signup codes are not used; validateInput and createSignupRequestObject check
        // the same flag.
        tableRowSignupCode.setVisibility(mUseSignupCode ? View.VISIBLE : View.GONE);
    }

    private void initializeTeamAndCategories() {
        if (mHasTeamCategories) {

            // Built from an array copy of teamcategories in list order, so spinner positions match
            // list indexes.
            mAdapterTeamCategories = new ArrayAdapter<>(this, R.layout.spinneritem_simple, R.id.txt,
                    mSignupQuestions.teamcategories.toArray(new SignupQuestionsResult.TeamCategory[mSignupQuestions.teamcategories.size()]));
            mAdapterTeamCategories.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
            txtLabelTeamCategory.setText(mSignupQuestions.teamcategory_label);
            spinnerTeamCategory.setAdapter(mAdapterTeamCategories);
            spinnerTeamCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position maps straight back into teamcategories because the adapter was
                    // built from that list in the same order.
                    final SignupQuestionsResult.TeamCategory cat = mSignupQuestions.teamcategories.get(position);
                    // Each category choice rebuilds the team spinner from that category's teams.
                    // This replaces mSelectedTeam with the new spinner's pick or its single team.
                    fillTeamSpinner(cat.teams.toArray(new SignupQuestionsResult.Team[cat.teams.size()]));
                    txtLabelTeam.setText(cat.team_label);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            // Without categories the flat teams list is used, so teams must be non-null in that
            // case.
            fillTeamSpinner(mSignupQuestions.teams.toArray(new SignupQuestionsResult.Team[mSignupQuestions.teams.size()]));
        }

        // Focusability follows visibility, so a hidden category spinner is not a focus target.
        tableRowTeamCategory.setVisibility(mHasTeamCategories ? View.VISIBLE : View.GONE);
        spinnerTeamCategory.setFocusable(mHasTeamCategories);
        spinnerTeamCategory.setFocusableInTouchMode(mHasTeamCategories);
    }

    /**
     * Rebuilds the adapter on every call, and the listener reads from the teams array captured
     * here. One team is preselected with the row hidden; zero teams leaves mSelectedTeam null,
     * which validateInput rejects.
     */
    private void fillTeamSpinner(final SignupQuestionsResult.Team teams[]) {
        mAdapterTeams = new ArrayAdapter<>(this, R.layout.spinneritem_simple, R.id.txt, teams);
        mAdapterTeams.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        spinnerTeam.setAdapter(mAdapterTeams);
        spinnerTeam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSelectedTeam = teams[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // For example, one team sets mSelectedTeam to it and hides the row. An empty array sets
        // null and hides the row. Two or more teams show the row and leave the choice to the
        // listener.
        if (teams.length <= 1) {
            mSelectedTeam = teams.length == 1 ? teams[0] : null;
            tableRowTeam.setVisibility(View.GONE);
        } else {
            tableRowTeam.setVisibility(View.VISIBLE);
        }

        // Same rule as for categories: the spinner is focusable only while its row is visible.
        spinnerTeam.setFocusable(tableRowTeam.getVisibility() == View.VISIBLE);
        spinnerTeam.setFocusableInTouchMode(tableRowTeam.getVisibility() == View.VISIBLE);
    }

    private void initializeUsernameField() {
        editBrugernavn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // While the username field has focus, the window keeps the soft keyboard
                    // shown.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } else {
                    // The check runs on focus loss and uses the trimmed text, so surrounding
                    // spaces do not count as a change.
                    final String newUsername = editBrugernavn.getText().toString().trim();

                    // TextUtils.equals is null-safe. On the first blur
                    // mLastUsernameCheckedForValidity is null, so even empty text is checked once.
                    // mLastUsernameCheckedForValidity changes only when a result arrives, so
                    // leaving the field twice before a reply starts two checks.
                    if (!TextUtils.equals(mLastUsernameCheckedForValidity, newUsername)) {
                        // Clearing the reason makes a tap on the indicator show nothing while the
                        // new check is running.
                        mLastUsernameCheckedForValidityReason = null;

                        usernameValidityWarningImage.setVisibility(View.GONE);
                        usernameValidityProgress.setVisibility(View.VISIBLE);
                        frameLayoutUsernameValidity.setVisibility(View.VISIBLE);

                        // The welcome-page signup code is passed along with the username; the
                        // result arrives through the callback.
                        app.content.signup.checkUsernameValidity(MinimalSignupActivity.this, newUsername,
                                mSignupCodeFromWelcomePage, new com.weltenex.content.SignupContent.CheckUsernameValidityCallback() {
                            @Override
                            public void onUsernameValidityResult(String username, boolean isValid, String message) {
                                // A valid result hides the whole indicator. An invalid one leaves
                                // the frame visible with the warning icon in place of the progress
                                // bar.
                                frameLayoutUsernameValidity.setVisibility(isValid ? View.GONE : View.VISIBLE);
                                usernameValidityProgress.setVisibility(View.GONE);
                                usernameValidityWarningImage.setVisibility(isValid ? View.GONE : View.VISIBLE);

                                // Stores the username the callback reports, not the current field
                                // text, so later edits are still compared against what was
                                // actually checked.
                                mLastUsernameCheckedForValidity = username;
                                mLastUsernameCheckedForValidityReason = message;
                            }
                        });
                    }
                }
            }
        });

        // The warning frame acts as a button that repeats the last message from the server, if
        // there was one.
        frameLayoutUsernameValidity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLastUsernameCheckedForValidityReason != null) {
                    MFDialog.showOKDialog(MinimalSignupActivity.this, mLastUsernameCheckedForValidityReason);
                }
            }
        });
    }

    private void initializePasswordFields() {
        editKodeord.setTransformationMethod(new PasswordTransformationMethod());
        editKodeord2.setTransformationMethod(new PasswordTransformationMethod());
    }

    private void initializeHeightWeightFields() {
        // One shared listener recalculates when either height or weight loses focus.
        final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                app.logVerbose("*eight focusChange: hasFocus: %s, h: %s, w: %s", hasFocus, editHoejde.getText().toString(), editVaegt.getText().toString());
                // Only focus loss triggers the recalculation, because weightAndHeightChanged
                // rewrites both fields and could disturb typing in progress.
                if (!hasFocus) weightAndHeightChanged();
            }
        };

        editHoejde.setOnFocusChangeListener(onFocusChangeListener);
        editVaegt.setOnFocusChangeListener(onFocusChangeListener);

        // Done on the weight field recalculates and hides the keyboard. Returning true consumes
        // the action, so the default Done handling does not also run.
        editVaegt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    weightAndHeightChanged();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(editVaegt.getWindowToken(), 0);
                    ret = true;
                }
                return ret;
            }
        });

        // When a resource is configured the row is shown for good. bmiChanged only hides or
        // refills the row when there is no resource.
        Integer textBelowBmiRes = SignupActivity.getBelowBmiTextRes();
        if (textBelowBmiRes != null) {
            tableRowTextBelowBMI.setVisibility(View.VISIBLE);
            // The resource string is rendered with Html.fromHtml, so it may contain simple markup.
            txtTextBelowBMI.setText(Html.fromHtml(getString(textBelowBmiRes)));
        }
    }

    private void initializeSmokerButtons() {
        // One listener serves both smoker buttons. It tells them apart by identity, records the
        // answer and unchecks the other button.
        final CompoundButton.OnCheckedChangeListener radioButtonRygerChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (buttonView.equals(radioButtonRygerJa)) {
                        mIsSmoker = true;
                        radioButtonRygerNej.setChecked(false);
                    } else if (buttonView.equals(radioButtonRygerNej)) {
                        mIsSmoker = false;
                        radioButtonRygerJa.setChecked(false);
                    }
                }
            }
        };

        radioButtonRygerJa.setOnCheckedChangeListener(radioButtonRygerChangeListener);
        radioButtonRygerNej.setOnCheckedChangeListener(radioButtonRygerChangeListener);
    }

    private void initializeEulaLink() {
        // When the URL is null the label is plain text with no click handler.
        final String eulaUrl = SignupActivity.getEulaPdfUrl();
        String eulaLinkString = getString(R.string.signup_eula_link_format, WelteNexApplication.APP_NAME);
        txtLabelEulaLink.setText(eulaLinkString);
        if (eulaUrl != null) {
            txtLabelEulaLink.setPaintFlags(txtLabelEulaLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The whole row is clickable, not just the label, and it opens the PDF through
            // PDFTools.
            tableRowEulaLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PDFTools.showPDFUrl(MinimalSignupActivity.this, eulaUrl);
                }
            });
        }
    }

    private void initializeExtendedSignupCheckbox() {
        chkExtendedSignup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsExtendedSignup = isChecked;
                // Hiding the layout does not clear its inputs. They are only validated and sent
                // while mIsExtendedSignup is true.
                layoutExtendedSignup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void initializeExtendedSignupGoals() {
        // Built from goals in list order, so spinner positions index goals directly in the
        // listener.
        mAdapterGoals = new ArrayAdapter<>(this, R.layout.spinneritem_simple, R.id.txt,
                mSignupQuestions.goals.toArray(new SignupQuestionsResult.Goal[0]));
        mAdapterGoals.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        spinnerGoal.setAdapter(mAdapterGoals);
        spinnerGoal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                mSelectedGoal = mSignupQuestions.goals.get(position);
                // Each goal choice shows or hides the weight plan and may warn that weight loss is
                // not advised for the current height and weight.
                setWeightPlanEnabled(mSelectedGoal.requires_weight_details);
                showDialogIfWeightLossNotAllowed();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // The goal label is built from a format string and the app_name resource.
        txtLabelGoal.setText(getString(R.string.signup_goal_format, getString(R.string.app_name)));
    }

    private void showDialogIfWeightLossNotAllowed() {
        // Warns only when a goal needing weight details is chosen and isWeightLossAllowed is
        // false. It is called both on goal change and after height or weight changes.
        if (mSelectedGoal != null && mSelectedGoal.requires_weight_details && !isWeightLossAllowed()) {
            MFDialog.showOKDialog(this, R.string.dialog_weightloss_not_recommended_title, R.string.dialog_weightloss_not_recommended_content);
        }
    }

    private boolean isWeightLossAllowed() {
        // With height 180, 20*180*180/10000 = 64.8 kg, which is BMI 20. A weight of 65 leaves 0.2,
        // not more than 0.5, so the result is false; a weight of 66 leaves 1.2, so it is true.
        final Double weight = getEditTextDouble(editVaegt);
        final Double height = getEditTextDouble(editHoejde);

        // Returns true if either weight or height is missing
        return weight == null || height == null || (weight - (20*height*height/10000)) > 0.5;
    }

    private void initializeExtendedSignupMotivation() {
        // Built from motivation.answers in list order, so spinner positions index the list
        // directly.
        mAdapterMotivation = new ArrayAdapter<>(this, R.layout.spinneritem_simple, R.id.txt,
                mSignupQuestions.motivation.answers.toArray(new SignupQuestionsResult.MotivationAnswer[0]));
        mAdapterMotivation.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        spinnerMotivation.setAdapter(mAdapterMotivation);
        spinnerMotivation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                mSelectedMotivation = mSignupQuestions.motivation.answers.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // mSelectedMotivation is still null when this runs from initializeViews, so the server's
        // answer_default_id normally picks the start position.
        int motivationId;
        if (mSelectedMotivation != null) {
            motivationId = mSelectedMotivation.id;
        } else {
            motivationId = mSignupQuestions.motivation.answer_default_id;
        }
        int motivationPosition = 0;
        // The loop does not stop at a match, so with duplicate ids the last one is selected. With
        // no match the spinner keeps its first item.
        for (SignupQuestionsResult.MotivationAnswer ma : mSignupQuestions.motivation.answers) {
            if (ma.id == motivationId) {
                spinnerMotivation.setSelection(motivationPosition);
            }
            motivationPosition++;
        }

    }

    private void initializeExtendedSignupWeightplan() {
        // The desired end weight and desired duration both revalidate the plan when they lose
        // focus.
        final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) weightPlanChanged();
            }
        };
        editOensketSlutvaegt.setOnFocusChangeListener(onFocusChangeListener);
        editOensketVarighed.setOnFocusChangeListener(onFocusChangeListener);

        // Done on the duration field revalidates and hides the keyboard. Returning true consumes
        // the action.
        editOensketVarighed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    weightPlanChanged();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(editOensketVarighed.getWindowToken(), 0);
                    ret = true;
                }
                return ret;
            }
        });

    }

    private void setWeightPlanEnabled(boolean enabled) {
        final int visibility = enabled ? View.VISIBLE : View.GONE;
        txtHeaderWeightPlan.setVisibility(visibility);
        tableWeightPlan.setVisibility(visibility);
    }

    private void insertExtraTextFields() {
        // A field is shown if it is marked Always, or if its option matches whether a signup code
        // came from the welcome page.
        for (SignupActivity.ExtraTextField etf : mExtraTextFields) {
            if (etf.showOptions == SignupActivity.ExtraTextField.ShowOptions.Always ||
                    (etf.showOptions == SignupActivity.ExtraTextField.ShowOptions.WhenSignupCode && mSignupCodeFromWelcomePage != null) ||
                    (etf.showOptions == SignupActivity.ExtraTextField.ShowOptions.WhenNoSignupCode && mSignupCodeFromWelcomePage == null))
            {
                // The anchor id must name a TableRow whose parent is a TableLayout, because both
                // casts depend on it.
                TableRow insertAfterRow = (TableRow) findViewById(etf.insertAfterTableRowId);
                TableLayout table = (TableLayout)insertAfterRow.getParent();
                etf.vh = SignupActivity.ExtraTextFieldViewHolder.create(
                        (TableRow)getLayoutInflater().inflate(R.layout.tablerow_signup_extra_textfield, table, false));
                etf.enabled = true;
                // Each field goes directly after its anchor. With anchor index 3, a first field
                // lands at 4; a second one on the same anchor also goes to 4, pushing the first to
                // 5.
                table.addView(etf.vh.rootView, table.indexOfChild(insertAfterRow) + 1);
                etf.vh.edit.setHint(etf.fieldHintRes);
                // A validationEmptyTextRes of 0 gives the label the " *:" ending; any other value
                // gives a plain ":".
                if (etf.validationEmptyTextRes == 0) {
                    etf.vh.label.setText(String.format("%s *:", getString(etf.labelRes)));
                } else {
                    etf.vh.label.setText(String.format("%s:", getString(etf.labelRes)));
                }
            }
        }
    }

    private void initializeDialogs() {

        mBirthdayPickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Built from today's midnight with the picked parts replaced. DatePicker
                        // months run from 0, so the month needs +1.
                        final DateMidnight dt = DateTools.midnightTodayCopenhagen()
                                .withYear(year)
                                .withMonthOfYear(monthOfYear + 1)
                                .withDayOfMonth(dayOfMonth);
                        updateBirthday(dt);
                        View nextFocusField = null;
                        // An enabled extra field anchored after the gender row takes focus first.
                        // If several match, the last one in the array wins.
                        for (SignupActivity.ExtraTextField etf : mExtraTextFields) {
                            if (etf.enabled && etf.insertAfterTableRowId == R.id.tableRowGender) {
                                nextFocusField = etf.vh.edit;
                            }
                        }
                        // Otherwise focus moves to the first visible input after the birthday: the
                        // signup code, then the team category spinner, then the team spinner, and
                        // finally the username field.
                        if (nextFocusField == null) {
                            if (mUseSignupCode) {
                                nextFocusField = editSignupCode;
                            } else if (mHasTeamCategories) {
                                nextFocusField = spinnerTeamCategory;
                            } else if (tableRowTeam.getVisibility() == View.VISIBLE) {
                                nextFocusField = spinnerTeam;
                            } else {
                                nextFocusField = editBrugernavn;
                            }
                        }
                        // Dialog for selecting Mand or Kvinde
                        if (mGenderMale == null && !mChooseGenderDialog.isShowing()) {
                            mChooseGenderDialog.show();
                        }
                        nextFocusField.requestFocus();
                    }
                }, mLatestAllowedBirthday.getYear(), mLatestAllowedBirthday.getMonthOfYear() - 1,
                        mLatestAllowedBirthday.getDayOfMonth())
        {
            // Resets the title on every date change, so it keeps showing the birthday hint and not
            // the date as it is scrolled.
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                super.onDateChanged(view, year, month, day);
                mBirthdayPickerDialog.setTitle(R.string.signup_foedselsdato_hint);
            }
        };

        mChooseGenderDialog = new MFDialog(this);
        mChooseGenderDialog.setTitle(R.string.signup_choose_gender_dialog_title);
        // The message embeds both gender labels in lower case.
        mChooseGenderDialog.setMessage(getString(R.string.signup_choose_gender_dialog_content_male_female_format,
                mSignupQuestions.label_male.toLowerCase(), mSignupQuestions.label_female.toLowerCase()));
        // The negative button picks male and the positive button picks female. Checking a radio
        // button fires its listener, so picking female still goes through the pregnancy handling.
        mChooseGenderDialog.setNegativeButton(mSignupQuestions.label_male, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                radioButtonMand.setChecked(true);
            }
        });
        mChooseGenderDialog.setPositiveButton(mSignupQuestions.label_female, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                radioButtonKvinde.setChecked(true);
            }
        });
    }

    private void updateBirthday(DateMidnight birthday) {
        mSelectedBirthday = birthday;
        if (birthday != null) {
            // Shown as day-month-year with zero-padded two-digit day and month and a four-digit
            // year.
            editBirthday.setText(birthday.toString("dd-MM-yyyy"));
            // The null check covers the call from initializeBirthdayField, which runs before
            // initializeDialogs builds the picker.
            if (mBirthdayPickerDialog != null) {
                mBirthdayPickerDialog.updateDate(
                        birthday.getYear(), birthday.getMonthOfYear() - 1, birthday.getDayOfMonth());
            }
        } else {
            editBirthday.setText("");
        }
    }

    private void weightAndHeightChanged() {
        final Double height = getEditTextDouble(editHoejde);
        final Double weight = getEditTextDouble(editVaegt);

        app.logDebug("Height: %s, Weight: %s", height, weight);
        // Rewrites both fields with one decimal, so "180" becomes "180.0". String.format without a
        // Locale uses the default locale and may write a comma; getEditTextDouble turns commas
        // back into points.
        editHoejde.setText(height == null ? "" : String.format("%.1f", height));
        editVaegt.setText(weight == null ? "" : String.format("%.1f", weight));
        if (height != null && weight != null) {
            // Height is in centimetres: weight 81 with height 180 gives 81 / 1.8² = 81 / 3.24 =
            // 25.0.
            double bmi = weight / Math.pow(height / 100.0, 2);
            bmiChanged(bmi);
        } else {
            bmiChanged(null);
        }

        if (height != null) {
            // Vejledende vaegt = BMI 20 to 25
            double weightMin = 20 * Math.pow(height, 2) / 10000;
            double weightMax = 25 * Math.pow(height, 2) / 10000;
            textVejledendeVaegt.setText(String.format("%.1f - %.1f", weightMin, weightMax));
        } else {
            textVejledendeVaegt.setText(R.string.signup_empty_calculated_value);
        }

        if (weight != null) {
            textStartVaegt.setText(String.format("%.1f", weight));
        } else {
            textStartVaegt.setText(R.string.signup_empty_calculated_value);
        }

        // Runs after the fields are rewritten, so the warning uses the reformatted values.
        showDialogIfWeightLossNotAllowed();
    }

    private void bmiChanged(Double bmi) {
        Integer textBelowBmiRes = SignupActivity.getBelowBmiTextRes();
        // Without a configured resource, the row is hidden on every call and shown again below
        // only when the BMI qualifies, so it follows the latest BMI.
        if (textBelowBmiRes == null) {
            tableRowTextBelowBMI.setVisibility(View.GONE);
        }
        if (bmi == null) {
            textBMI.setText(R.string.signup_empty_calculated_value);
        } else {
            textBMI.setText(String.format("%.1f", bmi));

            // The server text appears only for a BMI of 25 or less and only when no resource is
            // configured, so the two texts never compete for the row.
            if (mSignupQuestions.text_bmi_below25 != null && bmi <= 25 && textBelowBmiRes == null) {
                tableRowTextBelowBMI.setVisibility(View.VISIBLE);
                txtTextBelowBMI.setText(mSignupQuestions.text_bmi_below25);
            }

        }

        // Every BMI update also revalidates the weight plan, so changing height or weight
        // re-clamps the desired weight and duration.
        weightPlanChanged();
    }

    private void weightPlanChanged() {
        final Double height = getEditTextDouble(editHoejde);
        final Double weight = getEditTextDouble(editVaegt);
        
        // Without both height and weight nothing is recalculated, and the plan texts keep their
        // previous values.
        if (height == null || weight == null) {
            return;
        }

        Double desiredWeight = getEditTextDouble(editOensketSlutvaegt);

        // Minimum vejledende vaegt = BMI 20
        double weightMin = 20 * Math.pow(height, 2) / 10000;
        // The desired weight must lie between BMI 20 and the current weight. Values outside are
        // replaced, with a dialog, by a point 0.05 inside the bound. For example, with height 180
        // and weight 90, an entry of 60 becomes 64.85.
        if (desiredWeight != null) {
            if (desiredWeight < weightMin) {
                MFDialog.showOKDialog(this, R.string.signup_dialog_title_desvaerre, R.string.signup_forkert_slutvaegt);
                desiredWeight = weightMin + 0.05;
            } else if (desiredWeight > weight) {
                MFDialog.showOKDialog(this, R.string.signup_dialog_title_desvaerre, R.string.signup_forkert_slutvaegt);
                desiredWeight = weight - 0.05;
            }

            // The duration is read before the fields are rewritten, and a non-integer entry reads
            // as null.
            Long desiredTimePeriod = getEditTextLong(editOensketVarighed);

            // Vejledende varighed:
            double desiredWeightloss = weight - desiredWeight;
            // The range is whole kilograms lost up to twice that, with a minimum of 1. A loss of
            // 4.5 gives ceil 5 and 2*round(4.5) = 10; a loss of 0.3 gives 1 to 1.
            int timeframeMin = (int) Math.max(1, Math.ceil(desiredWeightloss));
            int timeframeMax = (int) Math.max(1, 2 * Math.round(desiredWeightloss));

            // Writes back the possibly clamped weight. A negative value is shown as empty text.
            editOensketSlutvaegt.setText(desiredWeight >= 0 ? String.format("%.1f", desiredWeight) : "");
            textOensketVaegttab.setText(String.format("%.1f", desiredWeightloss));
            textVejledendeVarighed.setText(String.format("%d - %d", timeframeMin, timeframeMax));

            // An empty duration is left empty. A value outside the range is clamped with a dialog,
            // so 12 against a range of 5 to 10 becomes 10.
            if (desiredTimePeriod != null) {
                if (desiredTimePeriod < timeframeMin) {
                    MFDialog.showOKDialog(this, R.string.signup_dialog_title_desvaerre, R.string.signup_forkert_varighed);
                    desiredTimePeriod = (long)timeframeMin;
                } else if (desiredTimePeriod > timeframeMax) {
                    MFDialog.showOKDialog(this, R.string.signup_dialog_title_desvaerre, R.string.signup_forkert_varighed);
                    desiredTimePeriod = (long)timeframeMax;
                }

                editOensketVarighed.setText(String.format("%d", desiredTimePeriod));
            }
        } else {
            // Without a desired weight, the derived loss and duration show the empty placeholder.
            textOensketVaegttab.setText(R.string.signup_empty_calculated_value);
            textVejledendeVarighed.setText(R.string.signup_empty_calculated_value);
        }
    }

    /**
     * Passwords are read with trimText false, so surrounding spaces stay part of them.
     */
    private String getEditText(MFEditText txt, boolean trimText) {
        String result = txt.getText().toString();
        if (trimText) result = result.trim();
        return result;
    }


    /**
     * Returns null for empty or non-integer text; for example "12.5" and "" both give null.
     */
    private Long getEditTextLong(MFEditText txt) {
        Long ret = null;
        try {
            ret = Long.parseLong(txt.getText().toString().trim());
        } catch (NumberFormatException e) {

        }
        return ret;
    }

    /**
     * Returns null for empty or non-numeric text. Commas are read as decimal points, so " 72,5 "
     * gives 72.5.
     */
    private Double getEditTextDouble(MFEditText txt) {
        Double ret = null;
        try {
            String s = txt.getText().toString();
            String st = s.trim();
            String cleanText = st.replace(',', '.');
            app.logVerbose("getEditTextDouble: '%s', '%s', '%s'", s, st, cleanText);
            ret = Double.parseDouble(cleanText);
        } catch (NumberFormatException e) {

        }
        return ret;
    }

    /**
     * Checks run in form order. The first failure shows a dialog, moves focus where possible,
     * scrolls to the row and returns false. Only a full pass returns true.
     */
    private boolean validateInput(){
        String signupcode = getEditText(editSignupCode, true);
        String brugernavn = getEditText(editBrugernavn, true);
        String email = getEditText(editEmail, true);
        String email2 = getEditText(editEmail2, true);
        String kodeord = getEditText(editKodeord, false);
        String kodeord2 = getEditText(editKodeord2, false);
        Double hoejdeVal = getEditTextDouble(editHoejde);
        Double startvaegtVal = getEditTextDouble(editVaegt);

        if (mSelectedBirthday == null) {
            editBirthday.requestFocus();
            scrollToTableRow(tableRowBirthday);
            return false;
        }
        // The birthday must be on or before mLatestAllowedBirthday. Focus goes back to the
        // birthday field only when the dialog's callback runs.
        if (mSelectedBirthday.isAfter(mLatestAllowedBirthday)) {
            MFDialog.showOKDialog(MinimalSignupActivity.this,
                    getString(R.string.signup_fejl_i_indtastningen),
                    getString(R.string.signup_validation_birthday_format,
                            WelteNexApplication.APP_NAME,
                            mSignupQuestions.minimum_signup_age),
                    new Runnable() {
                        @Override
                        public void run() {
                            MinimalSignupActivity.this.editBirthday.requestFocus();
                        }
                    });
            scrollToTableRow(tableRowBirthday);
            return false;
        }

        if (mGenderMale == null) {
            MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_gender);
            scrollToTableRow(tableRowGender);
            return false;
        }

        // The signup code is required only when the code row is shown; one non-blank character is
        // enough.
        if (mUseSignupCode && signupcode.length() < 1) {
            MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_signupcode);
            editSignupCode.requestFocus();
            scrollToTableRow(tableRowSignupCode);
            return false;
        }

        // Covers a team never being chosen and an empty team list alike.
        if (mSelectedTeam == null) {
            MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_team);
            spinnerTeam.requestFocus();
            scrollToTableRow(tableRowTeam);
            return false;
        }

        if (brugernavn.length() < 2) {
            MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_brugernavn);
            editBrugernavn.requestFocus();
            scrollToTableRow(tableRowUsername);
            return false;
        }

        if (TextUtils.isEmpty(email)) {
            MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_email);
            editEmail.requestFocus();
            scrollToTableRow(tableRowEmail);
            return false;
        }

        // Both email fields are trimmed before the comparison, so they must match exactly apart
        // from surrounding spaces.
        if (!email.equals(email2)) {
            MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_email_ens);
            editEmail2.requestFocus();
            scrollToTableRow(tableRowEmail2);
            return false;
        }

        // Passwords need at least 2 characters and are compared untrimmed.
        if (kodeord.length() < 2) {
            MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_kodeord);
            editKodeord.requestFocus();
            scrollToTableRow(tableRowPassword);
            return false;
        }

        if (!kodeord.equals(kodeord2)) {
            MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_kodeord_ens);
            editKodeord2.requestFocus();
            scrollToTableRow(tableRowPassword2);
            return false;
        }

        // Height must be 70 to 250 and weight 30 to 260, both inclusive. Empty or unparseable
        // input counts as missing.
        if (hoejdeVal == null || hoejdeVal < 70 || hoejdeVal > 250) {
            MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_hoejde);
            editHoejde.requestFocus();
            scrollToTableRow(tableRowHeight);
            return false;
        }

        if (startvaegtVal == null || startvaegtVal < 30 || startvaegtVal > 260) {
            MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_vaegt);
            editVaegt.requestFocus();
            scrollToTableRow(tableRowWeight);
            return false;
        }

        // These checks apply only while extended signup is on, even if the fields were filled in
        // earlier.
        if (mIsExtendedSignup) {
            String firstname = getEditText(editFornavn, true);
            String lastname = getEditText(editEfternavn, true);
            Long mobil = getEditTextLong(editMobil);
            Double desiredWeight = getEditTextDouble(editOensketSlutvaegt);

            if (firstname.length() < 2) {
                MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_fornavn);
                editFornavn.requestFocus();
                scrollToTableRow(tableRowFirstname);
                return false;
            }

            if (lastname.length() < 2) {
                MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_efternavn);
                editEfternavn.requestFocus();
                scrollToTableRow(tableRowLastname);
                return false;
            }

            // The mobile number is optional, but when given its numeric value must have exactly
            // eight digits. Parsing drops leading zeros, so "01234567" becomes 1234567 and fails.
            if (mobil != null && (mobil < 10000000 || mobil > 99999999)) {
                MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_mobil);
                editMobil.requestFocus();
                scrollToTableRow(tableRowPhone);
                return false;
            }

            if (mIsSmoker == null) {
                MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_ryger);
                scrollToTableRow(tableRowSmoker);
                return false;
            }

            if (mSelectedGoal == null) {
                MFDialog.showOKDialog(this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_goal);
                scrollToTableRow(tableRowSpinnerGoal);
                return false;
            }

            // Repeats weightPlanChanged's bounds, so a plan that was never rechecked through focus
            // changes is still caught before sending.
            if (mSelectedGoal.requires_weight_details) {
                double weightMin = 20 * Math.pow(hoejdeVal, 2) / 10000;

                if (desiredWeight == null || desiredWeight < weightMin || desiredWeight > startvaegtVal) {
                    MFDialog.showOKDialog(this, R.string.signup_dialog_title_desvaerre, R.string.signup_forkert_slutvaegt);
                    editOensketSlutvaegt.requestFocus();
                    scrollToTableRow(tableRowDesiredEndWeight);
                    return false;
                }

                double desiredWeightloss = startvaegtVal - desiredWeight;
                int timeframeMin = (int) Math.max(1, Math.ceil(desiredWeightloss));
                int timeframeMax = (int) Math.max(1, 2 * Math.round(desiredWeightloss));

                Long desiredTimePeriod = getEditTextLong(editOensketVarighed);
                // An empty duration fails here. With weight 90 and desired weight 85.5, only 5 to
                // 10 passes.
                if (desiredTimePeriod == null || desiredTimePeriod < timeframeMin || desiredTimePeriod > timeframeMax)
                {
                    MFDialog.showOKDialog(this, R.string.signup_dialog_title_desvaerre, R.string.signup_forkert_varighed);
                    editOensketVarighed.requestFocus();
                    scrollToTableRow(tableRowDesiredTimeperiod);
                    return false;
                }

            } else {
                // When the goal needs no weight details, a motivation answer is required instead.
                if (mSelectedMotivation == null) {
                    MFDialog.showOKDialog(this, R.string.signup_dialog_title_desvaerre, R.string.signup_validation_motivation);
                    scrollToTableRow(tableRowSpinnerMotivation);
                    return false;
                }
            }

        }

        for (SignupActivity.ExtraTextField etf : mExtraTextFields) {
            // Only enabled fields that have a validation message are required. Their value must
            // not be the empty string.
            if (etf.enabled && (etf.validationEmptyTextRes > 0) && etf.value.equals("")) {
                MFDialog.showOKDialog(this, R.string.signup_dialog_title_desvaerre, etf.validationEmptyTextRes);
                scrollToTableRow(etf.vh.rootView);
                return false;
            }
        }

        return true;
    }

    /**
     * The cast requires the row's parent TableLayout to sit in a LinearLayout. Only
     * layoutExtendedSignup adds its own top as an extra offset.
     */
    private void scrollToTableRow(TableRow tableRow) {
        TableLayout table = (TableLayout)tableRow.getParent();
        int tableOffsetY = table.getTop();
        LinearLayout outerLayout = (LinearLayout)table.getParent();
        if (outerLayout.getId() == R.id.layoutExtendedSignup) {
            tableOffsetY += outerLayout.getTop();
        }
        // Centres the row in the viewport. For a row with top 400, bottom 480, a viewport of 600
        // and a table top of 100, the target is (880 - 600) / 2 + 100 = 240.
        scrollView.smoothScrollTo(0, (tableRow.getTop() + tableRow.getBottom() - scrollView.getHeight()) / 2
                + tableOffsetY);
    }

    /**
     * The login name shown after success follows ProfileManager's setting: either the username or
     * the email field.
     */
    private void doRegister() {
        // Log in with the field used as login credentials
        final String username = getEditText(
                ProfileManager.getLoginCredentials() == ProfileManager.LoginCredentials.Username ?
                        editBrugernavn : editEmail, true);
        // The password passes through StringTools.SHA1 here and again in
        // createSignupRequestObject, so both uses match.
        final String passwordHashed = StringTools.SHA1(getEditText(editKodeord, false));
        // The progress dialog stays up until a callback closes it. Both callbacks check isShowing
        // before dismissing it.
        final AlertDialog progress = MFDialog.showInderminateProgressDialog(
                this, getString(R.string.signup_title), getString(R.string.vent_venligst), false);

        SignupContent.performSignup(this, app, createSignupRequestObject(),
                new SignupContent.SignupCallbacks() {
                    @Override
                    public void onSuccess() {
                        if (progress.isShowing()) progress.dismiss();
                        // On success the login name and processed password are handed on for the
                        // redirect to login.
                        SignupContent.showSignupSuccessDialogAndRedirectToLogin(
                                MinimalSignupActivity.this, username, passwordHashed);
                    }

                    @Override
                    public void onError(final String errorText) {
                        if (progress.isShowing()) progress.dismiss();
                        // Line breaks in the error text are replaced with <br/> before it is
                        // shown.
                        MFDialog.showOKDialog(MinimalSignupActivity.this,
                                getString(R.string.signup_fejl_i_oprettelsen),
                                errorText.replace("\n", "<br/>"));
                    }
                });
    }

    /**
     * Must run only after validateInput passes. The birthday is read with getMillis and
     * mGenderMale is unboxed, so either being null would throw.
     */
    private JSONObject createSignupRequestObject() {
        // The base request is built from the action name "signup" followed by name and value
        // arguments. Height and weight are read again from the fields.
        JSONObject req = JSONTask.StandardRequest(
                "signup",
                "birthday", mSelectedBirthday.getMillis(),
                "gender", mGenderMale ? "male" : "female",

                "username", getEditText(editBrugernavn, true),
                "email", getEditText(editEmail, true),
                "password", StringTools.SHA1(getEditText(editKodeord, false)),

                "height", getEditTextDouble(editHoejde),
                "weight", getEditTextDouble(editVaegt),

                "registration_requires_activation_code", false
        );

        // org.json's put removes a name when the value is null, so empty optional values such as
        // the mobile number are left out.
        try {
            if (mUseSignupCode)
                req.put("signup_code", getEditText(editSignupCode, true));
            else {
                // Without a code row, the welcome-page code is sent only if SignupWelcomeActivity
                // also uses signup codes and a code was passed in.
                if (SignupWelcomeActivity.useSignupCode() && mSignupCodeFromWelcomePage != null) {
                    req.put("signup_code", mSignupCodeFromWelcomePage);
                }
            }
            if (mSelectedTeam != null)
                req.put("teamid", mSelectedTeam.id);

            // Extended fields are sent only while the checkbox is on. The desired weight and
            // timeframe are added only for goals that need weight details.
            if (mIsExtendedSignup) {
                req.put("firstname", getEditText(editFornavn, true));
                req.put("lastname", getEditText(editEfternavn, true));
                req.put("mobile", getEditTextLong(editMobil));
                req.put("smoking", mIsSmoker);
                req.put("goal", mSelectedGoal.id);
                req.put("motivation", mSelectedMotivation.id);

                if (mSelectedGoal.requires_weight_details) {
                    req.put("desired_weight", getEditTextDouble(editOensketSlutvaegt));
                    req.put("timeframe", getEditTextLong(editOensketVarighed));
                }
            }

            // Every enabled extra field is sent under its own webserviceParameter name.
            for (SignupActivity.ExtraTextField etf : mExtraTextFields)
                if (etf.enabled)
                    req.put(etf.webserviceParameter, etf.value);

        } catch (JSONException e) {
            // A JSONException is logged, and the request is still returned with whatever was added
            // before it.
            app.logError(e);
        }
        return req;
    }

    /**
     * Binds every view field from the layout set in onCreate. It must run before any initializer,
     * because they use these fields without null checks.
     */
    private void findViews() {
        btnRegister = (MFButton) findViewById(R.id.btnRegister);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        tableRowPhone = (TableRow) findViewById(R.id.tableRowPhone);
        editMobil = (MFEditText) findViewById(R.id.editMobil);
        tableRowBirthday = (TableRow) findViewById(R.id.tableRowBirthday);
        editBirthday = (MFEditText) findViewById(R.id.editBirthday);
        tableRowGender = (TableRow) findViewById(R.id.tableRowGender);
        radioButtonMand = (MFRadioButton) findViewById(R.id.radioButtonMand);
        radioButtonKvinde = (MFRadioButton) findViewById(R.id.radioButtonKvinde);
        tableRowSignupCode = (TableRow) findViewById(R.id.tableRowSignupCode);
        editSignupCode = (MFEditText) findViewById(R.id.editSignupCode);
        tableRowTeamCategory = (TableRow) findViewById(R.id.tableRowTeamCategory);
        txtLabelTeamCategory = (MFTextView) findViewById(R.id.txtLabelTeamCategory);
        spinnerTeamCategory = (MFSpinner) findViewById(R.id.spinnerTeamCategory);
        tableRowTeam = (TableRow) findViewById(R.id.tableRowTeam);
        txtLabelTeam = (MFTextView) findViewById(R.id.txtLabelTeam);
        spinnerTeam = (MFSpinner) findViewById(R.id.spinnerTeam);
        tableRowUsername = (TableRow) findViewById(R.id.tableRowUsername);
        editBrugernavn = (MFEditText) findViewById(R.id.editBrugernavn);
        frameLayoutUsernameValidity = (FrameLayout) findViewById(R.id.frameLayoutUsernameValidity);
        usernameValidityProgress = (ProgressBar) findViewById(R.id.usernameValidityProgress);
        usernameValidityWarningImage = (ImageView) findViewById(R.id.usernameValidityWarningImage);
        tableRowEmail = (TableRow) findViewById(R.id.tableRowEmail);
        editEmail = (MFEditText) findViewById(R.id.editEmail);
        tableRowEmail2 = (TableRow) findViewById(R.id.tableRowEmail2);
        editEmail2 = (MFEditText) findViewById(R.id.editEmail2);
        tableRowPassword = (TableRow) findViewById(R.id.tableRowPassword);
        editKodeord = (MFEditText) findViewById(R.id.editKodeord);
        tableRowPassword2 = (TableRow) findViewById(R.id.tableRowPassword2);
        editKodeord2 = (MFEditText) findViewById(R.id.editKodeord2);
        tableRowHeight = (TableRow) findViewById(R.id.tableRowHeight);
        editHoejde = (MFEditText) findViewById(R.id.editHoejde);
        tableRowWeight = (TableRow) findViewById(R.id.tableRowWeight);
        editVaegt = (MFEditText) findViewById(R.id.editVaegt);
        textBMI = (MFTextView) findViewById(R.id.textBMI);
        tableRowTextBelowBMI = (TableRow) findViewById(R.id.tableRowTextBelowBMI);
        txtTextBelowBMI = (MFTextView) findViewById(R.id.txtTextBelowBMI);
        tableRowEulaLink = (TableRow) findViewById(R.id.tableRowEulaLink);
        txtLabelEulaLink = (MFTextView) findViewById(R.id.txtLabelEulaLink);
        chkExtendedSignup = (MFCheckBox) findViewById(R.id.chkExtendedSignup);
        layoutExtendedSignup = (LinearLayout) findViewById(R.id.layoutExtendedSignup);
        tableRowFirstname = (TableRow) findViewById(R.id.tableRowFirstname);
        editFornavn = (MFEditText) findViewById(R.id.editFornavn);
        tableRowLastname = (TableRow) findViewById(R.id.tableRowLastname);
        editEfternavn = (MFEditText) findViewById(R.id.editEfternavn);
        tableRowSmoker = (TableRow) findViewById(R.id.tableRowSmoker);
        radioButtonRygerJa = (MFRadioButton) findViewById(R.id.radioButtonRygerJa);
        radioButtonRygerNej = (MFRadioButton) findViewById(R.id.radioButtonRygerNej);
        txtLabelGoal = (MFTextView) findViewById(R.id.txtLabelGoal);
        tableRowSpinnerGoal = (TableRow) findViewById(R.id.tableRowSpinnerGoal);
        spinnerGoal = (MFSpinner) findViewById(R.id.spinnerGoal);
        tableRowSpinnerMotivation = (TableRow) findViewById(R.id.tableRowSpinnerMotivation);
        spinnerMotivation = (MFSpinner) findViewById(R.id.spinnerMotivation);
        txtHeaderWeightPlan = (MFTextView) findViewById(R.id.txtHeaderWeightPlan);
        tableWeightPlan = (TableLayout) findViewById(R.id.tableWeightPlan);
        textStartVaegt = (MFTextView) findViewById(R.id.textStartVaegt);
        textVejledendeVaegt = (MFTextView) findViewById(R.id.textVejledendeVaegt);
        tableRowDesiredEndWeight = (TableRow) findViewById(R.id.tableRowDesiredEndWeight);
        editOensketSlutvaegt = (MFEditText) findViewById(R.id.editOensketSlutvaegt);
        textOensketVaegttab = (MFTextView) findViewById(R.id.textOensketVaegttab);
        textVejledendeVarighed = (MFTextView) findViewById(R.id.textVejledendeVarighed);
        tableRowDesiredTimeperiod = (TableRow) findViewById(R.id.tableRowDesiredTimeperiod);
        editOensketVarighed = (MFEditText) findViewById(R.id.editOensketVarighed);
    }
}
