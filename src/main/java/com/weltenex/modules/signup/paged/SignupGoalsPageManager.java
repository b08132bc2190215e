/*
 * Runs the signup page where the user picks a goal and a message frequency. For goals whose
 * requires_weight_details flag is set, the user also enters a desired end weight and a weekly loss
 * rate. loadPage inflates the layout, binds the views and wires each section from the
 * SignupQuestionsResult lists. Choices are written straight into the static SignupInformation
 * fields, which also refill the widgets when the page is rebuilt. updateWeightGoalInfoText
 * re-derives the hint text and validWeigthLossWish after changes, and confirmPageContent reads
 * that flag with the SignupInformation fields, so loadPage must run first.
 */
package com.weltenex.modules.signup.paged;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.modules.signup.SignupInformation;
import com.weltenex.ui.dialogs.MFDialog;

public class SignupGoalsPageManager extends SignupPageManager {

	/**
	 * Set by loadPage; every dialog, string lookup and IME call here uses it, so no other method
	 * works before loadPage.
	 */
	Context					context;
	/**
	 * Created on the constructing thread's looper; used to defer cursor moves and the delayed
	 * keyboard request until after the current UI work.
	 */
	Handler					handler					= new Handler();
	DecimalFormatter		deciFormatter			= new DecimalFormatter("#.#");

	/**
	 * Supplies the goal list and motivation answers; dialog indices map back into these same
	 * lists, so label arrays must be built in list order.
	 */
	ProfileDataSynchronizer.SignupQuestionsResult	signupQuestions;

	// GUI
	private RelativeLayout	buttonGoalMain;
	private TextView		goalLabel;
	private ImageView		goalMainArrow;
	private TextView		goalMainValueTxt;
	private LinearLayout	loseWeightBox;

	private RelativeLayout	buttonWeightWish;
	private ImageView		weightWishArrow;
	private EditText		weightWishValueTxt;
	private TextView		weightWishLabel;

	private RelativeLayout	buttonWeeklyWeightloss;
	private ImageView		weeklyWeightlossArrow;
	private EditText		weeklyWeightlossValueTxt;
	private TextView		weeklyWeightlossLabel;

	private TextView		weightLossWeeklyRecommendation;

	/**
	 * Info header of the goal section; tapping it only shows an explanatory OK dialog.
	 */
	private View			goalDialog;

	/**
	 * Info header of the frequency section, wired the same way as goalDialog.
	 */
	private View			headerDialog;
	private RelativeLayout	buttonDialog;
	private ImageView		dialogArrow;
	private TextView		dialogValueTxt;

	/**
	 * Builds one "- " bullet followed by a blank line for each unmet requirement. A null goal adds
	 * two bullets (su_din_m_ls_tning and su_din_dialog). A weight-detail goal adds
	 * su_din_m_ls_tning when end weight or duration is unset, and korrekt_m_ls_tning when
	 * validWeigthLossWish is false. An unset end weight also leaves the flag false, so both of
	 * those bullets appear.
	 */
	@Override
	public void confirmPageContent(PageConfirmedListener pageConfirmedListener) {

		if (pageConfirmedListener != null) {

			String thingsToFillOut = "";

			if (SignupInformation.goal == null)
				thingsToFillOut += "- " + context.getString(R.string.su_din_m_ls_tning) + "\n\n";

			if (SignupInformation.goal != null
					&& SignupInformation.goal.requires_weight_details
					&& (SignupInformation.oensket_slutvaegt == null 
					|| SignupInformation.oensket_varighed == null))

				thingsToFillOut += "- " + context.getString(R.string.su_din_m_ls_tning) + "\n\n";

			if (SignupInformation.goal != null 
					&& SignupInformation.goal.requires_weight_details
					&& !validWeigthLossWish)
				thingsToFillOut += "- " + context.getString(R.string.korrekt_m_ls_tning) + "\n\n";

			if (SignupInformation.goal == null)
				thingsToFillOut += "- " + context.getString(R.string.su_din_dialog) + "\n\n";
			if (SignupInformation.motivation == null)
				thingsToFillOut += "- " + context.getString(R.string.su_frekvens) + "\n\n";

			// No bullets means the page is complete, signalled by passing null; otherwise the
			// bullets follow the udfyld_ heading.
			if (thingsToFillOut.equals("")) {
				pageConfirmedListener.pageConfirmedIfNoMessage(null);

			} else {
				pageConfirmedListener.pageConfirmedIfNoMessage(context.getString(R.string.udfyld_) + "\n\n" + thingsToFillOut);
			}
		}

	}

