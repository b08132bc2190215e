/*
 * Dashboard tile that shows goal counts. populate builds the views once. Each refresh then either
 * shows a description text, or asks the goals content for statistics asynchronously and fills a
 * three-row count table or a single fallback message. The free text and the table are shown one at
 * a time through setTableVisibility, and the title switches between a plain form and a counted
 * form. populate must run before refresh, because refresh writes into views that populate assigns.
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
import com.weltenex.modules.maal_og_status.MaalOgStatusContent;
import com.weltenex.ui.MFTextView;

public class OldGoalsDashboardItem extends OldDashboardItem
{
	// Views
    private RelativeLayout outerLayout;
    private MFTextView txtThisWeek;
    private MFTextView txtLabelThisWeek;
    private MFTextView txtInTwoWeeks;
    private MFTextView txtLabelInTwoWeeks;
    private MFTextView txtThisMonth;
    private MFTextView txtLabelThisMonth;
	/**
	 * Free-text line for the description and the no-goals message. It is built in code rather than
	 * found in the layout, and it is hidden whenever the table is shown.
	 */
	private MFTextView txt;
	
	public OldGoalsDashboardItem(OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter)
	{
		super(activity, app, adapter);
		setTitle(R.string.dashboard_goals_title);
		setIconRes(R.drawable.dash_maalsaetninger);
	}
	
	@Override
	public void refresh(final RefreshDashboardItemCallback callback)
	{
		// In description mode no statistics are fetched, so the callback fires at once, on the
		// calling path.
		if(useDescription())
		{
			setSpannableColorString(txt, "|", R.string.dashboard_goals_description);
			setTableVisibility(false);
			callback.refreshed();
		}
		else
		{
			app.content.maal_og_status.getGoalStatistics(activity, new MaalOgStatusContent.GetGoalStatisticsCallback() {
				
				@Override
				public void goalStatisticsRetrieved(int totalGoals, int thisWeek, int inTwoWeeks, int thisMonth)
				{
					// With zero goals the title goes back to its plain form, so a counted title
					// left by an earlier refresh does not remain.
					if(totalGoals == 0)
					{
						OldGoalsDashboardItem.this.setSpannableColorString(txt, "|", R.string.dashboard_goals_no_goals);
						OldGoalsDashboardItem.this.setTitle(R.string.dashboard_goals_title);
						setTableVisibility(false);
					}
					else
					{
						txtThisWeek.setText(Integer.toString(thisWeek));
						txtInTwoWeeks.setText(Integer.toString(inTwoWeeks));
						txtThisMonth.setText(Integer.toString(thisMonth));
						// The counted title takes the total: for example, totalGoals 7 fills 7
						// into the title format, while the three cells show the week, two-week and
						// month counts.
						OldGoalsDashboardItem.this.setTitle(R.string.dashboard_goals_title_format, totalGoals);
						setTableVisibility(true);
					}
					
					// Called in both branches, so the adapter is told the item has finished
					// refreshing whichever message was chosen.
					callback.refreshed();
				}
			});
		}
	}
	
	/**
	 * Shows either the six count and label views or txt, never both. GONE is used rather than
	 * INVISIBLE so hidden views take no layout space.
	 */
	private void setTableVisibility(boolean tableVisible)
	{
		txtThisWeek.setVisibility(tableVisible ? View.VISIBLE : View.GONE);
    	txtLabelThisWeek.setVisibility(tableVisible ? View.VISIBLE : View.GONE);
    	txtInTwoWeeks.setVisibility(tableVisible ? View.VISIBLE : View.GONE);
    	txtLabelInTwoWeeks.setVisibility(tableVisible ? View.VISIBLE : View.GONE);
    	txtThisMonth.setVisibility(tableVisible ? View.VISIBLE : View.GONE);
    	txtLabelThisMonth.setVisibility(tableVisible ? View.VISIBLE : View.GONE);
    	txt.setVisibility(tableVisible ? View.GONE : View.VISIBLE);
	}

	@Override
	public void populate(RelativeLayout layout, LayoutInflater inflater)
	{
		// With attachToRoot true, inflate returns the passed-in layout, so outerLayout is that
		// container and the lookups below search its newly attached children.
		outerLayout = (RelativeLayout)inflater.inflate(R.layout.old_dashboard_goals, layout, true);

        txtThisWeek = (MFTextView)outerLayout.findViewById(R.id.txtThisWeek);
        txtLabelThisWeek = (MFTextView)outerLayout.findViewById(R.id.txtLabelThisWeek);
        txtInTwoWeeks = (MFTextView)outerLayout.findViewById(R.id.txtInTwoWeeks);
        txtLabelInTwoWeeks = (MFTextView)outerLayout.findViewById(R.id.txtLabelInTwoWeeks);
        txtThisMonth = (MFTextView)outerLayout.findViewById(R.id.txtThisMonth);
        txtLabelThisMonth = (MFTextView)outerLayout.findViewById(R.id.txtLabelThisMonth);

        // txt is appended after the inflated content with no layout rules, so it sits at the
        // RelativeLayout's default position.
        txt = new MFTextView(activity);
        outerLayout.addView(txt);
	}
	
	@Override
	public void click(int id)
	{
		// Only id 1000 opens the goals status screen; any other id is ignored.
		if(id == 1000)
			activity.startActivityInNewTask(MFMenuItems.STATUS_GOALS);
	}
	
	@Override
	public Type getType()
	{
		return Type.GOALS;
	}
}
