/*
 * Dashboard tile for the day's field counts. The main view holds one summary text, and a
 * right-swipe panel shows used amounts per colour plus recommended values. Unless in description
 * mode, refresh requests the day's field data and, in the callback, picks a summary message by
 * comparing used fields to the total. It then fills the swipe panel, but only if that panel has
 * already been built. The panel is created lazily by populateSwipeView, so its views can still be
 * null during refresh. Two configuration keys can bold or resize the panel's recommendation texts.
 */
package com.weltenex.modules.dashboard.old.items;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.ShadowHelper;
import com.selrolor.tools.DateTools;

import java.math.RoundingMode;

public class OldKostDashboardItem extends OldDashboardItem
{
	// Configuration keys
	public static final String CONFIG_RECOMMENDATIONS_USE_BOLD_FONT = "dashboard.kost.recommendations_bold";
	/**
	 * Read as an int with fallback 0. Only a value above 0 changes the recommendation text size,
	 * and it is applied in dp.
	 */
	public static final String CONFIG_RECOMMENDATIONS_FONT_SIZE_DP = "dashboard.kost.recommendations_font_size_dp";

	// Swipe view IDs
	private static final int SWIPE_VIEW_FIELDS = 1;

    // Views
    private MFTextView txtFieldsBlue , txtFieldsRed, txtFieldsPurple, txtFieldsYellow, txtFieldsGreen;
    private MFTextView txtFieldsRecommendedBlue, txtFieldsRecommendedRedPurple, txtFieldsRecommendedYellow, txtFieldsRecommendedGreen;
    private MFTextView txt;

    /**
     * Formats doubles with the "#.#" pattern. Its rounding mode is set to HALF_UP in the
     * constructor, so every value refresh displays goes through the same rounding.
     */
    private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");
	
	public OldKostDashboardItem(OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter)
	{
		super(activity, app, adapter);

		setTitle(R.string.dashboard_kost_title);
		setIconRes(R.drawable.old_dash_kost);

		// Configure swipe view
		addSwipeRightView(SWIPE_VIEW_FIELDS);

		oneDecimal.setRoundingMode(RoundingMode.HALF_UP);
	}

