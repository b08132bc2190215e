/*
 * Fills an already inflated overview view with two smoking panels, one for the money saved and one
 * for the plan's day count, without a fragment of its own. loadSubPage first looks up every view
 * by id, wires each container to open an activity, writes the money panel, and then chooses the
 * day panel's contents by status.status. Unlike the dashboard fragment, it counts days from the
 * current instant and measures progress from timestampGoalStarted.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.rygestop.NonSmokerActivity;
import com.weltenex.modules.rygestop.RygestopContent;
import com.weltenex.modules.rygestop.StatusActivity;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class SmokestopSubPageLoader1 {	
	/**
	 * Precondition: overView contains all ten ids looked up below, and status is non-null because
	 * it is read without a check. app is both the string source and the context used to launch
	 * activities.
	 */
	public static void loadSubPage(final WelteNexApplication app, View overView, RygestopContent.SmokingStatus status)
	{
		LinearLayout smokestopSavingsMoneyContainer = (LinearLayout) overView.findViewById(R.id.smokestop_savings_money_container);
        CircleTextView savingsMoneyCircleView = (CircleTextView) overView.findViewById(R.id.savings_money_circle_view);
        ArcImageView savingsMoneyCirclePercentView = (ArcImageView) overView.findViewById(R.id.savings_money_circle_percent_view);
        TextView savingsMoneyCircletextText1 = (TextView) overView.findViewById(R.id.savings_money_circletext_text_1);
        TextView savingsMoneyCircletextText2 = (TextView) overView.findViewById(R.id.savings_money_circletext_text_2);
        
		LinearLayout smokestopSavingsDaysContainer = (LinearLayout) overView.findViewById(R.id.smokestop_savings_days_container);
        CircleTextView savingsDaysCircleView = (CircleTextView) overView.findViewById(R.id.savings_days_circle_view);
        ArcImageView savingsDaysCirclePercentView = (ArcImageView) overView.findViewById(R.id.savings_days_circle_percent_view);
        TextView savingsDaysCircletextText1 = (TextView) overView.findViewById(R.id.savings_days_circletext_text_1);
        TextView savingsDaysCircletextText2 = (TextView) overView.findViewById(R.id.savings_days_circletext_text_2);
        
		// Launches go through the application context, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK set.
		smokestopSavingsMoneyContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent paaVejIntent = new Intent(app, NonSmokerActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(paaVejIntent);
			}});

				// One-decimal pattern for the saved amount shown in the circle.
				DecimalFormatter oneDecimal = new DecimalFormatter("#.#");
				savingsMoneyCircleView.setDisplayedData(oneDecimal.format(status.savingsMoney)+"", app.getString(R.string.kroner));
				// The money arc is all or nothing: full for any positive saving, empty for zero or
				// less.
				if (status.savingsMoney > 0) {
					savingsMoneyCirclePercentView.setPercent(1);
				} else {
					savingsMoneyCirclePercentView.setPercent(0);
				}
				savingsMoneyCircletextText1.setText(R.string.du_har_sparet);
				// The cast drops any fractional part of the cigarette count before formatting.
				savingsMoneyCircletextText2.setText(app.getString(R.string.ca_s_cigaretter, (int)status.savingsCigarettes));
				
				smokestopSavingsDaysContainer.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent paaVejIntent = new Intent(app, StatusActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					app.startActivity(paaVejIntent);
				}});

				// These defaults stay when status.status is none of 0, 1 or 2, since the switch
				// below has no default.
				savingsDaysCircletextText1.setText(R.string.cigaretter_r_get_i_dag);
				savingsDaysCircletextText2.setText("-");

				boolean future = false;

				switch (status.status) {
				// A dash and an empty arc, with the second caption set to GONE so it leaves no
				// gap.
				case 0: // not decided yet
					savingsDaysCircleView.setDisplayedData("-", "");
					savingsDaysCirclePercentView.setPercent(0);
					savingsDaysCircletextText1.setText(R.string.v_lg_om_du_vil_sk_re_ned_eller_stoppe_med_at_ryge_);
					savingsDaysCircletextText2.setVisibility(View.GONE);
					break;
				case 1: // cutting down
					// future is true only for a target day after today's Copenhagen midnight; a
					// target equal to that midnight counts as reached.
					future=DateTools.midnightTodayCopenhagen().getMillis() < status.timestampDay;
					// Counts from the current instant in the device zone rather than from
					// midnight, so partial days are truncated: a target 2 days and 20 hours ahead
					// shows 2.
					int amountDays=Math.abs(Days.daysBetween(new DateTime(status.timestampDay), new DateTime(System.currentTimeMillis())).getDays());
					if(future)
					{
						// Progress since the goal was set: started 20 days before the target with
						// 5 days gone gives 0.25.
						savingsDaysCirclePercentView.setPercent((float) ((double)(System.currentTimeMillis()-status.timestampGoalStarted)/ (double)(status.timestampDay-status.timestampGoalStarted)));
						if(DateTools.midnightTodayCopenhagen().getMillis() ==( status.timestampDay))
							savingsDaysCircleView.setDisplayedData(app.getString(R.string.i_dag), "");
						// Only a count of exactly 1 takes the dag string; 0 and every larger count
						// take dage.
						if(amountDays==1)
							savingsDaysCircleView.setDisplayedData(amountDays+"", app.getString(R.string.dag));
						else
							savingsDaysCircleView.setDisplayedData(amountDays+"", app.getString(R.string.dage));
						savingsDaysCircletextText1.setText(R.string.du_vil_sk_re_ned_fra_om);
						if(amountDays==1)
							savingsDaysCircletextText2.setText(amountDays+" "+app.getString(R.string.dag));
						else
							savingsDaysCircletextText2.setText(amountDays+" "+app.getString(R.string.dage));
					}
					else
						{
							// Once the target is reached, the arc is full and the captions switch
							// to the elapsed texts.
							savingsDaysCirclePercentView.setPercent(1);
							if(DateTools.midnightTodayCopenhagen().getMillis() == status.timestampDay)
								savingsDaysCircleView.setDisplayedData(app.getString(R.string.i_dag), "");
							if(amountDays==1)
								savingsDaysCircleView.setDisplayedData(amountDays+"", app.getString(R.string.dag));
							else
								savingsDaysCircleView.setDisplayedData(amountDays+"", app.getString(R.string.dage));
							savingsDaysCircletextText1.setText(R.string.du_har_sk_ret_ned_i);
							if(amountDays==1)
								savingsDaysCircletextText2.setText(amountDays+" "+app.getString(R.string.dag));
							else
								savingsDaysCircletextText2.setText(amountDays+" "+app.getString(R.string.dage));
						

				}
					break;
				case 2: // quitting
					// Same arithmetic as the cutting-down case; only the caption strings change.
					future=DateTools.midnightTodayCopenhagen().getMillis() < status.timestampDay;
					int amountDaysCuttingDown=Math.abs(Days.daysBetween(new DateTime(status.timestampDay), new DateTime(System.currentTimeMillis())).getDays());
					if(future)
					{
						savingsDaysCirclePercentView.setPercent((float) ((double)(System.currentTimeMillis()-status.timestampGoalStarted)/ (double)(status.timestampDay-status.timestampGoalStarted)));
						if(DateTools.midnightTodayCopenhagen().getMillis() ==( status.timestampDay))
							savingsDaysCircleView.setDisplayedData(app.getString(R.string.i_dag), "");
						if(amountDaysCuttingDown==1)
							savingsDaysCircleView.setDisplayedData(amountDaysCuttingDown+"", app.getString(R.string.dag));
						else
							savingsDaysCircleView.setDisplayedData(amountDaysCuttingDown+"", app.getString(R.string.dage));
						savingsDaysCircletextText1.setText(R.string.dit_rygestop_begynder_om);
						if(amountDaysCuttingDown==1)
							savingsDaysCircletextText2.setText(amountDaysCuttingDown+" "+app.getString(R.string.dag));
						else
							savingsDaysCircletextText2.setText(amountDaysCuttingDown+" "+app.getString(R.string.dage));
					}
					else
						{
							savingsDaysCirclePercentView.setPercent(1);
							if(DateTools.midnightTodayCopenhagen().getMillis() == status.timestampDay)
								savingsDaysCircleView.setDisplayedData(app.getString(R.string.i_dag), "");
							if(amountDaysCuttingDown==1)
								savingsDaysCircleView.setDisplayedData(amountDaysCuttingDown+"", app.getString(R.string.dag));
							else
								savingsDaysCircleView.setDisplayedData(amountDaysCuttingDown+"", app.getString(R.string.dage));
							savingsDaysCircletextText1.setText(R.string.du_har_v_ret_r_gfri_i);
							if(amountDaysCuttingDown==1)
								savingsDaysCircletextText2.setText(amountDaysCuttingDown+" "+app.getString(R.string.dag));
							else
								savingsDaysCircletextText2.setText(amountDaysCuttingDown+" "+app.getString(R.string.dage));

				}
					break;
				}
	}
}
