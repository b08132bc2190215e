/*
 * Runs the health page of a paged signup flow, where height, weight, gender, birthday and a final
 * smoking or problem-area row are collected into static fields of SignupInformation. loadPage
 * stores the app, questions and context, inflates the layout, binds the views and wires each row,
 * so it must run before any other method. Edits are written into SignupInformation as they happen,
 * and confirmPageContent later reads those same fields to list what is still missing. Rows chain
 * forward: an editor action on weight opens the gender dialog if unset, choosing a gender opens
 * the birthday picker if unset, and setting a birthday clicks the last row after 200 ms.
 */
package com.weltenex.modules.signup.paged;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.weltenex.modules.maal_og_status.MinStatusActivity;
import com.weltenex.modules.signup.SignupInformation;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * Suppresses lint's newer-API warnings for the whole class; the birthday click handler repeats the
 * same suppression.
 */
@SuppressLint("NewApi")
public class SignupHealthPageManager extends SignupPageManager {

	/**
	 * Configuration key read through ApplicationConfiguration.getBoolean. When true, the birthday
	 * is shown as month and year, the picker opens on day 1 and reflectOutOfShowingDay hides its
	 * day column.
	 */
	public static final String ONLY_SHOW_MONTH_AND_YEAR = "ONLY_SHOW_MONTH_AND_YEAR";

	private ImageView weightArrow;
	private ImageView heightArrow;
	private EditText heightValueTxt;
	private TextView weightLabel;
	private TextView heightLabel;
	private ImageView genderArrow;
	private EditText weightValueTxt;
	private TextView genderValueTxt;
	private ImageView birthdayArrow;
	private TextView birthdayValueTxt;
	private ImageView smokeArrow;
	private TextView smokeValueTxt;
	private TextView smokeFrameLabel;
	private TextView womanPromt;
	private RelativeLayout buttonHeight;
	private RelativeLayout buttonWeight;
	private RelativeLayout buttonGender;
	private RelativeLayout buttonBirthday;
	private RelativeLayout buttonSmoking;
	private RelativeLayout headerMeasurements;
	private TextView measurementsHeaderTxt;
	private RelativeLayout headerPerson;
	private TextView personHeaderTxt;
	private RelativeLayout headerRygning;
	private TextView rygningHeaderTxt;

	/**
	 * Taken from the container in loadPage, so it is null until that call and confirmPageContent
	 * depends on it.
	 */
	Context context;
	WelteNexApplication app;
	/**
	 * Holds the most recently built picker, so both the onDateChanged override and
	 * reflectOutOfShowingDay can reach it.
	 */
	DatePickerDialog datePickerDialog;
	ProfileDataSynchronizer.SignupQuestionsResult signupQuestions;

	/**
	 * Bound to the looper of the thread that constructs this manager; it defers cursor moves and
	 * the 200 ms jump to the last row.
	 */
	Handler handler = new Handler();
	/**
	 * Formats a birthday as abbreviated month and four-digit year in the default locale, which is
	 * fixed when the class loads.
	 */
	static final SimpleDateFormat dateNodayFormatter = new SimpleDateFormat("MMM yyyy", Locale.getDefault());

	public static final String MULTIPLE_CHOICE_PROBLEM_AREAS = "MULTIPLE_CHOICE_PROBLEM_AREAS";

