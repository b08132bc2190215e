/*
 * Summary screen with a sign that counts down or up from the quit time, plus the approximate money
 * and cigarettes saved. onResume requests the smoking status. The callback stores the values in
 * fields and calls refresh, which copies the fields into the views. Because onResume also calls
 * refresh right after the request, the views show the stored values (0 and -1 at first) until the
 * callback runs. A configuration flag hides the money background image.
 */
package com.weltenex.modules.rygestop;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.HelpContent;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.AnalogCountdownSign;
import com.weltenex.ui.MFTextView;

import java.math.RoundingMode;

public class NonSmokerSummaryFragment extends MFFragment implements RygestopContent.RetrieveSmokingStatusCallback {
	public static final String CONFIG_HIDE_MONEY_IMAGE = "rygestop.nonsmoker.summary.hide_money_image";
	
	private AnalogCountdownSign analogCountdownSign;
	private MFTextView txtSavedMoney;
	private MFTextView txtSavedCigarettes;
	private MFTextView txtCountdownTitle;
	private ImageView imgMoneySavedBackground;
	
	/**
	 * These defaults are shown until the first status arrives. A quitStartTimestamp of -1 means
	 * there is no quit time.
	 */
	private int moneySaved = 0;
	private int cigarettesSaved = 0;
	private long quitStartTimestamp = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_rygestop_non_smoker_summary, container, false);

		findViews(rootView);
		
		// GONE removes the image from the layout instead of leaving an empty gap.
		imgMoneySavedBackground.setVisibility(ApplicationConfiguration.getBoolean(CONFIG_HIDE_MONEY_IMAGE, false) ? View.GONE : View.VISIBLE);
		
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		app.content.rygestop.getSmokingStatus(activity, this);
		// This shows the last stored values immediately, without waiting for the status callback.
		refresh();
	}

	private void findViews(View rootView) {
		txtCountdownTitle = (MFTextView) rootView.findViewById(R.id.txtCountdownTitle);
		analogCountdownSign = (AnalogCountdownSign) rootView.findViewById(R.id.analogCountdownSign);
		imgMoneySavedBackground = (ImageView) rootView.findViewById(R.id.imgMoneySavedBackground);
		txtSavedMoney = (MFTextView) rootView.findViewById(R.id.txtSavedMoney);
		txtSavedCigarettes = (MFTextView) rootView.findViewById(R.id.txtSavedCigarettes);
	}

	@Override
	public void smokingStatusRetrieved(final RygestopContent.SmokingStatus status) {
		// The cast to int drops any fractional part of the savings.
		moneySaved = (int) status.savingsMoney;
		cigarettesSaved = status.savingsCigarettes;
		// status 2: the user has quit smoking
		quitStartTimestamp = (status.status == 2 && status.timestampDay != null) ? status.timestampDay : -1;
		refresh();
	}
	
	private void refresh()
	{
		// Failures while updating, for example when the views have not been found yet, are logged
		// rather than thrown.
		try {
			// Only a quit time in the future gives the countdown title. A past time or -1 gives
			// the count-up title.
			if (quitStartTimestamp > System.currentTimeMillis()) {
				txtCountdownTitle.setText(R.string.rygestop_non_smoker_title_countdown);
			} else {
				txtCountdownTitle.setText(R.string.rygestop_non_smoker_title_countup);
			}

			analogCountdownSign.setStartDateInMillis(quitStartTimestamp);

			final DecimalFormatter numberFormat = new DecimalFormatter();
			// Any fractional digits in the formatted values are rounded half up.
			numberFormat.setRoundingMode(RoundingMode.HALF_UP);
			txtSavedMoney.setText(getString(R.string.rygestop_non_smoker_approx_kroner_format, numberFormat.format(moneySaved)));
			txtSavedCigarettes.setText(getString(R.string.rygestop_non_smoker_approx_cigarettes_format, numberFormat.format(cigarettesSaved)));
		} catch (Exception e) {
			Log.e("", "", e);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.help, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = false;

		// Help is handled here with the summary help text, and any other item goes to the
		// superclass.
		if (menuItem.getItemId() == R.id.help) {
			app.content.help.ShowHelpText(activity, HelpContent.HelpTextType.RygestopNonSmokerSummary);
			handled = true;
		} else
			handled = super.onOptionsItemSelected(menuItem);

		return handled;
	}	
}
