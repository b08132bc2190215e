/*
 * Fills one dashboard page from the smoking-status plan. onCreateView inflates the larger-circle
 * layout, binds its four views through findViews and sets placeholder texts. When a status was
 * supplied, setupData then overwrites them according to status.status. setupData either counts
 * down while the target day is still ahead or counts up once it is reached or passed, and sets the
 * arc percentage, the circle's number and unit, and the two caption lines to match. A tap goes
 * through clickAction to StatusActivity, using the activity captured in onCreateView.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.rygestop.RygestopContent;
import com.weltenex.modules.rygestop.StatusActivity;
import com.selrolor.tools.DateTools;

import org.joda.time.Days;

/**
 * The lint check is silenced because of the constructor that takes arguments; Android recreates
 * fragments only through the empty constructor, and that one leaves status null.
 */
@SuppressLint("ValidFragment")
public class SmokestopCutDownQuittingFragment extends SmokestopFragment {

    public SmokestopCutDownQuittingFragment() {}

    public SmokestopCutDownQuittingFragment(WelteNexApplication app, RygestopContent.SmokingStatus status) {
        super(app, status);
    }

    private ArcImageView arcImageView;
	private CircleTextView circleView;
	private TextView circletextText1, circletextText2;

	/**
	 * Must run right after inflation; the ids belong to fragment_dash_larger_circle, and setupData
	 * writes to these fields.
	 */
	private void findViews(View rootView) {
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		arcImageView = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
	}

