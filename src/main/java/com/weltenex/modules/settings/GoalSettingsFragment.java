/*
 * Settings screen where the user picks a goal and a motivation answer and, for goals that need
 * weight details, enters a desired weight and a number of weeks. onCreateView finds the views,
 * wires their listeners and starts asynchronous fetches of the goal and motivation lists, then
 * loads the stored profile values. Each fetch callback installs its spinner adapter and calls
 * updateGoalValues, which reselects the stored ids and redraws the weight plan. The two validators
 * parse the edit fields into desiredWeight and desiredTimeperiod and clamp them to bounds taken
 * from the profile's height and weight. Saving a goal asks for confirmation, revalidates, sends
 * the change and then starts a sync, while saving a motivation sends it at once.
 */
package com.weltenex.modules.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.content.ProfileContent;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.KostSynchronizer;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFSpinner;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.animation.Animate;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;

import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements both ProfileContent callbacks so that the fetched goal and motivation lists come back
 * to this fragment, which then builds the spinner adapters.
 */
public class GoalSettingsFragment extends MFFragment implements ProfileContent.GetGoalPossibilitiesCallback, ProfileContent.GetMotivationAnswersCallback {

  /**
   * Root of the inflated layout; every findViewById in initializeViews searches inside it.
   */
  private ScrollView scrollView;

  //Views
  private MFSpinner spinnerMotivation;
  private MFSpinner spinnerGoal;
  /**
   * Visible only while the selected goal has requires_weight_details set; GONE also removes the
   * space it takes up.
   */
  private TableLayout weightDetailsLayout;

  private MFTextView txtLabelGoal;
  private MFTextView txtWeight;
  private MFTextView txtIndicativeWeight;
  private MFEditText editDesiredWeight;
  private MFTextView txtDesiredWeightLoss;
  private MFTextView txtOptimalTimeperiod;
  private MFTextView txtLastStartTimestamp;
  private MFEditText editDesiredTimeperiod;

  private MFButton btnSaveGoal;
  private MFButton btnSaveMotivation;

  //Data
  private ArrayAdapter<ProfileContent.GoalPossibility> possibilityAdapter;
  /**
   * Taken from the profile in reloadValues and updated on each spinner pick; updateGoalValues uses
   * it to reselect the goal once the adapter exists.
   */
  private Integer selectedGoalId;
  private ArrayAdapter<ProfileContent.MotivationAnswer> motivationAnswerAdapter;
  /**
   * Same role as selectedGoalId, but for the motivation spinner.
   */
  private Integer selectedMotivationId;

  /**
   * The profile weight, copied in reloadValues; validateDesiredWeight uses it as the upper bound
   * for the desired weight.
   */
  private double currentWeight;
  /**
   * Weight at a BMI of 20 for the profile height, rounded to one decimal; the lower bound in
   * validateDesiredWeight.
   */
  private double minimumWeight;
  /**
   * Weight at a BMI of 25; used only as the top of the indicative range shown to the user.
   */
  private double maximumWeight;

  /**
   * Stays null until the profile holds a value or the field parses. While it is null, the period
   * check fails and the plan's loss and period rows are not updated.
   */
  private Double desiredWeight = null;
  /**
   * Checked against the same min/max range that updateWeightPlan shows with the weeks unit.
   */
  private Integer desiredTimeperiod = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout's root must be a ScrollView for this cast. It is inflated with a null parent, so
    // the container's layout params are not applied.
    scrollView = (ScrollView) inflater.inflate(R.layout.fragment_settings_goal, null);

    initializeViews();
    // Runs after initializeViews because it writes into the views found there. It also sets
    // currentWeight and the BMI bounds before any user edit can trigger validation.
    reloadValues();

