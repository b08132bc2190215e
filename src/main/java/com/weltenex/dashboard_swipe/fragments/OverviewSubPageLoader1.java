/*
 * Fills one overview page with five circle widgets, each a text label plus an arc gauge, and wires
 * each container to open its related screen. loadSubPage first looks up every view in the inflated
 * page. It then starts requests for today's food fields, today's exercise bonus blocks, the latest
 * wellbeing values and the latest health score, plus either sleep values or the last bodyage
 * result. Each callback writes into its own widget when it arrives. Nothing is returned, and any
 * exception inside the averaging callbacks is swallowed.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.content.tests.QuizContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.dindag.WellbeingActivity;
import com.weltenex.modules.tests.BodyageTest;
import com.weltenex.resources.ConfigurationManager;
import com.selrolor.tools.DateTools;

import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class OverviewSubPageLoader1 {
	
	public static void loadSubPage(final WelteNexApplication app, View overView){
		LinearLayout layout;
		
		LinearLayout overviewCanEatContainer;
		CircleTextView overviewCanEatCircleInside;
		ArcImageView overviewCanEatPercentView;
		
		LinearLayout overviewActivityTodayContainer;
		CircleTextView overviewActivityTodayCircleInside;
		ArcImageView overviewActivityTodayPercentView;
		
		LinearLayout overviewWellbeingContainer;
		CircleTextView overviewWellbeingCircleInside;
		ArcImageView overviewWellbeingPercentView;
		
		LinearLayout overviewHealthscoreContainer;
		CircleTextView overviewHealthscoreCircleInside;
		ArcImageView overviewHealthscorePercentView;
		
		LinearLayout overviewBodyageContainer;
		CircleTextView overviewBodyageCircleInside;
		ArcImageView overviewBodyagePercentView;
		
		// One formatter is shared by every callback below, both for one-decimal display and for
		// the text that the wellbeing averages are parsed back from.
		final DecimalFormatter oneDecimal = new DecimalFormatter("#.#");
		
		layout = (LinearLayout) overView.findViewById(R.id.dash_item_content_container);
		
		overviewCanEatContainer = (LinearLayout) overView.findViewById(R.id.overview_can_eat_container);
		overviewCanEatCircleInside = (CircleTextView) overView.findViewById(R.id.overview_can_eat_circle_inside);
		overviewCanEatPercentView = (ArcImageView) overView.findViewById(R.id.overview_can_eat_percent_view);
		
		overviewActivityTodayContainer = (LinearLayout) overView.findViewById(R.id.overview_activity_today_container);
		overviewActivityTodayCircleInside = (CircleTextView) overView.findViewById(R.id.overview_activity_today_circle_inside);
		overviewActivityTodayPercentView = (ArcImageView) overView.findViewById(R.id.overview_activity_today_percent_view);
		overviewWellbeingContainer = (LinearLayout) overView.findViewById(R.id.overview_wellbeing_container);
		overviewWellbeingCircleInside = (CircleTextView) overView.findViewById(R.id.overview_wellbeing_circle_inside);
		overviewWellbeingPercentView = (ArcImageView) overView.findViewById(R.id.overview_wellbeing_percent_view);
		
		overviewHealthscoreContainer = (LinearLayout) overView.findViewById(R.id.overview_healthscore_container);
		overviewHealthscoreCircleInside = (CircleTextView) overView.findViewById(R.id.overview_healthscore_circle_inside);
		overviewHealthscorePercentView = (ArcImageView) overView.findViewById(R.id.overview_healthscore_percent_view);
		overviewBodyageContainer = (LinearLayout) overView.findViewById(R.id.overview_bodyage_container);
		overviewBodyageCircleInside = (CircleTextView) overView.findViewById(R.id.overview_bodyage_circle_inside);
		overviewBodyagePercentView = (ArcImageView) overView.findViewById(R.id.overview_bodyage_percent_view);
		
		//de kan stadig spise
		overviewCanEatContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started from the application context, so FLAG_ACTIVITY_NEW_TASK is needed; the
				// same holds for the other container click listeners.
				app.startActivity(new Intent(app, MFMenuItems.DINDAG_KOST.activityClass)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
		
		// Asks for today's totals from midnight in the Copenhagen zone, given as epoch millis; the
		// widget is updated when the callback fires.
		app.content.din_dag.kost.getFieldsForDay(app, DateTools.midnightTodayCopenhagen().getMillis(), new KostContent.GetFieldsForDayCallback() {
			
			@Override
			public void fieldsForDayRetrieved(int fieldsTotal, double fieldsLeft, double fieldsUsed, double blue, double red, double purple, double yellow, double green, int minimumBlue, int maximumRedPurple) {
				// Negative remaining fields are shown as 0 rather than as a minus value.
				if(fieldsLeft < 0) fieldsLeft = 0;
				overviewCanEatCircleInside.setDisplayedData(oneDecimal.format(fieldsLeft), app.getString(R.string.felter));
				
				
				
				overviewCanEatPercentView.setRedRoundtripEnabled(true);
				
				
				
				// fieldsLeft cancels out, so this is fieldsUsed over fieldsTotal: 6 used of 8
				// gives 0.75.
				float f = (float) (fieldsLeft+fieldsUsed-(float)fieldsLeft)/fieldsTotal;
				
				// Overuse is not clipped to 1 but passed as 2: 10 used of 8 gives 1.25, so the
				// gauge receives 2, with the red roundtrip enabled above.
				overviewCanEatPercentView.setPercent(f > 1 ? 2 : f);
				
			}
		});
		
		
		//Aktivitet idag
		overviewActivityTodayContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.startActivity(new Intent(app, MFMenuItems.DINDAG_MOTION.activityClass)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
		app.content.din_dag.exercise.getBonusBlocksForDay(app, DateTools.midnightTodayCopenhagen().getMillis(), 
				new ExerciseContent.GetBonusBlocksForDayCallback() {
					
					@Override
					public void bonusBlocksForDayRetrieved(double bonusBlocks) {
						overviewActivityTodayCircleInside.setDisplayedData(oneDecimal.format(bonusBlocks), app.getString(R.string.bonus));
						// Five bonus blocks fill the gauge: 3 gives 0.6, while 7 gives 1.4 and is
						// capped at 1.
						float f = (float) (bonusBlocks/(double)5);
						
						overviewActivityTodayPercentView.setPercent(f > 1 ? 1 : f);
					}
				});
		
		
		
		
		//trivsel sidste metinng
		
		overviewWellbeingContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.startActivity(new Intent(app, MFMenuItems.DINDAG_VELVAERE.activityClass)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
		
		
		final LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		// Read once, before any callback runs, and captured by both the wellbeing callback and the
		// sleep one; the same profile also feeds BodyageTest.
		final LoginProfile.WellbeingDetails[] details = profile.getWellbeingDetails();
		
		// The callback may fire after this method returns; it averages against the details
		// captured above.
		app.content.din_dag.wellbeing.getLatestWellbeingValues(app, new WellbeingContent.GetLatestWellbeingValuesCallback() {
			
			@Override
			public void latestWellbeingValuesRetrieved(Map<Integer, Integer> values) {
				// Without details or values, only a dash is shown and the gauge is left as it was.
				if(details == null || values == null){ 
					overviewWellbeingCircleInside.setDisplayedData("-", "");
				} else {
					double wellbeing = 0;
					int valuesNum = 0;
					
					try{
						// Averages only the values whose ids appear in the profile's details; ids
						// missing from the map are skipped, not counted as zero.
						for(int i = 0; i < details.length; i++){
							if(values.containsKey(details[i].valueId)){
								wellbeing += values.get(details[i].valueId);
								valuesNum++;
							}
						}
							
						// If no id matched, valuesNum is 0 and 0.0/0 is NaN; its text is turned
						// into a dash.
						String avg = oneDecimal.format(wellbeing/valuesNum);
						if(avg.equals("Nan") || avg.equals("NaN")) avg = "-";
						
						overviewWellbeingCircleInside.setDisplayedData(avg, app.getString(R.string.average_short));
						// The formatted text is parsed back with a comma decimal mark swapped for
						// a dot: "3,5" gives 0.7 on a five-point scale. A dash makes parseFloat
						// throw, and the catch leaves the gauge untouched.
						overviewWellbeingPercentView.setPercent(Float.parseFloat(avg.replace(",", "."))/5f);
					} catch(Exception e){
					}
				}
			}
		});
		
		//sundhedsscore
		
		overviewHealthscoreContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.startActivity(new Intent(app, MFMenuItems.TESTS_SUNDHEDSTEST.activityClass)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
		
		app.content.tests.quiz.getLatestSundhedsscoreResult(app, new QuizContent.GetQuizResultCallback() {

			@Override
			public void quizResultRetrieved(JSONObject answersObject,
					long timestampFinished) {
				// A missing score reads as 0; the cast truncates, so 87.6 shows as 87 and fills
				// 0.87 of the gauge.
				int percent = (int)answersObject.optDouble("last_score_percent",0);
				
				overviewHealthscoreCircleInside.setDisplayedData(percent + "", app.getString(R.string.procent));
				overviewHealthscorePercentView.setPercent(percent/100f);
				
			}
			
			@Override
			public void noQuizResultsFound(){
				overviewHealthscoreCircleInside.setDisplayedData("-", app.getString(R.string.procent));
				overviewHealthscorePercentView.setPercent(0);
			}
		});
		
		// Only hides the bodyage container and its divider; its listener and the data load below
		// still run.
		if(ConfigurationManager.hideBodyage){
			overviewBodyageContainer.setVisibility(View.GONE);
			overView.findViewById(R.id.bodyage_container_divider).setVisibility(View.GONE);
		}
		
		// optionally show sleep instead of bodyage
		if (ApplicationConfiguration.getBoolean("USE_SLEEP_INSTEAD_OF_BODYAGE", false)) {

			// click, go to sleep reporting
			overviewBodyageContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the wellbeing screen with the SLEEP_REPORTING extra set, instead of a
					// menu entry's activity.
					app.startActivity(new Intent(app, WellbeingActivity.class)
							.putExtra("SLEEP_REPORTING", true)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			});


			// The sleep average reuses the latest wellbeing values but sums only the sleep detail
			// ids, with the same NaN-to-dash and parse-back steps as the wellbeing circle.
			final LoginProfile.WellbeingDetails[] sleepDetails = profile.getSleepWellbeingDetails();
			// initialize circle with latest sleep values
			app.content.din_dag.wellbeing.getLatestWellbeingValues(app, new WellbeingContent.GetLatestWellbeingValuesCallback() {

				@Override
				public void latestWellbeingValuesRetrieved(Map<Integer, Integer> values) {
					if(details == null || values == null){
						overviewBodyageCircleInside.setDisplayedData("-", "");
					} else {
						double wellbeing = 0;
						int valuesNum = 0;

						try{
							for(int i = 0; i < sleepDetails.length; i++){
								if(values.containsKey(sleepDetails[i].valueId)){
									wellbeing += values.get(sleepDetails[i].valueId);
									valuesNum++;
								}
							}

							String avg = oneDecimal.format(wellbeing/valuesNum);
							if(avg.equals("Nan") || avg.equals("NaN")) avg = "-";

							overviewBodyageCircleInside.setDisplayedData(avg, app.getString(R.string.average_short));
							overviewBodyagePercentView.setPercent(Float.parseFloat(avg.replace(",", "."))/5f);
						} catch(Exception e){
						}
					}
				}
			});

		}
		else {

			// go to bodyage report when clicking
			overviewBodyageContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.startActivity(new Intent(app, MFMenuItems.TESTS_BODYAGE.activityClass)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			});

			// initialize with the last bodyage result
			BodyageTest test = new BodyageTest(app, profile);
			// The callback supplies the application itself through getAppInstance, and the test is
			// built from the same profile as the wellbeing details.
			test.getLastResult(new BodyageTest.GetLastBodyageResultCallback() {
				@Override
				public WelteNexApplication getAppInstance() {
					return app;
				}

				@Override
				public void lastBodyageResultRetrieved(String result, DateTime timestamp, int points, int bodyage) {
					// Integer.MAX_VALUE in bodyage marks that there is no result, shown as a dash
					// with an empty gauge.
					if(bodyage == Integer.MAX_VALUE){
						overviewBodyageCircleInside.setDisplayedData("-", "");
						overviewBodyagePercentView.setPercent(0);
					} else {
						// body is the negated points and picks the branch. Points of -4 give body
						// 4, shown as "+4" with the _r_ldre string. A body of 0 shows bodyage
						// itself with bodyage_years_at_zero. A negative body shows as "-" plus its
						// absolute value with _r_yngre.
						int body = points*-1;
						if(body == 0) {
							overviewBodyageCircleInside.setDisplayedData(bodyage + "", app.getString(R.string.bodyage_years_at_zero));
							overviewBodyagePercentView.setPercent(1);
						}
						else if(body > 0) {
							overviewBodyageCircleInside.setDisplayedData("+" + body, app.getString(R.string._r_ldre));

							float f = (float)bodyage/(bodyage-body);
							overviewBodyagePercentView.setPercent(f);

							overviewBodyagePercentView.setPercent(3);
						}
						else {
							overviewBodyageCircleInside.setDisplayedData("-" + Math.abs(body), app.getString(R.string._r_yngre));

							float f = (float)(bodyage+body)/bodyage;
							overviewBodyagePercentView.setPercent(f);
							overviewBodyagePercentView.setPercent(1);
						}

					}
				}
			});			

		}

		
	}
}
