/*
 * Dashboard tile for social groups: the main line summarises group counts, and a swipe-right panel
 * shows the user's own groups. Unlike the other tiles here, refresh never checks useDescription.
 * It always queries GroupsContent.getStatistics asynchronously and shows the description text only
 * when both totals it tests are zero. Clicking opens either the legacy groups screen or the posts
 * view, as SocialContent.useLegacyGroupsAndDebate() decides. txt must be created by populate
 * before refresh runs, while txtMyGroups is optional.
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
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem;
import com.weltenex.modules.social.SocialContent;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.ShadowHelper;
import com.selrolor.ui.UITools;

public class OldSocialGroupsDashboardItem extends OldDashboardItem {
	
	/**
	 * Id of the my-groups swipe panel; it is registered in the constructor and matched in
	 * populateSwipeView.
	 */
	private static final int SWIPE_VIEW_MY_GROUPS = 100;
	
	private MFTextView txt;
	private MFTextView txtMyGroups;
	
	public static final String CONFIG_USE_NEW_GROUPS_MODULE = "dashboard.old.items.socialgroups.use_new_groups_module"; 
	private boolean useNewGroupsModule() {
		return ApplicationConfiguration.getBoolean(CONFIG_USE_NEW_GROUPS_MODULE, true);
	}

	public OldSocialGroupsDashboardItem(OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
		super(activity, app, adapter);
		this.setTitle(R.string.dashboard_social_groups_title);
		this.setIconRes(R.drawable.old_dash_social_groups);
		this.addSwipeRightView(SWIPE_VIEW_MY_GROUPS);
	}
	
	@Override
	public Type getType() {
		return Type.SOCIAL_GROUPS;
	}

	@Override
	public void click(int id) {
		// Click id 1000 is the only one handled, and the target screen is picked at click time, so
		// a change to the legacy setting takes effect on the next tap.
		if (id == 1000)
			activity.startActivityInNewTask(
					SocialContent.useLegacyGroupsAndDebate() ?
							MFMenuItems.SOCIAL_GROUPS :
							MFMenuItems.SOCIAL_VIEW_POSTS
							);
	}

	@Override
	public void populate(RelativeLayout content, LayoutInflater inflater) {
		txt = new MFTextView(activity);
		content.addView(txt);
	}

	@Override
	public View populateSwipeView(int id, ViewGroup parent, LayoutInflater inflater) {
		if (id == SWIPE_VIEW_MY_GROUPS) {
			// This is built the same way as the challenges summary: a plain text view with 15 dp
			// left padding and 20 dip text, wrapped in the shadow.
			txtMyGroups = new MFTextView(activity);
			txtMyGroups.setGravity(Gravity.CENTER_VERTICAL);
			txtMyGroups.setPadding((int)UITools.DpToPixelsScreenSize(activity, 15), 0, 0, 0);
			txtMyGroups.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			return ShadowHelper.applyShadow(
					txtMyGroups,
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
		app.content.social.groups.getStatistics(activity, new GroupsContent.GetStatisticsCallback() {
			@Override
			public void statisticsRetrieved(int totalGroupsGroupCount, int numMyGroups,
					int numMyGroupsNonMyMembers) {
				// Both totals zero shows the description, in colleague wording when
				// app.hasColleagues(). A total of zero with own groups present shows the no-groups
				// text. Otherwise the plural format is used, so a totalGroupsGroupCount of 4 picks
				// the plural form for 4 and prints 4.
				if (totalGroupsGroupCount == 0 && numMyGroups == 0) // none at all
					setSpannableColorString(txt, "|",
							app.hasColleagues() ?
									R.string.dashboard_social_groups_description_colleague :
									R.string.dashboard_social_groups_description);
				else if (totalGroupsGroupCount == 0)
					setSpannableColorString(txt, "|", R.string.dashboard_social_groups_no_groups);
				else
					setSpannableColorPluralString(txt, "|", totalGroupsGroupCount, R.plurals.dashboard_social_groups_text_format, totalGroupsGroupCount);

				// This is filled only once populateSwipeView has created the panel; numMyGroups
				// and numMyGroupsNonMyMembers go into the two format slots.
				if (txtMyGroups != null)
					setSpannableColorString(txtMyGroups, "|", R.string.dashboard_social_groups_my_groups_format, numMyGroups, numMyGroupsNonMyMembers);
					
				callback.refreshed();
			}
		});
	}
	
}