	@Override
	public void confirmPageContent(PageConfirmedListener pageConfirmedListener) {
		// A null listener makes this a no-op. Each missing value appends "- label" plus a blank
		// line. For example, if only vaegt and birthday are null, the message is the udfyld_
		// string, a blank line, then two bullet entries.
		if (pageConfirmedListener != null) {
			String thingsToFillOut = "";
			if (SignupInformation.hoejde == null) {
				thingsToFillOut += "- " + context.getString(R.string.su_h_jde) + "\n\n";
			}
			if (SignupInformation.vaegt == null) {
				thingsToFillOut += "- " + context.getString(R.string.su_v_gt) + "\n\n";
			}
			if (SignupInformation.male == null) {
				thingsToFillOut += "- " + context.getString(R.string.su_k_n) + "\n\n";
			}
			if (SignupInformation.birthday == null) {
				thingsToFillOut += "- " + context.getString(R.string.su_f_dselsdag) + "\n\n";
			}
			// This mirrors setupSmokerChooser's branches, so a hidden row is never demanded. A
			// problem-area question replaces the smoking entry. Only null counts as missing, so an
			// empty answer array (OK pressed with nothing checked) passes.
			if (signupQuestions.question_problem_area != null) {
				if (SignupInformation.question_answers == null) {
					thingsToFillOut += "- " + signupQuestions.question_problem_area.question + "\n\n";
				}
			} else {
				if (SignupInformation.ryger == null && MinStatusActivity.smokingIsAvailableAsModule()) {
					thingsToFillOut += "- " + context.getString(R.string.su_ryger) + "\n\n";
				}
			}

			// An empty list passes a null message, which the listener's name suggests it treats as
			// confirmation.
			if (thingsToFillOut.equals("")) {
				pageConfirmedListener.pageConfirmedIfNoMessage(null);
			} else {
				pageConfirmedListener.pageConfirmedIfNoMessage(context.getString(R.string.udfyld_) + "\n\n" + thingsToFillOut);
			}
		}
	}

	/**
	 * Every setup method dereferences these fields, so this must run right after inflation and
	 * before any of them.
	 */
	private void findViews(View rootView) {		
		headerMeasurements = (RelativeLayout) rootView.findViewById(R.id.header_measurements);
		measurementsHeaderTxt = (TextView) rootView.findViewById(R.id.measurements_header_txt);
		buttonHeight = (RelativeLayout) rootView.findViewById(R.id.button_height);
		heightLabel = (TextView) rootView.findViewById(R.id.height_label);
		heightArrow = (ImageView) rootView.findViewById(R.id.height_arrow);
		heightValueTxt = (EditText) rootView.findViewById(R.id.height_value_txt);
		buttonWeight = (RelativeLayout) rootView.findViewById(R.id.button_weight);
		weightLabel = (TextView) rootView.findViewById(R.id.weight_label);
		weightArrow = (ImageView) rootView.findViewById(R.id.weight_arrow);
		weightValueTxt = (EditText) rootView.findViewById(R.id.weight_value_txt);
		headerPerson = (RelativeLayout) rootView.findViewById(R.id.header_person);
		personHeaderTxt = (TextView) rootView.findViewById(R.id.person_header_txt);
		buttonGender = (RelativeLayout) rootView.findViewById(R.id.button_gender);
		genderArrow = (ImageView) rootView.findViewById(R.id.gender_arrow);
		genderValueTxt = (TextView) rootView.findViewById(R.id.gender_value_txt);
		buttonBirthday = (RelativeLayout) rootView.findViewById(R.id.button_birthday);
		birthdayArrow = (ImageView) rootView.findViewById(R.id.birthday_arrow);
		birthdayValueTxt = (TextView) rootView.findViewById(R.id.birthday_value_txt);
		womanPromt = (TextView) rootView.findViewById(R.id.woman_promt);
		headerRygning = (RelativeLayout) rootView.findViewById(R.id.header_rygning);
		rygningHeaderTxt = (TextView) rootView.findViewById(R.id.rygning_header_txt);
		buttonSmoking = (RelativeLayout) rootView.findViewById(R.id.button_smoking);
		smokeArrow = (ImageView) rootView.findViewById(R.id.smoke_arrow);
		smokeValueTxt = (TextView) rootView.findViewById(R.id.smoke_value_txt);
		smokeFrameLabel = (TextView) rootView.findViewById(R.id.smoke_frame_label);
	}

