/*
 * Dashboard page that shows how many diet fields remain today, how many have been eaten with their
 * energy in kcal, and an arc for the consumed share. onCreateView inflates the circle layout,
 * finds the views and may swap the three text lines for a single headline. It then asks the diet
 * content for today's totals from Copenhagen midnight, and the callback fills the circle, arc and
 * texts. clickAction opens the diet menu entry in a new task.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.selrolor.tools.DateTools;
import com.selrolor.tools.NumberTools;

public class RemainingDietFieldsFragment extends ClickableDashFragment {
	static int fieldsNum = -1; 
	static int maxFields = -1;
	static int kcals = -1;
	
	private CircleTextView circleView;
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;
	private ArcImageView percentageBar;
	private TextView innerHeadline;
	/**
	 * When true, the three text lines are hidden in favour of the inner headline, and the circle
	 * subtitle uses the longer fields label.
	 */
	boolean showAlternativeLayout = false;


	final int subText = R.string.fields;
	final int introTopText = R.string.du_kan_spise;

	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");


	public RemainingDietFieldsFragment(WelteNexApplication app) {
		super(app);
	}
	
	/**
	 * Only records the layout choice.
	 */
	public RemainingDietFieldsFragment(WelteNexApplication app, boolean useAlternativeLayout) {
		showAlternativeLayout = useAlternativeLayout;
	}
	
	public RemainingDietFieldsFragment() {
		//App is null - hopefully it gets repaired later on (for example: after rotate) by onCreateView
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception ex) {
			
		}
		
	}

	MFActivity rootActivity;
	private void findViews(View rootView) {
		innerHeadline = (TextView) rootView.findViewById(R.id.inner_headline);
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) rootView.findViewById(R.id.circletext_text_3);
		
		percentageBar = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception ex) {

		}

		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		rootActivity = (MFActivity) getActivity();
		super.setTouchableView(outerLayout);
		findViews(outerLayout);
		
		// The text lines are hidden but still written by the callback later, so they must still
		// exist in the layout.
		if (showAlternativeLayout) {
			circletextText1.setVisibility(View.GONE);
			circletextText2.setVisibility(View.GONE);
			circletextText3.setVisibility(View.GONE);
			innerHeadline.setVisibility(View.VISIBLE);
			innerHeadline.setText(introTopText);
		}
		circletextText1.setText(R.string.du_har_spist);
		
		getFieldsNumAndMaxFields();
		return outerLayout;
	}


	/**
	 * Fetches today's totals asynchronously; every view update happens inside the callback and
	 * relies on the views found in onCreateView.
	 */
	private void getFieldsNumAndMaxFields() {
		((MFActivity) rootActivity).app.content.din_dag.kost.getFieldsForDay(rootActivity, DateTools.midnightTodayCopenhagen().getMillis(), new KostContent.GetFieldsForDayCallback() {

			@Override
			public void fieldsForDayRetrieved(int totalFields, double fieldsRemaining, double fieldsConsumed, double blueConsumed, double redConsumed, double purpleConsumed, double yellowConsumed, double greenConsumed,
					int maxBlueConsumedForDay, int maxMedConsumedForDay) {
				// Eating past the limit gives a negative remainder, which is clamped so the circle
				// shows 0 instead of a minus value.
				if (fieldsRemaining < 0) {
					fieldsRemaining = 0;
				}
				
				circleView.setDisplayedData(oneDecimal.format(fieldsRemaining), 
						showAlternativeLayout ? getActivity().getString(subText) : getActivity().getString(R.string.field_left_short));
				
				percentageBar.setRedRoundtripEnabled(true);
				
				// The remaining terms cancel, so this is consumed divided by total: 5 of 20 fields
				// gives 0.25.
				float consumedPercent =(float)(fieldsRemaining + fieldsConsumed - (float)(fieldsRemaining))/(float)totalFields;
				// Any share above 100% is replaced by 2, e.g. 25 of 20 fields (1.25) becomes 2
				// before it reaches the arc.
				if (consumedPercent > 1f) {
					consumedPercent = 2f;
				}

				percentageBar.setPercent(consumedPercent);


				circletextText2.setText(oneDecimal.format(fieldsConsumed) + " " + getActivity().getString(R.string.felter));
				
				// Fields are turned into kcal by dividing by 4.184 and multiplying by 250: 8.368
				// fields gives 2 × 250 = 500. The int cast truncates the value before
				// NumberTools.round is applied.
				final double ONE_FIELD = 4.184;
				final double KCAL_ONE_FIELD = 250;
				
				int kcal = NumberTools.round((int) (fieldsConsumed / ONE_FIELD * KCAL_ONE_FIELD), 1);

				circletextText3.setText(getString(R.string._s_kcal_, kcal));

			}

		});
	}



	@Override
	public void clickAction() {
		// Opens the diet section through its menu item constant.
		rootActivity.startActivityInNewTask(MFMenuItems.DINDAG_KOST);
	}

}
