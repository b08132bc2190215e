/*
 * Dashboard tile for competition medals. populate adds a single text view, and refresh fills it
 * from an asynchronous medals lookup and then reports completion. Click id 1000 opens the
 * COMPETITION_LEGACY_MEDALS menu entry in a new task, and other ids are ignored.
 */
package com.weltenex.modules.dashboard.old.items;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.modules.competition.legacy.MedalsActivity;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem;
import com.weltenex.ui.MFTextView;

public class OldCompetitionMedalsDashboardItem extends OldDashboardItem {

	private MFTextView txt;
	
	public OldCompetitionMedalsDashboardItem(final OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
		super(activity, app, adapter);
		this.setTitle(R.string.dashboard_competition_medals_title);
		this.setIconRes(R.drawable.old_dash_competition_medals);
	}
	
	@Override
	public Type getType() {
		return Type.COMPETITON_MEDALS;
	}

	@Override
	public void refresh(final RefreshDashboardItemCallback callback) {
		this.app.content.competition.scores.getMedals(activity, new ScoresContent.GetMedalsCallback() {
			public void retrievedMedals(ScoresContent.MedalsInfo medals) {
				// Real medal status is shown only when a result arrived and the user has opened
				// MedalsActivity at least once. Otherwise, including when the result is null, the
				// tile shows the general description.
				if (medals != null && ((OldDashboardActivity)activity).app.content.hasUserVisitedActivity(MedalsActivity.class)) {
					// A score of 0 shows the no-medals text, and any other score shows the text
					// that came with the result.
					if (medals.score == 0) {
						setSpannableColorString(txt, "|", R.string.dashboard_competition_medals_no_medals);
					}
					else {
						setSpannableColorString(txt, "|", R.string.dashboard_competition_medals_medal_status_format, medals.text);
					}
				}
				else {
					setSpannableColorString(txt, "|", R.string.dashboard_competition_medals_description);
				}
				// Called on every path, so the caller is always told that the refresh finished.
				callback.refreshed();
			}
		});
	}

	@Override
	public void populate(RelativeLayout layout, LayoutInflater inflater) {
		txt = new MFTextView(activity);
		layout.addView(txt);
	}
	
	@Override
	public void click(int clickId) {
		if (clickId == 1000) {
			activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_MEDALS);
		}
	}

}
