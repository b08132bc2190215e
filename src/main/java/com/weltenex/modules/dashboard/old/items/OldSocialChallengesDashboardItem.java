/*
 * Dashboard tile for social challenges: the main line summarises new challenges, and a swipe-right
 * panel shows the received and sent totals. populate creates txt and populateSwipeView creates
 * txtSummary; refresh writes to both but guards only txtSummary, so populate must run before
 * refresh. In description mode the text depends on whether the user has colleagues. Otherwise the
 * counts come asynchronously from ChallengesContent.getStatistics, and each path ends in
 * callback.refreshed().
 */
package com.weltenex.modules.dashboard.old.items;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.ShadowHelper;
import com.selrolor.ui.UITools;

public class OldSocialChallengesDashboardItem extends OldDashboardItem {

	/**
	 * Id of the summary swipe panel; it is registered in the constructor and matched in
	 * populateSwipeView.
	 */
	private static final int SWIPE_VIEW_SUMMARY = 1;
	
	private MFTextView txt;
	private MFTextView txtSummary;

	public OldSocialChallengesDashboardItem(OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
		super(activity, app, adapter);
		this.setTitle(R.string.dashboard_social_challenge_title);
		this.setIconRes(R.drawable.old_dash_social_challenge);
		this.addSwipeRightView(SWIPE_VIEW_SUMMARY);
	}
	
	@Override
	public Type getType() {
		return Type.SOCIAL_CHALLENGES;
	}

	@Override
	public void click(int id) {
		// Click id 1000 opens the challenges screen; other ids do nothing.
		if (id == 1000)
			activity.startActivityInNewTask(MFMenuItems.SOCIAL_CHALLENGES);
	}

	@Override
	public void populate(RelativeLayout content, LayoutInflater inflater) {
		txt = new MFTextView(activity);
		content.addView(txt);
	}

	@Override
	public View populateSwipeView(int id, ViewGroup parent, LayoutInflater inflater) {
		if (id == SWIPE_VIEW_SUMMARY) {
			// The summary panel is a plain text view built in code, with 15 dp left padding and 20
			// dip text, then wrapped with the dashboard shadow.
			txtSummary = new MFTextView(activity);
			txtSummary.setGravity(Gravity.CENTER_VERTICAL);
			txtSummary.setPadding((int)UITools.DpToPixelsScreenSize(activity, 15), 0, 0, 0);
			txtSummary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			return ShadowHelper.applyShadow(
					txtSummary,
					R.dimen.dashboard_item_shadow,
					R.dimen.dashboard_item_shadow,
					0,
					R.dimen.dashboard_item_shadow
					);
		} else {
			return super.populateSwipeView(id, parent, inflater);
		}		
	}

	@Override
	public void refresh(final RefreshDashboardItemCallback callback) {
		if (useDescription()) {
			setSpannableColorString(txt, "|",
					app.hasColleagues() ?
							R.string.dashboard_social_challenge_description_colleague
							: R.string.dashboard_social_challenge_description);
			callback.refreshed();
		} else {		
			app.content.social.challenges.getStatistics(activity, new ChallengesContent.GetStatisticsCallback() {
				@Override
				public void statisticsRetrieved(int totalReceivedChallegneCount, int totalSentChallegneCount, int numNewChallenges) {
					// Order matters, because having no challenges in either direction wins over
					// the new count. Received 2, sent 1 and new 0 gives the no-new-challenges
					// text, while received 3 and new 2 gives the plural format with 2.
					if (totalReceivedChallegneCount + totalSentChallegneCount == 0)
						setSpannableColorString(txt, "|", R.string.dashboard_social_challenge_no_challenges);
					else if (numNewChallenges == 0)
						setSpannableColorString(txt, "|", R.string.dashboard_social_challenge_no_new_challenges);
					else
						setSpannableColorPluralString(txt, "|", numNewChallenges, R.plurals.dashboard_social_challenge_new_challenges_format, numNewChallenges);
					
					// txtSummary exists only after the swipe panel has been built; until then the
					// totals are not shown.
					if (txtSummary != null)
						setSpannableColorString(txtSummary, "|", R.string.dashboard_social_challenge_received_sent_format, totalReceivedChallegneCount, totalSentChallegneCount);
					
					// Each branch above falls through to this single completion call.
					callback.refreshed();
				}
			});
		}
	}
	
}
