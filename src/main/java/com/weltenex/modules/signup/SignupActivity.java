/*
 * Drives a signup form. onCreate loads the signup questions for an optional signup code taken from
 * the intent, then initializeViews builds and wires the views, then loadValues fills them from the
 * static SignupInformation fields. Listeners and text watchers write every input back into
 * SignupInformation, and many of them call loadValues again to refresh derived figures such as
 * BMI, the guide weight range and the timeframe range. Extra text rows from configuration are
 * inserted into the table at runtime. Pressing register runs validateInput, which stops at the
 * first bad field; createSignupRequestObject then builds the JSON passed to
 * SignupContent.performSignup.
 */
package com.weltenex.modules.signup;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import android.widget.TextView.OnEditorActionListener;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.auth.ProfileManager;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer.SignupQuestionsResult;
import com.weltenex.tools.pdf.PDFTools;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFRadioButton;
import com.weltenex.ui.MFSpinner;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;
import com.selrolor.tools.StringTools;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are assigned only in initializeViews, so no listener or helper that touches them may
 * run before it.
 */
public class SignupActivity extends MFActivity {

	/**
	 * Configuration-supplied description of one optional text row. The final fields say where and
	 * when the row appears; vh, value and enabled are filled in by this activity once the row is
	 * built.
	 */
	public static class ExtraTextField {

		/**
		 * Compared against whether a signup code came with the intent, to decide whether
		 * initializeViews builds the row at all.
		 */
		public static enum ShowOptions {
			Always,
			WhenSignupCode,
			WhenNoSignupCode
		}
		
		/**
		 * String resource for the row label; initializeViews appends " *:" for optional fields or
		 * ":" for mandatory ones.
		 */
		public final int labelRes;
		public final int fieldHintRes;
		/** Use 0 for non-mandatory field */ 
		public final int validationEmptyTextRes;
		/**
		 * JSON key under which createSignupRequestObject sends this field's value.
		 */
		public final String webserviceParameter;
		/**
		 * View id of an existing TableRow; the new row is inserted directly after it, so it must
		 * resolve to a TableRow whose parent is a TableLayout.
		 */
		public final int insertAfterTableRowId;
		public final ShowOptions showOptions;
		
		/**
		 * Holder of the inflated row; it stays null unless the field is shown, so code must test
		 * enabled before touching it.
		 */
		public ExtraTextFieldViewHolder vh = null;
		/**
		 * Trimmed text kept in step by the text watcher; it starts empty, which is exactly what
		 * the mandatory check in validateInput looks for.
		 */
		public String value = "";
		/**
		 * Set true only when initializeViews builds the row; every later loop over the fields
		 * skips entries where it is false.
		 */
		public boolean enabled = false;
		
		public ExtraTextField(int labelRes, int fieldHintRes, int validationEmptyTextRes, String webserviceParameter, int insertAfterTableRowId, ShowOptions showOptions) {
			super();
			this.labelRes = labelRes;
			this.fieldHintRes = fieldHintRes;
			this.validationEmptyTextRes = validationEmptyTextRes;
			this.webserviceParameter = webserviceParameter;
			this.insertAfterTableRowId = insertAfterTableRowId;
			this.showOptions = showOptions;
		}

		
	}

	/**
	 * Looks up the label and edit views of one inflated extra-field row once, so later code
	 * reaches them without further findViewById calls.
	 */
	public static class ExtraTextFieldViewHolder {
		
		public final TableRow rootView;
		public final MFTextView label;
		public final MFEditText edit;

		private ExtraTextFieldViewHolder(TableRow rootView, MFTextView label, MFEditText edit) {
			super();
			this.rootView = rootView;
			this.label = label;
			this.edit = edit;
		}
		
		/**
		 * Expects a row inflated from tablerow_signup_extra_textfield, which must contain views
		 * with the ids label and edit.
		 */
		public static ExtraTextFieldViewHolder create(TableRow rootView) {
			final MFTextView label = (MFTextView) rootView.findViewById(R.id.label);
			final MFEditText edit = (MFEditText) rootView.findViewById(R.id.edit);
			return new ExtraTextFieldViewHolder(rootView, label, edit);
		}
	}
	
	/**	@see {@link #getBelowBmiTextRes()} */
	public static final String CONFIG_BELOW_BMI_TEXT_RES = "signup.below_bmi_text_res";

	/**
	 * Returns null when the key is absent, otherwise the configured resource id, with -1 as the
	 * fallback handed to getInt. Callers show the below-BMI row only for a non-null result.
	 */
	public static Integer getBelowBmiTextRes() {
		if (ApplicationConfiguration.has(CONFIG_BELOW_BMI_TEXT_RES)) {
			int res = ApplicationConfiguration.getInt(CONFIG_BELOW_BMI_TEXT_RES, -1);
			return res;
		} else {
			return null;
		}
	}

	/**
	 * Either flag turns the signup code row on; validateInput then demands a non-empty code and
	 * createSignupRequestObject sends the typed one.
	 */
	public static boolean useSignupCode() {
		return ApplicationConfiguration.getBoolean("signup_welcome.use_signupcode", false) ||
				ApplicationConfiguration.getBoolean("signup_welcome.signupcode_required", false);
	}
	
	public static final String CONFIG_EULA_PDF_URL = "signup.eula_url";
	
	/**
	 * Returns null when nothing is configured; initializeViews prefers the server's license_url
	 * over this value.
	 */
	public static String getEulaPdfUrl() {
		return ApplicationConfiguration.getString(CONFIG_EULA_PDF_URL, null);
	}
	
	public static final String CONFIG_EXTRA_TEXT_FIELDS = "signup.extra_text_fields"; 
	
	/**
	 * Never returns null: when the configured object is missing or is not an ExtraTextField array,
	 * the empty array given as default is returned.
	 */
	public static ExtraTextField[] getExtraTextFields() {
		ExtraTextField[] result = new ExtraTextField[0];
		Object o = ApplicationConfiguration.get(CONFIG_EXTRA_TEXT_FIELDS, result);

		if (o instanceof ExtraTextField[]) {
			result = (ExtraTextField[]) o;
		}
		return result;

	}
	
	// Name of extra intent parameter containing a signup code if it was provided to us 
	public static final String EXTRA_SIGNUP_CODE = "signupCode";
	/**
	 * Besides choosing the question set in onCreate, its presence decides which extra fields are
	 * shown and is sent as signup_code when the typed-code row is off.
	 */
	private String signupCode = null; // set in onCreate() from extra parameter in intent
	
	/**
	 * Set when at least one shown extra field is optional; it controls the legend row that
	 * explains the star.
	 */
	private boolean mHasOptionalFieldsWithStar = false; 
	/**
	 * True when the questions carry team categories; the category spinner then decides which team
	 * list fillTeamSpinner shows.
	 */
	private boolean mHasTeamCategories = false; 

	/**
	 * Trimmed username last sent for a validity check, and the refusal reason from that check
	 * (null when valid or while a check runs). A focus loss with unchanged text skips a new check.
	 */
	private String lastUsernameCheckedForValidity = null;
	private String lastUsernameCheckedForValidityReason = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs, so the flag is already in place for the base class's own
		// onCreate.
		setActivityRequiresLogin(false);

		super.onCreate(savedInstanceState);  

		setContentView(R.layout.activity_signup);

		if (getIntent().hasExtra(EXTRA_SIGNUP_CODE)) {
			signupCode = getIntent().getStringExtra(EXTRA_SIGNUP_CODE);
		}
		
		// Get the questions that applies to this signup. We may have a specific set of questions if a signup code is specified.
		signupQuestions = app.content.signup.getSignupQuestions(this, signupCode);
		// Must be known before initializeViews, which branches on it for the category spinner and
		// for the focus chain after the birthday.
		mHasTeamCategories = signupQuestions.teamcategories != null;
		mExtraTextFields = getExtraTextFields();
		