	@Override
	public void loadPage(ViewGroup container, ProfileDataSynchronizer.SignupQuestionsResult signupQuestions, PageTopBarChangesListener pageTopbarListener, WelteNexApplication app) {
		((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(container.getWindowToken(), 0);

		// These are stored before the setup calls because every listener and setup method reads
		// them.
		this.app = app;
		this.signupQuestions = signupQuestions;
		this.context = container.getContext();
		container.removeAllViews();

		pageTopbarListener.setBackArrowVisible(true);

		pageTopbarListener.setTitle(app.getString(R.string.personlig_data));

		// The view is inflated detached, fully populated by the setup calls, and only then added
		// to the container.
		View pageView = LayoutInflater.from(container.getContext()).inflate(R.layout.page_signup_health, container, false);
		findViews(pageView);
		setupHeightAndWeightTextWatchers();
		setupGenderChooser();
		setupBirthdayChooser();
		setupSmokerChooser();
		setupHeaderInfos();

		container.addView(pageView);
	}

	/**
	 * Each header shows a fixed explanatory OK dialog when tapped.
	 */
	private void setupHeaderInfos() {
		headerMeasurements.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MFDialog.showOKDialog(context, R.string.din_h_jde_og_v_gt_anvendes_til_at_udregne_dit_personlige_energibehov_);
			}
		});

