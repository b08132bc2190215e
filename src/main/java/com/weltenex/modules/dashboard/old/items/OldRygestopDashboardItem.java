/*
 * Dashboard tile for the Rygestop module: its main text line reflects the user's stored smoking
 * status, and a swipe-right panel shows money and cigarette savings. The constructor registers
 * that panel, and populateSwipeView builds it and stores its views in fields. refresh writes into
 * txt, which only populate creates, so populate must run before refresh. refresh either shows a
 * fixed description or asks RygestopContent for the status asynchronously, and each branch ends by
 * calling callback.refreshed().
 */
package com.weltenex.modules.dashboard.old.items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem;
import com.weltenex.modules.rygestop.RygestopContent;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.ShadowHelper;
import com.selrolor.tools.DateTools;

import org.joda.time.Days;

public class OldRygestopDashboardItem extends OldDashboardItem {
	
	/**
	 * Id of the savings swipe panel; it is registered in the constructor and matched again in
	 * populateSwipeView.
	 */
	private static final int SWIPE_VIEW_SAVINGS = 100;

	private MFTextView txt;
	
	/**
	 * These savings views stay null until populateSwipeView builds the panel, and refresh checks
	 * relativeLayoutSavings before touching any of them.
	 */
	private MFTextView txtMoneySaved;
	private MFTextView txtCigarettesSaved;
	private RelativeLayout relativeLayoutSavings;
	private MFTextView txtPlaceholder;

	public OldRygestopDashboardItem(OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
		super(activity, app, adapter);
		this.setTitle(R.string.dashboard_rygestop_title);
		this.setIconRes(R.drawable.old_dash_rygestop);
		addSwipeRightView(SWIPE_VIEW_SAVINGS);
	}

	@Override
	public Type getType() {
		return Type.RYGESTOP;
	}

	@Override
	public void click(int id) {
		// Only click id 1000 opens the Rygestop activity; every other id is ignored.
		if (id == 1000)
			activity.startActivityInNewTask(MFMenuItems.DINDAG_RYGESTOP);
		
	}

	@Override
	public View populateSwipeView(int id, ViewGroup parent, LayoutInflater inflater) {
		if (id == SWIPE_VIEW_SAVINGS) {
			View savingsView = inflater.inflate(R.layout.old_dashboard_rygestop_savings, parent, false);
			
			relativeLayoutSavings = (RelativeLayout) savingsView.findViewById(R.id.relativeLayoutSavings);
			txtMoneySaved = (MFTextView) savingsView.findViewById(R.id.txtMoneySaved);
			txtCigarettesSaved = (MFTextView) savingsView.findViewById(R.id.txtCigarettesSaved);
			txtPlaceholder = (MFTextView)savingsView.findViewById(R.id.txtPlaceholder);
			
			// The panel starts hidden with zero amounts, so it shows neutral values until a
			// refresh with status 2 fills it in.
			relativeLayoutSavings.setVisibility(View.GONE);
			txtMoneySaved.setText(activity.getString(R.string.rygestop_non_smoker_approx_kroner_format, 0));
			txtCigarettesSaved.setText(activity.getString(R.string.rygestop_non_smoker_approx_cigarettes_format, 0));
			
			return ShadowHelper.applyShadow(
					savingsView,
					R.dimen.dashboard_item_shadow,
					R.dimen.dashboard_item_shadow,
					0,
					R.dimen.dashboard_item_shadow
					);
		} else {
			return super.populateSwipeView(id, parent, inflater);
		}
	}
	
	@Override
	public void populate(RelativeLayout content, LayoutInflater inflater) {
		txt = new MFTextView(activity);
		content.addView(txt);
	}

