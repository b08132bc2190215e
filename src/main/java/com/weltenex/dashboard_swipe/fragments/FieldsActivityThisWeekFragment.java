/*
 * Dashboard card that shows the user's bonus activity for the current week. onCreateView inflates
 * the circle-and-text layout, binds its views, writes the fixed heading and blanks the two detail
 * lines, then calls setTodaysActivity. That method asks the exercise content for the week's bonus
 * blocks, and its callback fills the circle, the progress arc and both detail lines. Tapping the
 * card opens the status screen on the bonus-point graph.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.maal_og_status.MinStatusActivity;
import com.selrolor.tools.NumberTools;

public class FieldsActivityThisWeekFragment extends ClickableDashFragment{
	
	private CircleTextView circleView;
	
	private TextView circletextText1, circletextText2, circletextText3;
	private ArcImageView arcImageView;
		
	MFActivity rootActivity;
	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");
	
	private void findViews(View rootView){
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		arcImageView = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) rootView.findViewById(R.id.circletext_text_3);
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try{
			// The application is looked up only when the base class did not receive it; any
			// exception from the lookup is ignored and leaves app as it was.
			if(app == null) app = (WelteNexApplication) getActivity().getApplication();
		} catch (Exception e){}

		
		// Inflated without attaching to the container, as onCreateView must return an unattached
		// view.
		outerLayout = (ViewGroup)
                inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		rootActivity = (MFActivity) getActivity();

		setTouchableView(outerLayout);
		findViews(outerLayout);
		
		circletextText1.setText(R.string.ugens_aktivitet);
		circletextText2.setText("");
		// The detail lines stay empty until the bonus callback fills them.
		circletextText3.setText("");
		
		setTodaysActivity();
		return outerLayout;
	}
	
	public FieldsActivityThisWeekFragment(WelteNexApplication app){
		super(app);
	}
	
	public FieldsActivityThisWeekFragment(){
	}
	
	private void setTodaysActivity(){
		//Retrieve this week's bonus points
		final int recomendedBonusPoints = 35;
		((MFActivity) rootActivity).app.content.din_dag.exercise.getBonusBlocksForWeek(
				getActivity(), 
				new ExerciseContent.GetBonusBlocksForDayCallback() {
					public void bonusBlocksForDayRetrieved(double bonusBlocks){
						
						circleView.setDisplayedData(oneDecimal.format(bonusBlocks), app.getString(R.string.week_activiy_bonus));
						
						// The arc shows progress toward the weekly target of 35 and is capped at
						// full; e.g. 7 blocks give 0.2, while 70 blocks give 2.0, shown as 1.
						float f = (float) (bonusBlocks/(float)recomendedBonusPoints);
						arcImageView.setPercent(f > 1 ? 1 : f);
						
						circletextText2.setText(oneDecimal.format(bonusBlocks) + " " + app.getString(R.string.act_bonus));
						// The kcal value is truncated to an int; e.g. 7 blocks give 7 / 4.184 *
						// 250 = 418.26, shown as 418.
						int kcals = (int)(bonusBlocks/4.184*250);
						circletextText3.setText(getString(R.string._s_kcal_, NumberTools.round(kcals, 1)));
					}
				}
		);

	}

    @Override
    public void clickAction() {
        // The extra graphType tells the status screen to open on the bonus-point graph.
        rootActivity.startActivity(new Intent(rootActivity, MinStatusActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("graphType", MinStatusActivity.GraphType.BonusPoint.toString()));

    }
	
}