    return scrollView;
  }

  private void initializeViews() {
    spinnerMotivation = (MFSpinner) scrollView.findViewById(R.id.spinnerMotivation);
    spinnerGoal = (MFSpinner) scrollView.findViewById(R.id.spinnerGoal);
    weightDetailsLayout = (TableLayout) scrollView.findViewById(R.id.weightDetailsLayout);

    txtLabelGoal = (MFTextView) scrollView.findViewById(R.id.txtLabelGoal);
    txtWeight = (MFTextView) scrollView.findViewById(R.id.txtWeight);
    txtIndicativeWeight = (MFTextView) scrollView.findViewById(R.id.txtIndicativeWeight);
    editDesiredWeight = (MFEditText) scrollView.findViewById(R.id.editDesiredWeight);
    txtDesiredWeightLoss = (MFTextView) scrollView.findViewById(R.id.txtDesiredWeightLoss);
    txtOptimalTimeperiod = (MFTextView) scrollView.findViewById(R.id.txtOptimalTimeperiod);
    txtLastStartTimestamp = (MFTextView) scrollView.findViewById(R.id.txtLastStartTimestamp);
    editDesiredTimeperiod = (MFEditText) scrollView.findViewById(R.id.editDesiredTimeperiod);
    btnSaveGoal = (MFButton) scrollView.findViewById(R.id.btnSaveGoal);
    btnSaveMotivation = (MFButton) scrollView.findViewById(R.id.btnSaveMotivation);

    spinnerMotivation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
        ProfileContent.MotivationAnswer selected = motivationAnswerAdapter.getItem(pos);
        selectedMotivationId = selected.id;
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    // Fires for user picks and also for setSelection calls from updateGoalValues, so the
    // weight-loss dialog can appear just from loading the screen.
    spinnerGoal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
        ProfileContent.GoalPossibility selected = possibilityAdapter.getItem(pos);
        selectedGoalId = selected.id;

        if (selected.requires_weight_details)
          weightDetailsLayout.setVisibility(View.VISIBLE);
        else
          weightDetailsLayout.setVisibility(View.GONE);

        showDialogIfWeightLossNotAllowed();
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    // Fills the goal label from a format string that takes the app name.
    txtLabelGoal.setText(getString(R.string.settings_goal_choose_goal_format, getString(R.string.app_name)));

    //Clicking the label clears both selections
    txtLabelGoal.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        spinnerGoal.setSelection(-1);
        spinnerMotivation.setSelection(-1);
        Toast.makeText(getActivity(), "Cleared", Toast.LENGTH_SHORT).show();
      }
    });

    // Both calls deliver their results to goalPossibilitiesRetrieved and
    // motivationAnswersRetrieved. Until those arrive the adapters stay null and both save buttons
    // do nothing.
    app.content.profile.getGoalPossibilities(getActivity(), this);
    app.content.profile.getMotivationAnswers(getActivity(), this);

    //Edit text fields
    editDesiredWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // Validating on focus loss may show a dialog and replace desiredWeight with a clamped
        // value.
        if (!hasFocus)
          validateDesiredWeight();
      }
    });

    editDesiredWeight.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Skips input of one character, such as the "7" typed on the way to "75", so it is not
        // checked against the bounds straight away.
        if (editable.length() >= 2)
          validateDesiredWeight();
      }
    });

    //Edit text fields
    editDesiredTimeperiod.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // Moves focus back to the weight field while no desired weight exists, because the period
        // check needs desiredWeight to compute its range.
        if (hasFocus) {
          //Focused
          if (desiredWeight == null)
          {
            editDesiredWeight.requestFocus();
          }
        } else {
          //Lost focus
          try {
            // Any exception here, not only a parse failure, is logged instead of being thrown out
            // of the focus callback.
            validateDesiredTimeperiod();
          } catch (Exception ex) {
            Log.e("", "", ex);
          }
        }
      }
    });

    editDesiredTimeperiod.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean retDone = false;
        // Only the Done action is handled and consumed (true). Other actions return false so the
        // default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {

          InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(editDesiredTimeperiod.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // hide virtual keyboard

          validateDesiredTimeperiod();
          retDone = true;
        }
        return retDone;
      }
    });


    btnSaveGoal.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.i("GOAL_SETTINGS", "click");
        // Returns with no feedback until both lists have arrived.
        if (possibilityAdapter == null || motivationAnswerAdapter == null)
          return;

        // The save runs only in the confirm Runnable; the cancel Runnable does nothing.
        MFDialog.showYesNoDialog(getActivity(), getSherlockActivity().getString(R.string._ndring_af_forl_b), getSherlockActivity().getString(R.string.er_du_sikker_p_at_du_nsker_at_ndre_dit_forl_b_dit_nuv_rende_forl_b_vil_blive_nulstillet_), getSherlockActivity().getString(R.string.ja), new Runnable() {
          @Override
          public void run() {
              Log.i("GOAL_SETTINGS", "possibility-adapter & motivationadapter NOT null");
              ProfileContent.GoalPossibility goal = (ProfileContent.GoalPossibility) spinnerGoal.getSelectedItem();
              boolean valid = true;
              // Validation applies only to goals that need weight details, and each step
              // short-circuits. If the weight check fails, the period and weight-loss checks are
              // skipped, so they add no further dialogs.
              if (goal != null && goal.requires_weight_details) {
                valid = validateDesiredWeight();
                valid = valid && validateDesiredTimeperiod();
                valid = valid && showDialogIfWeightLossNotAllowed();
              }
              if (valid) {
                Log.i("GOAL_SETTINGS", "values validated");
                // Sends the goal with a null motivation, together with the current desiredWeight
                // and desiredTimeperiod even when the goal needs no weight details.
                app.content.profile.changeGoalAndMotivation(getActivity(), goal, null, desiredWeight, desiredTimeperiod, new ProfileContent.UpdateProfileDataCallback() {
                  @Override
                  public void profileDataUpdated() {
                    Log.i("GOAL_SETTINGS", "profileDataUpdated()");
                    // Skips the UI work if the fragment has been detached while the request ran,
                    // since getActivity and getString need an attached fragment.
                    if (isAdded()) {
                      Log.i("GOAL_SETTINGS", "isAdded() == true");
                      reloadValues();
                      // Runs after reloadValues so the spinners reselect the saved ids and the
                      // plan uses the freshly loaded numbers.
                      updateGoalValues();
                      Log.i("GOAL_SETTINGS", "reloaded and updated");
                      try {
                        //Start sync
                        app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
                          /**
                           * The sync is done
                           *
                           * @param optionalErrorMessage if an error happened, this parameter will contain the error message, otherwise this is null
                           */
                          @Override
                          public void syncDoneOrErrorMessage(String optionalErrorMessage) {
                            // The same saved dialog appears when the sync ends, whatever
                            // optionalErrorMessage holds.
                            MFDialog.showOKDialog(getActivity(), R.string.settings_goal_saved);
                          }
                        }, new KostSynchronizer(app));
                      } catch (Exception ex) {
                        Log.e("", "", ex);
                      }
                    }
                  }

                  @Override
                  public void profileDataUpdateError(WebserviceCallError error) {
                    // A failed save is passed to informUserOfError; no local state is changed.
                    app.informUserOfError(getActivity(), error);
                  }
                });
              }
          }},
          //DO NOT EXECUTE
          getSherlockActivity().getString(R.string.annuller), new Runnable() {
          @Override
          public void run() {

          }
        });

      }
    });

    btnSaveMotivation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.i("GOAL_SETTINGS", "click");
        if (possibilityAdapter == null || motivationAnswerAdapter == null)
          return;

        // Unlike the goal save, this one has no confirmation and no validation, and it sends a
        // null goal.
        ProfileContent.MotivationAnswer motivation = (ProfileContent.MotivationAnswer) spinnerMotivation.getSelectedItem();

        app.content.profile.changeGoalAndMotivation(getActivity(), null, motivation, desiredWeight, desiredTimeperiod, new ProfileContent.UpdateProfileDataCallback() {
          @Override
          public void profileDataUpdated() {
            Log.i("GOAL_SETTINGS", "profileDataUpdated()");
            if (isAdded()) {
              Log.i("GOAL_SETTINGS", "isAdded() == true");
              // Only reloadValues runs here, so the spinners are not reselected after a motivation
              // save.
              reloadValues();
              Log.i("GOAL_SETTINGS", "reloaded and updated");
              MFDialog.showOKDialog(getActivity(), R.string.settings_motivation_saved);
            }
          }

          @Override
          public void profileDataUpdateError(WebserviceCallError error) {
            app.informUserOfError(getActivity(), error);
          }
        });
      }
    });

    LoginProfile lp = app.profileManager.getCurrentLoginProfile();
    try {
      // A null or 0 timestamp shows today's date. The catch also falls back to today if reading or
      // formatting the profile timestamp throws.
      if (lp.timestamp_modified_weight_lost == null || lp.timestamp_modified_weight_lost == 0)
        txtLastStartTimestamp.setText(new SimpleDateFormat("dd MMM yyyy", WelteNexApplication.getLocale()).format(new Date(System.currentTimeMillis())));
      else
        txtLastStartTimestamp.setText(new SimpleDateFormat("dd MMM yyyy", WelteNexApplication.getLocale()).format(new Date(lp.timestamp_modified_weight_lost)));
    } catch (Exception ex) {
      txtLastStartTimestamp.setText(new SimpleDateFormat("dd MMM yyyy", WelteNexApplication.getLocale()).format(new Date(System.currentTimeMillis())));
      Log.e("", "", ex);
    }

    // Makes a spinner blink when the profile has no stored choice for it, to prompt a selection.
    if (lp.goalId == null) {
      //Select goal; blink
      Animate.smoothBlink(spinnerGoal);
    }

    if (lp.motivationId == null) {
      //Select motivation; blink
      Animate.smoothBlink(spinnerMotivation);
    }
  }

  /**
   * Returns false and shows a dialog only when the selected goal needs weight details and
   * isWeightLossAllowed fails; every other case returns true.
   */
  private boolean showDialogIfWeightLossNotAllowed() {
    ProfileContent.GoalPossibility activePossibility = possibilityAdapter.getItem(spinnerGoal.getSelectedItemPosition());
    boolean retBool = true;
    if (activePossibility != null && activePossibility.requires_weight_details) {
      //Calc bmi
      if (!isWeightLossAllowed()) {
        retBool = false;
        MFDialog.showOKDialog(activity, R.string.settings_dialog_weightloss_no_longer_possible, R.string.settings_dialog_weightloss_no_longer_possible_content);
      }
    }
    return retBool;
  }

  /**
   * With no profile, loss counts as allowed. Otherwise the result subtracts the BMI-20 weight from
   * the current weight, with height divided as centimetres. For example, at 180 cm the BMI-20
   * weight is 64.8 kg: 66 kg leaves 1.2 (allowed) and 65 kg leaves 0.2 (not allowed).
   */
  private boolean isWeightLossAllowed() {
    LoginProfile lp = app.profileManager.getCurrentLoginProfile();
    //Allowed only while the weight is more than 0.5 kg above a bmi of 20
    if (lp == null)
      return true;

    //Weight >= 20 * Math.Pow(HeightInMeters, 2);
    double bmi = lp.weight - 20.0 * lp.height * lp.height / 10000.0;
    return bmi > 0.5;
  }

  @Override
  public void motivationAnswersRetrieved(ProfileContent.MotivationAnswer[] motivationAnswers) {
    // With a null array no adapter is set, so motivationAnswerAdapter stays null and both save
    // buttons keep returning early.
    if (motivationAnswers == null) {
      Toast.makeText(getActivity(), "CRITICAL ERROR - RESYNC ALL CONTENT IN SETTINGS IF IT REPEATS", Toast.LENGTH_LONG).show();
    } else {
      motivationAnswerAdapter = new ArrayAdapter<ProfileContent.MotivationAnswer>(getActivity(), R.layout.spinneritem_simple, R.id.txt, motivationAnswers);
      motivationAnswerAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
      spinnerMotivation.setAdapter(motivationAnswerAdapter);

      updateGoalValues();
    }
  }

  @Override
  public void goalPossibilitiesRetrieved(ProfileContent.GoalPossibility[] goalPossibilities) {
    // Any exception while building or setting the adapter is logged, and updateGoalValues is then
    // skipped for this delivery.
    try {
      possibilityAdapter = new ArrayAdapter<ProfileContent.GoalPossibility>(getActivity(), R.layout.spinneritem_simple, R.id.txt, goalPossibilities);
      possibilityAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
      spinnerGoal.setAdapter(possibilityAdapter);

      updateGoalValues();
    } catch (Exception ex) {
      Log.e("", "", ex);
    }
  }

  /**
   * Reads the current login profile; the profile must exist, as it is dereferenced at once.
   */
  private void reloadValues() {
    LoginProfile profile = app.profileManager.getCurrentLoginProfile();

    currentWeight = profile.weight;
    selectedGoalId = profile.goalId;
    selectedMotivationId = profile.motivationId;

    //Calculate from BMI range

    minimumWeight = 20 * Math.pow(profile.height, 2) / 10000D;
    maximumWeight = 25 * Math.pow(profile.height, 2) / 10000D;

    // Rounds to one decimal: at 175 cm the minimum 61.25 becomes round(612.5)=613, giving 61.3,
    // and the maximum 76.5625 becomes 76.6.
    minimumWeight = Math.round(minimumWeight * 10) / 10D;
    maximumWeight = Math.round(maximumWeight * 10) / 10D;

    desiredWeight = profile.desiredWeight;
    desiredTimeperiod = profile.weightlossTimeframe;

    // setText fires the TextWatcher from initializeViews, so a stored 75.0 (text "75.0") is
    // validated at once. That is why the bounds and currentWeight are set above first.
    if (desiredWeight != null)
      editDesiredWeight.setText(Double.toString(desiredWeight));
    if (desiredTimeperiod != null)
      editDesiredTimeperiod.setText(Integer.toString(desiredTimeperiod));

    try {
      if (profile.timestamp_modified_weight_lost == null || profile.timestamp_modified_weight_lost == 0)
        txtLastStartTimestamp.setText(new SimpleDateFormat("dd MMM yyyy", WelteNexApplication.getLocale()).format(new Date(System.currentTimeMillis())));
      else
        txtLastStartTimestamp.setText(new SimpleDateFormat("dd MMM yyyy", WelteNexApplication.getLocale()).format(new Date(profile.timestamp_modified_weight_lost)));
    } catch (Exception ex) {
      txtLastStartTimestamp.setText(new SimpleDateFormat("dd MMM yyyy", WelteNexApplication.getLocale()).format(new Date(System.currentTimeMillis())));
      Log.e("", "", ex);
    }
  }

  private void updateGoalValues() {

    // Selects the first adapter entry whose id matches the stored id. Nothing changes if no entry
    // matches or the list has not arrived yet.
    if (possibilityAdapter != null && selectedGoalId != null) {
      //Update selectedgoal spinner
      for (int i = 0; i < possibilityAdapter.getCount(); i++) {
        ProfileContent.GoalPossibility possibility = possibilityAdapter.getItem(i);
        if (possibility.id == selectedGoalId) {
          spinnerGoal.setSelection(i);
          break;
        }
      }
    }
    if (motivationAnswerAdapter != null && selectedMotivationId != null) {
      //Update selected motivation spinner
      for (int i = 0; i < motivationAnswerAdapter.getCount(); i++) {
        ProfileContent.MotivationAnswer answer = motivationAnswerAdapter.getItem(i);
        if (answer.id == selectedMotivationId) {
          spinnerMotivation.setSelection(i);
          break;
        }
      }
    }

    // Always redraws the weight plan, even when neither spinner could be updated.
    updateWeightPlan();
  }

  /**
   * Shows the weight and the BMI range, and shows the loss and period range when a desired weight
   * exists. From 80 to 74 kg the loss is 6, so the range is ceil(6)=6 to 2*round(6)=12 weeks. A
   * loss of 5.5 gives 6 to 12 as well.
   */
  private void updateWeightPlan() {
    LoginProfile profile = app.profileManager.getCurrentLoginProfile();
    if (profile != null) {

      // "#.#" with HALF_UP shows at most one decimal and drops a zero fraction, so 80.0 is shown
      // as "80".
      DecimalFormatter df = new DecimalFormatter("#.#");
      df.setRoundingMode(RoundingMode.HALF_UP);

      txtWeight.setText(String.format("%s %s", df.format(profile.weight), getString(R.string.unit_kg)));
      txtIndicativeWeight.setText(String.format("%s - %s %s", df.format(minimumWeight), df.format(maximumWeight), getString(R.string.unit_kg)));

      if (desiredWeight != null) {
        double desiredWeightLoss = profile.weight - desiredWeight;
        int timeframeMin = (int) Math.ceil(desiredWeightLoss);
        int timeframeMax = (int) (2 * Math.round(desiredWeightLoss));

        txtDesiredWeightLoss.setText(String.format("%s %s", df.format(desiredWeightLoss), getString(R.string.unit_kg)));
        txtOptimalTimeperiod.setText(String.format("%d - %d %s", timeframeMin, timeframeMax, getString(R.string.unit_weeks)));
      }
    }
  }

  /**
   * Empty or non-numeric text sets desiredWeight to null and returns false without a dialog. A
   * comma is accepted as the decimal mark, so "72,5" parses as 72.5.
   */
  private boolean validateDesiredWeight() {
    boolean retValue = true;
    try {
      //If the desired weight has a , in the string, replace this one by a . to parse the double right
      desiredWeight = Double.parseDouble(editDesiredWeight.getText().toString().replace(',', '.'));
      app.logDebug("ValidateWeight: min: %.6f, max: %.6f, entered: %.6f", minimumWeight, maximumWeight, desiredWeight);

      // Out-of-range values are clamped, not rejected outright. If currentWeight is itself below
      // minimumWeight, both dialogs appear and the value ends at currentWeight.
      if (desiredWeight < minimumWeight) {
        retValue = false;
        MFDialog.showOKDialog(getActivity(), R.string.settings_goal_desired_weight_wrong);
        desiredWeight = minimumWeight;
      }
      if (desiredWeight > currentWeight) {
        //Never desire a gain of weight, inform them
        retValue = false;
        MFDialog.showOKDialog(getActivity(), R.string.settings_goal_desired_weight_wrong);
        desiredWeight = currentWeight;
      }
    } catch (NumberFormatException nfex) {
      Log.e("GOAL_SETTINGS", "", nfex);
      desiredWeight = null;
      retValue = false;
    }

    // Redraws the plan from the new or clamped desiredWeight; the edit field keeps the text that
    // was typed.
    updateGoalValues();
    return retValue;
  }

  private boolean validateDesiredTimeperiod() {
    boolean retValue = true;
    try {
      // Parses the period first, so desiredTimeperiod is updated even when the missing-weight
      // check just below returns false. That early return also skips updateGoalValues.
      desiredTimeperiod = Integer.parseInt(editDesiredTimeperiod.getText().toString());
      if (desiredWeight == null)
        return false;
      double desiredWeightLoss = currentWeight - desiredWeight;

      // Both bounds are at least 1. A loss of 6 kg allows 6 to 12, while a loss of 0.3 gives
      // ceil(0.3)=1 and max(1, 2*0)=1, so only 1 is accepted. Entering 3 for a 6 kg loss shows the
      // too-short dialog and sets the value to 6.
      int timeframeMin = (int) Math.max(1, Math.ceil(desiredWeightLoss));
      int timeframeMax = (int) Math.max(1, 2 * Math.round(desiredWeightLoss));

      if (desiredTimeperiod < timeframeMin) {
        retValue = false;
        MFDialog.showOKDialog(getActivity(), R.string.settings_goal_desired_timeperiod_too_short);
        desiredTimeperiod = timeframeMin;
      } else if (desiredTimeperiod > timeframeMax) {
        retValue = false;
        MFDialog.showOKDialog(getActivity(), R.string.settings_goal_desired_timeperiod_too_long);
        desiredTimeperiod = timeframeMax;
      }
    } catch (NumberFormatException nfex) {
      Log.e("GOAL_SETTINGS", "", nfex);
      desiredTimeperiod = null;
      retValue = false;
    }

    updateGoalValues();

    return retValue;
  }
}
