/*
 * Shows a dashboard tile with the kilograms lost towards the profile's desired weight, or the
 * current weight when no goal is set. onCreateView inflates the circle-text layout, binds its
 * views and calls getWeightLoss, which reads the current login profile. With a goal, the tile
 * first shows zero progress and then asks the measurements content for the last entered values. In
 * that callback it replaces the figures with start weight minus latest weight and fills the arc in
 * proportion to the planned loss. A tap opens the weight-measurements menu entry in a new task, or
 * shows a toast if that fails.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.content.MeasurementsContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;

/** Dashboard element showing the weight lost towards the weight goal */
public class WeightLostFragment extends ClickableDashFragment {

	private ArcImageView arcImageView;
	private CircleTextView circleView;
	
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;
	
	MFActivity rootActivity;

	/**
	 * The "#.#" pattern is used for each kilogram figure shown on the tile.
	 */
	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");
	
	/** Constructor */
	public WeightLostFragment() {
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();				
			}		
		} catch (Exception e) {}
		
	}
	public WeightLostFragment(WelteNexApplication app ) {
		super(app);		
	}
	
	
	

	private void findViews(View outerLayout2) {
		circleView = (CircleTextView) outerLayout2.findViewById(R.id.circle_view);
		arcImageView = (ArcImageView) outerLayout2.findViewById(R.id.circle_percent_view);

		circletextText1 = (TextView) outerLayout2.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) outerLayout2.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) outerLayout2.findViewById(R.id.circletext_text_3);
	}
	
	
	

	/** Initialize graphics */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the no-argument constructor was used, app is taken from the hosting activity; any
		// exception is swallowed and app stays as it was.
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();				
			}		
		} catch (Exception e) {}
		

		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);


		rootActivity = (MFActivity) getActivity();
		setTouchableView(outerLayout);
		findViews(outerLayout);
		
		// Default heading; getWeightLoss switches it to the current-weight heading when the
		// profile has no desired weight.
		circletextText1.setText(R.string.du_har_tabt);
		
		
		getWeightLoss();
		
		
		
		return outerLayout;
		
	}
	
	private void getWeightLoss()
	{

		LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		// A missing profile is only logged, so the tile keeps the layout's own texts below the
		// heading.
		if(profile==null)
		{
			Log.i("", "PROFILE IS NULL");
		}
		else
		{
			Log.i("", "profile.timestamp_modified_weight_lost: "+profile.timestamp_modified_weight_lost);
			Log.i("", "Calculating weightloss");
		
			// Without a goal the tile shows the stored profile weight in both the circle and the
			// text, and the arc is left untouched.
			if(profile.desiredWeight == null)
			{
				Log.i("", "desired weightloss is null");
				circleView.setDisplayedData(oneDecimal.format(profile.weight), getActivity().getString(R.string.kg));
				circletextText1.setText(R.string.din_v_gt);
				circletextText2.setText(oneDecimal.format(profile.weight)+" "+getActivity().getString(R.string.kg));
				circletextText3.setText(R.string._intet_m_l_);
			}
			else
			{
				Log.i("", "desired weightloss will be set");
				circletextText3.setText(R.string.m_l_);
				// Zero progress is displayed until the asynchronous measurements callback supplies
				// the latest weight.
				double current = 0;
				circleView.setDisplayedData(oneDecimal.format(current), getActivity().getString(R.string.kg));

				float percent = 0;
				if(percent>1)
				{
					percent = 1;
				}
				arcImageView.setPercent(percent);

				circletextText2.setText(oneDecimal.format(current)+getActivity().getString(R.string._kg));
				circletextText3.setText(getActivity().getString(R.string.m_l_)+oneDecimal.format(profile.desiredWeight)+getActivity().getString(R.string._kg));

				
				// The callback may arrive after this method returns; of all the values it
				// receives, only weight is used.
				app.content.measurements.getLastEnteredValues(rootActivity, new MeasurementsContent.GetLastEnteredValuesCallback() { 
					@Override
					public void lastEnteredValuesRetrieved(Double weight, Double waist, Double hip, Double systoliskBlodtryk, Double diastoliskBlodtryk, Double fedtProcent, Double blodSukker, Double kondital, Double totalKolesterol, Double hDLKolesterol, Double lDLKolesterol, Double triglycerid, Double sundhedspoint) {
						try {
							Log.i("", "setting desired weightloss");
							// Worked example: start 90, latest 85 and desired 80 give current 5
							// and percent 5 / (90 - 80) = 0.5. Losing more than planned is clamped
							// to 1, and a weight gain gives a negative current and percent. A null
							// weight throws a NullPointerException on unboxing, which the catch
							// below handles.
							double current = profile.weight_loss_start_weight-weight;
							circleView.setDisplayedData(oneDecimal.format(current), getActivity().getString(R.string.kg));
							float percent = (float)(1.0*(current)/(profile.weight_loss_start_weight-profile.desiredWeight));
							if(percent>1)
							{
								percent = 1;
							}
							arcImageView.setPercent(percent);
							
							
							circletextText2.setText(oneDecimal.format(current)+getActivity().getString(R.string._kg));
						}
						catch (Exception e) {
							// The failure is logged and the same update is tried once more; an
							// exception in that retry is only logged.
							try {
								Log.e("", "", e);
								if(profile!=null)
								{
									
									double current = profile.weight_loss_start_weight-weight;
									circleView.setDisplayedData(oneDecimal.format(current), getActivity().getString(R.string.kg));
	
									float percent = (float)(1.0*(current)/(profile.weight_loss_start_weight-profile.desiredWeight));
									if(percent>1)
									{
										percent = 1;
									}
									arcImageView.setPercent(percent);
	
									circletextText2.setText(oneDecimal.format(current)+getActivity().getString(R.string._kg));
								}
							} catch (Exception e2) {
								Log.e("","",e);
							}
						}
					}
				});
			}

		}
	}
	
	
	

	
	
	/** Open the weight measurements activity on click */
	@Override
	public void clickAction() {
		try {
			// Looks up the sliding-menu entry by its string resource; any exception, such as a
			// missing entry, shows a short toast and is logged.
			rootActivity.startActivityInNewTask(rootActivity.mSlidingMenu.findMenuItem(R.string.menu_status_weight_measurements));
		} catch (Exception e) {			
			Toast.makeText(rootActivity, "Module missing in emnu - and here", Toast.LENGTH_SHORT).show();
			Log.e("", "", e);
		}
	}
	
}
