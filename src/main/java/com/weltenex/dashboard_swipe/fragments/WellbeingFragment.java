/*
 * Dashboard tile that picks one of two circle layouts, fills it with placeholder text, then
 * asynchronously averages the current login profile's wellbeing values and shows the result as
 * text and as an arc fill. onCreateView inflates the layout, findViews binds the views, and
 * getFieldsNumAndMaxFields requests the values; its callback writes into those bound views.
 * clickAction relies on rootActivity, which onCreateView stores.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.resources.ConfigurationManager;

import java.util.Map;

/** Dashboard element showing the average of the latest wellbeing values */
public class WellbeingFragment extends ClickableDashFragment {

	private ArcImageView percentageBar;
	private CircleTextView circleView;
	
	private TextView innerHeadline;
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;

	/**
	 * When true, the circle-text layout is used regardless of body age, and the headline replaces
	 * the three text lines.
	 */
	boolean showAlternativeLayout = false;

	
	

	
	static int kcals = -1;
	static int maxFields = -1;
	static int fieldsNum = -1;

	
	MFActivity rootActivity;

	final int subText = R.string.fields;
	final int introTopText = R.string.du_kan_spise;

	/**
	 * Defaults to hiding the third line; when false, that line shows the short average label.
	 */
	public boolean hideCircleText3 = true; 
	
	public WellbeingFragment() {
		
	}
	public WellbeingFragment(WelteNexApplication app) {
		super(app);
		
	}


	/**
	 * The app is not passed to super here, so onCreateView takes it from the activity's
	 * Application.
	 */
	public WellbeingFragment(WelteNexApplication app, boolean showAlternativeLayout) {
		this.showAlternativeLayout = showAlternativeLayout;		
	}
	
	

	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");
	
	
	/**
	 * circletextText3 is null-checked later, so a layout may lack that view.
	 */
	private void findViews(View outerLayout2) {
		innerHeadline = (TextView) outerLayout2.findViewById(R.id.inner_headline);
		circleView = (CircleTextView) outerLayout2.findViewById(R.id.circle_view);
		circletextText1 = (TextView) outerLayout2.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) outerLayout2.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) outerLayout2.findViewById(R.id.circletext_text_3);
		percentageBar = (ArcImageView) outerLayout2.findViewById(R.id.circle_percent_view);
	}
	
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Any exception is swallowed, so app can remain null if no activity is attached.
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();				
			}		
		} catch (Exception e) {}
		

		boolean hideBodyAge = false;

		// Body age counts as hidden when the configuration flag is set or the menu has no body-age
		// item.
		if (ConfigurationManager.hideBodyage || ApplicationConfiguration.getMenuItemFromNameRes(R.string.menu_tests_bodyage, app) == null) {
			hideBodyAge = true;
		}
		
		
		if (showAlternativeLayout) {
			outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		} else {
			if (hideBodyAge) {
				outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_larger_circle, container, false);			
			} else {
				outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);			
			}
		}
		


		// Stored for clickAction.
		rootActivity = (MFActivity) getActivity();
		setTouchableView(outerLayout);
		findViews(outerLayout);
		

		if (showAlternativeLayout) {
			circletextText1.setVisibility(View.GONE);
			circletextText2.setVisibility(View.GONE);
			circletextText3.setVisibility(View.GONE);
			innerHeadline.setVisibility(View.VISIBLE);
			innerHeadline.setText(R.string.dashboard_wellbeing_title);
		}
		
		
		circletextText1.setText(R.string.mit_velv_re);
		circletextText2.setText("-");
				
		if (circletextText3 != null && hideCircleText3) {
			circletextText3.setVisibility(View.GONE);			
		} else if (circletextText3 != null) {
			circletextText3.setText(R.string.average_short);			
		}
		
		// Runs after findViews because the callback writes into the bound views.
		getFieldsNumAndMaxFields();
		
		return outerLayout;
		
	}
	
	private void getFieldsNumAndMaxFields() {

		// Without a profile nothing is requested, and the tile keeps its "-" placeholder.
		final LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		if(profile!=null)
		{
			final LoginProfile.WellbeingDetails[] details = profile.getWellbeingDetails();
			
			app.content.din_dag.wellbeing.getLatestWellbeingValues(app, new WellbeingContent.GetLatestWellbeingValuesCallback() {
				@Override
				public void latestWellbeingValuesRetrieved(Map<Integer, Integer> values) {
					if(details!=null&&values!=null)
					{
						try {
							double temp = 0;
							int temp2 = 0;
							// Only details whose valueId is a key in the map are averaged. For
							// example, ids 1, 2, 3 with values {1:4, 3:2} give 6/2 = 3.
							for(int i=0;i<details.length;i++)
							{
								if(values.containsKey(details[i].valueId))
								{
									temp+=values.get(details[i].valueId);
									temp2++;
								}
							}
							
							// When no id matches, temp2 is 0 and 0.0/0 is NaN; both spellings of
							// it are turned into "-".
							String ret = oneDecimal.format((double)temp/temp2);
							if(ret.equals("Nan") || ret.equals("NaN"))
							{
								ret = "-";
							}
							circleView.setDisplayedData(ret, app.getString(R.string.average_short));
							circletextText2.setText(ret);
							// Commas become dots so locale-formatted output parses, and dividing
							// by 5 gives the arc fraction (3 → 0.6). For "-", parseFloat throws
							// and the catch skips only the arc update, because the circle and text
							// are already set.
							percentageBar.setPercent(Float.parseFloat(ret.replace(",","."))/5);
						} catch (Exception e) {}
					}
					else
					{
						// Null details or values show a dash with an empty label.
						circleView.setDisplayedData("-", "");
					}
					
				}
			});
		}
		
		
	    
	}

	
	
	@Override
	public void clickAction() { 
		// Opens the wellbeing menu item in a new task through the activity stored in onCreateView.
		rootActivity.startActivityInNewTask(MFMenuItems.DINDAG_VELVAERE);
	}

	
	
	
}
