/*
 * Dashboard tile for wellbeing that tells whether the user has registered any wellbeing value
 * today. Outside description mode it needs the current login profile, whose wellbeing details list
 * the value ids to look for. WellbeingContent supplies today's values asynchronously as a map
 * keyed by value id. Every path ends in callback.refreshed(), and txt from populate must exist
 * before refresh.
 */
package com.weltenex.modules.dashboard.old.items;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem;
import com.weltenex.ui.MFTextView;

import java.util.Map;

public class OldWellbeingDashboardItem extends OldDashboardItem {

	private MFTextView txt;

	public OldWellbeingDashboardItem(OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
		super(activity, app, adapter);
		this.setTitle(R.string.dashboard_wellbeing_title);
		this.setIconRes(R.drawable.old_dash_wellbeing);
	}
	
	@Override
	public Type getType() {
		return Type.WELLBEING;
	}

	@Override
	public void click(int id) {
		// Click id 1000 opens the wellbeing screen; other ids are ignored.
		if (id == 1000)
			activity.startActivityInNewTask(MFMenuItems.DINDAG_VELVAERE);
	}

	@Override
	public void populate(RelativeLayout content, LayoutInflater inflater) {
		txt = new MFTextView(activity);
		content.addView(txt);
	}

	@Override
	public void refresh(final RefreshDashboardItemCallback callback) {
		if (useDescription()) {
			setSpannableColorString(txt, "|", R.string.dashboard_wellbeing_description);
			callback.refreshed();
		} else {
			final LoginProfile profile = app.profileManager.getCurrentLoginProfile();
			if (profile == null) {
				// Without a profile there is nothing to check, so the error text is set directly,
				// without the spannable colouring used elsewhere.
				txt.setText(R.string.dashboard_item_error_text);
				callback.refreshed();
			} else {
				// The details are read once before the request and captured as final for use in
				// the callback.
				final LoginProfile.WellbeingDetails[] details = profile.getWellbeingDetails();
				app.content.din_dag.wellbeing.getTodaysWellbeingValues(activity, new WellbeingContent.GetTodaysWellbeingValuesCallback() {
					@Override
					public void todaysWellbeingValuesRetrieved(Map<Integer, Integer> wellbeingValues) {
						boolean userHasRegisteredWellbeingToday = false;
						// The flag becomes true as soon as one detail's valueId is a key in
						// today's map, as with details for ids 3 and 7 and a map holding only 7.
						// An empty details array leaves it false.
						for (LoginProfile.WellbeingDetails detail : details) {
							if (wellbeingValues.containsKey(detail.valueId)) {
								userHasRegisteredWellbeingToday = true;
								break;
							}
						}
						setSpannableColorString(txt, "|",
								userHasRegisteredWellbeingToday ?
										R.string.dashboard_wellbeing_data_registered_for_today :
										R.string.dashboard_wellbeing_data_not_registered_for_today);
						callback.refreshed();
					}
				});
			}


		}
	}

	
	
}
