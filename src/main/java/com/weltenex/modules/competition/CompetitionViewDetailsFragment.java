/*
 * Shows one competition's details. In onCreate it turns a competition id from the fragment
 * arguments into a competition, its type, and its start and end times. onCreateView binds the
 * layout's views, and onActivityCreated fills them. Title, text, prize and a state label come from
 * the competition's fields, a countdown sign shows the start or end time when that applies, and
 * the image loads asynchronously behind a progress bar. A missing or unknown id is only logged,
 * and the views are left as laid out.
 */
package com.weltenex.modules.competition;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.weltenex.R;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.AnalogCountdownSign2;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.joda.time.DateTime;

public class CompetitionViewDetailsFragment extends MFFragment {
	
	/**
	 * Argument key for the competition id, read as a long.
	 */
	public static final String EXTRA_COMPETITION_ID = "competition_id";

	private CompetitionContent.Competition mCompetition;
	private CompetitionContent.CompetitionType mCompetitionType;
	/**
	 * Both times are converted with DateTools.millisCopenhagen. mEndDate stays null when the
	 * competition has no end timestamp.
	 */
	private DateTime mStartDate, mEndDate;
	
	private ProgressBar progress;  
	private ImageView imgIcon;
	private MFTextView 
		txtLabelCompetitionState, 
		txtTitle, txtText, 
		txtHeaderPrize,
		txtPrize;
	private AnalogCountdownSign2 analogCountdownSign;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both failure paths only log and leave mCompetition null, which updateViews and
		// updateImage check before touching any view.
		if (!getArguments().containsKey(EXTRA_COMPETITION_ID)) {
			app.logError("CompetitionViewDetailsFragment.args has no key named %s", EXTRA_COMPETITION_ID);
		}
		else {
			long id = getArguments().getLong(EXTRA_COMPETITION_ID, -1);
			mCompetition = app.content.competition.getCompetitionFromId(activity,  id);
			if (mCompetition == null) {
				app.logError("CompetitionViewDetailsFragment: No competition with id %d", id);
			}
			else {
				mCompetitionType = mCompetition.getType(app);
				mStartDate = DateTools.millisCopenhagen(mCompetition.timestampStart);
				mEndDate = mCompetition.timestampEnd == null ? 
						null :
						DateTools.millisCopenhagen(mCompetition.timestampEnd);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_competition_view_details, null);
		findViews(rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		updateViews();
		updateImage();		
	}

	private void updateViews() {
		if (mCompetition == null) {
			return;
		}
		
		txtTitle.setText(mCompetition.title);
		txtText.setText(mCompetition.text);
		
		// The prize heading and value are hidden or shown together, so an empty or null prize
		// leaves no lone heading.
		txtHeaderPrize.setVisibility(TextUtils.isEmpty(mCompetition.prize) ? View.GONE : View.VISIBLE);
		txtPrize.setVisibility(TextUtils.isEmpty(mCompetition.prize) ? View.GONE : View.VISIBLE);
		txtPrize.setText(mCompetition.prize);
		
		// The checks run in order, so "not started" wins over "closed," and only a started, open
		// competition reaches the running branches. For example, with started true, closed false
		// and valueEnd 500, the label shows the type's value label, 500 and the unit, and the
		// countdown is hidden.
		if (!mCompetition.started) {
			txtLabelCompetitionState.setText(
					R.string.competition_view_details_state_starting_in);
			analogCountdownSign.setVisibility(View.VISIBLE);
			analogCountdownSign.setTime(mStartDate);
		}
		else if (mCompetition.closed) {
			txtLabelCompetitionState.setText(R.string.competition_view_details_state_closed);
			analogCountdownSign.setVisibility(View.GONE);
		}
		else {
			if (mCompetition.valueEnd != null) {
				// valueEnd is cut to an int before it goes into the format string.
				txtLabelCompetitionState.setText(
						getString(R.string.competition_view_details_state_running_with_end_value_format,
								mCompetitionType.valueLabel,
								mCompetition.valueEnd.intValue(),
								mCompetitionType.valueUnit));
				analogCountdownSign.setVisibility(View.GONE);
			}
			else {
				txtLabelCompetitionState.setText(
						R.string.competition_view_details_state_running_with_end_time);
				analogCountdownSign.setVisibility(View.VISIBLE);
				analogCountdownSign.setTime(mEndDate);
			}
		}
	}
	
	private void updateImage() {
		if (mCompetition == null) {
			return;
		}
		// With no image URL, the default icon is set directly. Otherwise the loader's callbacks
		// switch between the progress bar and the image, and they fall back to the default icon if
		// loading fails.
		if (TextUtils.isEmpty(mCompetition.imageUrl)) {
			imgIcon.setImageResource(R.drawable.list_icon_default);
		} 
		else {
			ImageLoader.getInstance().displayImage(
				mCompetition.imageUrl, 
				imgIcon, 
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progress.setVisibility(View.VISIBLE);
						imgIcon.setVisibility(View.GONE);
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						progress.setVisibility(View.GONE);
						imgIcon.setVisibility(View.VISIBLE);	
						imgIcon.setImageResource(R.drawable.list_icon_default);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						progress.setVisibility(View.GONE);
						imgIcon.setVisibility(View.VISIBLE);
					}
				});
		}
	}
	
	private void findViews(View rootView) {
		progress = (ProgressBar)rootView.findViewById(R.id.progress);
		imgIcon = (ImageView)rootView.findViewById(R.id.imgIcon);
		txtLabelCompetitionState = (MFTextView)rootView.findViewById(R.id.txtLabelCompetitionState);
		analogCountdownSign = (AnalogCountdownSign2)rootView.findViewById(R.id.analogCountdownSign);
		txtTitle = (MFTextView)rootView.findViewById(R.id.txtTitle);
		txtText = (MFTextView)rootView.findViewById(R.id.txtText);
		txtHeaderPrize = (MFTextView)rootView.findViewById(R.id.txtHeaderPrize);
		txtPrize = (MFTextView)rootView.findViewById(R.id.txtPrize);
	}
}