	@Override
	public void refresh(final RefreshDashboardItemCallback callback) {
		// Description mode skips the content lookup and completes synchronously.
		if (useDescription()) {
			setSpannableColorString(txt, "|", R.string.dashboard_rygestop_description);
			callback.refreshed();
		} else {
			app.content.rygestop.getSmokingStatus(activity, new RygestopContent.RetrieveSmokingStatusCallback() {
				@Override
				public void smokingStatusRetrieved(RygestopContent.SmokingStatus smokingStatus) {
					// A null status is treated as a load failure and shows the generic error text;
					// the savings panel is left as it was.
					if (smokingStatus == null) {
						setSpannableColorString(txt, "|", R.string.dashboard_item_error_text);
						callback.refreshed();
					} else {
						// A status other than 0, 1 or 2 matches no case, so the main text keeps
						// its previous content, while the savings panel below is still reset.
						switch (smokingStatus.status) {
						case 0: // no choice made
							setSpannableColorString(txt, "|", R.string.dashboard_rygestop_no_choice_made);
							break;
						case 1: // chosen to cut down
							// Epoch millis are compared with today's midnight in the Copenhagen
							// zone; a timestampDay equal to that midnight is not in the future.
							boolean in_future = DateTools.midnightTodayCopenhagen().getMillis() < smokingStatus.timestampDay;
							if (in_future) {
								setSpannableColorString(txt, "|", R.string.dashboard_rygestop_chosen_cut_down_future_format, DateTools.millisCopenhagen(smokingStatus.timestampDay).toString("d. MMM yyyy"));
							} else {
								// same case for past and today
								setSpannableColorString(txt, "|", R.string.dashboard_rygestop_chosen_cut_down_past);
							}
							break;
						case 2: // chosen to quit
							// Days.daysBetween(chosen day, today) is negative for a future day and
							// positive for a past one, so abs gives one count for both: three days
							// ahead gives -3 and becomes 3, three days back gives 3.
							int nDays = Math.abs(Days.daysBetween(
									DateTools.millisCopenhagen(smokingStatus.timestampDay),
									DateTools.midnightTodayCopenhagen()
									).getDays());
							// This is the same future test as for status 1; a quit day of today
							// gives nDays 0 and the past plural form.
							in_future = DateTools.midnightTodayCopenhagen().getMillis() < smokingStatus.timestampDay;
							if (in_future) {
								// nDays is passed twice, once to pick the plural form and once as
								// the format argument.
								setSpannableColorPluralString(txt, "|", nDays, R.plurals.dashboard_rygestop_chosen_quit_future_format, nDays);
							} else {
								setSpannableColorPluralString(txt, "|", nDays, R.plurals.dashboard_rygestop_chosen_quit_past_format, nDays);
							}
							break;
						}
						// This is skipped when the swipe panel has not been built yet, which then
						// keeps the zero values set in populateSwipeView until a later refresh.
						if (relativeLayoutSavings != null) {
							if (smokingStatus.status == 2) {
								relativeLayoutSavings.setVisibility(View.VISIBLE);
								txtMoneySaved.setText(activity.getString(R.string.rygestop_non_smoker_approx_kroner_format, smokingStatus.savingsMoney));
								txtCigarettesSaved .setText(activity.getString(R.string.rygestop_non_smoker_approx_cigarettes_format, smokingStatus.savingsCigarettes));
								txtPlaceholder.setVisibility(View.GONE);
							} else {
								// Any status other than quitting hides the savings and shows the
								// placeholder, and resets the amounts to 0 so values from an
								// earlier status 2 do not linger.
								relativeLayoutSavings.setVisibility(View.GONE);
								txtMoneySaved.setText(activity.getString(R.string.rygestop_non_smoker_approx_kroner_format, 0));
								txtCigarettesSaved.setText(activity.getString(R.string.rygestop_non_smoker_approx_cigarettes_format, 0));
								txtPlaceholder.setVisibility(View.VISIBLE);
							}
						}
						// This is reached once for every non-null status, including unmatched
						// ones.
						callback.refreshed();
					}
				}
			});
		}
	}
}