	/**
	 * Must run before any setup method, since they all dereference these fields; goalDialog and
	 * headerDialog are cast to RelativeLayout but kept as plain View.
	 */
	private void findViews(final View layout) {

		buttonGoalMain = (RelativeLayout) layout.findViewById(R.id.button_goal_main);
		goalLabel = (TextView) layout.findViewById(R.id.goal_label);
		goalMainArrow = (ImageView) layout.findViewById(R.id.goal_main_arrow);
		goalMainValueTxt = (TextView) layout.findViewById(R.id.goal_main_value_txt);
		loseWeightBox = (LinearLayout) layout.findViewById(R.id.lose_weight_box);
		buttonWeightWish = (RelativeLayout) layout.findViewById(R.id.button_weight_wish);
		weightWishLabel = (TextView) layout.findViewById(R.id.weight_wish_label);
		weightWishArrow = (ImageView) layout.findViewById(R.id.weight_wish_arrow);
		weightWishValueTxt = (EditText) layout.findViewById(R.id.weight_wish_value_txt);
		buttonWeeklyWeightloss = (RelativeLayout) layout.findViewById(R.id.button_weekly_weightloss);
		weeklyWeightlossLabel = (TextView) layout.findViewById(R.id.weekly_weightloss_label);
		weeklyWeightlossArrow = (ImageView) layout.findViewById(R.id.weekly_weightloss_arrow);
		weeklyWeightlossValueTxt = (EditText) layout.findViewById(R.id.weekly_weightloss_value_txt);
		weightLossWeeklyRecommendation = (TextView) layout.findViewById(R.id.weight_loss_weekly_recommendation);
		goalDialog = (RelativeLayout) layout.findViewById(R.id.goal_dialog);
		headerDialog = (RelativeLayout) layout.findViewById(R.id.header_dialog);
		buttonDialog = (RelativeLayout) layout.findViewById(R.id.button_dialog);
		dialogArrow = (ImageView) layout.findViewById(R.id.dialog_arrow);
		dialogValueTxt = (TextView) layout.findViewById(R.id.dialog_value_txt);
	}

	@Override
	public void loadPage(ViewGroup signupContentView, final ProfileDataSynchronizer.SignupQuestionsResult signupQuestions, PageTopBarChangesListener pageTopbarListener,
			WelteNexApplication welteNexApplication) {

		this.context = signupContentView.getContext();
		this.signupQuestions = signupQuestions;

		// Hides any keyboard left open from the previous page, using the container's window token.
		InputMethodManager mgr = (InputMethodManager) welteNexApplication.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(signupContentView.getWindowToken(), 0);

		pageTopbarListener.setTitle(welteNexApplication.getString(R.string.m_ls_tning_og_motivation));
		pageTopbarListener.setBackArrowVisible(true);

		// Clears the previous page's content so only this page's view is shown.
		signupContentView.removeAllViews();

		// Inflated without attaching so layout params come from the container; the view is added
		// only after all sections are wired.
		View pageView = LayoutInflater.from(signupContentView.getContext()).inflate(R.layout.page_signup_goals, signupContentView, false);

		findViews(pageView);

		// setupGoalSection runs before updateWeightGoalInfoText because the hint depends on the
		// goal and on the fields it fills.
		setupGoalSection();
		updateWeightGoalInfoText();
		setupDialogFrequency();

		signupContentView.addView(pageView);

	}