	/**
	 * Set in onCreateView and read by clickAction, so a tap relies on onCreateView having run
	 * first.
	 */
	MFActivity rootActivity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_larger_circle, container, false);
		findViews(outerLayout);
		setTouchableView(outerLayout);

		rootActivity = (MFActivity) getActivity();

		// These placeholders stay visible when status is null or its value is none of 0, 1 or 2,
		// because the switch in setupData has no default.
		circletextText1.setText(R.string.cigaretter_r_get_i_dag);
		circletextText2.setText("-");
		
		if (status != null) {
			setupData();
		}
		
		return outerLayout;
	}

	/**
	 * Precondition: status is non-null and findViews has run. Within each case, both branches
	 * compute the same day count and differ only in the arc value and the caption strings.
	 */
	private void setupData() {

		boolean future = false;

		switch (status.status) {
		case 2: // quitting
			// future is true only when the target day lies after today's midnight in Copenhagen,
			// so a target equal to that midnight takes the elapsed branch.
			future=DateTools.midnightTodayCopenhagen().getMillis() < status.timestampDay;
			// Whole days between the target day and today's midnight, made positive so that ahead
			// and behind read alike. For example, a target three days ahead gives daysBetween -3,
			// which is shown as 3.
			int amountDays=Math.abs(Days.daysBetween(DateTools.millisCopenhagen(status.timestampDay), DateTools.midnightTodayCopenhagen()).getDays());
			if(future)
			{
				// Share of the span from the last modification to the target that has already
				// passed. Modified 10 days before the target with 4 days gone gives 0.4.
				arcImageView.setPercent((float) ((double)(System.currentTimeMillis()-status.timestampModified)/ (double)(status.timestampDay-status.timestampModified)));
				Log.i("", "now: "+System.currentTimeMillis() + " modified: "+status.timestampModified + " diff: "+(System.currentTimeMillis()-status.timestampModified));
				if(DateTools.midnightTodayCopenhagen().getMillis() == status.timestampDay)
					circleView.setDisplayedData(getActivity().getString(R.string.i_dag), "");
				// Only a count of exactly 1 takes the dag string; 0 and every larger count take
				// dage.
				if(amountDays==1)
					circleView.setDisplayedData(amountDays+"", getActivity().getString(R.string.dag));
				else
					circleView.setDisplayedData(amountDays+"", getActivity().getString(R.string.dage));
				circletextText1.setText(R.string.dit_rygestop_begynder_om);
				if(amountDays==1)
					circletextText2.setText(amountDays+" "+getActivity().getString(R.string.dag));
				else
					circletextText2.setText(amountDays+" "+getActivity().getString(R.string.dage));
			}
			else
				{
					// The target is reached or passed, so the arc is drawn full.
					arcImageView.setPercent(1);
					if(DateTools.midnightTodayCopenhagen().getMillis() == status.timestampDay)
						circleView.setDisplayedData(getActivity().getString(R.string.i_dag), "");
					if(amountDays==1)
						circleView.setDisplayedData(amountDays+"", getActivity().getString(R.string.dag));
					else
						circleView.setDisplayedData(amountDays+"", getActivity().getString(R.string.dage));
					circletextText1.setText(R.string.du_har_v_ret_r_gfri_i);
					if(amountDays==1)
						circletextText2.setText(amountDays+" "+getActivity().getString(R.string.dag));
					else
						circletextText2.setText(amountDays+" "+getActivity().getString(R.string.dage));
				

		}
			break;
		case 1: // cutting down
			// Same day arithmetic as the quitting case; only the caption strings differ.
			future=DateTools.midnightTodayCopenhagen().getMillis() < status.timestampDay;
			int amountDaysCuttingDown=Math.abs(Days.daysBetween(DateTools.millisCopenhagen(status.timestampDay), DateTools.midnightTodayCopenhagen()).getDays());
			if(future)
			{
				arcImageView.setPercent((float) ((double)(System.currentTimeMillis()-status.timestampModified)/ (double)(status.timestampDay-status.timestampModified)));
				if(DateTools.midnightTodayCopenhagen().getMillis() ==( status.timestampDay))
					circleView.setDisplayedData(getActivity().getString(R.string.i_dag), "");
				if(amountDaysCuttingDown==1)
					circleView.setDisplayedData(amountDaysCuttingDown+"", getActivity().getString(R.string.dag));
				else
					circleView.setDisplayedData(amountDaysCuttingDown+"", getActivity().getString(R.string.dage));
				circletextText1.setText(R.string.du_vil_sk_re_ned_fra_om);
				if(amountDaysCuttingDown==1)
					circletextText2.setText(amountDaysCuttingDown+" "+getActivity().getString(R.string.dag));
				else
					circletextText2.setText(amountDaysCuttingDown+" "+getActivity().getString(R.string.dage));
			}
			else
				{
					arcImageView.setPercent(1);
					if(DateTools.midnightTodayCopenhagen().getMillis() == status.timestampDay)
						circleView.setDisplayedData(getActivity().getString(R.string.i_dag), "");
					if(amountDaysCuttingDown==1)
						circleView.setDisplayedData(amountDaysCuttingDown+"", getActivity().getString(R.string.dag));
					else
						circleView.setDisplayedData(amountDaysCuttingDown+"", getActivity().getString(R.string.dage));
					circletextText1.setText(R.string.du_har_sk_ret_ned_i);
					if(amountDaysCuttingDown==1)
						circletextText2.setText(amountDaysCuttingDown+" "+getActivity().getString(R.string.dag));
					else
						circletextText2.setText(amountDaysCuttingDown+" "+getActivity().getString(R.string.dage));

		}
			break;
		case 0: // not decided yet
			// No plan chosen yet: the arc is empty, the circle shows a dash, and the second
			// caption is set to GONE so it takes no space.
			circleView.setDisplayedData("-", "");
			arcImageView.setPercent(0);
			circletextText1.setText(R.string.v_lg_om_du_vil_sk_re_ned_eller_stoppe_med_at_ryge_);
			circletextText2.setVisibility(View.GONE);
			break;
		}
	}
	
	@Override
	public void clickAction() {
		// Launched from the host activity, so no new-task flag is needed here.
		Intent paaVejIntent = new Intent(rootActivity, StatusActivity.class);
		rootActivity.startActivity(paaVejIntent);
	}

}
