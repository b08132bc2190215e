/*
 * Dashboard tile for competition standings, with a private-partner variant. Private partners get a
 * different title and a fixed text, with no lookup. Others see their team's placement from an
 * asynchronous standings fetch. Click id 1000 opens the COMPETITION_LEGACY_STANDINGS menu entry in
 * a new task.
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

public class OldCompetitionStandingsDashboardItem extends OldDashboardItem {

	private MFTextView txt;
	
	public OldCompetitionStandingsDashboardItem(final OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
		super(activity, app, adapter);
		if (this.app.isPrivatePartner()) {
			this.setTitle(R.string.dashboard_competition_standings_title_private_partner);
		}
		else {
			this.setTitle(R.string.dashboard_competition_standings_title);
		}
		this.setIconRes(R.drawable.old_dash_competition);
	}
	
	@Override
	public Type getType() {
		return Type.COMPETITON_STANDINGS;
	}

	@Override
	public void refresh(final RefreshDashboardItemCallback callback) {
		if (this.app.isPrivatePartner()) {
			this.setSpannableColorString(txt, "|", R.string.dashboard_competition_standings_content_private_partner);
			// This path finishes synchronously, so refreshed is called before refresh returns.
			callback.refreshed();
		}
		else {
			this.app.content.competition.scores.getStandings(activity, new ScoresContent.GetStandingsCallback() {
				public void retrievedStandings(ScoresContent.Standings standings) {
					// The partner flag is checked again when the answer arrives. If the user is a
					// private partner by then, the text is left unchanged, but refreshed is still
					// called.
					if (!app.isPrivatePartner()) {
						if (standings == null) {
							setSpannableColorString(txt, "|", R.string.dashboard_item_error_text);
						}
						else {
							// Only myTeamPlace from the result is shown.
							setSpannableColorString(txt, "|", R.string.dashboard_competition_standings_team_placement_format, standings.myTeamPlace);
						}
					}
					callback.refreshed();
				}
			});
		}
	}

	@Override
	public void populate(RelativeLayout layout, LayoutInflater inflater) {
		txt = new MFTextView(activity);
		layout.addView(txt);
	}

	@Override
	public void click(int clickId) {
		if (clickId == 1000) {
			activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_STANDINGS);
		}
	}
	
}
