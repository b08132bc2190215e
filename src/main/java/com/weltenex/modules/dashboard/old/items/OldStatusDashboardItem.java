/*
 * Dashboard tile for the MaalOgStatus content, whose text tells how long ago a value was last
 * registered. Description mode shows fixed text; otherwise MaalOgStatusContent supplies the latest
 * timestamp asynchronously, and either branch finishes with callback.refreshed(). populate must
 * run first, because refresh writes into txt.
 */
package com.weltenex.modules.dashboard.old.items;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem;
import com.weltenex.modules.maal_og_status.MaalOgStatusContent;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;
import com.selrolor.tools.StringTools;

public class OldStatusDashboardItem extends OldDashboardItem {
	
	private MFTextView txt;

	public OldStatusDashboardItem(OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
		super(activity, app, adapter);
		this.setTitle(R.string.dashboard_status_title);
		this.setIconRes(R.drawable.old_dash_status);
	}
	
	@Override
	public Type getType() {
		return Type.STATUS;
	}

	@Override
	public void click(int id) {
		// Click id 1000 opens the my-status screen; other ids are ignored.
		if (id == 1000)
			activity.startActivityInNewTask(MFMenuItems.STATUS_MY_STATUS);
	}
	
	@Override
	public void populate(RelativeLayout content, LayoutInflater inflater) {
		txt = new MFTextView(activity);
		content.addView(txt);
	}

	@Override
	public void refresh(final RefreshDashboardItemCallback callback) {
		if (useDescription()) {
			setSpannableColorString(txt, "|", R.string.dashboard_status_description);
			callback.refreshed();
		} else {
			app.content.maal_og_status.getLatestRegisteredValueTimestamp(activity, new MaalOgStatusContent.GetLatestRegisteredValueTimestampCallback() {
				@Override
				public void latestRegisteredValueTimestamp(long timestamp) {
					if (timestamp == 0) { // none at all
						// With no registered value, the tile falls back to the same description
						// text used in description mode.
						setSpannableColorString(txt, "|", R.string.dashboard_status_description);
					} else {
						// The relative timespan is computed from the stored millis and passed
						// through StringTools.uncapitalize before it fills the last-updated
						// format.
						String timespan = DateTools.getRelativeTimespanString(timestamp).toString();
						timespan = StringTools.uncapitalize(timespan);
						setSpannableColorString(txt, "|", R.string.dashboard_status_last_updated_format, timespan);
					}
					callback.refreshed();
				}
			});
		}
	}
}
