/*
 * Fills the smoking-cessation health sub-page inside an already inflated view, and makes the whole
 * view open the non-smoker screen when tapped. It counts seconds since quitting, picks the next
 * health benefit still ahead, and shows progress toward it as a percentage on an arc and a circle,
 * along with that benefit's headline and text.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.rygestop.NonSmokerActivity;
import com.weltenex.modules.rygestop.RygestopContent;

public class SmokestopSubPageLoader2 {
	
	
	public static void loadSubPage(final WelteNexApplication app, View overView, RygestopContent.SmokingStatus status) {
		
		RelativeLayout layout = (RelativeLayout) overView.findViewById(R.id.health_time_counter_container);
		CircleTextView savingsMoneyCircleView = (CircleTextView) overView.findViewById(R.id.savings_money_circle_view);
		ArcImageView savingsMoneyCirclePercentView = (ArcImageView) overView.findViewById(R.id.savings_money_circle_percent_view);
		TextView smokestopHealthText = (TextView) overView.findViewById(R.id.smokestop_health_text);
		TextView smokestopHealthHeadline = (TextView) overView.findViewById(R.id.smokestop_health_headline);
		
		
		long quitStartTimestamp = status.timestampDay != null ? status.timestampDay : -1;
		// Elapsed time is only computed when status equals 2. Any other status counts as zero
		// seconds, whatever the timestamp.
		int secondsSinceSmokingQuit = status.status == 2 ? (int)((System.currentTimeMillis() - quitStartTimestamp) / 1000) : 0;
		
		// find the last reached health benefit, then step to the next one still ahead
		int health_index = status.healthBenefits.length - 1;
		// Scans from the last benefit down and stops at the first one already reached. If none has
		// been reached, the index ends at -1.
		for (; health_index >= 0; health_index--) {
			if (secondsSinceSmokingQuit >= status.healthBenefits[health_index].secondsAfterStopping) break;
		}
		// Steps forward to the next unreached benefit, or stays on the last one once all are
		// reached. With no benefits the index stays -1 and nothing is shown. Example: with
		// thresholds 1200, 28800 and 86400 and 30000 seconds elapsed, the scan stops at index 1
		// and the target becomes index 2.
		if (health_index + 1 < status.healthBenefits.length) health_index++;
		
		if (health_index >= 0) {
			// Elapsed over target, truncated and clamped to 0..100. In the example, 30000 / 86400
			// gives 34.
			int percent = Math.max(0, Math.min(
					100,
					(int)(((float) secondsSinceSmokingQuit / (float) status.healthBenefits[health_index].secondsAfterStopping) * 100)
			));
		
			savingsMoneyCirclePercentView.setPercent((float) percent / 100f);
			savingsMoneyCircleView.setDisplayedData("" + percent, app.getString(R.string.procent));
		
			smokestopHealthHeadline.setText(status.healthBenefits[health_index].timeAfter);
			smokestopHealthText.setText(status.healthBenefits[health_index].text);
		}
		
		
		
		overView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
				// context, not from an Activity.
				Intent paaVejIntent = new Intent(app, NonSmokerActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("flippity-floppity-floo", true)
				;
				app.startActivity(paaVejIntent);
			}
		});
	}
	
}
