/*
 * Builds the core-data page of the paged signup and keeps the static SignupInformation fields in
 * step with it. loadPage must run first: it stores the context, app and signup questions that
 * every setup method and listener reads, inflates the layout and wires email, password, username,
 * extra text fields, team, user type and a second birthday date. Text watchers and dialogs write
 * straight into SignupInformation, and each chooser calls its own setup method again after a
 * choice to refresh the shown value. Username edits are checked remotely after a one-second pause,
 * on focus loss or on an editor action. One shared prompt label carries both the username and the
 * password messages, so whichever updates last wins.
 */
package com.weltenex.modules.signup.paged;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.SignupContent;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.weltenex.modules.signup.SignupActivity;
import com.weltenex.modules.signup.SignupInformation;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;

import java.util.HashMap;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class SignupCoreDataPageManager extends SignupPageManager {


    /**
     * Set in loadPage and read by confirmPageContent and the choosers, so those need loadPage to
     * have run first; it decides whether the team, user type and second birthday rows appear.
     */
    ProfileDataSynchronizer.SignupQuestionsResult signupQuestions;
    /**
     * Context of the container passed to loadPage, used for strings, colors, the keyboard service
     * and dialogs.
     */
    Context context;
    WelteNexApplication app;
    SignupPageManager.PageTopBarChangesListener pageTopbarListener;
    private LinearLayout coreDataTextFieldsBox;
    private RelativeLayout buttonEmail;
    private TextView emailLabel;
    private ImageView emailArrow;
    private EditText emailValueTxt;
    private RelativeLayout buttonPassword;
    private TextView passwordLabel;
    private ImageView passwordArrow;
    private EditText passwordValueTxt;
    private RelativeLayout buttonUsername;
    private TextView usernameLabel;
    private ImageView usernameArrow;
    private EditText usernameValueTxt;
    private LinearLayout teamBox;
    private RelativeLayout buttonUsertype;
    private TextView usertypeLabel;
    private ImageView usertypeArrow;
    private TextView usertypeValueTxt;
    private RelativeLayout buttonTeam;
    private TextView teamLabel;
    private ImageView teamArrow;
    private TextView teamValueTxt;
    private RelativeLayout buttonSecondBirthday;
    private TextView secondBirthdayLabel;
    private ImageView secondBirthdayArrow;
    private TextView secondBirthdayValueTxt;
    private TextView userdataPromt;
    private TextView secondBirthdayHeaderLabel;
    private LinearLayout secondBirthdayBox;
    private TextView usertypeHeaderLabel;
    private LinearLayout usertypeBox;
    private LinearLayout signupcodeRequiresSecondBirthday;
    private LinearLayout signupcodeRequiresUsertypeBox;
    /**
     * Filled in setupOptionalExtraTextFields; each field that is shown is marked enabled and has
     * its value kept up to date as the user types.
     */
    public SignupActivity.ExtraTextField[] mExtraTextFields;
    private LinearLayout signupcodeRequiresTeamBox;
    private TextView optionalText;
    /**
     * Becomes true when any shown extra field has no empty-text validation message; the optional
     * note is then made visible.
     */
    private boolean mHasOptionalFieldsWithStar = false;
    /**
     * Posted with a delay by the username watcher so the remote check runs only once typing
     * pauses.
     */
    Runnable checkUserNameRunnable = new Runnable() {
            @Override
            public void run() {
                checkUsername();
            }
    };
    /**
     * Created along with the object, so it posts to the looper of the thread that constructed this
     * manager.
     */
    Handler handler = new Handler();
    /**
     * Kept as a field so the anonymous subclass's onDateChanged can reach the dialog to set its
     * title.
     */
    DatePickerDialog datePickerDialog;
    /**
     * Null until the first username check returns; while it is null, setupUsernamePromt leaves the
     * prompt untouched.
     */
    Boolean usernameValid;


    /**
     * Collects one "- label" line, followed by a blank line, for each missing value. Email,
     * password and username are always required. A team is required only when a signup code is
     * set, and a user type only when the questions offer choices. With nothing missing the
     * listener gets null; otherwise it gets the udfyld_ text, a blank line and the list. Example:
     * email and password set, username empty, no signup code and no user types gives the udfyld_
     * text, "\n\n- ", the su_brugernavn text and "\n\n". A null listener makes this do nothing.
     */
    @Override
    public void confirmPageContent(PageConfirmedListener pageConfirmedListener) {
        if(pageConfirmedListener != null) {
            String thingsToFillOut = "";
            if(SignupInformation.email == null || SignupInformation.email.equals("")) {
                thingsToFillOut += "- " + context.getString(R.string.su_email) + "\n\n";
            }
            if(SignupInformation.kodeord == null || SignupInformation.kodeord.equals("")) {
                thingsToFillOut += "- " + context.getString(R.string.su_password) + "\n\n";
            }
            if(SignupInformation.brugernavn == null || SignupInformation.brugernavn.equals("")) {
                thingsToFillOut += "- " + context.getString(R.string.su_brugernavn) + "\n\n";
            }
            if( SignupInformation.signupCode != null && !SignupInformation.signupCode.equals("")) {
                if (SignupInformation.team == null) {
                    thingsToFillOut += "- " + context.getString(R.string.su_hold) + "\n\n";
                }
            }
            if(signupQuestions.user_types != null && signupQuestions.user_types.choices.size() > 0) {
                if(SignupInformation.user_type == null) {
                    thingsToFillOut += "- " + context.getString(R.string.brugertype) + "\n\n";
                }
            }
            if(thingsToFillOut.equals("")) {
                pageConfirmedListener.pageConfirmedIfNoMessage(null);
            } else {
                pageConfirmedListener.pageConfirmedIfNoMessage(context.getString(R.string.udfyld_) + "\n\n" + thingsToFillOut);
            }
        }
    }

    /**
     * Each id must exist in the inflated layout with the cast type: a wrong type throws
     * ClassCastException here, and a missing id leaves the field null, which fails later when a
     * setup method uses it.
     */
    private void findViews(View rootView) {
        coreDataTextFieldsBox = (LinearLayout) rootView.findViewById(R.id.core_data_text_fields_box);
        buttonEmail = (RelativeLayout) rootView.findViewById(R.id.button_email);
        emailLabel = (TextView) rootView.findViewById(R.id.email_label);
        emailArrow= (ImageView) rootView.findViewById(R.id.email_arrow);
        emailValueTxt = (EditText) rootView.findViewById(R.id.email_value_txt);
        buttonPassword = (RelativeLayout) rootView.findViewById(R.id.button_password);
        passwordLabel = (TextView) rootView.findViewById(R.id.password_label);
        passwordArrow = (ImageView) rootView.findViewById(R.id.password_arrow);
        passwordValueTxt = (EditText) rootView.findViewById(R.id.password_value_txt);
        buttonUsername = (RelativeLayout) rootView.findViewById(R.id.button_username);
        usernameLabel = (TextView) rootView.findViewById(R.id.username_label);
        usernameArrow = (ImageView) rootView.findViewById(R.id.username_arrow);
        usernameValueTxt = (EditText) rootView.findViewById(R.id.username_value_txt);
        optionalText = (TextView) rootView.findViewById(R.id.optional_text);
        userdataPromt = (TextView) rootView.findViewById(R.id.userdata_promt);
        signupcodeRequiresTeamBox = (LinearLayout) rootView.findViewById(R.id.signupcodeRequiresTeamBox);
        teamBox = (LinearLayout) rootView.findViewById(R.id.team_box);
        buttonTeam = (RelativeLayout) rootView.findViewById(R.id.button_team);
        teamLabel = (TextView) rootView.findViewById(R.id.team_label);
        teamArrow = (ImageView) rootView.findViewById(R.id.team_arrow);
        teamValueTxt = (TextView) rootView.findViewById(R.id.team_value_txt);
        signupcodeRequiresSecondBirthday = (LinearLayout) rootView.findViewById(R.id.signupcodeRequiresSecondBirthday);
        secondBirthdayHeaderLabel = (TextView) rootView.findViewById(R.id.second_birthday_header_label);
        secondBirthdayBox = (LinearLayout) rootView.findViewById(R.id.second_birthday_box);
        buttonSecondBirthday = (RelativeLayout) rootView.findViewById(R.id.button_second_birthday);
        secondBirthdayLabel = (TextView) rootView.findViewById(R.id.second_birthday_label);
        secondBirthdayArrow= (ImageView) rootView.findViewById(R.id.second_birthday_arrow);
        secondBirthdayValueTxt = (TextView) rootView.findViewById(R.id.second_birthday__value_txt);
        signupcodeRequiresUsertypeBox = (LinearLayout) rootView.findViewById(R.id.signupcodeRequiresUsertypeBox);
        usertypeHeaderLabel = (TextView) rootView.findViewById(R.id.usertype_header_label);
        usertypeBox = (LinearLayout) rootView.findViewById(R.id.usertype_box);
        buttonUsertype = (RelativeLayout) rootView.findViewById(R.id.button_usertype);
        usertypeLabel = (TextView) rootView.findViewById(R.id.usertype_label);
        usertypeArrow= (ImageView) rootView.findViewById(R.id.usertype_arrow);
        usertypeValueTxt = (TextView) rootView.findViewById(R.id.usertype_value_txt);
    }

    /**
     * Hides the keyboard, stores the shared state and clears the container before building the
     * page. The view is inflated without attaching and added only after every setup method has
     * run. findViews must come before the setups because they all use the found views. Extra
     * fields are appended to the text fields box after the views already in it.
     */
    @Override
    public void loadPage(ViewGroup container, ProfileDataSynchronizer.SignupQuestionsResult signupQuestions, SignupPageManager.PageTopBarChangesListener pageTopbarListener,WelteNexApplication app) {
        InputMethodManager tmpImm=(InputMethodManager)app.getSystemService(Context.INPUT_METHOD_SERVICE);
        tmpImm.hideSoftInputFromWindow(container.getWindowToken(), 0);
        this.app = app;
        this.context = container.getContext();
        this.pageTopbarListener = pageTopbarListener;
        this.signupQuestions = signupQuestions;
        container.removeAllViews();
        View pageView = LayoutInflater.from(container.getContext()).inflate(R.layout.page_signup_coredata, container, false);
        pageTopbarListener.setTitle(app.getString(R.string.stamdata));
        pageTopbarListener.setBackArrowVisible(true);
        findViews(pageView);
        // The shared prompt starts hidden; only the password and username checks show it.
        userdataPromt.setVisibility(View.GONE);

        setupEmailField();
        setupPasswordField();
        setupUsernameField();
        setupOptionalExtraTextFields();
        setupTeamChooser();
        setupUserTypeChooser();
        setupSecondBirthdayChooser();

        container.addView(pageView);
    }

    /**
     * Does anything only when the questions allow a sober date; otherwise the row keeps its layout
     * visibility. It is called again after the date is set or cleared, so it refreshes the text
     * and color: the formatted date in the set color, or the optional hint in the inactive color.
     * Each call installs the click and long-click listeners again, replacing the previous ones.
     */
    private void setupSecondBirthdayChooser() {
        if (signupQuestions.sober_date_available) {
            signupcodeRequiresSecondBirthday.setVisibility(View.VISIBLE);

            if(SignupInformation.sober_date != null) {
                secondBirthdayValueTxt.setText(DateTools.formatDateFullNodayShort(SignupInformation.sober_date));
                secondBirthdayValueTxt.setTextColor(context.getResources().getColor(R.color.signup_set_text_color));
            } else {
                secondBirthdayValueTxt.setText(R.string.hint_optional);
                secondBirthdayValueTxt.setTextColor(context.getResources().getColor(R.color.signup_inactive_color));

            }
            buttonSecondBirthday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager tmpImm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                    tmpImm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    Toast.makeText(context, "Sæt 2. fødselsdag", Toast.LENGTH_LONG).show();
                    // The picker opens on the current Copenhagen date. The month is reduced by one
                    // because DatePickerDialog counts months from zero while Joda counts from one.
                    DateTime latestAllowedBirthday = DateTools.nowCopenhagen();
                    datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Starts from Copenhagen midnight today, then replaces the year, the
                            // month (picker index plus one, so index 0 becomes month 1) and the
                            // day. If withYear or withMonthOfYear has to adjust the day of month,
                            // it does no harm, because the picker's valid day is set last.
                            DateMidnight dt = DateTools.midnightTodayCopenhagen();
                            dt = dt.withYear(year);
                            dt = dt.withMonthOfYear(monthOfYear + 1);
                            dt = dt.withDayOfMonth(dayOfMonth);
                            SignupInformation.sober_date = dt;
                            // Refreshes the row so the chosen date appears in the set color.
                            setupSecondBirthdayChooser();
                            handler.postDelayed(new Runnable(){
                                @Override
                                public void run() {
                                }
                            }, 200);
                        }

                    }, latestAllowedBirthday.getYear(), latestAllowedBirthday.getMonthOfYear() - 1, latestAllowedBirthday.getDayOfMonth()){
                        // Each time the user changes the date in the picker, the dialog title is
                        // set to the optional hint text.
                        @Override
                        public void onDateChanged(DatePicker view,
                                                  int year, int month, int day) {
                            super.onDateChanged(view, year, month, day);
                            datePickerDialog.setTitle(R.string.hint_optional);
                        }
                    };

                    // Cancelling clears the stored date, so a date picked earlier is also removed.
                    datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            SignupInformation.sober_date = null;
                            setupSecondBirthdayChooser();
                        }
                    });

                    datePickerDialog.show();
                }

            });

            // Clear
            buttonSecondBirthday.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SignupInformation.sober_date = null;
                    setupSecondBirthdayChooser();
                    return true;
                }
            });
        }
    }

    /**
     * Shows each extra field whose rule fits the signup code: Always, WhenSignupCode with a
     * non-empty code, or WhenNoSignupCode with an empty one; && binds tighter than ||, so each
     * rule pairs with its own code test. Each shown field is inflated into the text fields box,
     * marked enabled, given its hint and a watcher that copies its text into value. Fields not
     * shown keep whatever enabled state they already had.
     */
    private void setupOptionalExtraTextFields() {
        mExtraTextFields = SignupActivity.getExtraTextFields();
        LayoutInflater inflater = LayoutInflater.from(this.context);
        for(final SignupActivity.ExtraTextField etf : mExtraTextFields) {
            if(        etf.showOptions == SignupActivity.ExtraTextField.ShowOptions.Always
                    || etf.showOptions == SignupActivity.ExtraTextField.ShowOptions.WhenSignupCode && !TextUtils.isEmpty(SignupInformation.signupCode)
                    || etf.showOptions == SignupActivity.ExtraTextField.ShowOptions.WhenNoSignupCode && TextUtils.isEmpty(SignupInformation.signupCode)) {
                // Inflated without attaching; the view is added to the box only after its label
                // and listeners are set.
                View fieldView = inflater.inflate(R.layout.item_extra_text_field_signup,
                        coreDataTextFieldsBox, false);
                final TextView label = (TextView) fieldView.findViewById(R.id.field_label);
                final EditText field = (EditText) fieldView.findViewById(R.id.field_value_txt);
                etf.enabled = true;

                field.setHint(etf.fieldHintRes);
                field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        etf.value = s.toString();
                    }
                });

                // A field with no empty-text validation message (resource 0) gets a star, so a
                // label X reads "X *:" and the optional note is shown; other fields read "X:".
                if(etf.validationEmptyTextRes == 0) {
                    mHasOptionalFieldsWithStar = true;
                    label.setText(String.format("%s *:", context.getString(etf.labelRes)));
                } else {
                    label.setText(String.format("%s:", context.getString(etf.labelRes)));
                }

                // The listener is on the whole box and is replaced on each pass, so a tap on the
                // box focuses the last extra field shown.
                coreDataTextFieldsBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        field.requestFocus();
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(field, 0);
                    }
                });

                coreDataTextFieldsBox.addView(fieldView);
            }
        }

        // Only ever made visible here; when no starred field is shown the note keeps its layout
        // visibility.
        if(mHasOptionalFieldsWithStar) {
            optionalText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs only when the questions offer user type choices. A lookup from identifier to label lets
     * the row show the label for the stored identifier. Picking a choice stores its identifier and
     * calls this method again to refresh the row.
     */
    private void setupUserTypeChooser() {
        if (signupQuestions.user_types != null && signupQuestions.user_types.choices.size() > 0) {
            signupcodeRequiresUsertypeBox.setVisibility(View.VISIBLE);
            // Setup user type header label

            usertypeHeaderLabel.setText(signupQuestions.user_types.label);
            // Setup lookup table identifier -> label
            HashMap<String, String> identifierToLabelMap = new HashMap<>();
            for(ProfileDataSynchronizer.SignupQuestionsResult.UserTypeChoices choice : signupQuestions.user_types.choices) {
                identifierToLabelMap.put(choice.identifier, choice.label);
            }


            // Setup user type value label
            if(SignupInformation.user_type != null) {
                usertypeValueTxt.setText(identifierToLabelMap.get(SignupInformation.user_type));
                usertypeValueTxt.setTextColor(context.getResources().getColor(R.color.signup_set_text_color));
            }

            buttonUsertype.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ArrayAdapter shows each choice through toString in the txt view. The array
                    // keeps the list order, so the dialog's index selects the same choice when the
                    // identifier is read.
                    ArrayAdapter<ProfileDataSynchronizer.SignupQuestionsResult.UserTypeChoices> userTypeAdapter = new ArrayAdapter<ProfileDataSynchronizer.SignupQuestionsResult.UserTypeChoices>(
                            context,
                            R.layout.spinneritem_simple_dropdown,
                            R.id.txt,
                            signupQuestions.user_types.choices.toArray(new ProfileDataSynchronizer.SignupQuestionsResult.UserTypeChoices[signupQuestions.user_types.choices.size()]));
                    MFDialog.showSingleChoiceAdapterDialog(context, signupQuestions.user_types.label, userTypeAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores the identifier rather than the label; the lookup map turns it
                            // back into a label when the row is redrawn.
                            SignupInformation.user_type = signupQuestions.user_types.choices.get(which).identifier;
                            setupUserTypeChooser();
                        }
                    });
                }
            });
        }
    }

    private void setupUsernameField() {
        // A tap on the row focuses the edit text and opens the keyboard, as the password and email
        // rows do.
        buttonUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usernameValueTxt.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(usernameValueTxt, 0);
            }
        });
        // The stored value is written before the watcher is added, so filling the field in does
        // not start a username check.
        usernameValueTxt.setText(SignupInformation.brugernavn);
        usernameValueTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Remove spaces
                for(int i = s.length(); i > 0; i--) {
                    if(s.subSequence(i-1, i).toString().equals(" ")) {
                        s.replace(i-1, i, "");
                    }
                }
                SignupInformation.brugernavn = s.toString();
                // Removing the pending check before posting a new one means only the last edit
                // within a second leads to a check.
                handler.removeCallbacks(checkUserNameRunnable);
                handler.postDelayed(checkUserNameRunnable, 1000);
            }
        });
        usernameValueTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus checks at once; a delayed check that is still pending may run
                // afterwards as well.
                if(!hasFocus) {
                    checkUsername();
                }
			}
		});
        usernameValueTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				checkUsername();
				// Returning false lets the editor action's default handling go on after the check.
				return false;
			}

		});


    }

    protected void checkUsername() {
        // Sends the current username and the signup code; the callback stores the validity and
        // updates the prompt with the message it returns.
        app.content.signup.checkUsernameValidity(context, SignupInformation.brugernavn, SignupInformation.signupCode, new SignupContent.CheckUsernameValidityCallback() {
            @Override
            public void onUsernameValidityResult(String username, boolean valid, String message) {
                usernameValid = valid;
                setupUsernamePromt(username, message);
            }
        });
    }

    /**
     * Shows the message when the name is invalid. When it is valid, the prompt is hidden, and that
     * also hides any password message it was showing.
     */
    protected void setupUsernamePromt(String username, String message) {
        if(usernameValid != null) {
            if(!usernameValid) {
                userdataPromt.setVisibility(View.VISIBLE);
                userdataPromt.setText(message);
            } else {
                userdataPromt.setVisibility(View.GONE);
            }
        }
    }

    private void setupPasswordField() {
        buttonPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordValueTxt.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordValueTxt, 0);
            }
        });
        // Set before the watcher is added, so prefilling does not fire the length check. Unlike
        // email and username, spaces are kept.
        passwordValueTxt.setText(SignupInformation.kodeord);
        passwordValueTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                SignupInformation.kodeord = s.toString();
                checkPasswordPromt();
            }

        });
    }

    private void checkPasswordPromt() {
        // kodeord has just been set from the field, so it is not null here. Three characters show
        // the invalid-password text; four or more hide the prompt.
        if(SignupInformation.kodeord.length() < 4) {
            userdataPromt.setVisibility(View.VISIBLE);
            userdataPromt.setText(R.string.settings_profile_change_password_new_password_invalid);
        } else {
            userdataPromt.setVisibility(View.GONE);
        }
    }

    private void setupEmailField() {
        buttonEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailValueTxt.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(emailValueTxt, 0);
            }
        });
        emailValueTxt.setText(SignupInformation.email);
        emailValueTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Remove spaces
                for(int i = s.length(); i > 0; i--) {
                    if(s.subSequence(i-1, i).toString().equals(" ")) {
                        s.replace(i-1, i, "");
                    }
                }
                SignupInformation.email = s.toString();
            }

        });
        // When the configuration flag is true (the default is false), the row is disabled after
        // the stored value has been filled in, so that value stays visible but cannot be edited.
        if (ApplicationConfiguration.getBoolean("FIELD_DISABLED_EMAIL", false)) {
            FieldModificationController.disableSignupField(emailArrow, emailValueTxt, buttonEmail);
        }
    }

    private void setupTeamChooser() {
        // The picker is shown only when there are at least two teams. A chosen team is shown
        // through its toString, and picking one stores it and calls this method again to refresh
        // the row.
        if (signupQuestions.teams != null && signupQuestions.teams.size() > 1) {
            signupcodeRequiresTeamBox.setVisibility(View.VISIBLE);
            if(SignupInformation.team != null) {
                teamValueTxt.setTextColor(context.getResources().getColor(R.color.signup_set_text_color));
                teamValueTxt.setText(SignupInformation.team.toString());
            }
            buttonTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Labels are built in list order, so the index the dialog returns maps to the
                    // same team.
                    CharSequence[] teamsLabelArray = new CharSequence[signupQuestions.teams.size()];
                    for(int i=0; i<teamsLabelArray.length; i++) {
                        teamsLabelArray[i] = signupQuestions.teams.get(i).toString();
                    }
                    MFDialog.showSingleChoiceDialog(context, R.string.v_lg_hold, teamsLabelArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SignupInformation.team = signupQuestions.teams.get(which);
                            setupTeamChooser();
                        }
                    });
                }
            });
        } else {
            // With a single team the row is hidden and that team is filled in if none is set yet,
            // which lets the team check in confirmPageContent pass. A null or empty list assigns
            // nothing, and a team set earlier is kept.
            signupcodeRequiresTeamBox.setVisibility(View.GONE);
            if(SignupInformation.team == null && signupQuestions.teams != null && !signupQuestions.teams.isEmpty()) {
                SignupInformation.team = signupQuestions.teams.get(0);
            }
        }
    }
}
