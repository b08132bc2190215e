/*
 * Fills the competition page of the dashboard: loadPage sets the title, replaces the bottom area
 * with the competition layout and adds its two fragments. It then fills the subtitle
 * asynchronously from the team standings. The activity passed to loadPage is kept in a field so
 * the title and subtitle click handlers can open the standings screen, so loadPage must run before
 * either handler is used.
 */
package com.weltenex.dashPageLoaders;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.dashboard_swipe.fragments.CompetitionMedalFragment;
import com.weltenex.dashboard_swipe.fragments.CompetitionPointsFragment;
import com.weltenex.dashboard_swipe.fragments.CompetitionRepetitionActivitiesLinkFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class CompetitionLoader extends DashboardLoader {

	/**
	 * Set by loadPage and read by the click handlers; it stays null until loadPage has run once.
	 */
	MFActivity contextMFActivity;

	@Override
	public void loadPage(int moduleId, FragmentManager fragmentManager, final MFActivity contextMFActivity, HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer, final TextView title, final TextView subtitle) throws Exception {
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);
		
		this.contextMFActivity = contextMFActivity;

		LayoutInflater inflater = LayoutInflater.from(contextMFActivity);
		title.setText(R.string.konkurrence);
		subtitle.setText("");
		// Pops the top back stack entry at once, before the bottom views are cleared and rebuilt.
		fragmentManager.popBackStackImmediate();
		bottomContentContainer.removeAllViews();
		View dietBottom = inflater.inflate(R.layout.dashbottom_competition, bottomContentContainer, false);

		ViewGroup remaingFieldsContainer = (ViewGroup) dietBottom.findViewById(R.id.fragmentcontainer_remaining_fields);
		ViewGroup weightDeadlineContainer = (ViewGroup) dietBottom.findViewById(R.id.fragmentcontainer_weight_deadline);

		bottomContentContainer.addView(dietBottom);

		// The cache is only read here and never filled, so the fragments are added whenever it
		// holds no list for this module id; a non-null list skips adding them.
		ArrayList<Fragment> dietFragments = fragmentChache.get(moduleId);

		if (dietFragments == null) {
			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			{
				CompetitionPointsFragment remainingFieldFragment = new CompetitionPointsFragment(contextMFActivity.app);
				fragmentTransition.add(remaingFieldsContainer.getId(), remainingFieldFragment);
			}
			try {
				// The profile flag picks the second fragment: the repetition-activities link when
				// set, the medal fragment otherwise. Any exception while reading the profile falls
				// back to the medal fragment, so the container is always filled.
				if (contextMFActivity.app.profileManager.getCurrentLoginProfile().is_adjusted_to_3) {
					CompetitionRepetitionActivitiesLinkFragment repActivitiesFragment = new CompetitionRepetitionActivitiesLinkFragment(contextMFActivity.app);
					fragmentTransition.add(weightDeadlineContainer.getId(), repActivitiesFragment);					
				}else {
					CompetitionMedalFragment weightDeadlineFragment = new CompetitionMedalFragment(contextMFActivity.app);
					fragmentTransition.add(weightDeadlineContainer.getId(), weightDeadlineFragment);				
				}
			}
			catch (Exception e) {
				Log.e("", "", e);
				CompetitionMedalFragment weightDeadlineFragment = new CompetitionMedalFragment(contextMFActivity.app);
				fragmentTransition.add(weightDeadlineContainer.getId(), weightDeadlineFragment);					
			}
			fragmentTransition.commit();
		}

		// Cleared before the request so that, if the callback fails, the subtitle is left empty.
		subtitle.setText("");
		
		contextMFActivity.app.content.competition.scores.getStandings(contextMFActivity, new ScoresContent.GetStandingsCallback() {
			
			@Override
			public void retrievedStandings(ScoresContent.Standings standings) {
				try {
					if(((MFActivity)contextMFActivity).app.profileManager.getCurrentLoginProfile().is_adjusted_to_3){
						// Behind the leader, the gap is the first score minus this team's score at
						// index place minus one; for example, place 3 with scores 120, 100, 90
						// gives 120 - 90 = 30 points.
						if (standings.myTeamPlace > 1) {
							subtitle.setText(contextMFActivity.getString(R.string.dit_hold_er_p_en_s_plads, standings.myTeamPlace) + contextMFActivity.getString(R.string._og_i_er_point_fra_1_pladsen, standings.scores[0].score - standings.scores[standings.myTeamPlace - 1].score) + contextMFActivity.getString(R.string._klik_her_for_at_se_stillingen_));
						} else {
							// At place 1 or lower the text shows the lead over the runner-up as
							// scores[0] minus scores[1]; for example, 120 - 100 = 20. A standings
							// list with a single entry throws here, and that exception is only
							// logged.
							subtitle.setText(contextMFActivity.getString(R.string.dit_hold_er_p_en_s_plads, standings.myTeamPlace) + contextMFActivity.getString(R.string._og_i_er_point_foran_2_pladsen, standings.scores[0].score - standings.scores[1].score) + contextMFActivity.getString(R.string._klik_her_for_at_se_stillingen_));
						}
					}else{
						// Private partners see only their age group's place, with no point gap.
						if(((MFActivity)contextMFActivity).app.isPrivatePartner()){
							subtitle.setText(contextMFActivity.getString(R.string.din_aldersgruppe_er_p_en_s_plads, standings.myTeamPlace));
							
						}else{
							if (standings.myTeamPlace > 1) {
								subtitle.setText(contextMFActivity.getString(R.string.dit_hold_er_p_en_s_plads, standings.myTeamPlace) + contextMFActivity.getString(R.string._og_i_er_point_fra_1_pladsen, standings.scores[0].score - standings.scores[standings.myTeamPlace - 1].score) + contextMFActivity.getString(R.string._klik_her_for_at_se_stillingen_));
							} else {
								subtitle.setText(contextMFActivity.getString(R.string.dit_hold_er_p_en_s_plads, standings.myTeamPlace) + contextMFActivity.getString(R.string._og_i_er_point_foran_2_pladsen, standings.scores[0].score - standings.scores[1].score) + contextMFActivity.getString(R.string._klik_her_for_at_se_stillingen_));
							}
						}						
					}
				} catch (Exception e) {
					// Any failure while reading the profile or the standings is logged and leaves
					// the subtitle as it was.
					Log.e("", "", e);
				}
			}
		});
	}

	@Override
	public void stopPage() {
		//no endless animations
	}

	/**
	 * Title and subtitle clicks both open the legacy standings screen in a new task, using the
	 * activity stored by loadPage.
	 */
	@Override
	public void runTitleClickAction() {
		contextMFActivity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_STANDINGS);
	}

	@Override
	public void runSubtitleClickAction() {
		contextMFActivity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_STANDINGS);
	}

	/**
	 * Image clicks do nothing on this page.
	 */
	@Override
	public void runImageClickAction() {
		
	}

}