	@Override
	public View populateSwipeView(int id, ViewGroup container, LayoutInflater inflater)
	{
		// Handle swipe views (right side)
		if(id == SWIPE_VIEW_FIELDS)
		{
			// Inflated without a parent, so the returned view is the layout's own root, which is
			// wrapped and returned for the caller to place.
			RelativeLayout outerLayout = (RelativeLayout)inflater.inflate(R.layout.old_dashboard_kost_fields, null);

			txtFieldsBlue = (MFTextView)outerLayout.findViewById(R.id.txtFieldsBlue);
			txtFieldsRed = (MFTextView)outerLayout.findViewById(R.id.txtFieldsRed);
			txtFieldsPurple = (MFTextView)outerLayout.findViewById(R.id.txtFieldsPurple);
			txtFieldsYellow = (MFTextView)outerLayout.findViewById(R.id.txtFieldsYellow);
			txtFieldsGreen = (MFTextView)outerLayout.findViewById(R.id.txtFieldsGreen);

			txtFieldsRecommendedBlue = (MFTextView)outerLayout.findViewById(R.id.txtFieldsRecommendedBlue);
			txtFieldsRecommendedRedPurple = (MFTextView)outerLayout.findViewById(R.id.txtFieldsRecommendedRedPurple);
			txtFieldsRecommendedYellow = (MFTextView)outerLayout.findViewById(R.id.txtFieldsRecommendedYellow);
			txtFieldsRecommendedGreen = (MFTextView)outerLayout.findViewById(R.id.txtFieldsRecommendedGreen);

			// Font changes in recommended texts
			if(ApplicationConfiguration.getBoolean(CONFIG_RECOMMENDATIONS_USE_BOLD_FONT, false))
			{
				txtFieldsRecommendedBlue.setTypeface(Typeface.DEFAULT_BOLD);
				txtFieldsRecommendedRedPurple.setTypeface(Typeface.DEFAULT_BOLD);
				txtFieldsRecommendedYellow.setTypeface(Typeface.DEFAULT_BOLD);
				txtFieldsRecommendedGreen.setTypeface(Typeface.DEFAULT_BOLD);
			}

			if(ApplicationConfiguration.getInt(CONFIG_RECOMMENDATIONS_FONT_SIZE_DP, 0) > 0)
			{
				int newFontSizeDp = ApplicationConfiguration.getInt(CONFIG_RECOMMENDATIONS_FONT_SIZE_DP, 0);

				txtFieldsRecommendedBlue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newFontSizeDp);
				txtFieldsRecommendedRedPurple.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newFontSizeDp);
				txtFieldsRecommendedYellow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newFontSizeDp);
				txtFieldsRecommendedGreen.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newFontSizeDp);
			}
			
			// Wraps the panel in a shadow, passing the shadow dimension for three of the four
			// arguments and 0 for the third.
			return ShadowHelper.applyShadow(outerLayout,
					R.dimen.dashboard_item_shadow,
					R.dimen.dashboard_item_shadow,
					0,
					R.dimen.dashboard_item_shadow);
		}

		// Any id other than the fields panel is left to the base class.
		return super.populateSwipeView(id, container, inflater);
	}
	
	@Override
	public void refresh(final RefreshDashboardItemCallback callback)
	{
		if(useDescription())
		{
			// Description mode touches only the summary text. The swipe panel, if built, keeps
			// whatever values it last had.
			setSpannableColorString(txt, "|", R.string.dashboard_kost_description);
			callback.refreshed();
		}
		else
		{
			// Asks for one day's data, keyed by the start-of-day timestamp from DateTools in epoch
			// milliseconds.
			app.content.din_dag.kost.getFieldsForDay(activity, DateTools.midnightTodayCopenhagen().getMillis(), new KostContent.GetFieldsForDayCallback() {
				
				// Summary choice, traced with totalFields 20. Used 0 or less shows the
				// description. Used below 19 (95% of 20) shows the below message with remaining
				// fields at one decimal. Used from 19 up to 20 shows the good message. Used above
				// 20 shows the above message.
				@Override
				public void fieldsForDayRetrieved(int totalFields, double remainingFields, double usedFields,
						double usedFieldsBlue, double usedFieldsRed, double usedFieldsPurple,
						double usedFieldsYellow, double usedFieldsGreen, int recommendedBlue, int recommendedRedPurple)
				{
					// Basic text below chart in overview
					if(usedFields <= 0)
						setSpannableColorString(txt, "|", R.string.dashboard_kost_description);
					else if(usedFields < totalFields * 0.95)
						setSpannableColorString(txt, "|", R.string.dashboard_kost_below_format, totalFields, oneDecimal.format(remainingFields));
					else if(usedFields <= totalFields)
						setSpannableColorString(txt, "|", R.string.dashboard_kost_good_format, totalFields);
					else
						setSpannableColorString(txt, "|", R.string.dashboard_kost_above_format, totalFields);
					
					// Fill out statistics in fields view
					if(txtFieldsBlue != null)
					{
						// These writes run only once populateSwipeView has assigned the panel
						// views. Checking txtFieldsBlue stands for all nine, because they are
						// assigned together.
						txtFieldsBlue.setText(oneDecimal.format(usedFieldsBlue));
						txtFieldsRed.setText(oneDecimal.format(usedFieldsRed));
						txtFieldsPurple.setText(oneDecimal.format(usedFieldsPurple));
						txtFieldsYellow.setText(oneDecimal.format(usedFieldsYellow));
						txtFieldsGreen.setText(oneDecimal.format(usedFieldsGreen));
						
						// Recommended values are whole numbers inserted into format string
						// resources, not passed through the one-decimal formatter.
						txtFieldsRecommendedBlue.setText(activity.getString(R.string.dashboard_kost_protein_recommended_format, recommendedBlue));
						txtFieldsRecommendedRedPurple.setText(activity.getString(R.string.dashboard_kost_fat_alcohol_recommended_format, recommendedRedPurple));
					}
					
					// Fired after both the summary and the optional panel update, so the adapter
					// sees a finished item.
					callback.refreshed();
				}
			});
		}
	}

	@Override
	public void populate(RelativeLayout layout, LayoutInflater inflater)
	{
        // The only main-view content. refresh writes into it, so populate must run first.
        txt = new MFTextView(activity);
        layout.addView(txt);
	}
	
	@Override
	public void click(int id)
	{
		// Only id 1000 opens the field-count screen; any other id does nothing.
		if(id == 1000)
			activity.startActivityInNewTask(MFMenuItems.DINDAG_KOST);
	}
	
	@Override
	public Type getType()
	{
		return Type.KOST;
	}
}
