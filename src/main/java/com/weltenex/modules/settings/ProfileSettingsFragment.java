/*
 * Runs the profile settings screen: it inflates the layout, binds its views, fills them from the
 * current login profile and sends edits back through the content layer. onCreateView calls
 * findViews, then initializeViews, then updateValues, so every view field is bound before any
 * listener or value touches it. Saving, changing the password and changing the picture each
 * validate on the device, call an asynchronous content method, and on success refresh the form
 * through updateValues. The birthday DateTime is shared by the date picker, the save validation
 * and updateProfileData, while minimumAge comes from a signup-questions user object.
 */
package com.weltenex.modules.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.auth.ProfileManager;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.ContentManager;
import com.weltenex.content.ProfileContent;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.modules.maal_og_status.MinStatusActivity;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFRadioButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.animation.Animate;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONCallbackListener;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.media.ImageCropper;
import com.selrolor.media.PictureTaker;
import com.selrolor.tools.DateTools;
import com.selrolor.tools.StringTools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.lang.reflect.Field;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileSettingsFragment extends MFFragment implements
        View.OnClickListener, ContentManager.GetUserObjectCallback {

    /**
     * Request code handed to startActivityForResult for the gallery chooser and matched in
     * onActivityResult; any other request code falls through to the toast at the end of that
     * method.
     */
    private static final int REQUEST_CHOOSE_FROM_GALLERY = 1;

    /**
     * Password
     */
    private MFButton btnChangePassword;

    /**
     * Profile data
     */
    private MFButton btnSaveProfileData;

    /**
     * Profile picture
     */
    private MFButton btnProfilePicture;
    /**
     * Hidden while a picture loads and shown again only when the image loader reports that loading
     * completed.
     */
    private ImageView imgProfilePicture;
    /**
     * Shown while updateValues starts a load and hidden by every outcome of the load listener:
     * started, failed, completed or cancelled.
     */
    private ProgressBar progressProfilePicture;

    /**
     * Login info
     */
    private ProfileManager.LoginCredentials mLoginCredentials = null;

    /**
     * Personal profile data
     */
    private MFTextView lblUsername;
    /**
     * Editable username, visible only when allowChangeUsername is true; otherwise lblUsername
     * shows the same value read-only, and the save handler sends a null username.
     */
    private MFEditText edtUsername;
    private MFEditText editFirstname;
    private MFEditText editLastname;

    /**
     * Opens the date picker on click and on focus instead of accepting typed text; its text is
     * always rewritten by updateBirthday.
     */
    private MFEditText editBirthday;
    /**
     * Kept so showBirthdayDialog can refuse to open a second dialog while one is showing, since
     * both the click and the focus listener may fire for a single tap.
     */
    private DatePickerDialog birthdayDatePickerDialog;
    /**
     * Starts at 18 and is replaced by userObjectRetrieved with the server's minimum signup age; it
     * sets how many years back the picker opens and the age limit checked on save.
     */
    private int minimumAge = 18;
    /**
     * Null until updateValues copies it from the profile or the picker sets it; the save handler
     * rejects null before any path reaches updateProfileData, which calls getMillis on it.
     */
    private DateTime birthday = null;

    private MFEditText editCellphone;
    private MFEditText editEmail;
    private MFEditText editEmail2;

    /**
     * The two smoking buttons are kept mutually exclusive by listeners in initializeViews; when
     * neither is checked, the smoking value is unknown and is sent as null.
     */
    private MFRadioButton radioButtonRygerJa;
    private MFRadioButton radioButtonRygerNej;


    /**
     * Whole smoking row, hidden when the smoking module is not available.
     */
    TableRow smokingContainer;

    /**
     * Read with a default of true; a true value makes the username editable and causes it to be
     * sent on save.
     */
    public static final String CONFIG_ALLOW_CHANGE_USERNAME = "settings.profile.disallow_change_username";
    /**
     * Reads the flag each time it is called, so a configuration change affects later visibility
     * and save decisions.
     */
    private static boolean allowChangeUsername() {
        return ApplicationConfiguration.getBoolean(CONFIG_ALLOW_CHANGE_USERNAME, true);
    }

    /**
     * Mobile number
     */
    public static final String CONFIG_MOBILE_NUMBER = "settings.profile.mobile_number_avaliable";
    /**
     * Defaults to true; a false value hides mobileNumberRow in initializeViews.
     */
    private static boolean mobileNumberEnabled() {
        return ApplicationConfiguration.getBoolean(CONFIG_MOBILE_NUMBER, true);
    }

    /**
     * Row holding the cellphone field, toggled as a whole so its label hides with it.
     */
    private View mobileNumberRow;

    /**
     * Therapist_list
     */
    public static final String CONFIG_LIST_THERAPISTS = "settings.profile.CONFIG_LIST_THERAPISTS";

    /**
     * Section hidden when CONFIG_LIST_THERAPISTS is false; otherwise it stays visible and its list
     * is filled from the server.
     */
    View therapist_layout;
    /**
     * Container that the therapist response clears and refills with one inflated row per entry.
     */
    LinearLayout therapist_list;
	/**
	 * Saved because the therapist callback inflates rows after onCreateView has returned.
	 */
	LayoutInflater inflater;
    /**
     * Builds the screen in a fixed order: views are bound, then listeners are attached, then the
     * profile values are filled in, and the therapist request is started last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	this.inflater =inflater;
        // The ScrollView is both the returned root and the view that findViews searches.
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_settings_profile, container, false);
        mLoginCredentials = ProfileManager.getLoginCredentials();

        // Must run first, because initializeViews and updateValues dereference every field it
        // assigns.
        findViews(scrollView);
        initializeViews();
        // Requests the signup questions with this fragment as callback; until userObjectRetrieved
        // sets minimumAge, the picker default and the save check both use 18.
        app.content.getUserObject("signup_questions", this);

        // Fills the form from the current login profile, including birthday, before the user can
        // interact.
        updateValues();
        checkAndMaybeCreateTherapistList();
        return scrollView;
    }

    /**
     * Default false: without the flag the therapist section is hidden and no request is made.
     */
    private void checkAndMaybeCreateTherapistList() {
        if(ApplicationConfiguration.getBoolean(CONFIG_LIST_THERAPISTS, false)){
            // Uses request id 0 and a null tag; neither is read by the callbacks.
            JSONTask task = new JSONTask(getActivity(), 0, null, new JSONCallbackListener() {
                @Override
                public Object parseResultOnBackgroundThread(JSONObject json, int requestId, Object tag) {
                    return null;
                }

                @Override
                public void parseResult(JSONObject json, Object parsed, int requestId, Object tag) {
                    // A null response leaves the list exactly as it was.
                    if(json!=null){
                        try {
                            // Cleared first so that a repeated response replaces the rows instead
                            // of appending to them.
                            therapist_list.removeAllViews();
                            // Expects a "therapists" array whose entries each have a "name"
                            // string; a missing key throws, is caught below and leaves the list
                            // empty after the clear.
                            JSONArray therapistarray = json.getJSONArray("therapists");

                            for(int x=0;x<therapistarray.length();x++){
                                JSONObject therapistObject = therapistarray.getJSONObject(x);
                                // Inflated with attachToRoot false so the row gets the container's
                                // layout params and can be cast to TextView, then added
                                // explicitly.
                                TextView therapistView = (TextView) inflater.inflate(R.layout.listitem_settings_profile_therapist, therapist_list, false);
                                therapistView.setText(therapistObject.getString("name"));
                                therapist_list.addView(therapistView);
                            }
                            // An empty array gets one placeholder row with fixed text, so the
                            // section never shows as blank after a successful response.
                            if(therapistarray.length()==0){
                                TextView therapistView = (TextView) inflater.inflate(R.layout.listitem_settings_profile_therapist, therapist_list, false);
                                therapistView.setText("Du har ingen terapeuter tilknyttet");
                                therapist_list.addView(therapistView);
                            }
                        }catch (Exception e){
                            // Any parsing failure is only logged; rows already added before the
                            // failure stay in place.
                            Log.e("","",e);
                        }
                    }
                }

                // Errors are ignored, so the list keeps whatever the layout inflated.
                @Override
                public void onError(JSONCall.JSONCallError error, int requestId, Object tag) {

                }

                @Override
                public JSONObject getRequestObject(int requestId, Object tag) {
                    // Named server action whose response must hold the therapists array.
                    return JSONTask.StandardRequest("listTherapists");
                }
            });
            // Started right away; the callbacks touch therapist_list, which findViews has already
            // bound.
            task.execute();
        }else{
            // Hides the section including its header, not just the list.
            therapist_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Helpers
     */
    private ScrollView scrollView;


    /**
     * Each cast must match the view type in fragment_settings_profile; a mismatch throws
     * ClassCastException when the screen is created.
     */
    private void findViews(View view) {
        progressProfilePicture = (ProgressBar) view.findViewById(R.id.progressProfilePicture);
        imgProfilePicture = (ImageView) view.findViewById(R.id.imgProfilePicture);
        lblUsername = (MFTextView) view.findViewById(R.id.lblUsername);
        edtUsername = (MFEditText) view.findViewById(R.id.edtUsername);
        btnProfilePicture = (MFButton) view.findViewById(R.id.btnProfilePicture);
        editFirstname = (MFEditText) view.findViewById(R.id.editFirstname);
        editLastname = (MFEditText) view.findViewById(R.id.editLastname);
        editBirthday = (MFEditText) view.findViewById(R.id.editBirthday);
        editCellphone = (MFEditText) view.findViewById(R.id.editCellphone);
        editEmail = (MFEditText) view.findViewById(R.id.editEmail);
        editEmail2 = (MFEditText) view.findViewById(R.id.editEmail2);

        // Smoking row and its two buttons; the row is hidden later if the module is unavailable.
        smokingContainer = (TableRow) view.findViewById(R.id.smoking_container);
        radioButtonRygerJa = (MFRadioButton) view.findViewById(R.id.radioButtonRygerJa);
        radioButtonRygerNej = (MFRadioButton) view.findViewById(R.id.radioButtonRygerNej);
        btnChangePassword = (MFButton) view.findViewById(R.id.btnChangePassword);
        btnSaveProfileData = (MFButton) view.findViewById(R.id.btnSaveProfileData);

        // Plain View lookups, since only visibility is changed on them.
        mobileNumberRow = view.findViewById(R.id.mobile_number_table_row);
        therapist_layout = view.findViewById(R.id.therapist_layout);
        therapist_list = (LinearLayout) view.findViewById(R.id.therapist_list);


    }

    /**
     * Attaches listeners and applies configuration-driven visibility; the profile values
     * themselves are filled in separately by updateValues.
     */
    private void initializeViews() {
        btnProfilePicture.setOnClickListener(this);

        // Exactly one of label and edit field is visible, depending on the same flag.
        lblUsername.setVisibility(allowChangeUsername()?View.GONE:View.VISIBLE);
        edtUsername.setVisibility(allowChangeUsername()?View.VISIBLE:View.GONE);

        // Tapping the field opens the picker rather than the keyboard.
        editBirthday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBirthdayDialog();
            }
        });

        // Focus can arrive without a click, for example from keyboard navigation, so focus opens
        // the picker as well; showBirthdayDialog ignores the second trigger.
        editBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showBirthdayDialog();
            }
        });
        // Forces the soft keyboard open when the cellphone field gains focus, which is where
        // onDateSet moves focus after a date is picked.
        editCellphone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // Static module check; when it is false the smoking choice is hidden but still read on
        // save.
        if(!MinStatusActivity.smokingIsAvailableAsModule()){
            smokingContainer.setVisibility(View.GONE);
        }

        // Checking one button unchecks the other, which gives radio behaviour without a
        // RadioGroup.
        radioButtonRygerJa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    radioButtonRygerNej.setChecked(false);
            }
        });
        // Mirror of the listener above; setChecked(false) does not trigger the other direction, so
        // there is no loop.
        radioButtonRygerNej.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    radioButtonRygerJa.setChecked(false);
            }
        });

        // Both buttons get their listeners here, before updateValues fills any text.
        initializeSaveProfileButton();
        initializeChangePasswordButton();

        // Assumes a logged-in profile; a null profile would throw on the next lines.
        LoginProfile loginProfile = app.profileManager.getCurrentLoginProfile();

        TextUtils.isEmpty(loginProfile.firstname);
        TextUtils.isEmpty(loginProfile.lastname);
        // An unanswered smoking question makes the option row blink to draw the user's attention.
        if (loginProfile.smoker == null) {
            Animate.smoothBlink((View) radioButtonRygerJa.getParent());
        }

        // Hidden rather than removed, so editCellphone still exists and is still read and sent on
        // save.
        if (!mobileNumberEnabled()) {
            mobileNumberRow.setVisibility(View.GONE);
        }
    }


    /**
     * Opens at most one picker at a time and seeds it from the current birthday, or from
     * minimumAge years before now if no birthday is set.
     */
    private void showBirthdayDialog() {
        // Skips everything while a dialog is already showing; a dismissed dialog allows a new one
        // to be built.
        if (birthdayDatePickerDialog == null
                || !birthdayDatePickerDialog.isShowing()) {

            // With the default of 18, a user who has no birthday sees the picker open at today's
            // date 18 years back in Copenhagen time.
            if (birthday == null){
                birthday = DateTools.nowCopenhagen().minusYears(minimumAge);
            }
            // The picker takes a zero-based month, hence the minus one; under
            // ONLY_SHOW_MONTH_AND_YEAR the day argument is fixed at 1 because the day column is
            // hidden.
            birthdayDatePickerDialog = new DatePickerDialog(
                    getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            if (birthday != null) {
                                birthday = DateTools.nowCopenhagen();
                            }
                            // The picker returns a zero-based month, so choosing the third month
                            // gives 2 and stores 3; only year, month and day are replaced, so the
                            // time of day and zone come from the DateTime being modified.
                            birthday = birthday.withYear(year)
                                    .withMonthOfYear(monthOfYear + 1)
                                    .withDayOfMonth(dayOfMonth);
                            // Refreshes the visible text; the DateTime itself is only sent to the
                            // server on save.
                            updateBirthday();

                            // Moves focus to the cellphone field, so the birthday field loses
                            // focus and its focus listener will not reopen the picker.
                            editCellphone.requestFocus();
                        }
                    }, birthday.getYear(),
                    birthday.getMonthOfYear() - 1,
                    ApplicationConfiguration.getBoolean("ONLY_SHOW_MONTH_AND_YEAR", false) ?
                            1 : birthday.getDayOfMonth()) {
                // Runs on every wheel change; the fixed title is set after super.onDateChanged has
                // run, so it is the title that stays shown.
                @Override
                public void onDateChanged(DatePicker view, int year,int month, int day) {
                    super.onDateChanged(view,year,month,day);
                    birthdayDatePickerDialog.setTitle(getString(R.string.settings_profile_birthdate_dialog_title));
                }

            };


            // Hides the day column before show, so the dialog appears with only month and year.
            if(ApplicationConfiguration.getBoolean("ONLY_SHOW_MONTH_AND_YEAR", false)){
                reflectOutOfShowingDay(birthdayDatePickerDialog);
            }

            birthdayDatePickerDialog.show();




        }
    }
        /**
         * Tries three lookups to hide the day column: the field mDatePicker on the dialog's
         * runtime class followed by its mDaySpinner, then mDayPicker on the picker's class if that
         * throws, and finally the system id "day", which always runs.
         */
        @SuppressLint("NewApi")
    private void reflectOutOfShowingDay(DatePickerDialog datePickerDialog) {

    try {

        // getDeclaredFields covers only the runtime class itself and not its superclasses, so the
        // match depends on which class declares mDatePicker.
        Field[] datePickerDialogFields = datePickerDialog.getClass().getDeclaredFields();
        for (Field datePickerDialogField : datePickerDialogFields) {
            if (datePickerDialogField.getName().equals("mDatePicker")) {
                datePickerDialogField.setAccessible(true);
                // setAccessible must come first, because the field is not public and get would
                // otherwise throw IllegalAccessException.
                DatePicker datePicker = (DatePicker) datePickerDialogField.get(datePickerDialog);
                // Scans the fields declared by the field's declared type, looking for the day
                // spinner.
                Field[] datePickerFields = datePickerDialogField.getType().getDeclaredFields();
                for (Field datePickerField : datePickerFields) {
                    Log.i("test", datePickerField.getName());
                    // A field found under this name is cast to View and hidden; a non-View value
                    // throws and sends control to the catch.
                    if ("mDaySpinner".equals(datePickerField.getName())) {
                        datePickerField.setAccessible(true);
                        Object dayPicker = datePickerField.get(datePicker);
                        ((View) dayPicker).setVisibility(View.GONE);
                    }
                }
            }
        }
    } catch (Exception ex) {
        // Reached only if the first lookup threw; the fallback uses the public getDatePicker
        // accessor to reach the picker.
        Log.e("","",ex);
        try{
            // Looks for the alternative field name mDayPicker on the picker's runtime class.
            Field f[] = datePickerDialog.getDatePicker().getClass().getDeclaredFields();
            for (Field field : f) {
                if (field.getName().equals("mDayPicker")) {
                    field.setAccessible(true);
                    // The new Object is overwritten at once by the reflective get; only the value
                    // read from the field is used.
                    Object dayPicker = new Object();
                    dayPicker = field.get(datePickerDialog.getDatePicker());
                    ((View) dayPicker).setVisibility(View.GONE);
                }
            }
        }catch(Exception exx){
            // getMessage may be null, so the logging call is itself wrapped and falls back to
            // logging the exception.
            try {
                Log.d("ERROR", exx.getMessage());
            }catch(Exception e){
                Log.e("","",e);
            }

        }
    }
    // Runs whether or not the reflective attempts worked: it resolves the framework id "day" and
    // hides that view inside the picker.
    try{
        // getIdentifier returns 0 when the id does not exist, findViewById then returns null, and
        // the resulting NullPointerException is caught and logged.
        datePickerDialog.getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);

    }catch(Exception e){
        Log.e("","",e);
    }

    }

    /**
     * Only a non-null object named "signup_questions" is used; any other name or a null object
     * leaves minimumAge unchanged.
     */
    @Override
    public void userObjectRetrieved(String userObjectName, JSONObject object) {
        if (object!=null) {
            if("signup_questions".equals(userObjectName)){
                // Round-trips the JSON through its string form so that Gson can map it onto the
                // typed result.
                ProfileDataSynchronizer.SignupQuestionsResult sqe = app.content.gson.fromJson(object.toString(),ProfileDataSynchronizer.SignupQuestionsResult.class);
                // Takes effect on the next picker default and the next save check; a picker that
                // is already open keeps its date.
                minimumAge = sqe.minimum_signup_age;
            }
        }
    }

    /**
     * Validates in a fixed order, showing one message per press: username length, age, email
     * match, then confirmation if a login credential changes, and finally the save.
     */
    private void initializeSaveProfileButton() {
        btnSaveProfileData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stays null when usernames cannot be changed, which skips both the length check
                // and the username confirmation.
                String newUsername = null;
                if(allowChangeUsername())
                    newUsername = edtUsername.getText().toString().trim();
                String firstname = editFirstname.getText().toString();
                String lastname = editLastname.getText().toString();
                String cellphone = editCellphone.getText().toString();
                String email = editEmail.getText().toString();
                String email2 = editEmail2.getText().toString();

                // A trimmed username shorter than 2 characters is rejected, so both "" and "a"
                // fail while "ab" passes; returning here skips all other checks.
                if(newUsername!=null&&newUsername.length()<2){
                    MFDialog.showOKDialog(getActivity(), R.string.settings_profile_username_invalid);
                    return;
                }

                // Latest birth date still old enough: with minimumAge 18, a birthday 17 years ago
                // is after this bound and fails, while one exactly 18 years ago is not after it
                // and passes.
                DateTime latestAllowedBirthday = DateTools.nowCopenhagen()
                        .minusYears(minimumAge);

                if (firstname.length() < 0) {
                    MFDialog.showOKDialog(getActivity(), R.string.settings_profile_firstname_invalid);
                } else if (lastname.length() < 0) {
                    MFDialog.showOKDialog(getActivity(), R.string.settings_profile_lastname_invalid);
                } else if (birthday == null || birthday.isAfter(latestAllowedBirthday)) {
                    // Also shown when no birthday has been set at all; the message is formatted
                    // with the current minimumAge.
                    MFDialog.showOKDialog(getActivity(), getString(R.string.settings_profile_must_be_older_than_format, minimumAge));
                } else if (!email.equals(email2)) {
                    // Exact, case-sensitive comparison of the two email fields; any difference in
                    // letter case fails.
                    MFDialog.showOKDialog(getActivity(), R.string.settings_profile_emails_mismatch);
                } else if (!app.profileManager.isCurrentUserUsingEmailAsCredentials() && newUsername != null && !app.profileManager.getCurrentLoginProfile().username.equals(newUsername)) {
                    // Only for accounts that log in with a username: changing it requires a Yes,
                    // whose runnable saves, while No passes null and does nothing.
                    MFDialog.showYesNoDialog(getActivity(),
                            R.string.settings_profile_change_username_dialog_title,
                            R.string.settings_profile_change_username_dialog_content,
                            new Runnable() {

                                @Override
                                public void run() {
                                    updateProfileData();
                                }
                            },
                            null);
                } else if (app.profileManager.isCurrentUserUsingEmailAsCredentials() && !email.equals(app.profileManager.getCurrentLoginProfile().email)) {
                    // Only for accounts that log in with an email, and only when the email differs
                    // from the stored one; Yes saves and No cancels.
                    MFDialog.showYesNoDialog(getActivity(),
                            R.string.settings_profile_change_email_dialog_title,
                            R.string.settings_profile_change_email_dialog_content,
                            new Runnable() {

                                @Override
                                public void run() {
                                    updateProfileData();
                                }
                            },
                            null);
                } else {
                    // No login credential changes, so the data is saved without a confirmation.
                    updateProfileData();
                }
            }
        });
    }

    /**
     * Reads the fields again instead of taking them as parameters, because it is also called later
     * from the confirmation runnables.
     */
    private void updateProfileData() {
        String newUsername = null;
        if(allowChangeUsername())
            newUsername = edtUsername.getText().toString().trim();
        String firstname = editFirstname.getText().toString();
        String lastname = editLastname.getText().toString();
        String cellphone = editCellphone.getText().toString().trim();
        if(TextUtils.isEmpty(cellphone))
            cellphone="";
        String email = editEmail.getText().toString();
        // Stays null when neither smoking option is chosen
        Boolean smoking;
        // Maps the two buttons to a tri-state Boolean: Ja gives true, Nej gives false, and neither
        // gives null.
        if (radioButtonRygerJa.isChecked()) {
            smoking = true;
        } else if (radioButtonRygerNej.isChecked()) {
            smoking = false;
        }else{
            smoking = null;
        }
        // Disabled so that repeated taps cannot send overlapping updates; each callback enables it
        // again.
        btnSaveProfileData.setEnabled(false);

        // birthday cannot be null here because every caller passes the save handler's birthday
        // check first; it is sent as epoch milliseconds.
        app.content.profile.updateProfileData(getActivity(),newUsername, firstname, lastname,
                birthday.getMillis(),
                cellphone,
                email, smoking,
                new ProfileContent.UpdateProfileDataCallback() {

                    @Override
                    public void profileDataUpdated() {
                        // If the fragment has been detached, the form is not touched and the
                        // button is left disabled.
                        if (!ProfileSettingsFragment.this.isAdded())
                            return;
                        // Reloads the form from the stored login profile, so the fields show what
                        // is now saved.
                        updateValues();
                        MFDialog.showOKDialog(getActivity(), R.string.settings_profile_data_saved);
                        btnSaveProfileData.setEnabled(true);
                    }

                    @Override
                    public void profileDataUpdateError(WebserviceCallError error) {
                        // The error is shown to the user, and the form keeps the user's edits so
                        // they can retry.
                        app.informUserOfError(getActivity(), error);
                        btnSaveProfileData.setEnabled(true);
                    }
                });
    }

    /**
     * The anonymous listener keeps the dialog and its three fields as its own state, shared
     * between its onClick, which builds them, and clickListener, which reads them.
     */
    private void initializeChangePasswordButton() {
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            // Replaced by each button press, so clickListener always works on the most recently
            // opened dialog.
            private MFDialog dialog;
            private MFEditText editOldPassword;
            private MFEditText editNewPassword;
            private MFEditText editNewPassword2;

            // Shared by the positive button and the keyboard Done action, so both paths run the
            // same checks.
            private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface theDialog, int which) {
                    // An empty old password stops the check here and puts focus back on the field.
                    String oldPassword = editOldPassword.getText().toString();
                    if (TextUtils.isEmpty(oldPassword)) {
                        MFDialog.showOKDialog(
                                getActivity(),
                                R.string.settings_profile_change_password_old_password_empty);
                        editOldPassword.requestFocus();
                        return;
                    }

                    // The old password is checked on the device: the SHA1 of the typed text is
                    // compared, ignoring case, with the profile's stored hash, so no server call
                    // happens when it does not match.
                    LoginProfile profile = app.profileManager.getCurrentLoginProfile();
                    if (!StringTools.SHA1(oldPassword)
                            .equalsIgnoreCase(profile.hashedPassword)) {
                        MFDialog.showOKDialog(
                                getActivity(),
                                R.string.settings_profile_change_password_old_password_wrong);
                        editOldPassword.requestFocus();
                        return;
                    }

                    /*
                     * Old password was correct, now check if the new passwords are valid and not empty
                     */
                    String newPassword = editNewPassword.getText().toString();
                    // validatePassword requires at least 4 characters, so "abc" is rejected and
                    // "abcd" is accepted.
                    if (!validatePassword(newPassword)) {
                        MFDialog.showOKDialog(
                                getActivity(),
                                R.string.settings_profile_change_password_new_password_invalid);
                        editNewPassword.requestFocus();
                        return;
                    }

                    // TextUtils.equals compares text content, so an Editable and a String holding
                    // the same characters count as equal.
                    if (!TextUtils.equals(newPassword,
                            editNewPassword2.getText())) {
                        MFDialog.showOKDialog(
                                getActivity(),
                                R.string.settings_profile_change_password_new_passwords_mismatch);
                        editNewPassword2.requestFocus();
                        return;
                    }

                    /*
                     * Everything ok, so done with validating and ready to contact server
                     */
                    String newPasswordHashed = StringTools.SHA1(newPassword);

                    // Only the SHA1 hash of the new password is passed to the server call.
                    app.content.profile.changePassword(getActivity(),newPasswordHashed,
                            new ProfileContent.UpdateProfileDataCallback() {

                                @Override
                                public void profileDataUpdated() {
                                    /**
                                     * Hide keyboard before moving on
                                     */
                                    if (dialog.getCurrentFocus() != null) {
                                        InputMethodManager imm = (InputMethodManager) getActivity()
                                                .getSystemService(
                                                        Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(
                                                dialog.getCurrentFocus()
                                                        .getWindowToken(), 2);
                                    }
                                    // The dialog closes only on success; the keyboard is hidden
                                    // first while the dialog still has its window.
                                    dialog.dismiss();

                                    // Refreshes the form from the profile after the change.
                                    updateValues();

                                    MFDialog.showOKDialog(
                                            getActivity(),
                                            R.string.settings_profile_change_password_success);
                                }

                                @Override
                                public void profileDataUpdateError(
                                        WebserviceCallError error) {
                                    // The error is reported, and nothing here closes the password
                                    // dialog.
                                    app.informUserOfError(getActivity(), error);
                                }
                            });
                }
            };

            // The only rule for a new password is its length.
            private boolean validatePassword(String pass) {
                return pass.length() >= 4;
            }

            // Builds a new dialog and new field references on every press, so no text carries over
            // between openings.
            @Override
            public void onClick(View v) {
                dialog = new MFDialog(getActivity());

                View view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.dialog_settings_change_password, null);
                editOldPassword = (MFEditText) view
                        .findViewById(R.id.editOldPassword);
                editNewPassword = (MFEditText) view
                        .findViewById(R.id.editNewPassword);
                editNewPassword2 = (MFEditText) view
                        .findViewById(R.id.editNewPassword2);
                // Pressing Done in the repeat field calls clickListener as if the positive button
                // had been pressed.
                editNewPassword2
                        .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                            @Override
                            public boolean onEditorAction(TextView v,
                                                          int actionId, KeyEvent event) {
                                // Other editor actions return false so the default handling still
                                // applies.
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                    return true;
                                }
                                return false;
                            }
                        });

                dialog.setView(view);
                dialog.setTitle(R.string.settings_profile_change_password);
                // The same string resource is used for the title and the positive button.
                dialog.setPositiveButton(
                        R.string.settings_profile_change_password,
                        clickListener);
                // A null listener means Cancel only closes the dialog.
                dialog.setNegativeButton(R.string.annuller, null);
                // Focus and the keyboard are requested only once the dialog is showing, because
                // the field has no window before that.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dia) {
                        editOldPassword.requestFocus();
                        InputMethodManager lManager = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        lManager.showSoftInput(editOldPassword, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Only btnProfilePicture is registered with this listener; clicks from any other view do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == btnProfilePicture) {

            int[] itemResIds;
            // When the phone is locked to the app, the gallery option is left out, leaving only
            // take-new and delete.
            if (ApplicationConfiguration.LOCK_PHONE_TO_APP) {
                itemResIds = new int[] {
                        R.string.settings_change_profile_picture_take_new,
                        R.string.settings_change_profile_picture_delete

                };
            } else {
                itemResIds = new int[] {
                        R.string.settings_change_profile_picture_take_new,
                        R.string.settings_change_profile_picture_choose_from_gallery,
                        R.string.settings_change_profile_picture_delete

                };
            }

            // Turns the resource ids into display strings, in the same order as the ids.
            CharSequence[] items = new CharSequence[itemResIds.length];

            for (int i = 0; i < items.length; i++) {
                items[i] = getString(itemResIds[i]);
            }

            // The choice is matched by resource id rather than position, because index 1 means
            // gallery in one list and delete in the other.
            final int[] itemResIdsCopy = itemResIds;
            MFDialog.showSingleChoiceDialog(getActivity(),
                    getString(R.string.settings_change_profile_picture),
                    items,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            if (itemResIdsCopy[item] == R.string.settings_change_profile_picture_take_new) {
                                /*
                                 * Temporarily disable pick from gallery when
								 * taking a profile picture
								 */
                                final boolean oldAllowFromGallery = PictureTaker.ALLOW_PICK_FROM_GALLERY;
                                // A static flag on PictureTaker is switched off for this call and
                                // restored from the saved value in both callbacks, so other
                                // callers see it unchanged afterwards.
                                PictureTaker.ALLOW_PICK_FROM_GALLERY = false;

                                // The two 800 arguments are the size requested from the picture
                                // taker for the image.
                                PictureTaker.takePicture(
                                        getActivity(),
                                        800,
                                        800,
                                        R.layout.activity_picture_taker,
                                        new PictureTaker.TakePictureCallback() {

                                            @Override
                                            public void userCancelled() {
                                                PictureTaker.ALLOW_PICK_FROM_GALLERY = oldAllowFromGallery;
                                            }

                                            @Override
                                            public void pictureTaken(Bitmap bitmap) {
                                                PictureTaker.ALLOW_PICK_FROM_GALLERY = oldAllowFromGallery;
                                                // The taken bitmap is cropped and uploaded exactly
                                                // like a picture from the gallery.
                                                newPictureObtainedForCropping(bitmap);
                                            }
                                        });
                            } else if (itemResIdsCopy[item] == R.string.settings_change_profile_picture_choose_from_gallery) {
                                // Let user pick from gallery
                                Intent intent = new Intent();
                                // Any image type; the result comes back in onActivityResult under
                                // REQUEST_CHOOSE_FROM_GALLERY.
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(
                                        Intent.createChooser(intent,
                                                getString(R.string.picture_taker_pick_from_gallery)),
                                        REQUEST_CHOOSE_FROM_GALLERY);
                            } else if (itemResIdsCopy[item] == R.string.settings_change_profile_picture_delete) {
                                // Deletes on the server first; the form is refreshed only after
                                // the credentials have been checked again.
                                app.content.profile.deleteProfilePicture(getActivity(),
                                        new ProfileContent.DeleteProfilePictureCallback() {

                                            @Override
                                            public void profilePictureDeleted() {
                                                Toast.makeText(
                                                        getActivity(),
                                                        R.string.settings_profile_picture_deleted,
                                                        Toast.LENGTH_SHORT).show();
                                                // Validates the current credentials again after the
                                                // delete and calls updateValues only on success,
                                                // which reloads the profile picture URL.
                                                app.profileManager.validateCurrentUserCredentials(new ProfileManager.LoginCallback() {

                                                    @Override
                                                    public void loginSuccess(UserAccountContent.UserAccount account) {
                                                        updateValues();
                                                    }

                                                    // A failed check is ignored, so the old picture
                                                    // stays shown until the next refresh.
                                                    @Override
                                                    public void loginError(
                                                            WebserviceCallError error) {
                                                    }
                                                });
                                            }

                                            @Override
                                            public void profilePictureDeleteError() {
                                                // A failed delete shows only a toast; the form is
                                                // left unchanged.
                                                Toast.makeText(
                                                        getActivity(),
                                                        R.string.settings_profile_picture_delete_error,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }
                    });
        }
    }

    /**
     * Copies the current login profile into every field and reloads the picture; the success
     * callbacks of save, password change, delete and upload all end here.
     */
    private void updateValues() {
        // The image stays hidden and the spinner shown until the load listener reports an outcome.
        imgProfilePicture.setVisibility(View.INVISIBLE);
        progressProfilePicture.setVisibility(View.VISIBLE);
        LoginProfile profile = app.profileManager.getCurrentLoginProfile();

        if(allowChangeUsername())
            edtUsername.setText(profile.username);
        else
            lblUsername.setText(profile.username);


        // Loads the profile picture URL asynchronously; only onLoadingComplete makes the image
        // visible.
        ImageLoader.getInstance().displayImage(
                profile.profilePictureUrl,
                imgProfilePicture,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progressProfilePicture.setVisibility(View.VISIBLE);
                        imgProfilePicture.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        // On failure both views are hidden, leaving an empty space rather than a
                        // stale or broken image.
                        progressProfilePicture.setVisibility(View.INVISIBLE);
                        imgProfilePicture.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        progressProfilePicture.setVisibility(View.INVISIBLE);
                        imgProfilePicture.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        progressProfilePicture.setVisibility(View.INVISIBLE);
                        imgProfilePicture.setVisibility(View.INVISIBLE);
                    }
                });

        editFirstname.setText(profile.firstname);
        editLastname.setText(profile.lastname);
        editCellphone.setText(profile.mobile);
        editEmail.setText(profile.email);
        // Both email fields get the stored email, so an unchanged form passes the match check.
        editEmail2.setText(profile.email);

        // A null smoker leaves both buttons unchecked; true checks only Ja and false checks only
        // Nej.
        radioButtonRygerJa.setChecked(profile.smoker!=null&&profile.smoker);
        radioButtonRygerNej.setChecked(profile.smoker==null||profile.smoker?false:true);

        // Overwrites any date picked but not yet saved with the profile's stored birthday.
        birthday = profile.getBirthday();
        updateBirthday();
    }

    /**
     * Formats the birthday as zero-padded "dd-MM-yyyy", or as "MM-yyyy" under
     * ONLY_SHOW_MONTH_AND_YEAR; a null birthday gives empty text.
     */
    private void updateBirthday() {
        String birthdayText = "";
        if (birthday != null) {
            if(ApplicationConfiguration.getBoolean("ONLY_SHOW_MONTH_AND_YEAR", false)){
                birthdayText = birthday.toString("MM-yyyy");
            }else{
                birthdayText = birthday.toString("dd-MM-yyyy");
            }
        }
        editBirthday.setText(birthdayText);
    }

    /**
     * Decodes a gallery image into a bitmap scaled to the screen and passes it on for cropping;
     * some outcomes return early and others fall through to a toast and super.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The toast and super at the end run only when this switch breaks: for an unknown request
        // code, a result other than RESULT_OK, or an exception thrown while handling the gallery
        // result.
        switch (requestCode) {
            case REQUEST_CHOOSE_FROM_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    // A null intent, a null URI or a missing cursor row returns without a message.
                    if (data != null) {
                        Uri imageUri = data.getData();
                        if (imageUri != null) {
                            try {
                                // Asks the content resolver for the image's file path through the
                                // DATA column, because the decode below needs a file path.
                                Cursor cursor = getActivity().getContentResolver().query(
                                        imageUri,
                                        new String[] {
                                                MediaStore.Images.Media.DATA,
                                        },
                                        null,
                                        null,
                                        null);
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        // Throws if the provider has no DATA column; the outer
                                        // catch then breaks and the toast is shown.
                                        String imageFilePath = cursor.getString(cursor
                                                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                                        // Closed before decoding because the path has already been
                                        // copied out of the cursor.
                                        cursor.close();

                                        BitmapFactory.Options opts = new BitmapFactory.Options();
                                        // The first pass reads only the dimensions into opts,
                                        // without allocating pixels.
                                        opts.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(imageFilePath,
                                                opts);

                                        // Switched back so that the second decode produces a real
                                        // bitmap.
                                        opts.inJustDecodeBounds = false;

                                        Point size = new Point();

                                        // Uses the display size to choose a downsampling factor,
                                        // so a large photo is not decoded at full size.
                                        try {
                                            getActivity()
                                                    .getWindowManager()
                                                    .getDefaultDisplay()
                                                    .getSize(size);

                                            // Return the smallest side
                                            int minimumSize = Math.min(
                                                    size.x, size.y);

                                            // Uses the smaller screen side as both target
                                            // dimensions, so that both image sides end up close to
                                            // it.
                                            opts.inSampleSize = PictureTaker
                                                    .calculateInSampleSize(
                                                            opts,
                                                            minimumSize,
                                                            minimumSize);

                                            newPictureObtainedForCropping(BitmapFactory.decodeFile(imageFilePath, opts));

                                            // Success returns here, so neither the toast nor super
                                            // runs.
                                            return;



                                        } catch (Exception e) {
                                            // A failure while sizing or decoding is logged and
                                            // returns without the toast.
                                            Log.e("", "", e);
                                            return;
                                        }

                                    }
                                    // Reached when the cursor has no first row; it is closed and
                                    // the method then returns.
                                    cursor.close();
                                }
                                return;
                            } catch (Exception e) {
                                break;
                            }

                        }
                        return;
                    }
                }
                break;

            default:
                break;
        }
        Toast.makeText(getActivity(),
                R.string.den_valgte_galleri_app_er_ikke_underst_ttet,
                Toast.LENGTH_SHORT).show();
        // Reached only on the paths that break out of the switch.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Crops the given bitmap to a fixed aspect ratio, shows the crop at once, uploads it and then
     * refreshes from the server.
     */
    private void newPictureObtainedForCropping(final Bitmap bitmap) {
        final ImageCropper.CropOptions options = new  ImageCropper.CropOptions();
        // The crop frame is 16 wide by 19 high.
        options.aspectX = 16;
        options.aspectY = 19;



        app.logDebug("picture obtained: %s", bitmap);
        ImageCropper
                .cropImage(getActivity(), bitmap,R.layout.activity_picture_cropper,options,
                        new ImageCropper.CropImageCallback() {

                            @Override
                            public void userCancelled() {
                            }

                            @Override
                            public void imageCropped(Bitmap bitmap) {
                                // The cropped bitmap is the one uploaded, not the original one
                                // passed in.
                                app.content.profile.uploadProfilePicture(getActivity(), bitmap,
                                        new ProfileContent.UploadProfilePictureCallback() {

                                            @Override
                                            public void profilePictureUploaded() {
                                                Toast.makeText(
                                                        getActivity(),
                                                        R.string.settings_profile_picture_uploaded,
                                                        Toast.LENGTH_SHORT).show();
                                                // After the upload the credentials are validated
                                                // again, and only success calls updateValues, which
                                                // reloads the picture from the profile's URL.
                                                app.profileManager
                                                        .validateCurrentUserCredentials(new ProfileManager.LoginCallback() {

                                                            @Override
                                                            public void loginSuccess(UserAccountContent.UserAccount account) {
                                                                updateValues();
                                                            }

                                                            @Override
                                                            public void loginError(
                                                                    WebserviceCallError error) {
                                                                // No further
                                                                // error handling
                                                            }
                                                        });
                                            }

                                            @Override
                                            public void profilePictureUploadError() {
                                                // On upload error the form is reloaded from the
                                                // stored profile, which replaces the local preview
                                                // with the picture at the saved URL.
                                                updateValues();
                                            }
                                        });

                                // The crop is shown right away, before the upload finishes, as a
                                // local preview.
                                imgProfilePicture.setImageBitmap(bitmap);
                            }
                        });
    }
}
