/*
 * Dashboard tile for news. populate inflates the news layout and finds a title view and a
 * timestamp view. refresh fetches news statistics and shows either an empty-state text or the
 * latest item's title with a relative timestamp. refresh relies on populate having run first,
 * since it writes into the views found there.
 */
package com.weltenex.modules.dashboard.old.items;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem;
import com.weltenex.modules.social.SocialContent;
import com.weltenex.ui.MFTextView;

import org.joda.time.DateTime;

public class OldNewsDashboardItem extends OldDashboardItem
{
	// Views
    private MFTextView txtTitle;
    private MFTextView txtTimestamp;
	
	public OldNewsDashboardItem(OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter)
	{
		super(activity, app, adapter);
		setTitle(R.string.dashboard_news_title);
		setIconRes(R.drawable.old_dash_news);
	}
	
	@Override
	protected void refresh(final RefreshDashboardItemCallback callback)
	{
		app.content.social.getNewsStatisticsForDashboard(activity, new SocialContent.GetNewsStatisticsForDashboardCallback() {
			
			@Override
			public void newsStatisticsReceived(int totalNews, String latestNewsTitle, DateTime latestNewsTimestamp)
			{
				// With no news only the title text changes. The timestamp view is left with
				// whatever text it already had.
				if(totalNews == 0)
					txtTitle.setText(R.string.dashboard_news_empty);
				else
				{
					txtTitle.setText(latestNewsTitle);
					// The timestamp is passed as epoch milliseconds to build a relative time
					// string. It is dereferenced only in this branch, where totalNews is above 0.
					txtTimestamp.setText(app.content.getRelativeServerTimestampString(latestNewsTimestamp.getMillis()));
				}

				callback.refreshed();
			}
		});
	}

	@Override
	public void populate(RelativeLayout layout, LayoutInflater inflater)
	{
		// With attachToRoot true the news views are attached to layout, and the returned view is
		// that same container, which findViews then searches.
		View rootView = inflater.inflate(R.layout.old_dashboard_news, layout, true);
		findViews(rootView);
	}
	
	@Override
	protected void click(int id)
	{
		// Any click id opens the news screen, unlike the other tiles, which react only to id 1000.
		activity.startActivityInNewTask(MFMenuItems.SOCIAL_NEWS);
	}
	
	@Override
	public Type getType()
	{
		return Type.NEWS;
	}
	
	/**
	 * Kept apart from populate; both fields must be set before refresh runs.
	 */
	private void findViews(View rootView)
	{
        txtTitle = (MFTextView)rootView.findViewById(R.id.txtTitle);
        txtTimestamp = (MFTextView)rootView.findViewById(R.id.txtTimestamp);
	}
}