		headerPerson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MFDialog.showOKDialog(context, R.string.dit_k_n_og_din_alder_anvendes_til_at_udregne_dit_personlige_energibehov_);
			}
		});
		
		headerRygning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MFDialog.showOKDialog(context, R.string.dit_svar_anvendes_til_at_aktivere_deaktivere_v_rkt_jer_som_kan_hj_lpe_dig_med_at_opn_rygestop_);
			}
		});
	}

	/**
	 * Re-run after every choice to refresh the display and replace the row's click listener. The
	 * disclaimer is hidden first, so switching back to male removes it. An unset gender keeps the
	 * inactive colour.
	 */
	private void setupGenderChooser() {
		womanPromt.setVisibility(View.GONE);
		if (SignupInformation.male != null) {
			genderValueTxt.setTextColor(context.getResources().getColor(R.color.signup_set_text_color));
			if (SignupInformation.male) {
				genderValueTxt.setText(signupQuestions.label_male.toLowerCase());
			} else {
				genderValueTxt.setText(signupQuestions.label_female.toLowerCase());

				womanPromt.setVisibility(View.VISIBLE);
				womanPromt.setText(signupQuestions.pregnant_disclaimer);
			}
		} else {
			genderValueTxt.setTextColor(context.getResources().getColor(R.color.signup_inactive_color));
		}

		buttonGender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

				MFDialog chooseGenderDialog = new MFDialog(context);
				chooseGenderDialog.setTitle(R.string.signup_choose_gender_dialog_title);
				chooseGenderDialog.setMessage(context.getString(R.string.signup_choose_gender_dialog_content_male_female_format, signupQuestions.label_male.toLowerCase(),
						signupQuestions.label_female.toLowerCase()));
				// Male sits on the negative button and female on the positive. Either choice
				// refreshes the row and then opens the birthday picker through performClick if no
				// birthday is stored yet.
				chooseGenderDialog.setNegativeButton(signupQuestions.label_male, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SignupInformation.male = true;
						setupGenderChooser();
						if (SignupInformation.birthday == null) {
							buttonBirthday.performClick();
						}
					}
				});
				chooseGenderDialog.setPositiveButton(signupQuestions.label_female, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SignupInformation.male = false;
						setupGenderChooser();
						if (SignupInformation.birthday == null) {
							buttonBirthday.performClick();
						}
					}
				});
				chooseGenderDialog.show();
			}
		});
	}

	/**
	 * An unset birthday leaves the layout's text and colour untouched. Otherwise the display
	 * format depends on ONLY_SHOW_MONTH_AND_YEAR.
	 */
	private void setupBirthdayChooser() {
		if (SignupInformation.birthday != null) {
			if(ApplicationConfiguration.getBoolean(ONLY_SHOW_MONTH_AND_YEAR, false)) {
				birthdayValueTxt.setText(dateNodayFormatter.format(SignupInformation.birthday.toDate()));
			} else {
				birthdayValueTxt.setText(DateTools.formatDateFullNodayShort(SignupInformation.birthday));
			}
			birthdayValueTxt.setTextColor(context.getResources().getColor(R.color.signup_set_text_color));
		}

		buttonBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

				Toast.makeText(context, R.string.s_t_f_dselsdag, Toast.LENGTH_LONG).show();

				// The picker's starting date is the current time minus minimum_signup_age years.
				// For example, with 16 it opens exactly 16 years before today.
				DateTime latestAllowedBirthday = DateTools.nowCopenhagen().minusYears(signupQuestions.minimum_signup_age);

				// Joda months run 1–12 and DatePicker months run 0–11. That is why the initial
				// month is reduced by 1 below and the chosen month is raised by 1 in onDateSet.
				datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Starts from today's midnight and overrides the year, then the month,
						// then the day. If today is the 31st and April 15 is picked, Joda clamps
						// to April 30 at the month step, and withDayOfMonth then sets the 15th, so
						// each step stays valid.
						DateMidnight dt = DateTools.midnightTodayCopenhagen().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
						SignupInformation.birthday = dt;
						setupBirthdayChooser();

						// If the birthday row is still unanswered, the last row is clicked 200 ms
						// later. When that row is hidden, it has no listener, so the click does
						// nothing.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (signupQuestions.question_problem_area != null) {
									if (SignupInformation.question_answers == null) {
										buttonSmoking.performClick();
									}
								} else {
									if (SignupInformation.ryger == null) {
										buttonSmoking.performClick();
									}
								}
							}
						}, 200);
					}
				}, latestAllowedBirthday.getYear(), latestAllowedBirthday.getMonthOfYear() - 1, ApplicationConfiguration.getBoolean(ONLY_SHOW_MONTH_AND_YEAR, false) ? 1
						: latestAllowedBirthday.getDayOfMonth()) {
					// Every scroll of the picker resets the title to the hint string instead of
					// the dialog's own date title.
					@Override
					public void onDateChanged(DatePicker view, int year, int month, int day) {
						super.onDateChanged(view, year, month, day);
						datePickerDialog.setTitle(R.string.signup_foedselsdato_hint);
					}
				};

				// The day column can only be hidden on the built picker, so this runs after
				// construction and before show.
				if(ApplicationConfiguration.getBoolean(ONLY_SHOW_MONTH_AND_YEAR, false)) {
					reflectOutOfShowingDay();
				}

				datePickerDialog.show();
			}
		});
		
		// When FIELD_DISABLED_BIRTHDAY is set, the arrow, value and row are passed to
		// FieldModificationController after the listener is attached.
		if (ApplicationConfiguration.getBoolean("FIELD_DISABLED_BIRTHDAY", false)) {
			FieldModificationController.disableSignupField(birthdayArrow, birthdayValueTxt, buttonBirthday);
		}
	}

	/**
	 * Working checked state, one entry per answer index, parallel to
	 * question_problem_area.answers. It survives repeated setupSmokerChooser calls because it is
	 * only allocated when null. The dialog reads and writes it directly, while
	 * SignupInformation.question_answers holds the committed ids.
	 */
	boolean[] problem_areas_answers;

	private void setupSmokerChooser() {
		//setup question components and handle question changes.
		if (signupQuestions.question_problem_area != null) {
			final Long[] question_answers = SignupInformation.question_answers;

			rygningHeaderTxt.setText("Særlige udfordringer");

			// Shows the number of checked entries, so [true, false, true] gives "2 valgt". On the
			// first call the array is still null and the placeholder shows. Later calls show a
			// count, even 0.
			if (problem_areas_answers != null) {
				int count = 0;
				for (boolean b : problem_areas_answers) {
					if (b) {
						count++;
					}
				}

				smokeValueTxt.setText(count + " valgt");
				smokeValueTxt.setTextColor(context.getResources().getColor(R.color.signup_set_text_color));
			} else {
				smokeValueTxt.setText("(vælg)");
			}
			smokeFrameLabel.setText("Hvad passer på mig?");

			if (problem_areas_answers == null) {
				problem_areas_answers = new boolean[signupQuestions.question_problem_area.answers.size()];
			}

			buttonSmoking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					String[] options = new String[signupQuestions.question_problem_area.answers.size()];

					int i = 0;
					for (ProfileDataSynchronizer.SignupQuestionsResult.Answer a : signupQuestions.question_problem_area.answers) {
						options[i] = a.answer;
						i++;
					}
					// OK commits the checked ids and Cancel rebuilds the array from the committed
					// ids. Closing the dialog any other way runs neither button, so toggled
					// entries stay in this array without reaching SignupInformation.
					dialog.setMultiChoiceItems(options, problem_areas_answers, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							problem_areas_answers[which] = isChecked;
						}
					});
					dialog.setTitle(signupQuestions.question_problem_area.question);
					dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							putProblemAreaAnswersIntoSignupInformation();
							setupSmokerChooser();
						}
					});
					dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							revertProblemAreaAnswers();
							setupSmokerChooser();
						}
					});
					dialog.create().show();
				}
			});
		} else if (MinStatusActivity.smokingIsAvailableAsModule()) {
			if (SignupInformation.ryger != null) {
				if (SignupInformation.ryger) {
					smokeValueTxt.setText(R.string.ja);
				} else {
					smokeValueTxt.setText(R.string.nej);
				}
				smokeValueTxt.setTextColor(context.getResources().getColor(R.color.signup_set_text_color));
			}

			buttonSmoking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

					MFDialog smokerDialog = new MFDialog(context);
					smokerDialog.setTitle(R.string.su_ryger);
					smokerDialog.setMessage("");
					// No is the negative button and Yes the positive. Each stores the answer and
					// re-runs setup to refresh the text and colour.
					smokerDialog.setNegativeButton(context.getString(R.string.nej), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SignupInformation.ryger = false;
							dialog.dismiss();
							setupSmokerChooser();
						}
					});
					smokerDialog.setPositiveButton(context.getString(R.string.ja), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SignupInformation.ryger = true;
							dialog.dismiss();
							setupSmokerChooser();
						}
					});
					smokerDialog.show();
				}
			});
		} else {
			// With neither question available, the whole section is hidden and no listener is
			// attached.
			headerRygning.setVisibility(View.GONE);
			rygningHeaderTxt.setVisibility(View.GONE);
			buttonSmoking.setVisibility(View.GONE);
			smokeArrow.setVisibility(View.GONE);
			smokeValueTxt.setVisibility(View.GONE);
			smokeFrameLabel.setVisibility(View.GONE);
		}
	}

	private void setupHeightAndWeightTextWatchers() {
		if (SignupInformation.hoejde != null) {
			// The stored value is prefilled before the watcher is added, so the prefill does not
			// trigger a parse. A stored 180.0 appears as "180.0".
			heightValueTxt.setText("" + SignupInformation.hoejde);
		}

		// The cursor move is posted rather than run inline, so it happens after the focus change
		// completes and lands at the end of the text.
		heightValueTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							heightValueTxt.setSelection(heightValueTxt.getText().length());
						}
					});

				}
			}
		});

		// Tapping the row focuses the field, opens the keyboard and moves the cursor to the end.
		buttonHeight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				heightValueTxt.requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(heightValueTxt, 0);
				handler.post(new Runnable() {
					@Override
					public void run() {
						heightValueTxt.setSelection(heightValueTxt.getText().length());
					}
				});
			}
		});

		heightValueTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// A comma is accepted as the decimal separator, so "72,5" stores 72.5. Empty or
			// non-numeric text throws NumberFormatException and stores null, which
			// confirmPageContent then lists as missing.
			@Override
			public void afterTextChanged(Editable s) {
				try {
					SignupInformation.hoejde = Double.parseDouble(heightValueTxt.getText().toString().replace(',', '.'));
				} catch (NumberFormatException e) {
					SignupInformation.hoejde = null;
				}
			}
		});

		if (SignupInformation.vaegt != null) {
			weightValueTxt.setText("" + SignupInformation.vaegt);
		}

		buttonWeight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				weightValueTxt.requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(weightValueTxt, 0);
				handler.post(new Runnable() {
					@Override
					public void run() {
						weightValueTxt.setSelection(weightValueTxt.getText().length());
					}
				});
			}
		});

		weightValueTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					SignupInformation.vaegt = Double.parseDouble(weightValueTxt.getText().toString().replace(',', '.'));
				} catch (NumberFormatException e) {
					SignupInformation.vaegt = null;
				}
			}
		});

		weightValueTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							weightValueTxt.setSelection(weightValueTxt.getText().length());
						}
					});
				}
			}
		});

		// When the weight field's keyboard action fires and no gender is set, the gender dialog
		// opens. Returning false lets the default action still run.
		weightValueTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (SignupInformation.male == null) {
					buttonGender.performClick();
				}
				return false;
			}
		});
		
		// Each FIELD_DISABLED_ key is checked separately, so height and weight can be disabled
		// independently.
		if (ApplicationConfiguration.getBoolean("FIELD_DISABLED_HEIGHT", false)) {
			FieldModificationController.disableSignupField(heightArrow, heightValueTxt, buttonHeight);
		}
		
		if (ApplicationConfiguration.getBoolean("FIELD_DISABLED_WEIGHT", false)) {
			FieldModificationController.disableSignupField(weightArrow, weightValueTxt, buttonWeight);
		}
	}

	/**
	 * Collects the ids of the checked indices in answer order. With ids 11, 12, 13 and checks
	 * [true, false, true], the stored array is [11, 13]. With nothing checked, an empty array is
	 * stored, not null.
	 */
	private void putProblemAreaAnswersIntoSignupInformation() {
		ArrayList<Long> answerIds = new ArrayList<Long>();
		for (int i = 0; i < problem_areas_answers.length; i++) {
			if (problem_areas_answers[i]) {
				answerIds.add(signupQuestions.question_problem_area.answers.get(i).id);
			}
		}
		SignupInformation.question_answers = answerIds.toArray(new Long[0]);
	}

	/**
	 * Each checked state is rebuilt from whether that answer's id appears among the committed ids.
	 * If none were committed yet, every entry becomes false.
	 */
	private void revertProblemAreaAnswers() {
		for (int i = 0; i < signupQuestions.question_problem_area.answers.size(); i++) {
			problem_areas_answers[i] = SignupInformation.question_answers != null
					&& Arrays.asList(SignupInformation.question_answers).contains(signupQuestions.question_problem_area.answers.get(i).id);
		}
	}

	// Hides the day column of the date picker so only month and year can be chosen.
	private void reflectOutOfShowingDay() {
		// First attempt: among the fields declared directly by the dialog's runtime class, find
		// mDatePicker, read its DatePicker, then find mDaySpinner among the fields of that field's
		// declared type and hide it.
		try {
			Field[] datePickerDialogFields = datePickerDialog.getClass().getDeclaredFields();
			for (Field datePickerDialogField : datePickerDialogFields) {
				if (datePickerDialogField.getName().equals("mDatePicker")) {
					datePickerDialogField.setAccessible(true);
					DatePicker datePicker = (DatePicker) datePickerDialogField.get(datePickerDialog);
					Field[] datePickerFields = datePickerDialogField.getType().getDeclaredFields();
					for (Field datePickerField : datePickerFields) {
						Log.i("test", datePickerField.getName());
						if ("mDaySpinner".equals(datePickerField.getName())) {
							datePickerField.setAccessible(true);
							Object dayPicker = new Object();
							dayPicker = datePickerField.get(datePicker);
							((View) dayPicker).setVisibility(View.GONE);
						}
					}
				}

			}
		} catch (Exception ex) {
			Log.e("", "", ex);
			try {
				Field f[] = datePickerDialog.getDatePicker().getClass().getDeclaredFields();
				for (Field field : f) {
					if (field.getName().equals("mDayPicker")) {
						field.setAccessible(true);
						Object dayPicker = new Object();
						dayPicker = field.get(datePickerDialog.getDatePicker());
						((View) dayPicker).setVisibility(View.GONE);
					}
				}
			} catch (Exception ex1) {
				try {
					Log.d("ERROR", ex1.getMessage());
				} catch (Exception e) {
					Log.e("", "", e);
				}

			}
		}

		// This step always runs, whatever happened above. It looks up the platform's internal
		// "day" id and hides that view. If the id or view is missing, the resulting exception is
		// caught and logged, and the picker opens with its day column.
		try {
			int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
			datePickerDialog.getDatePicker().findViewById(daySpinnerId).setVisibility(View.GONE);
		} catch (Exception ex) {
			Log.e("", "", ex);
		}
	}
}