	/**
	 * Shows the stored motivation, if any, in the highlight colour and wires the picker; it calls
	 * itself again after a choice to refresh the label.
	 */
	private void setupDialogFrequency() {

		headerDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MFDialog.showOKDialog(context, R.string.hvor_ofte_vil_du_modtage_beskeder_som_hj_lper_dig_med_at_opn_din_m_ls_tning_);
			}
		});

		if (SignupInformation.motivation != null) {
			dialogValueTxt.setText(SignupInformation.motivation.toString());
			dialogValueTxt.setTextColor(context.getResources().getColor(R.color.signup_set_text_color));
		}

		buttonDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Labels are rebuilt on every tap from the answers list, so index i in the dialog
				// is answer i.
				CharSequence[] motiviationLabelArray = new CharSequence[signupQuestions.motivation.answers.size()];

				for (int i = 0; i < motiviationLabelArray.length; i++) {
					motiviationLabelArray[i] = signupQuestions.motivation.answers.get(i).toString();
				}

				MFDialog.showSingleChoiceDialog(context, context.getString(R.string.v_lg_dialog_frekvens), context.getString(R.string.dialog_explainer), motiviationLabelArray,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen index is mapped back into the same list the labels
								// came from.
								SignupInformation.motivation = signupQuestions.motivation.answers.get(which);
								setupDialogFrequency();

							}
						});
			}
		});
	}

	/**
	 * Shows the stored goal and either reveals the weight box or hides it. With no goal yet, the
	 * box keeps the visibility from the layout. Re-entered after each goal pick to refresh the
	 * display.
	 */
	private void setupGoalSection() {

		goalDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MFDialog.showOKDialog(context, R.string.v_lg_et_sundhedsforl_b_du_nsker_at_f_lge_du_kan_til_hver_en_tid_ndre_dit_sundhedsforl_b_under_indstillinger_i_appen_eller_p_hjemmesiden_);
			}
		});

		if (SignupInformation.goal != null) {

			goalMainValueTxt.setTextColor(context.getResources().getColor(R.color.signup_set_text_color));
			goalMainValueTxt.setText(SignupInformation.goal.toString());

			if (SignupInformation.goal.requires_weight_details) {
				setupLoseWeightBox();
			} else {
				loseWeightBox.setVisibility(View.GONE);
			}

		}

		buttonGoalMain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CharSequence[] goalLabelArray = new CharSequence[signupQuestions.goals.size()];

				for (int i = 0; i < goalLabelArray.length; i++) {
					goalLabelArray[i] = signupQuestions.goals.get(i).toString();
				}

				MFDialog.showSingleChoiceDialog(context, R.string.v_lg_m_ls_tning, goalLabelArray, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After a pick the section is rebuilt and the hint recomputed, so the hint
						// and validWeigthLossWish match the new goal at once.
						SignupInformation.goal = signupQuestions.goals.get(which);
						setupGoalSection();
						updateWeightGoalInfoText();
					}
				});

			}
		});
	}

	/**
	 * Forces the soft keyboard open only when the IME reports no active field or no field
	 * accepting text.
	 */
	protected void popKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (!imm.isActive() || !imm.isAcceptingText())
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Reveals the weight box and fills both fields from SignupInformation. The weekly field turns
	 * a rate into oensket_varighed, and edits to the end weight re-fire that conversion.
	 */
	private void setupLoseWeightBox() {

		loseWeightBox.setVisibility(View.VISIBLE);

		if (SignupInformation.oensket_varighed != null) {
			// Example: vaegt 80, oensket_slutvaegt 70 and oensket_varighed 20 give 10 / 20 = 0.5
			// kg per week in the field.
			double oensketVaegttab = SignupInformation.vaegt - SignupInformation.oensket_slutvaegt;
			double kgPrWeek = 1.0 * oensketVaegttab / SignupInformation.oensket_varighed;
			weeklyWeightlossValueTxt.setText("" + deciFormatter.format(kgPrWeek));
		}

		weeklyWeightlossValueTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Commas are turned into periods so input such as "0,5" parses.
				try {
					double kgPrWeek = Double.parseDouble(weeklyWeightlossValueTxt.getText().toString().replace(',', '.'));

					// A zero rate would divide into an infinite duration, so the duration is
					// cleared instead.
					if (kgPrWeek == 0) {
						SignupInformation.oensket_varighed = null;
						updateWeightGoalInfoText();
						return;
					}

					double oensketVaegttab = SignupInformation.vaegt - SignupInformation.oensket_slutvaegt;
					// Example: vaegt 80, end weight 70 and a typed rate of 0.5 give 10 / 0.5 = 20
					// weeks, kept unrounded.
					SignupInformation.oensket_varighed = (oensketVaegttab / kgPrWeek);

				} catch (Exception e) {
					SignupInformation.oensket_varighed = null;
				}

				updateWeightGoalInfoText();

			}
		});

		weeklyWeightlossValueTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					updateWeightGoalInfoText();
				}
			}
		});

		buttonWeeklyWeightloss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the row focuses the field and asks the IME to show the keyboard for it.
				weeklyWeightlossValueTxt.requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(weeklyWeightlossValueTxt, 0);
			}
		});

		weeklyWeightlossValueTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Deferred so the cursor moves to the end after the focus change has been
					// processed.
					handler.post(new Runnable() {
						@Override
						public void run() {
							weeklyWeightlossValueTxt.setSelection(weeklyWeightlossValueTxt.getText().length());
						}
					});
				}
			}
		});

		if (SignupInformation.oensket_slutvaegt != null) {
			// String concatenation of the Double shows values such as 70.0.
			weightWishValueTxt.setText("" + SignupInformation.oensket_slutvaegt);
		}

		weightWishValueTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					SignupInformation.oensket_slutvaegt = Double.parseDouble(weightWishValueTxt.getText().toString().replace(',', '.'));
					// A zero end weight counts as not entered.
					if (SignupInformation.oensket_slutvaegt == 0)
						SignupInformation.oensket_slutvaegt = null;
				} catch (NumberFormatException e) {
					SignupInformation.oensket_slutvaegt = null;
				}

				// Re-setting the weekly text to itself fires its watcher, which recomputes
				// oensket_varighed from the new end weight.
				weeklyWeightlossValueTxt.setText(weeklyWeightlossValueTxt.getText().toString());
			}
		});

		weightWishValueTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {

					double weightMin = 20.0 * Math.pow(SignupInformation.hoejde, 2.0) / 10000.0;
					double weightMax = 25.0 * Math.pow(SignupInformation.hoejde, 2.0) / 10000.0;

					if (SignupInformation.oensket_slutvaegt != null && (SignupInformation.oensket_slutvaegt < weightMin || SignupInformation.oensket_slutvaegt > weightMax)) {
						Toast.makeText(context, context.getString(R.string.indtast_en_forsvarlig_slutv_gt_over_s_kg_,
								deciFormatter.format(weightMin),
								deciFormatter.format(weightMax)), Toast.LENGTH_SHORT)
								.show();
					}

					if (SignupInformation.oensket_slutvaegt != null && SignupInformation.oensket_slutvaegt > SignupInformation.vaegt) {
						Toast.makeText(context, R.string.din_slutv_gt_skal_v_re_mindre_end_din_startv_gt, Toast.LENGTH_SHORT).show();
					}

					updateWeightGoalInfoText();
				}
			}
		});

		weightWishValueTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							weightWishValueTxt.setSelection(weightWishValueTxt.getText().length());
						}
					});
				}
			}
		});

		buttonWeightWish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				weightWishValueTxt.requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(weightWishValueTxt, 0);

			}
		});

		// When an end weight is already filled in, focus and the keyboard are requested after 150
		// ms, so the page view has been added by then.
		if (weightWishValueTxt.getText().toString().length() > 0) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					weightWishValueTxt.requestFocus();
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(weightWishValueTxt, 0);

				}
			}, 150);
		}
	}

	/**
	 * Recommended weekly rates from the last in-range calculation; they are assigned only in that
	 * branch and keep old values otherwise.
	 */
	Double	minWeigthLossWeekly	= null;
	Double	maxWeigthLossWeekly	= null;
	/**
	 * Read by confirmPageContent; only updateWeightGoalInfoText sets it true.
	 */
	boolean validWeigthLossWish	= false;

	/**
	 * Resets validity, then fills the hint line step by step: range text, then range or
	 * start-weight error, then the recommended rate, then the resulting duration or an
	 * out-of-range warning.
	 */
	protected void updateWeightGoalInfoText() {
		// Reset first so every early return leaves the flag false and the hint hidden.
		validWeigthLossWish = false;
		weightLossWeeklyRecommendation.setVisibility(View.GONE);

		if (SignupInformation.goal == null || !SignupInformation.goal.requires_weight_details)
			return;

		weightLossWeeklyRecommendation.setVisibility(View.VISIBLE);

		// Example: hoejde 180 gives 20 × 32400 / 10000 = 64.8 and 25 × 32400 / 10000 = 81.0.
		double weightMin = 20.0 * Math.pow(SignupInformation.hoejde, 2.0) / 10000.0;
		double weightMax = 25.0 * Math.pow(SignupInformation.hoejde, 2.0) / 10000.0;

		weightLossWeeklyRecommendation.setText(context.getString(R.string.best_end_weight,
				deciFormatter.format(weightMin),
				deciFormatter.format(weightMax)));

		if (SignupInformation.oensket_slutvaegt == null) 
			validWeigthLossWish = false;

		else {

			weightLossWeeklyRecommendation.setVisibility(View.VISIBLE);

			if (SignupInformation.oensket_slutvaegt < weightMin || SignupInformation.oensket_slutvaegt > weightMax) {
				weightLossWeeklyRecommendation.setText(context.getString(R.string.indtast_en_forsvarlig_slutv_gt_over_s_kg_,
						deciFormatter.format(weightMin), deciFormatter.format(weightMax)));
				validWeigthLossWish = false;
			} else if (SignupInformation.oensket_slutvaegt > SignupInformation.vaegt) {
				weightLossWeeklyRecommendation.setText(R.string.din_slutv_gt_skal_v_re_mindre_end_din_startv_gt);
				validWeigthLossWish = false;
			} else {

				double oensketVaegttab = SignupInformation.vaegt - SignupInformation.oensket_slutvaegt;

				// The minimum duration is one week per kg, rounded up, and at least 1.
				int timeframeMinWeeks = (int) Math.max(1, Math.ceil(oensketVaegttab));
				// The maximum duration is two weeks per kg, rounded, and at least 1.
				int timeframeMaxWeeks = (int) Math.max(1, 2 * (Math.round(oensketVaegttab)));

				// Example: a loss of 10 gives 10 to 20 weeks, so a recommended rate between 10 /
				// 20 = 0.5 and 10 / 10 = 1.0 kg per week; a loss of 0 gives both rates 0.
				minWeigthLossWeekly = 1.0 * oensketVaegttab / timeframeMaxWeeks;
				maxWeigthLossWeekly = 1.0 * oensketVaegttab / timeframeMinWeeks;

				weightLossWeeklyRecommendation.setText(context.getString(R.string.anbefalet_v_gttab_d_d_om_ugen,
						deciFormatter.format(minWeigthLossWeekly),
						deciFormatter.format(maxWeigthLossWeekly)));

				if (SignupInformation.oensket_varighed != null) {

					// The chosen rate is recomputed from the stored duration. Example: a loss of
					// 10 over 15 weeks gives about 0.67, which is inside 0.5 to 1.0 and valid.
					double chosenWeigthPerWeek = oensketVaegttab / SignupInformation.oensket_varighed;

					if (!(chosenWeigthPerWeek >= minWeigthLossWeekly && chosenWeigthPerWeek <= maxWeigthLossWeekly)) {
						weightLossWeeklyRecommendation.setText(R.string.hold_v_gttabet_indenfor_de_anbefalede_gr_nsev_rdier);
						validWeigthLossWish = false;
					} else {
						validWeigthLossWish = true;

						// An exact one-week duration picks the singular wording; every other
						// value, fractional ones included, uses the plural string.
						if (SignupInformation.oensket_varighed.doubleValue() == 1.0) {
							weightLossWeeklyRecommendation.setText(context.getString(R.string.v_gttab_vil_tage_ca_s_uge_,
									deciFormatter.format(SignupInformation.oensket_varighed)));
						} else {
							weightLossWeeklyRecommendation.setText(context.getString(R.string.v_gttab_vil_tage_ca_s_uge_r_,
									deciFormatter.format(SignupInformation.oensket_varighed)));
						}
					}
				} else {
					validWeigthLossWish = false;
				}

			}
		}
	}

}
