/*
 * Dashboard tile showing competition points. refresh fetches the point totals asynchronously,
 * writes them into the text view created by populate, and calls refreshed on every path. Click id
 * 1000 opens the COMPETITION_LEGACY_POINTS menu entry in a new task.
 */
package com.weltenex.modules.dashboard.old.items;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem;
import com.weltenex.ui.MFTextView;

public class OldCompetitionPointsDashboardItem extends OldDashboardItem {

	private MFTextView txt;
	
	public OldCompetitionPointsDashboardItem(final OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
		super(activity, app, adapter);
		this.setTitle(R.string.dashboard_competition_points_title);
		this.setIconRes(R.drawable.old_dash_competition_point);
	}
	
	@Override
	public Type getType() {
		return Type.COMPETITON_POINTS;
	}

	@Override
	public void refresh(final RefreshDashboardItemCallback callback) {
		this.app.content.competition.scores.getPoints(activity, new ScoresContent.GetPointsCallback() {
			public void retrievedPoints(ScoresContent.Points points) {
				// A null result shows the shared error text instead of any totals.
				if (points == null) {
					setSpannableColorString(txt, "|", R.string.dashboard_item_error_text);
				}
				else {
					// The user total is always shown. Private partners see only that line, while
					// others get the team total added on a second line, so the text becomes the
					// user line, a newline, then the team line.
					String s = activity.getString(R.string.dashboard_competition_points_text_user_format, points.userTotal);
					if (!app.isPrivatePartner()) {
						s += "\n" + activity.getString(R.string.dashboard_competition_points_text_team_format, points.teamTotal);
					}
					setSpannableColorString(txt, "|", s);
				}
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
			activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_POINTS);
		}
	}
	
}