		// Order matters: loadValues writes into views and into the date picker that
		// initializeViews creates.
		initializeViews();
		loadValues();
	}

	@Override
	public String getNameForStatistics() {
		return null;
	}

	// Views
	private ScrollView scrollView;

	private MFButton btnPrev;
	private MFButton btnRegister;

	private MFEditText editFornavn;
	private MFEditText editEfternavn;
	private MFEditText editMobil;
	private MFEditText editBirthday;
	private MFEditText editSignupCode;
    private MFEditText editBrugernavn;
    
    private FrameLayout frameLayoutUsernameValidity;
    private ProgressBar usernameValidityProgress;
    private ImageView usernameValidityWarningImage;

    private MFEditText editEmail;
	private MFEditText editEmail2;
	private MFEditText editKodeord;
	private MFEditText editKodeord2;
	private MFEditText editHoejde;
	private MFEditText editVaegt;
	private MFEditText editOensketSlutvaegt;
	private MFEditText editOensketVarighed;

	private TableRow tableRowFirstname;
	private TableRow tableRowLastname;
	private TableRow tableRowPhone;
	private TableRow tableRowBirthday;
	private TableRow tableRowGender;
	private TableRow tableRowusertypes;
	private TableRow tableRowSignupCode;
	private TableRow tableRowTeamCategory;
	private TableRow tableRowTeam;
	private TableRow tableRowUsername;
	private TableRow tableRowEmail;
	private TableRow tableRowEmail2;
	private TableRow tableRowPassword;
	private TableRow tableRowPassword2;
	private TableRow tableRowHeight;
	private TableRow tableRowWeight;
	private TableRow tableRowSmoker;
	private TableRow tableRowTextBelowBMI;
	private TableRow tableRowDesiredEndWeight;
	private TableRow tableRowDesiredTimeperiod;
	private TableRow tableRowSpinnerMotivation;

	private MFRadioButton radioButtonMand;
	private MFRadioButton radioButtonKvinde;

	private MFTextView txtLabelTeamCategory;
	private MFTextView txtLabelTeam;

	private MFTextView textBMI;
	private MFTextView txtTextBelowBMI;

    private MFRadioButton radioButtonRygerJa;
	private MFRadioButton radioButtonRygerNej;
	private MFTextView txtLabelGoal;
	private MFTextView txtHeaderVaegtPlan;

	private TableLayout tableVaegtplan;
	private MFTextView textStartVaegt;
	private MFTextView textVejledendeVaegt;
	private MFTextView textOensketVaegttab;
	private MFTextView textVejledendeVarighed;

	private MFSpinner spinnerTeamCategory;
	private MFSpinner spinnerTeam;
	private MFSpinner spinnerGoal;
	
	private MFSpinner spinnerMotivation;
	private MFTextView txtLabelMotivation;

	private MFTextView txtHeaderEula;
	private MFTextView txtLabelEulaLink;
	
	/**
	 * The array returned by getExtraTextFields; initializeViews fills in vh and enabled on its
	 * entries, and the watcher and validation read them.
	 */
	private ExtraTextField[] mExtraTextFields;
	
	/**
	 * chooseGenderDialog is built after datePickerDialog, but it is read only inside the date-set
	 * callback, which runs after both exist.
	 */
	private MFDialog chooseGenderDialog;
	private DatePickerDialog datePickerDialog;

	// Adapters
	private ArrayAdapter<SignupQuestionsResult.TeamCategory> adapterTeamCategories;
	private ArrayAdapter<SignupQuestionsResult.Team> adapterTeams;
	private ArrayAdapter<SignupQuestionsResult.Goal> adapterGoals;
	private ArrayAdapter<SignupQuestionsResult.MotivationAnswer> adapterMotivation;
	

	/**
	 * Loaded in onCreate; it supplies the labels, team lists, goals, motivation answers and age
	 * limit used throughout, so it must be set before initializeViews.
	 */
	private SignupQuestionsResult signupQuestions;

	
	/**
	 * Binds every view, inserts the enabled extra rows, creates the date and gender dialogs and
	 * attaches listeners that copy input into SignupInformation. It does not copy stored values
	 * into the fields; loadValues does that afterwards.
	 */
	private void initializeViews() {
		scrollView = (ScrollView) findViewById(R.id.scrollView);

		btnPrev = (MFButton) findViewById(R.id.btnPrev);
		btnRegister = (MFButton) findViewById(R.id.btnRegister);

		editFornavn = (MFEditText) findViewById(R.id.editFornavn);
		editEfternavn = (MFEditText) findViewById(R.id.editEfternavn);
		editMobil = (MFEditText) findViewById(R.id.editMobil);
		editBirthday = (MFEditText) findViewById(R.id.editBirthday);
		editSignupCode = (MFEditText) findViewById(R.id.editSignupCode);
        editBrugernavn = (MFEditText) findViewById(R.id.editBrugernavn);
        
        frameLayoutUsernameValidity = (FrameLayout) findViewById(R.id.frameLayoutUsernameValidity);
		usernameValidityProgress = (ProgressBar) findViewById(R.id.usernameValidityProgress);
        usernameValidityWarningImage = (ImageView) findViewById(R.id.usernameValidityWarningImage); 

		editEmail = (MFEditText) findViewById(R.id.editEmail);
		editEmail2 = (MFEditText) findViewById(R.id.editEmail2);
		editKodeord = (MFEditText) findViewById(R.id.editKodeord);
		editKodeord2 = (MFEditText) findViewById(R.id.editKodeord2);
		editHoejde = (MFEditText) findViewById(R.id.editHoejde);
		editVaegt = (MFEditText) findViewById(R.id.editVaegt);

		tableVaegtplan = (TableLayout) findViewById(R.id.tableVaegtplan);
		
		tableRowFirstname = (TableRow) findViewById(R.id.tableRowFirstname);
		tableRowLastname = (TableRow) findViewById(R.id.tableRowLastname);
		tableRowPhone = (TableRow) findViewById(R.id.tableRowPhone);
		tableRowBirthday = (TableRow) findViewById(R.id.tableRowBirthday);
		tableRowGender = (TableRow) findViewById(R.id.tableRowGender);
		tableRowusertypes = (TableRow) findViewById(R.id.tableRowUserTypes);
		tableRowSignupCode = (TableRow) findViewById(R.id.tableRowSignupCode);
		tableRowTeamCategory = (TableRow) findViewById(R.id.tableRowTeamCategory);
		tableRowTeam = (TableRow) findViewById(R.id.tableRowTeam);
        tableRowUsername = (TableRow) findViewById(R.id.tableRowUsername);
        tableRowEmail = (TableRow) findViewById(R.id.tableRowEmail);
        tableRowEmail2 = (TableRow) findViewById(R.id.tableRowEmail2);
        tableRowPassword = (TableRow) findViewById(R.id.tableRowPassword);
        tableRowPassword2 = (TableRow) findViewById(R.id.tableRowPassword2);
        tableRowHeight = (TableRow) findViewById(R.id.tableRowHeight);
        tableRowWeight = (TableRow) findViewById(R.id.tableRowWeight);
        tableRowSmoker = (TableRow) findViewById(R.id.tableRowSmoker);
        tableRowTextBelowBMI = (TableRow) findViewById(R.id.tableRowTextBelowBMI);
        tableRowDesiredEndWeight = (TableRow) findViewById(R.id.tableRowDesiredEndWeight);
        tableRowDesiredTimeperiod = (TableRow) findViewById(R.id.tableRowDesiredTimeperiod);
        tableRowSpinnerMotivation = (TableRow) findViewById(R.id.tableRowSpinnerMotivation);

		radioButtonMand = (MFRadioButton) findViewById(R.id.radioButtonMand);
		radioButtonKvinde = (MFRadioButton) findViewById(R.id.radioButtonKvinde);
        radioButtonRygerJa = (MFRadioButton) findViewById(R.id.radioButtonRygerJa);
		radioButtonRygerNej = (MFRadioButton) findViewById(R.id.radioButtonRygerNej);

        // The phone row is hidden unless configuration enables it; its text watcher is still
        // attached below.
        if (!ApplicationConfiguration.getBoolean("settings.profile.mobile_number_avaliable", false))
            tableRowPhone.setVisibility(View.GONE);
		
        for(ExtraTextField etf : mExtraTextFields)
        {
        	// && binds tighter than ||, so the test reads: Always, or WhenSignupCode with an
        	// intent code, or WhenNoSignupCode without one.
        	if (etf.showOptions == ExtraTextField.ShowOptions.Always
        		|| etf.showOptions == ExtraTextField.ShowOptions.WhenSignupCode && signupCode != null
        		|| etf.showOptions == ExtraTextField.ShowOptions.WhenNoSignupCode && signupCode == null
        			)
        	{
        		// The anchor row's parent must be a TableLayout, or this cast fails.
        		TableRow insertAfter = (TableRow)findViewById(etf.insertAfterTableRowId); 
        		TableLayout parent = (TableLayout)insertAfter.getParent();

        		// Inflating with the parent but with attachToRoot false gives the row TableLayout
        		// layout params without adding it; addView below places it.
        		etf.vh = ExtraTextFieldViewHolder.create((TableRow) getLayoutInflater().inflate(R.layout.tablerow_signup_extra_textfield , parent, false));
        		etf.enabled = true;
        		
        		// Inserting at the anchor's index + 1 puts the row right after its anchor. Two
        		// fields sharing one anchor end up reversed: A then B after row R gives R, B, A.
        		parent.addView(etf.vh.rootView, parent.indexOfChild(insertAfter) + 1);
        		
        		etf.vh.edit.setHint(etf.fieldHintRes);
        		// Uses the same watcher as the fixed fields; it falls through to the extra-field
        		// loop and keeps etf.value up to date.
        		etf.vh.edit.addTextChangedListener(makeTextWatcher(etf.vh.edit));
        		
        		// A zero error-text resource marks the field optional, so validateInput never
        		// checks it for emptiness.
        		if (etf.validationEmptyTextRes == 0) // has no corresponding mandatory error text
        		{
	        		mHasOptionalFieldsWithStar = true;
	        		
	        		etf.vh.label.setText(String.format("%s *:", getString(etf.labelRes))); // fx "Salgskilde:"
        		}
        		else
        		{
        			etf.vh.label.setText(String.format("%s:", getString(etf.labelRes)));
        		}
        	}
        }

		// Runs after the loop because the flag is known only once every field has been processed.
		this.findViewById(R.id.txtLabelStarIsOptionalField).setVisibility(mHasOptionalFieldsWithStar ? View.VISIBLE : View.GONE);
        
        // Newest birthday that still meets minimum_signup_age. The picker opens on this date and
        // validateInput rejects any later one; with an age of 18 the picker starts 18 years before
        // today.
        DateTime latestAllowedBirthday = DateTools.nowCopenhagen().minusYears(signupQuestions.minimum_signup_age);
        datePickerDialog = new DatePickerDialog(this,
        		new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// DatePicker months are 0-based and Joda months are 1-based, hence the +1
						// here and the -1 wherever the dialog is seeded or updated.
						DateMidnight dt = DateTools.midnightTodayCopenhagen().withYear(year).withMonthOfYear(monthOfYear+1).withDayOfMonth(dayOfMonth);
						updateBirthday(dt);
				        // hiv the fokus videre
				        View nextFocusField = null;
	        			// There is no break, so the last enabled extra field anchored after the
	        			// gender row receives the focus.
	        			for(ExtraTextField etf : mExtraTextFields)
	        			{        			
	        				if (etf.enabled && etf.insertAfterTableRowId == R.id.tableRowGender) {
	        					nextFocusField = etf.vh.edit;
	        				}
	        			}
				        // The fallback focus follows the form order and skips hidden rows: the
				        // signup code, then the category spinner, then the team spinner when
				        // visible, else the username.
				        if (nextFocusField == null)
				        {
				        	if (useSignupCode())
				        		nextFocusField = editSignupCode;
				        	else if (mHasTeamCategories)
				        		nextFocusField = spinnerTeamCategory;
				        	else if (tableRowTeam.getVisibility() == View.VISIBLE)
						        nextFocusField = spinnerTeam;
				        	else
						        nextFocusField = editBrugernavn;
				        }

				        // If no gender is stored yet, the gender dialog opens right after the date
				        // is picked; the isShowing test keeps it from opening twice.
				        if (SignupInformation.male == null && !chooseGenderDialog.isShowing())
				        	chooseGenderDialog.show(); // gender choice is mandatory
				        nextFocusField.requestFocus();
					}
				},
				latestAllowedBirthday.getYear(), latestAllowedBirthday.getMonthOfYear() - 1, latestAllowedBirthday.getDayOfMonth())
        {
        	@Override
        	public void onDateChanged(DatePicker view, int year, int month, int day) {
        		// Every date change sets the title back to the fixed hint string.
        		super.onDateChanged(view, year, month, day);
        		datePickerDialog.setTitle(R.string.signup_foedselsdato_hint);
        	}
        };
        
        // Setup the dialog for asking user to choose his/her gender when click on birthday if lacking
        // this information
        chooseGenderDialog = new MFDialog(this);
        chooseGenderDialog.setTitle(R.string.signup_choose_gender_dialog_title);
        // The server's gender labels, lower-cased, are fed into the format string, so the message
        // uses the same words as the radio buttons.
        chooseGenderDialog.setMessage(getString(R.string.signup_choose_gender_dialog_content_male_female_format,
        		signupQuestions.label_male.toLowerCase(),
        		signupQuestions.label_female.toLowerCase()
        ));
        // The dialog buttons only check a radio button; that button's change listener then records
        // the gender, and for the female choice this includes the pregnancy question.
        chooseGenderDialog.setNegativeButton(signupQuestions.label_male, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				radioButtonMand.setChecked(true);
			}
		});
        chooseGenderDialog.setPositiveButton(signupQuestions.label_female, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				radioButtonKvinde.setChecked(true);
			}
		});
        
        txtLabelTeamCategory = (MFTextView) findViewById(R.id.txtLabelTeamCategory);
        txtLabelTeam = (MFTextView) findViewById(R.id.txtLabelTeam);
		textBMI = (MFTextView) findViewById(R.id.textBMI);
		txtTextBelowBMI = (MFTextView) findViewById(R.id.txtTextBelowBMI);
		
		// A configured below-BMI text is shown from the start; loadValues shows the server's text
		// only when no resource is configured.
		Integer textBelowBmiRes = getBelowBmiTextRes();
		if (textBelowBmiRes != null)
		{
			tableRowTextBelowBMI.setVisibility(View.VISIBLE);
			txtTextBelowBMI.setText( Html.fromHtml( getString(textBelowBmiRes) ) );
		}

        txtLabelGoal = (MFTextView) findViewById(R.id.txtLabelGoal);
        txtHeaderVaegtPlan = (MFTextView) findViewById(R.id.txtHeaderVaegtplan);

        textStartVaegt = (MFTextView) findViewById(R.id.textStartVaegt);
        textVejledendeVaegt = (MFTextView) findViewById(R.id.textVejledendeVaegt);
        textOensketVaegttab = (MFTextView) findViewById(R.id.textOensketVaegttab);
        textVejledendeVarighed = (MFTextView) findViewById(R.id.textVejledendeVarighed);

        spinnerTeamCategory = (MFSpinner) findViewById(R.id.spinnerTeamCategory);
        spinnerTeam = (MFSpinner) findViewById(R.id.spinnerTeam);
		spinnerGoal = (MFSpinner) findViewById(R.id.spinnerGoal);

		editOensketSlutvaegt = (MFEditText) findViewById(R.id.editOensketSlutvaegt);
		editOensketVarighed = (MFEditText) findViewById(R.id.editOensketVarighed);
        txtLabelMotivation = (MFTextView) findViewById(R.id.txtLabelMotivation);
        spinnerMotivation = (MFSpinner) findViewById(R.id.spinnerMotivation);
        
        txtHeaderEula = (MFTextView) findViewById(R.id.txtHeaderEula);
        txtLabelEulaLink = (MFTextView) findViewById(R.id.txtLabelEulaLink);

		// Buttons
        if (btnPrev != null)
        	btnPrev.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

		btnRegister.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnRegisterClicked();
			}
		});

		// Text changes
		editFornavn.addTextChangedListener(makeTextWatcher(editFornavn));
		editEfternavn.addTextChangedListener(makeTextWatcher(editEfternavn));
		editMobil.addTextChangedListener(makeTextWatcher(editMobil));

		// Both a click and gaining focus open the picker, so reaching the field by keyboard or
		// through validateInput's requestFocus also opens it.
		editBirthday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				datePickerDialog.show();
			}
		});
		editBirthday.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					datePickerDialog.show();
			}
		});

		// The code row follows useSignupCode; validation and the request object test the same
		// setting.
		tableRowSignupCode.setVisibility(useSignupCode() ? View.VISIBLE : View.GONE);
		
		editBrugernavn.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Keeps the soft keyboard visible while the username field has focus.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				} else { // lost fokus
					String newUsername = editBrugernavn.getText().toString().trim();
					// A check runs only when the trimmed text differs from the last checked name,
					// so moving in and out of the field does not repeat the request.
					if (!TextUtils.equals(lastUsernameCheckedForValidity, newUsername))
					{
						// The reason is cleared and the progress spinner shown while the
						// asynchronous check runs; tapping the frame during that time shows
						// nothing.
						lastUsernameCheckedForValidityReason = null;
						usernameValidityWarningImage.setVisibility(View.GONE);
						usernameValidityProgress.setVisibility(View.VISIBLE);
						frameLayoutUsernameValidity.setVisibility(View.VISIBLE);
						app.content.signup.checkUsernameValidity(SignupActivity.this, newUsername, signupCode, new com.weltenex.content.SignupContent.CheckUsernameValidityCallback() {
							
							@Override
							public void onUsernameValidityResult(String checkedUsername, boolean isValid,
									String isNotValidReason) {
								
								// The frame stays visible only for an invalid name, now showing
								// the warning icon whose tap explains the reason.
								if (isValid)
									frameLayoutUsernameValidity.setVisibility(View.GONE);	
								else
									frameLayoutUsernameValidity.setVisibility(View.VISIBLE);
								
								usernameValidityProgress.setVisibility(View.GONE);
								usernameValidityWarningImage.setVisibility(isValid ? View.GONE : View.VISIBLE);
								// Stores the username that the callback reports, which can differ
								// from the current text if the user typed on meanwhile.
								lastUsernameCheckedForValidity = checkedUsername;
								lastUsernameCheckedForValidityReason = isNotValidReason;
							}
						});
					}
				}
			}
		});
		
		frameLayoutUsernameValidity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens when the last check passed or is still running, because the
				// reason is null then.
				if (lastUsernameCheckedForValidityReason != null)
					MFDialog.showOKDialog(SignupActivity.this, lastUsernameCheckedForValidityReason);
			}
		});
		
		// A null key listener blocks typing, so the birthday can only come from the picker.
		editBirthday.setKeyListener(null);
		editSignupCode.addTextChangedListener(makeTextWatcher(editSignupCode));
        editBrugernavn.addTextChangedListener(makeTextWatcher(editBrugernavn));
		editEmail.addTextChangedListener(makeTextWatcher(editEmail));
		editEmail2.addTextChangedListener(makeTextWatcher(editEmail2));
		editKodeord.addTextChangedListener(makeTextWatcher(editKodeord));
		// Both password fields are masked; their values are stored untrimmed, unlike the other
		// text fields.
		editKodeord.setTransformationMethod(new PasswordTransformationMethod());
		editKodeord2.addTextChangedListener(makeTextWatcher(editKodeord2));
		editKodeord2.setTransformationMethod(new PasswordTransformationMethod());

		editHoejde.addTextChangedListener(makeTextWatcher(editHoejde));
		editVaegt.addTextChangedListener(makeTextWatcher(editVaegt));
		editOensketSlutvaegt.addTextChangedListener(makeTextWatcher(editOensketSlutvaegt));
		editOensketVarighed.addTextChangedListener(makeTextWatcher(editOensketVarighed));

		// Gender labels come from the server questions, not from string resources.
		radioButtonMand.setText(signupQuestions.label_male);
		radioButtonKvinde.setText(signupQuestions.label_female);
		// The two gender buttons exclude each other by hand. Checking one unchecks the other,
		// whose listener then does nothing because isChecked is false.
		radioButtonMand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) radioButtonKvinde.setChecked(false);

				// Unchecking never clears male; it only changes when the other button is checked
				// or the pregnancy callback resets it.
				if (isChecked) SignupInformation.male = true;
			}
		});

		radioButtonKvinde.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) radioButtonMand.setChecked(false);
				
				// With the pregnancy question hidden, checking this button stores the gender at
				// once and shows the server's disclaimer when one is given.
				if (signupQuestions.pregnant_question_hidden)
				{
					if (isChecked) {
						SignupInformation.male = false;
						if (signupQuestions.pregnant_disclaimer != null)
							MFDialog.showOKDialog(SignupActivity.this, signupQuestions.pregnant_disclaimer);
					}
				}
				else
				{
					if (isChecked) {
						// The first callback undoes the choice: it unchecks the button, sets male
						// back to null and shows the message that signup is not possible. The
						// second stores the gender. Until either runs, the button is checked but
						// male keeps its old value.
						MFDialog.showYesNoDialog(SignupActivity.this, 0, R.string.signup_are_you_pregnant, 
								new Runnable() {
									
									@Override
									public void run() {
										radioButtonKvinde.setChecked(false);
										SignupInformation.male = null;
										MFDialog.showOKDialog(SignupActivity.this, getString(R.string.signup_no_pregnant_women_title), getString(R.string.signup_no_pregnant_women_format, WelteNexApplication.APP_NAME));
									}
								},
								new Runnable() {
									@Override
									public void run() {
										SignupInformation.male = false;
									}									
								});
					}
				}
			}
		});

		// Shared by both smoker buttons: stores the answer, unchecks the other button and
		// refreshes via loadValues. loadValues checks the same button again, which fires no
		// callback because setChecked notifies only on a real change, so this does not loop.
		CompoundButton.OnCheckedChangeListener radioButtonRygerChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
				    if (buttonView.equals(radioButtonRygerJa)) {
				        SignupInformation.ryger = true;
				        radioButtonRygerNej.setChecked(false);
				    } else if(buttonView.equals(radioButtonRygerNej)) {
	                    SignupInformation.ryger = false;
	                    radioButtonRygerJa.setChecked(false);
				    }
				    loadValues();
				}
			}
		};
		
		// On focus loss the height is parsed again (a comma counts as the decimal point, bad text
		// gives null), the derived figures are refreshed and the weight-loss warning is checked.
		editHoejde.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
				{
					try {
						SignupInformation.hoejde = Double.parseDouble(editHoejde.getText().toString().replace(',', '.'));
					} catch (NumberFormatException e) {
						SignupInformation.hoejde = null;
					}
					loadValues();
					showDialogIfWeightLossNotAllowed();
				}
			}
		});

		// Unlike the height listener, the refresh and the warning check run on every focus change,
		// including gaining focus; parsing happens only on focus loss.
		editVaegt.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
				{
					try {
						SignupInformation.vaegt = Double.parseDouble(editVaegt.getText().toString().replace(',', '.'));
					} catch (NumberFormatException e) {
						SignupInformation.vaegt = null;
					}
				} 
				loadValues();
				showDialogIfWeightLossNotAllowed();
			}
		});
		// The Done key parses and refreshes without the warning dialog, then hides the keyboard;
		// returning true consumes the action.
		editVaegt.setOnEditorActionListener(new OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						SignupInformation.vaegt = Double.parseDouble(editVaegt.getText().toString().replace(',', '.'));
					} catch (NumberFormatException e) {
						SignupInformation.vaegt = null;
					}
					loadValues();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editVaegt.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		radioButtonRygerJa.setOnCheckedChangeListener(radioButtonRygerChangeListener);
		radioButtonRygerNej.setOnCheckedChangeListener(radioButtonRygerChangeListener);

		// With categories, the team list is filled whenever a category is selected; without them,
		// the flat team list is used once.
		if (mHasTeamCategories)
		{
			adapterTeamCategories = new ArrayAdapter<SignupQuestionsResult.TeamCategory>(SignupActivity.this, R.layout.spinneritem_simple, R.id.txt, signupQuestions.teamcategories.toArray(new SignupQuestionsResult.TeamCategory[signupQuestions.teamcategories.size()]));
			adapterTeamCategories.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
	        txtLabelTeamCategory.setText(signupQuestions.teamcategory_label);
			spinnerTeamCategory.setAdapter(adapterTeamCategories);
			spinnerTeamCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            	// Selecting a category swaps the team spinner's adapter for that category's
	            	// teams and relabels it; fillTeamSpinner may then pick the only team or clear
	            	// the stored one.
	            	SignupQuestionsResult.TeamCategory cat = signupQuestions.teamcategories.get(position);
	            	fillTeamSpinner(cat.teams.toArray(new SignupQuestionsResult.Team[cat.teams.size()]));
	            	
	            	txtLabelTeam.setText(cat.team_label);
	            }
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) { }
	        });
		}
		else
		{
			fillTeamSpinner(signupQuestions.teams.toArray(new SignupQuestionsResult.Team[signupQuestions.teams.size()]));
		}

		// Making the hidden spinner unfocusable keeps focus traversal from landing on it.
		tableRowTeamCategory.setVisibility(mHasTeamCategories ? View.VISIBLE : View.GONE);
		spinnerTeamCategory.setFocusable(mHasTeamCategories);
		spinnerTeamCategory.setFocusableInTouchMode(mHasTeamCategories);

		adapterGoals = new ArrayAdapter<SignupQuestionsResult.Goal>(SignupActivity.this, R.layout.spinneritem_simple, R.id.txt, signupQuestions.goals.toArray(new SignupQuestionsResult.Goal[0]));
		adapterGoals.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerGoal.setAdapter(adapterGoals);
		spinnerGoal.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,  int position, long id) {
				// Selecting a goal stores it and shows or hides the weight plan section to match
				// requires_weight_details.
				SignupQuestionsResult.Goal goal = signupQuestions.goals.get(position);
				SignupInformation.goal = goal;
				
				setWeightInfoEnabled(goal.requires_weight_details);
				showDialogIfWeightLossNotAllowed();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});
		txtLabelGoal.setText(getString(R.string.signup_goal_format, getString(R.string.app_name)));

		editOensketSlutvaegt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus)
				{
					try {
						SignupInformation.oensket_slutvaegt = Double.parseDouble(editOensketSlutvaegt.getText().toString().replace(',', '.'));
					} catch (NumberFormatException e) {
						SignupInformation.oensket_slutvaegt = null;
					}
					desiredWeightChanged();
				} 
			}
		});

		editOensketVarighed.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus)
				{
					// The duration is read with Integer.parseInt, so decimal text such as "8.5"
					// gives null rather than 8.5.
					try {
						SignupInformation.oensket_varighed = (double) Integer.parseInt(editOensketVarighed.getText().toString());
					} catch (NumberFormatException e) {
						SignupInformation.oensket_varighed = null;
					}
					desiredTimeperiodChanged();
				} 
			}
		});
		editOensketVarighed.setOnEditorActionListener(new OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						SignupInformation.oensket_varighed = (double) Integer.parseInt(editOensketVarighed.getText().toString());
					} catch (NumberFormatException e) {
						SignupInformation.oensket_varighed = null;
					}
					desiredTimeperiodChanged();

					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editOensketVarighed.getWindowToken(), 0);

					return true;
				}
				return false;
			}
		});

		// The motivation label may be absent from the layout, hence the null test.
		if (txtLabelMotivation != null)
			txtLabelMotivation.setText(getString(R.string.signup_motivation_info_format, WelteNexApplication.APP_NAME));
		adapterMotivation = new ArrayAdapter<SignupQuestionsResult.MotivationAnswer>(SignupActivity.this, R.layout.spinneritem_simple, R.id.txt, signupQuestions.motivation.answers.toArray(new SignupQuestionsResult.MotivationAnswer[0]));
		adapterMotivation.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerMotivation.setAdapter(adapterMotivation);
		spinnerMotivation.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,  int position, long id) {
				SignupInformation.motivation = signupQuestions.motivation.answers.get(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});

		txtHeaderEula.setVisibility(View.VISIBLE);
		// The server's license_url takes priority over the configured EULA URL.
		String eulaUrl = signupQuestions.license_url == null ? ApplicationConfiguration.getString(CONFIG_EULA_PDF_URL, null) : signupQuestions.license_url;
		String eulaLinkString = getString(R.string.signup_eula_link_format, WelteNexApplication.APP_NAME);
		txtLabelEulaLink.setText(eulaLinkString);
		// Without a URL the link text still shows, but it is neither underlined nor clickable.
		if (eulaUrl != null )
		{
			txtLabelEulaLink.setPaintFlags(txtLabelEulaLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			final String pdfUrl = eulaUrl;
			txtLabelEulaLink.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PDFTools.showPDFUrl(SignupActivity.this, pdfUrl);
				}
			});
		}

		// User-type radios exist only when the questions supply user_types; validateInput then
		// demands a choice.
		if (signupQuestions.user_types == null) {
			tableRowusertypes.setVisibility(View.GONE);
		} else {
			tableRowusertypes.setVisibility(View.VISIBLE);

			TextView usertypesLabel = (TextView) findViewById(R.id.singup_usertype_txtlabel);
			usertypesLabel.setText(signupQuestions.user_types.label);

			final LinearLayout userTypeRadioGroup = (LinearLayout) findViewById(R.id.radioGroupUserTypes);
			int count = 0;
			for(final SignupQuestionsResult.UserTypeChoices userTypeChoice : signupQuestions.user_types.choices) {
				// Captures the button's position, which equals its child index because each button
				// is appended in loop order.
				final Integer index = new Integer(count);
				final MFRadioButton radioButton = (MFRadioButton) getLayoutInflater().inflate(R.layout.radio_button_signup, userTypeRadioGroup, false);
				radioButton.setText(userTypeChoice.label);

				radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							SignupInformation.user_type = userTypeChoice.identifier;

							// Unchecks every other button in the container by index, which makes
							// the plain LinearLayout behave like a radio group.
							for(int i = 0; i < userTypeRadioGroup.getChildCount(); i++) {
								if (i != index) {
									MFRadioButton btn = (MFRadioButton) userTypeRadioGroup.getChildAt(i);
									btn.setChecked(false);
								}
							}
						}
					}
				});

				userTypeRadioGroup.addView(radioButton);
				count++;
			}
			
		}
	}

	/**
	 * Replaces the team adapter and listener with new ones for the given array. With more than one
	 * team the row is shown and the selection sets the team. With exactly one team it is picked
	 * silently; with none, team becomes null and validation later fails. The spinner's
	 * focusability follows the row's visibility.
	 */
	private void fillTeamSpinner(final SignupQuestionsResult.Team[] teams) {
		adapterTeams = new ArrayAdapter<SignupQuestionsResult.Team>(this, R.layout.spinneritem_simple, R.id.txt, teams);
        adapterTeams.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        spinnerTeam.setAdapter(adapterTeams);
        spinnerTeam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SignupInformation.team = teams[position];
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

		if (teams.length > 1) {
			tableRowTeam.setVisibility(View.VISIBLE);
		} else {
			SignupInformation.team = (teams.length == 1) ? teams[0] : null;
			tableRowTeam.setVisibility(View.GONE);
		}
        spinnerTeam.setFocusable(tableRowTeam.getVisibility() == View.VISIBLE);
        spinnerTeam.setFocusableInTouchMode(tableRowTeam.getVisibility() == View.VISIBLE);
	}

	/**
	 * Only when height, weight and desired end weight are all known, clamps the end weight into
	 * [weight at BMI 20, current weight] and shows a warning. Example: height 180 gives 20 * 180²
	 * / 10000 = 64.8, so 60 becomes 64.8; with weight 90, an entry of 95 becomes 90. loadValues
	 * then redraws the fields.
	 */
	private void desiredWeightChanged() {
		if (SignupInformation.hoejde != null && SignupInformation.vaegt != null && SignupInformation.oensket_slutvaegt != null) {
			double weightMin = 20 * Math.pow(SignupInformation.hoejde, 2) / 10000;

			if (SignupInformation.oensket_slutvaegt < weightMin) {
				MFDialog.showOKDialog(SignupActivity.this, R.string.signup_dialog_title_desvaerre, R.string.signup_forkert_slutvaegt);
				SignupInformation.oensket_slutvaegt = weightMin;
			} else if (SignupInformation.oensket_slutvaegt > SignupInformation.vaegt) {
				MFDialog.showOKDialog(SignupActivity.this, R.string.signup_dialog_title_desvaerre, R.string.signup_forkert_slutvaegt);
				SignupInformation.oensket_slutvaegt = SignupInformation.vaegt;
			}
		}
		loadValues();
	}

	/**
	 * Clamps the desired duration into a range derived from the planned loss: at least ceil(loss),
	 * at most twice the rounded loss, both no lower than 1. Example: weight 90 and end weight 80.4
	 * give a loss of 9.6, a minimum of 10 and a maximum of 2 * 10 = 20, so an entry of 25 becomes
	 * 20.
	 */
	private void desiredTimeperiodChanged() {
		if (SignupInformation.vaegt != null && SignupInformation.oensket_slutvaegt != null && SignupInformation.oensket_varighed != null) {

			double oensketVaegttab = SignupInformation.vaegt - SignupInformation.oensket_slutvaegt;
			int timeframeMin = (int) Math.max(1, Math.ceil(oensketVaegttab));
			int timeframeMax = (int) Math.max(1, 2 * Math.round(oensketVaegttab));

			if (SignupInformation.oensket_varighed < timeframeMin) {
				MFDialog.showOKDialog(SignupActivity.this, R.string.signup_dialog_title_desvaerre, R.string.signup_forkert_varighed);
				SignupInformation.oensket_varighed = (double)timeframeMin;
			} else if (SignupInformation.oensket_varighed > timeframeMax) {
				MFDialog.showOKDialog(SignupActivity.this, R.string.signup_dialog_title_desvaerre, R.string.signup_forkert_varighed);
				SignupInformation.oensket_varighed = (double)timeframeMax;
			}
		}
		loadValues();
	}

	/**
	 * One factory for every text field. The watcher picks the SignupInformation field by comparing
	 * the view it was made for, so a new fixed field needs its own branch here or it falls into
	 * the extra-field loop.
	 */
	private TextWatcher makeTextWatcher(final MFEditText view) {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every keystroke and on each setText in loadValues, keeping
				// SignupInformation in step with the visible text.
				if (view.equals(editFornavn))				SignupInformation.fornavn = s.toString().trim();
				else if (view.equals(editEfternavn))		SignupInformation.efternavn = s.toString().trim();
				else if (view.equals(editMobil))			SignupInformation.mobil = s.toString().trim();
				else if (view.equals(editSignupCode))		SignupInformation.signupCode = editSignupCode.getText().toString().trim();
				else if (view.equals(editBrugernavn))		SignupInformation.brugernavn = editBrugernavn.getText().toString().trim();
				else if (view.equals(editEmail))			SignupInformation.email = editEmail.getText().toString().trim();
				else if (view.equals(editEmail2))			SignupInformation.email_2 = editEmail2.getText().toString().trim();
				else if (view.equals(editKodeord))			SignupInformation.kodeord = editKodeord.getText().toString();
				else if (view.equals(editKodeord2)) 		SignupInformation.kodeord_2 = editKodeord2.getText().toString();
				else if (view.equals(editHoejde)) {
					// Numeric fields are reparsed on each change; empty or partial text such as
					// "-" gives null until the text parses again.
					try {
						SignupInformation.hoejde = Double.parseDouble(editHoejde.getText().toString().replace(',', '.')); 
					} catch(NumberFormatException e) { 
						SignupInformation.hoejde = null; 
					}
				} else if (view.equals(editVaegt)) {
					try {
						SignupInformation.vaegt = Double.parseDouble(editVaegt.getText().toString().replace(',', '.')); 
					} catch (NumberFormatException e) {
						SignupInformation.vaegt = null;
					}
				} else if (view.equals(editOensketSlutvaegt)) {
					try {
						SignupInformation.oensket_slutvaegt = Double.parseDouble(editOensketSlutvaegt.getText().toString().replace(',', '.'));
					} catch (NumberFormatException e) {
						SignupInformation.oensket_slutvaegt = null;
					}
				} else if (view.equals(editOensketVarighed)) {
					try {
						SignupInformation.oensket_varighed = (double) Integer.parseInt(editOensketVarighed.getText().toString());
					} catch (NumberFormatException e) {
						SignupInformation.oensket_varighed = null;
					}
				} 
				else
				{
					// Any other view must be an extra field's edit; only enabled entries have a
					// holder to compare against.
					for(ExtraTextField etf : mExtraTextFields)
					{
						if (etf.enabled && view.equals(etf.vh.edit)) {
							etf.value = etf.vh.edit.getText().toString().trim();
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) { }
		};
	}

	/**
	 * Pushes the static SignupInformation values into the views and recomputes the derived
	 * displays. Each setText also fires that field's watcher, which parses the text back into
	 * SignupInformation, so formatted numbers round-trip through the parsers.
	 */
	private void loadValues() {
		editFornavn.setText(SignupInformation.fornavn);
		editEfternavn.setText(SignupInformation.efternavn);
		editMobil.setText((SignupInformation.mobil == null) ? "" : SignupInformation.mobil);
		updateBirthday(SignupInformation.birthday);
		radioButtonMand.setChecked(SignupInformation.male != null && SignupInformation.male);
		radioButtonKvinde.setChecked(SignupInformation.male != null && !SignupInformation.male);
		editSignupCode.setText(SignupInformation.signupCode);
        editBrugernavn.setText(SignupInformation.brugernavn);
		editEmail.setText(SignupInformation.email);
		editEmail2.setText(SignupInformation.email_2);
		editKodeord.setText(SignupInformation.kodeord);
		editKodeord2.setText(SignupInformation.kodeord_2);
		// Numbers are shown with one decimal. String.format uses the default locale and may write
		// a decimal comma; the parsers replace ',' with '.', so "180,0" reads back as 180.0.
		editHoejde.setText((SignupInformation.hoejde == null) ? "" : String.format("%.1f", SignupInformation.hoejde));
		editVaegt.setText((SignupInformation.vaegt == null) ? "" : String.format("%.1f", SignupInformation.vaegt));
		
		// The configured below-BMI row is shown only in initializeViews; here the row is hidden
		// when nothing is configured, and it may be shown again below for the server text.
		Integer textBelowBmiRes = getBelowBmiTextRes();
		if (textBelowBmiRes == null)
		{
			tableRowTextBelowBMI.setVisibility(View.GONE);
		}
		
		if (SignupInformation.hoejde != null && SignupInformation.vaegt != null) {
			// Height is divided by 100 before squaring: weight 81 with height 180 gives 81 / 1.8²
			// = 25.0.
			double bmi = SignupInformation.vaegt / Math.pow(SignupInformation.hoejde / 100.0, 2);

			textBMI.setText(String.format("%.1f", bmi));
			
			// With BMI at or below 25 and no configured resource, the server's text_bmi_below25
			// fills the row.
			if (signupQuestions.text_bmi_below25 != null && bmi <= 25 && textBelowBmiRes == null) // only use the server text if no configured text
			{
				tableRowTextBelowBMI.setVisibility(View.VISIBLE);
				txtTextBelowBMI.setText(signupQuestions.text_bmi_below25);
			}

		} else {
			textBMI.setText(R.string.signup_empty_calculated_value);
		}

		// Only a known answer checks a button; with ryger null both buttons keep their current
		// state.
		if (SignupInformation.ryger != null && SignupInformation.ryger) {
			radioButtonRygerJa.setChecked(true);
		} else if (SignupInformation.ryger != null && !SignupInformation.ryger) {
			radioButtonRygerNej.setChecked(true);
		}

		{
			int catIndex = 0;
			int teamIndex = 0;
			// Restores the spinners to the stored team by matching ids, searching each category's
			// team list when categories exist.
			if (SignupInformation.team != null) {
				if (mHasTeamCategories) {
					for(SignupQuestionsResult.TeamCategory cat : signupQuestions.teamcategories) {
						if (cat.teams != null) {
							teamIndex = 0;
							for (SignupQuestionsResult.Team team : cat.teams) {
								if (team.id == SignupInformation.team.id) {
									spinnerTeamCategory.setSelection(catIndex);
									spinnerTeam.setSelection(teamIndex);
									break;
								}
								teamIndex++;
							}
							catIndex++;
						}
					}
				} else {
					for(SignupQuestionsResult.Team team : signupQuestions.teams) {
						if (team.id == SignupInformation.team.id) {
							spinnerTeam.setSelection(teamIndex);
							break;
						}
						teamIndex++;
					}
				}
			}
		}

        boolean useWeightPlan = false;
        {
    		int goalId = 0; 
        	// The stored goal wins, else goal_default_id chooses the spinner position. With
        	// neither, goalId stays 0, no selection is made and the weight plan stays hidden.
        	if (SignupInformation.goal != null || signupQuestions.goal_default_id != null)
        	{
        		goalId = (SignupInformation.goal != null) ? SignupInformation.goal.id : signupQuestions.goal_default_id;  
        		int goalIndex = 0;
            	for(SignupQuestionsResult.Goal goal : signupQuestions.goals) {
					if (goal.id == goalId) {
						spinnerGoal.setSelection(goalIndex);
						// The weight plan section follows the matched goal's
						// requires_weight_details.
						useWeightPlan = goal.requires_weight_details;
					}
					goalIndex++;
				}
        	}
        }
        setWeightInfoEnabled(useWeightPlan);
		
		if (SignupInformation.vaegt != null) {
			textStartVaegt.setText(String.format("%.1f", SignupInformation.vaegt));
		} else {
			textStartVaegt.setText(R.string.signup_empty_calculated_value);
		}

		if (SignupInformation.hoejde != null) {
			// The guide range runs from the weight at BMI 20 to the weight at BMI 25; height 180
			// gives 64.8 - 81.0.
			double weightMin = 20 * Math.pow(SignupInformation.hoejde, 2) / 10000;
			double weightMax = 25 * Math.pow(SignupInformation.hoejde, 2) / 10000;
			textVejledendeVaegt.setText(String.format("%.1f - %.1f", weightMin, weightMax));
		} else {
			textVejledendeVaegt.setText(R.string.signup_empty_calculated_value);
		}

		// The desired loss and duration range need both weights and use the same formula as
		// desiredTimeperiodChanged: weights 90 and 82 give a loss of 8.0 and a range of 8 - 16.
		if (SignupInformation.vaegt != null && SignupInformation.oensket_slutvaegt != null) {

			double oensketVaegttab = SignupInformation.vaegt - SignupInformation.oensket_slutvaegt;
			int timeframeMin = (int) Math.max(1, Math.ceil(oensketVaegttab));
			int timeframeMax = (int) Math.max(1, 2 * Math.round(oensketVaegttab));
			// A negative end weight is shown as empty text.
			editOensketSlutvaegt.setText(SignupInformation.oensket_slutvaegt >= 0.0 ? String.format("%.1f", SignupInformation.oensket_slutvaegt) : "");
			textOensketVaegttab.setText(String.format("%.1f", oensketVaegttab));
			textVejledendeVarighed.setText(String.format("%d - %d", timeframeMin, timeframeMax));
		} else {
			textOensketVaegttab.setText(R.string.signup_empty_calculated_value);
			textVejledendeVarighed.setText(R.string.signup_empty_calculated_value);
		}

		if (SignupInformation.oensket_varighed != null) {
			editOensketVarighed.setText(SignupInformation.oensket_varighed >= 0.0 ? String.format("%d", SignupInformation.oensket_varighed.intValue()) : "");
		}

		// The stored motivation wins, else answer_default_id; setting the spinner position lets
		// its listener store the answer.
		int motivationId = 0; 
		if (SignupInformation.motivation != null)
		{
			motivationId = SignupInformation.motivation.id; 
		}
		else
		{
			motivationId = signupQuestions.motivation.answer_default_id;
		}
		int motIndex = 0;
		for(SignupQuestionsResult.MotivationAnswer mot : signupQuestions.motivation.answers) {
			if (mot.id == motivationId) {
				spinnerMotivation.setSelection(motIndex);
			}
			motIndex++;
		}
	}

	/**
	 * A null date clears the text but leaves SignupInformation.birthday unchanged. A real date is
	 * stored, shown as dd-MM-yyyy and pushed into the picker so the picker reopens on it.
	 */
	private void updateBirthday(DateMidnight dt)
	{
		if (dt != null)
		{
			SignupInformation.birthday = dt;
			editBirthday.setText(dt.toString("dd-MM-yyyy"));
			datePickerDialog.updateDate(dt.getYear(), dt.getMonthOfYear() - 1, dt.getDayOfMonth());
		}
		else
		{
			editBirthday.setText("");
		}
	}
	
	/**
	 * Warns only when the selected goal needs weight details and isWeightLossAllowed returns
	 * false.
	 */
	private void showDialogIfWeightLossNotAllowed() {
		if (SignupInformation.goal != null && SignupInformation.goal.requires_weight_details) {
			if (!isWeightLossAllowed())
				MFDialog.showOKDialog(this, R.string.dialog_weightloss_not_recommended_title, R.string.dialog_weightloss_not_recommended_content);
		}		
	}

	
	/**
	 * Allows a loss only when the weight is more than 0.5 above the weight at BMI 20. Example:
	 * height 180 gives 64.8, so weight 65 leaves 0.2 and returns false, while 66 leaves 1.2 and
	 * returns true.
	 */
	private boolean isWeightLossAllowed()
	{
		Double weight = SignupInformation.vaegt;
		Double height = SignupInformation.hoejde;
		
		// If the information for highly accurate BMI calculation is missing, always allow...
		if(weight == null || height == null) {
			return true;
		}
		
		double BMI = 20;
		
		double maxLoss = weight.doubleValue() - (BMI * height * height / 10000);
		
		return maxLoss > 0.5;
	}

	/**
	 * The header and the table of the weight plan are always shown or hidden together.
	 */
	private void setWeightInfoEnabled(boolean enabled) {
		int visibility = enabled ? View.VISIBLE : View.GONE;
		txtHeaderVaegtPlan.setVisibility(visibility);
		tableVaegtplan.setVisibility(visibility);
	}

	/**
	 * Centres the row in the scroll view. The row's top is relative to its TableLayout, so the
	 * table's own top is added. Example: a row spanning 400-500 in a 600-high viewport, with the
	 * table top at 100, gives (900 - 600) / 2 + 100 = 250.
	 */
	private void scrollToTableRow(TableRow tr)
	{
		TableLayout tableLayout = (TableLayout)tr.getParent();
		int yTableLayout = tableLayout.getTop();
		
		scrollView.smoothScrollTo(0, (tr.getTop() + tr.getBottom() - scrollView.getHeight()) / 2 + yTableLayout);
	} 

	// Return true if all input is satisfying, otherwise pops up a dialog and scrolls the problematic
	// TableRow into view. 
	private boolean validateInput() {
		
		// Same cut-off as the picker's start date, recomputed so it is current at submit time.
		DateTime latestAllowedBirthday = DateTools.nowCopenhagen().minusYears(signupQuestions.minimum_signup_age);
		
		// Checks run in form order and stop at the first failure, which gets a dialog, focus and a
		// scroll to its row.
		if (SignupInformation.fornavn.length() < 2) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_fornavn);
			editFornavn.requestFocus();
			scrollToTableRow(tableRowFirstname);
			
			return false;
		} else if (SignupInformation.efternavn.length() < 2) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_efternavn);
			editEfternavn.requestFocus();
			scrollToTableRow(tableRowLastname);
			
			return false;
		} else if (SignupInformation.birthday == null) {
			// There is no dialog for a missing birthday: requesting focus opens the date picker
			// through the field's focus listener.
			editBirthday.requestFocus();
			scrollToTableRow(tableRowBirthday);
			
			return false;
		} else if (SignupInformation.birthday.isAfter(latestAllowedBirthday)) {
			// Focus is requested only after the OK dialog closes, so the picker does not open over
			// the message.
			MFDialog.showOKDialog(this, getString(R.string.signup_fejl_i_indtastningen), getString(R.string.signup_validation_birthday_format, WelteNexApplication.APP_NAME, signupQuestions.minimum_signup_age), new Runnable() {
				@Override
				public void run() {
					editBirthday.requestFocus();
				}
			});
			scrollToTableRow(tableRowBirthday);
			return false;
		} else if (SignupInformation.male == null) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_gender);
			scrollToTableRow(tableRowGender);
			return false;
		} else if (useSignupCode() && SignupInformation.signupCode.length() < 1) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_signupcode);
			editSignupCode.requestFocus();
			scrollToTableRow(tableRowSignupCode);
			return false;
		} else if (SignupInformation.team == null) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_team);
			spinnerTeam.requestFocus();
			scrollToTableRow(tableRowTeam);
			return false;
		} else if (SignupInformation.brugernavn == null || SignupInformation.brugernavn.length() < 2) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_brugernavn);
			editBrugernavn.requestFocus();
			scrollToTableRow(tableRowUsername);
			return false;
		} else if (SignupInformation.email == null) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_email);
			editEmail.requestFocus();
			scrollToTableRow(tableRowEmail);
			return false;
		} else if (!SignupInformation.email.equals(SignupInformation.email_2)) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_email_ens);
			editEmail2.requestFocus();
			scrollToTableRow(tableRowEmail2);
			return false;
		} else if (SignupInformation.kodeord == null || SignupInformation.kodeord.length() < 2) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_kodeord);
			editKodeord.requestFocus();
			scrollToTableRow(tableRowPassword);
			return false;
		} else if (!SignupInformation.kodeord.equals(SignupInformation.kodeord_2)) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_kodeord_ens);
			editKodeord2.requestFocus();
			scrollToTableRow(tableRowPassword2);
			return false;
		} else if (SignupInformation.hoejde == null || SignupInformation.hoejde < 70 || SignupInformation.hoejde > 250) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_hoejde);
			editHoejde.requestFocus();
			scrollToTableRow(tableRowHeight);
			return false;
		} else if (SignupInformation.vaegt == null || SignupInformation.vaegt < 30 || SignupInformation.vaegt > 260) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_vaegt);
			editVaegt.requestFocus();
			scrollToTableRow(tableRowWeight);
			return false;
		} else if (SignupInformation.ryger == null) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_ryger);
			scrollToTableRow(tableRowSmoker);
			return false;
		} else if (signupQuestions.user_types != null && SignupInformation.user_type == null) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.bruger_type_ikke_indtastet);
			scrollToTableRow(tableRowusertypes);
			return false;
		} else if (SignupInformation.goal == null) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_fejl_i_indtastningen, R.string.signup_validation_goal);
			return false;
		} else if (SignupInformation.goal.requires_weight_details) {
			// The text watchers store end weight and duration without clamping, so the bounds that
			// desiredWeightChanged and desiredTimeperiodChanged apply are checked again here.
			double weightMin = 20 * Math.pow(SignupInformation.hoejde, 2) / 10000;

			if (SignupInformation.oensket_slutvaegt == null || SignupInformation.oensket_slutvaegt < weightMin || SignupInformation.oensket_slutvaegt > SignupInformation.vaegt) {
				MFDialog.showOKDialog(SignupActivity.this, R.string.signup_dialog_title_desvaerre, R.string.signup_forkert_slutvaegt);
				editOensketSlutvaegt.requestFocus();
				scrollToTableRow(tableRowDesiredEndWeight);
				return false;
			}

			double oensketVaegttab = SignupInformation.vaegt - SignupInformation.oensket_slutvaegt;
			int timeframeMin = (int) Math.max(1, Math.ceil(oensketVaegttab));
			int timeframeMax = (int) Math.max(1, 2 * Math.round(oensketVaegttab));

			if (SignupInformation.oensket_varighed == null || SignupInformation.oensket_varighed < timeframeMin || SignupInformation.oensket_varighed > timeframeMax) {
				MFDialog.showOKDialog(SignupActivity.this, R.string.signup_dialog_title_desvaerre, R.string.signup_forkert_varighed);
				editOensketVarighed.requestFocus();
				scrollToTableRow(tableRowDesiredTimeperiod);
				return false;
			}
		}
		// Motivation is checked for every goal; the weight-plan block above only returns on
		// failure.
		if (SignupInformation.motivation == null) {
			MFDialog.showOKDialog(SignupActivity.this, R.string.signup_dialog_title_desvaerre, R.string.signup_validation_motivation);
			scrollToTableRow(tableRowSpinnerMotivation);
			return false;
		}
		
		// Enabled mandatory extra fields must not be empty; optional ones have
		// validationEmptyTextRes 0 and are skipped.
		for (ExtraTextField etf : mExtraTextFields)
		{
			if (etf.enabled && etf.validationEmptyTextRes > 0 && etf.value.equals("")) {
				MFDialog.showOKDialog(SignupActivity.this, R.string.signup_dialog_title_desvaerre, etf.validationEmptyTextRes);
				scrollToTableRow(etf.vh.rootView);
				return false;			
			}
		}
		
		return true;
	}
	
	private void btnRegisterClicked() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		if (validateInput()) {
			// The name passed to the success dialog is either the username or the email, depending
			// on the login credential mode.
			final String username = (ProfileManager.getLoginCredentials() == ProfileManager.LoginCredentials.Username ? SignupInformation.brugernavn : SignupInformation.email); 
			// The progress dialog is closed in both callbacks before anything else is shown.
			final AlertDialog progress = MFDialog.showInderminateProgressDialog(this, getString(R.string.signup_title), getString(R.string.vent_venligst), false);
			SignupContent.performSignup(this, app, createSignupRequestObject(), new SignupContent.SignupCallbacks() {

				@Override
				public void onSuccess() {
					if (progress.isShowing()) progress.dismiss();
					// The password is passed on as its SHA1 hash, the same form sent in the
					// request.
					SignupContent.showSignupSuccessDialogAndRedirectToLogin(SignupActivity.this, username, StringTools.SHA1(SignupInformation.kodeord));
				}

				@Override
				public void onError(String errorText) {
					if (progress.isShowing()) progress.dismiss();
					// Newlines in the server's error text are turned into <br/> tags for the
					// dialog.
					MFDialog.showOKDialog(SignupActivity.this, getString(R.string.signup_fejl_i_oprettelsen), errorText.replace("\n", "<br/>"));
				}
			});
		}
	}

	/**
	 * Relies on validateInput having passed, since it reads birthday, male, goal and motivation
	 * with no null checks.
	 */
	private JSONObject createSignupRequestObject() {
		// Keys and values are passed as alternating pairs after the request name.
		JSONObject json = JSONTask.StandardRequest("signup", 
				"firstname", SignupInformation.fornavn,
				"lastname", SignupInformation.efternavn,
				"mobile", SignupInformation.mobil,
				"birthday", SignupInformation.birthday.getMillis(),
				"gender", SignupInformation.male ? "male" : "female",
				"height", SignupInformation.hoejde, 
                "user_type", SignupInformation.user_type,
				"weight", SignupInformation.vaegt,
				"goal", SignupInformation.goal.id,
				"smoking", SignupInformation.ryger,
				"motivation", SignupInformation.motivation.id,
                "username", SignupInformation.brugernavn,
				"email", SignupInformation.email,
				"locale", WelteNexApplication.getChosenLocale() == null ? null : WelteNexApplication.getChosenLocale().getLanguage(),
				"password", StringTools.SHA1(SignupInformation.kodeord),
				"registration_requires_activation_code", false);
		try {
			// The team id is left out when no team is set.
			if (SignupInformation.team != null) json.put("teamid", SignupInformation.team.id);
			// The typed code is sent when the code row is on. Otherwise an intent code is sent
			// only if SignupWelcomeActivity's own setting allows codes.
			if (useSignupCode())
			{
				json.put("signup_code", SignupInformation.signupCode);
			}
			else if (SignupWelcomeActivity.useSignupCode() && signupCode != null)
			{ // a signup code received via the intent is sent along
				json.put("signup_code", signupCode);
			} 
			// Desired weight and timeframe are sent only for goals with weight details.
			if (SignupInformation.goal.requires_weight_details) {
				json.put("desired_weight", SignupInformation.oensket_slutvaegt);
				json.put("timeframe", SignupInformation.oensket_varighed);
			}
			// Each enabled extra field adds its value under its own key; an optional field may
			// send an empty string.
			for (ExtraTextField etf : mExtraTextFields)
			{
				if (etf.enabled)
					json.put(etf.webserviceParameter, etf.value);
			}
			
		} catch (JSONException e) {
			// A JSON error is printed, and the object built up to that point is still returned.
			e.printStackTrace();
		}
		return json;
	}
}
