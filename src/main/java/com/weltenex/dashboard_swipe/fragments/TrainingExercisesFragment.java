/*
 * Builds a dashboard card that shows up to four training exercises as round thumbnails, each with
 * a done or not-done badge, under a label naming today's weekday. onCreateView binds the views and
 * draws whatever list the static exercises field already holds. It then sends a "getWorkout"
 * request, whose response replaces that list and redraws the card. Because the list is static, a
 * recreated card shows the last fetched exercises at once. Tapping the card opens the exercises
 * screen, and the history label opens the training history.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.ui.CircleImageView;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONCallbackListener;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class TrainingExercisesFragment extends ClickableDashFragment {

	static int fieldsNum = -1, maxFields = -1, kcals = -1;
	/**
	 * Shared by all instances and kept across view recreation. Null means no response has been
	 * parsed yet, and an empty list means the server returned no exercises, which collapses the
	 * card.
	 */
	static ArrayList<Exercise> exercises = null;

	final int subText = R.string.fields;
	final int introTopText = R.string.du_kan_spise;
	private TextView label;
	private TextView historyLabel;
	private ImageView exerciseArrow;
	private LinearLayout exerciseContainer;
	private CircleImageView training1;
	private CircleImageView training2;
	private CircleImageView training3;
	private CircleImageView training4;
	private CircleImageView trainingStatus1;
	private CircleImageView trainingStatus2;
	private CircleImageView trainingStatus3;
	private CircleImageView trainingStatus4;

	MFActivity rootActivity;

	public TrainingExercisesFragment() {
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception e) {

		}
	}

	public TrainingExercisesFragment(WelteNexApplication app) {
		super(app);
	}

	/**
	 * Binds four thumbnails and four status badges in pairs. setupExercises writes exercise i into
	 * pair i+1, so the layout must contain all of these ids.
	 */
	private void findViews(View rootView) {
		label = ((TextView) rootView.findViewById(R.id.label));
		exerciseArrow = ((ImageView) rootView.findViewById(R.id.exercise_arrow));
		exerciseContainer = ((LinearLayout) rootView.findViewById(R.id.exercise_container));
		training1 = ((CircleImageView) rootView.findViewById(R.id.training1));
		trainingStatus1 = ((CircleImageView) rootView.findViewById(R.id.trainingStatus1));
		training2 = ((CircleImageView) rootView.findViewById(R.id.training2));
		trainingStatus2 = ((CircleImageView) rootView.findViewById(R.id.trainingStatus2));
		training3 = ((CircleImageView) rootView.findViewById(R.id.training3));
		trainingStatus3 = ((CircleImageView) rootView.findViewById(R.id.trainingStatus3));
		training4 = ((CircleImageView) rootView.findViewById(R.id.training4));
		trainingStatus4 = ((CircleImageView) rootView.findViewById(R.id.trainingStatus4));
		historyLabel = (TextView) rootView.findViewById(R.id.history_label);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception e) {

		}
		rootActivity = (MFActivity) getActivity();
		outerLayout = (LinearLayout) inflater.inflate(R.layout.fragment_dash_training_exercises, container, false);
		findViews(outerLayout);
		setTouchableView(outerLayout);
		label.setText(getTodaysTrainingText());
		historyLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rootActivity.startActivityInNewTask(MFMenuItems.TRAINING_HISTORY);
			}
		});
		// Drawing the cached list before the request starts fills the card immediately; the
		// request callback calls setupExercises again with the fresh list.
		setupExercises();
		executeGetTraining();
		return outerLayout;
	}

	private CharSequence getTodaysTrainingText() {
		Time c = new Time();
		c.setToNow();
		// Time.weekDay starts at Sunday, the Danish day names start at Monday
		int day = 0;
		// For example, a Wednesday has weekDay 3 and maps to index 2, while Sunday, weekDay 0,
		// maps to the last index, 6.
		if (c.weekDay == 1)
			day = 0;
		if (c.weekDay == 2)
			day = 1;
		if (c.weekDay == 3)
			day = 2;
		if (c.weekDay == 4)
			day = 3;
		if (c.weekDay == 5)
			day = 4;
		if (c.weekDay == 6)
			day = 5;
		if (c.weekDay == 0)
			day = 6;
		String todaysTraining = DateTools.DAYS_DANISH[day] + "str\u00e6ning";
		return todaysTraining;
	}

	/**
	 * Does nothing while exercises is null, so the card keeps its inflated height. An empty list
	 * sets the height to 0. Any other list restores wrap-content height, because an earlier empty
	 * response may have collapsed the card.
	 */
	public void setupExercises() {
		if (exercises != null) {
			if (exercises.size() == 0) {
				outerLayout.getLayoutParams().height = 0;
			} else {
				try {
					outerLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					// Only indices 0 to 3 have a slot, so the switch skips a fifth or later
					// exercise. With fewer than four exercises, the unused slots keep their layout
					// defaults.
					for (int i = 0; i < exercises.size(); i++) {
						switch (i) {
						case 0:
							// The image_url is URL-decoded before Picasso loads it into the round
							// thumbnail, fitted and center-cropped.
							Picasso.with(rootActivity).load(URLDecoder.decode(exercises.get(i).image_url)).fit()
									.centerCrop().into(training1);
							Log.i("TRAINING IMG: " + URLDecoder.decode(exercises.get(i).image_url));
							trainingStatus1.setVisibility(View.VISIBLE);
							// Badge rule, the same for all four slots: a null repetitions_done
							// hides the badge, 0 shows the not-complete mark, and any other value,
							// such as 3, shows the complete mark. The badge is made visible first,
							// so a badge hidden on an earlier draw reappears.
							if (exercises.get(i).repetitions_done == null)
								trainingStatus1.setVisibility(View.GONE);
							else if (exercises.get(i).repetitions_done == 0)
								Picasso.with(rootActivity).load(R.drawable.icon_not_complete_mark).fit().centerCrop()
										.into(trainingStatus1);
							else
								Picasso.with(rootActivity).load(R.drawable.icon_complete_mark).fit().centerCrop()
										.into(trainingStatus1);
							break;
						case 1:
							Picasso.with(rootActivity).load(URLDecoder.decode(exercises.get(i).image_url)).fit()
									.centerCrop().into(training2);
							trainingStatus2.setVisibility(View.VISIBLE);
							if (exercises.get(i).repetitions_done == null)
								trainingStatus2.setVisibility(View.GONE);
							else if (exercises.get(i).repetitions_done == 0)
								Picasso.with(rootActivity).load(R.drawable.icon_not_complete_mark).fit().centerCrop()
										.into(trainingStatus2);
							else
								Picasso.with(rootActivity).load(R.drawable.icon_complete_mark).fit().centerCrop()
										.into(trainingStatus2);
							break;
						case 2:
							Picasso.with(rootActivity).load(URLDecoder.decode(exercises.get(i).image_url)).fit()
									.centerCrop().into(training3);
							trainingStatus3.setVisibility(View.VISIBLE);
							if (exercises.get(i).repetitions_done == null)
								trainingStatus3.setVisibility(View.GONE);
							else if (exercises.get(i).repetitions_done == 0)
								Picasso.with(rootActivity).load(R.drawable.icon_not_complete_mark).fit().centerCrop()
										.into(trainingStatus3);
							else
								Picasso.with(rootActivity).load(R.drawable.icon_complete_mark).fit().centerCrop()
										.into(trainingStatus3);
							break;
						case 3:
							Picasso.with(rootActivity).load(URLDecoder.decode(exercises.get(i).image_url)).fit()
									.centerCrop().into(training4);
							trainingStatus4.setVisibility(View.VISIBLE);
							if (exercises.get(i).repetitions_done == null)
								trainingStatus4.setVisibility(View.GONE);
							else if (exercises.get(i).repetitions_done == 0)
								Picasso.with(rootActivity).load(R.drawable.icon_not_complete_mark).fit().centerCrop()
										.into(trainingStatus4);
							else
								Picasso.with(rootActivity).load(R.drawable.icon_complete_mark).fit().centerCrop()
										.into(trainingStatus4);
							break;
						}
					}
				} catch (Exception e) {
					// An exception in any slot ends the loop, so later slots are not drawn; the
					// exception is only logged.
					Log.e("", "", e);
				}
			}
		}
	}

	// ------------ GET TRAINING------------
	private void executeGetTraining() {
		JSONTask requestTraining = new JSONTask(rootActivity, 0, null, new JSONCallbackListener() {
			public Object parseResultOnBackgroundThread(JSONObject jsonResult, int callId, Object passThroughState) {
				return null;
			}

			public void parseResult(JSONObject jsonResult, Object permanentObject, int callId,
					Object passThroughState) {
				Gson gson = new Gson();
				try {
					Type type = new TypeToken<ArrayList<Exercise>>() {
					}.getType();
					// Gson maps each object in the "exercises" array onto Exercise by matching
					// field names. If the key is missing or malformed, the exception is logged and
					// exercises keeps its previous value.
					exercises = gson.fromJson(jsonResult.getJSONArray("exercises").toString(), type);
					setupExercises();
				} catch (Exception e) {
					Log.e("", "", e);
				}

				// Covers the case where no list has ever been parsed, for example when the first
				// response fails to parse, so the card is collapsed to zero height.
				if (exercises == null) {
					outerLayout.getLayoutParams().height = 0;
				}
			}

			// A failed request changes nothing, so the card keeps whatever setupExercises last
			// drew from the cached list.
			public void onError(JSONCall.JSONCallError error, int callId, Object passThroughState) {
			}

			public JSONObject getRequestObject(int callId, Object passThroughState) {
				return JSONTask.StandardRequest("getWorkout");
			}
		});

		requestTraining.execute();
	}

	@Override
	public void clickAction() {
		rootActivity.startActivityInNewTask(MFMenuItems.TRAINING_EXERCISES);
	}

	/**
	 * Gson fills these public fields by name from each JSON exercise object. The counts and
	 * completion time are boxed types, so a key missing from the JSON stays null rather than 0,
	 * and setupExercises uses that null to hide the badge.
	 */
	public static class Exercise {
		public long id;
		public String title;
		public String text;
		public Integer repetitions_recommended;
		public Integer repetitions_done;
		public Long timestamp_completed;
		public String image_url;
		public String video_url;
	}

	public static class WellbeingDetail {
		public String question;
		public String label;
		public Long value_id;
		public Integer value;
	}

	public static class Workout {
		public ArrayList<Exercise> exercises = new ArrayList<Exercise>();
		public String image_url;
		public ArrayList<WellbeingDetail> wellbeingDetails = new ArrayList<WellbeingDetail>();
	}
}
