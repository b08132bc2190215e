/*
 * Draws one vertical day bar for food eaten: a recommended line with its number, a bonus band
 * above it earned from the day's activities, a fill for the amount used (split into below-limit,
 * bonus-used and above-limit parts) and text labels. refreshValue loads the day's totals and bonus
 * into fields, refreshView turns those fields into pixel rectangles, label texts and positions
 * through the base class's getYCoordinate and getMainRect, and onDraw only paints what refreshView
 * stored. refreshView reads whatever refreshValue last stored, so values must be loaded first for
 * the bar to match the day. setSelected swaps fills between active and inactive colors and
 * recolors labels. onTouchEvent calls notifyActivated for a tap that starts and ends on the
 * list-info strip at the top.
 */
package com.weltenex.modules.dindag.kost;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.weltenex.tools.BonusPointCalculator;
import com.weltenex.ui.BaseDayBarView;
import com.selrolor.tools.NumberTools;
import com.selrolor.ui.UITools;

import java.math.RoundingMode;

import org.joda.time.DateMidnight;

public class DayBarFoodView extends BaseDayBarView {

	public static final int USED_FIELDS_LABEL_TEXT_SIZE_DP = 14;
	public static final int USED_FIELDS_PERCENT_LABEL_TEXT_SIZE_DP = 16;
	public static final int USED_TEXT_MARGIN_TOP_DP = 4;
	public static final int LIST_INFO_LABEL_TEXT_SIZE_DP = 11;
	public static final int LIST_INFO_TEXT_MARGIN_TOP_DP = 4;
	public static final int RECOMMENDED_TEXT_MARGIN_TOP_DP = 4;
	public static final int RECOMMENDED_DAILY_LINE_WIDTH_DP = 2;
	public static final int MAX_DAILY_LABEL_TEXT_SIZE_DP = 18;
	public static final int RECOMMENDED_DAILY_LINE_COLOR = Color.parseColor("#C0C0C0");
	
	private WelteNexApplication app;
	BonusPointCalculator bonusPointCalculator;

	private Paint paintUsedPercentLabel;
	private Paint paintUsedFieldsLabel;
	private Paint paintUsedEnergyLabel;
	private Paint paintListInfoLabel;
	private Paint paintDailyRecommendedLine;
	private Paint paintDailyRecommendedLabel;

	private Rect dailyUsedBelowMax;
	private Rect dailyUsedAboveMax;
	private Rect dailyBonusRect;
	private Rect dailyUsedAllowedRect;

	private Paint paintFillBelowMax;
	private Paint paintFillAboveMax;

	private Paint paintBonus;
	private int mFillBelowMaximumActiveColor;
	private int mFillBelowMaximumInactiveColor;
	private int mFillAboveMaximumActiveColor;
	private int mFillAboveMaximumInactiveColor;

	private DecimalFormatter oneDecimal;

	/**
	 * Fallback recommended value, kept when the day has no row in the food-eaten table.
	 */
	private int defaultRecommended = 0;
	private int dailyRecommended = 0;
	private int dailyRecommendedYCoordinate = 0;
	/**
	 * Recommended minus the stored dailyLeft, so it can be fractional and can exceed
	 * dailyRecommended.
	 */
	private double dailyUsed = 0;
	private int dailyUsedYCoordinate = 0;
	private double dailyBonus = 0;

	private int usedLabelX = 0, usedLabelY = 0;
	private String usedLabelText = "";
	private int energyLabelX = 0, energyLabelY = 0;
	private String energyLabelText = "";
	private int usedPercentLabelX = 0, usedPercentLabelY = 0;
	private String usedPercentLabelText = "";
	private int listInfoX = 0, listInfoY = 0;
	private String listInfoText = "";
	/**
	 * Stays null until refreshView runs with a main rect, which is why onTouchEvent checks it on
	 * ACTION_DOWN.
	 */
	private Rect listInfoTouchRect = null;
	private int dailyRecommendedLabelX = 0, dailyRecommendedLabelY = 0;
	private String dailyRecommendedLabelText = "";
	/**
	 * Set on ACTION_DOWN inside listInfoTouchRect and cleared on every ACTION_UP, so a tap counts
	 * only if it both starts and ends on the strip.
	 */
	private boolean touchDownInListInfoRect = false;

	public DayBarFoodView(Context context, WelteNexApplication app, int defaultRecommended) {
		super(context);

		this.app = app;
		this.defaultRecommended = defaultRecommended;

		init();
	}

	public DayBarFoodView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttrs(attrs, 0);
	}

	public DayBarFoodView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttrs(attrs, defStyle);
	}

	/**
	 * attrs and defStyle are not read; XML-inflated views get the same setup as the code
	 * constructor.
	 */
	private void initAttrs(AttributeSet attrs, int defStyle) {
		init();
	}

	/**
	 * Each paint is built only when still null, so a second call keeps existing paints; the energy
	 * and list-info paints are rebuilt every time.
	 */
	private void init() {
		if (app == null) {
			// XML constructors never set app, so it comes from the application context, which must
			// be a WelteNexApplication for the cast to succeed.
			app = (WelteNexApplication) getContext().getApplicationContext();
		}
		
		bonusPointCalculator = new BonusPointCalculator(app);
		if (paintBonus == null) {
			paintBonus = new Paint();
			paintBonus.setColor(getResources().getColor(R.color.diet_bar_bonus_color));
			paintBonus.setAntiAlias(true);
		}
		if (paintUsedFieldsLabel == null) {
			paintUsedFieldsLabel = new Paint();
			paintUsedFieldsLabel.setColor(Color.WHITE);
			paintUsedFieldsLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), USED_FIELDS_LABEL_TEXT_SIZE_DP));
			paintUsedFieldsLabel.setAntiAlias(true);
		}
		// Copies the fields-label paint so refreshView can give the energy label its own color
		// independently.
		paintUsedEnergyLabel = new Paint(paintUsedFieldsLabel);

		if (paintUsedPercentLabel == null) {
			paintUsedPercentLabel = new Paint();
			paintUsedPercentLabel.setColor(Color.WHITE);
			paintUsedPercentLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), USED_FIELDS_PERCENT_LABEL_TEXT_SIZE_DP));
			paintUsedPercentLabel.setAntiAlias(true);
		}

		paintListInfoLabel = new Paint();
		paintListInfoLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), LIST_INFO_LABEL_TEXT_SIZE_DP));
		paintListInfoLabel.setAntiAlias(true);
		// Fixed baseline for the list-info text: the top margin plus one text height, so the text
		// sits fully inside the top of the view.
		listInfoY = (int) (UITools.DpToPixelsScreenSize(getContext(), USED_TEXT_MARGIN_TOP_DP) + paintListInfoLabel.getTextSize());

		if (paintDailyRecommendedLine == null) {
			paintDailyRecommendedLine = new Paint();
			paintDailyRecommendedLine.setColor(RECOMMENDED_DAILY_LINE_COLOR);
			paintDailyRecommendedLine.setStrokeWidth(UITools.DpToPixelsScreenSize(getContext(), RECOMMENDED_DAILY_LINE_WIDTH_DP));
		}
		if (paintDailyRecommendedLabel == null) {
			paintDailyRecommendedLabel = new Paint();
			paintDailyRecommendedLabel.setTypeface(Typeface.DEFAULT_BOLD);
			paintDailyRecommendedLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), MAX_DAILY_LABEL_TEXT_SIZE_DP));
			paintDailyRecommendedLabel.setColor(getResources().getColor(R.color.default_text_color));
			paintDailyRecommendedLabel.setAntiAlias(true);
		}

		mFillBelowMaximumActiveColor = WeekOverviewFragment.getEatenColor(getContext());
		// Inactive fills are the active colors with alpha 230 of 255.
		mFillBelowMaximumInactiveColor = UITools.colorWithAlpha(mFillBelowMaximumActiveColor, 230);

		mFillAboveMaximumActiveColor = WeekOverviewFragment.getOverconsumptionColor(getContext());
		mFillAboveMaximumInactiveColor = UITools.colorWithAlpha(mFillAboveMaximumActiveColor, 230);

		// Both fill paints are created under one null check, so setSelected can rely on either
		// once this block has run.
		if (paintFillBelowMax == null) {
			paintFillBelowMax = new Paint();
			paintFillBelowMax.setColor(mFillBelowMaximumInactiveColor);

			paintFillAboveMax = new Paint();
			paintFillAboveMax.setColor(mFillAboveMaximumInactiveColor);
		}

		if (WelteNexApplication.FONT_TYPEFACE_REGULAR != null) {
			paintUsedPercentLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintUsedFieldsLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintUsedEnergyLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintListInfoLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
		}
		
		if (WelteNexApplication.FONT_TYPEFACE_BOLD != null) {
			paintDailyRecommendedLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD);
		}
		
		oneDecimal = new DecimalFormatter("#.#");
		oneDecimal.setRoundingMode(RoundingMode.HALF_UP);
		
		// Applies the inactive fill colors to the paints just created; must stay after them or
		// setSelected would hit null paints.
		setSelected(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Rectangles are drawn in order so later ones cover earlier ones: the bonus band first,
		// then the eaten part of it, then the below-limit fill, then the over-limit fill. Text
		// follows so it stays on top.
		if (dailyBonusRect != null) {
			try {
				canvas.drawRect(dailyBonusRect, paintBonus);
			} catch (Exception e) {
				Log.e("", "", e);
			}
		}
		if(dailyUsedAllowedRect != null) {
			canvas.drawRect(dailyUsedAllowedRect, paintFillBelowMax);
		}
		if (dailyUsedBelowMax != null) {
			canvas.drawRect(dailyUsedBelowMax, paintFillBelowMax);
		}
		if (dailyUsedAboveMax != null) {
			canvas.drawRect(dailyUsedAboveMax, paintFillAboveMax);
		}
		
		canvas.drawText(usedPercentLabelText, usedPercentLabelX, usedPercentLabelY, paintUsedPercentLabel);
		canvas.drawText(usedLabelText, usedLabelX, usedLabelY, paintUsedFieldsLabel);
		canvas.drawText(energyLabelText, energyLabelX, energyLabelY, paintUsedEnergyLabel);
		canvas.drawText(listInfoText, listInfoX, listInfoY, paintListInfoLabel);
		canvas.drawText(dailyRecommendedLabelText, dailyRecommendedLabelX, dailyRecommendedLabelY, paintDailyRecommendedLabel);
		
		Rect mainArea = getMainRect();
		// The recommended line spans the full bar width at the recommended value's height.
		canvas.drawLine(mainArea.left, dailyRecommendedYCoordinate, mainArea.right, dailyRecommendedYCoordinate, paintDailyRecommendedLine);
	}

	@Override
	public void refreshValue() {
		// Selects the signed-in user's row for this day, matching timestamp_day against the date's
		// midnight millis.
		Cursor c = new QueryBuilder(TableFoodEatenDays._CONTENT_URI).select(TableFoodEatenDays._ALL_FIELDS).whereUserId(app.getUserId_2())
				.whereColumnEquals("timestamp_day", getDate().getMillis()).query(getContext());

		// The calculator must know the date before getBonusPoints is called in the loop below.
		bonusPointCalculator.setDate(getDate().toDateTime());
		
		// Reset before reading so a day without a row shows the default and zero usage; only the
		// first matching row is read.
		dailyRecommended = defaultRecommended;
		dailyUsed = 0;
		if (c.moveToFirst()) {
			dailyRecommended = c.getInt(c.getColumnIndex("daily"));
			// Example: daily 30 and dailyLeft 12.5 give dailyUsed 17.5; a negative dailyLeft gives
			// usage above 30.
			dailyUsed = dailyRecommended - c.getDouble(c.getColumnIndex("dailyLeft"));
		}
		c.close();

		Cursor activitiesCursor = new QueryBuilder(TableActivitiesTaken._CONTENT_URI).select(TableActivitiesTaken._ALL_FIELDS)
				.whereUserId(app.getUserId_2()).whereColumnEquals("timestamp_day", getDate().getMillis()).query(getContext());

		// Reset so repeated refreshes do not add up; then every activity row for the day adds its
		// bonus points from its minutes and level.
		dailyBonus = 0;

		if (activitiesCursor.moveToFirst()) {
			do {
				dailyBonus += bonusPointCalculator.getBonusPoints(
						activitiesCursor.getDouble(activitiesCursor.getColumnIndex("minutes")), 
						activitiesCursor.getInt(activitiesCursor.getColumnIndex("level")));
			} while (activitiesCursor.moveToNext());
		}

		activitiesCursor.close();
	}

	@Override
	public void refreshView() {
		// Skips layout in the layout editor, where app data is unavailable.
		if (isInEditMode()) {
			return;
		}

		// getMainRect is null until the base class has laid out the bar, so nothing is computed
		// before then.
		if (getMainRect() != null) {
			Rect mainArea = getMainRect();

			if (dailyUsed > 0) {
				listInfoText = getContext().getString(R.string.din_dag_kost_vertical_summary_click_for_list);
				paintListInfoLabel.setColor(getResources().getColor(R.color.default_text_color));
			} else {
				listInfoText = getContext().getString(R.string.din_dag_kost_vertical_summary_empty_list);
				paintListInfoLabel.setColor(Color.GRAY);
			}
			// Labels are centered by starting half their measured width left of the bar's center.
			listInfoX = (int) (mainArea.centerX() - (paintListInfoLabel.measureText(listInfoText) / 2f));
			// Touch area spans the full bar width and one text height above and below the
			// list-info baseline.
			listInfoTouchRect = new Rect(mainArea.left, (int) (listInfoY - paintListInfoLabel.getTextSize()), mainArea.right, (int) (listInfoY + paintListInfoLabel.getTextSize()));

			dailyRecommendedYCoordinate = getYCoordinate(dailyRecommended);
			dailyUsedYCoordinate = getYCoordinate(dailyUsed);
			dailyUsedBelowMax = null;
			dailyUsedAboveMax = null;

			dailyBonusRect = null;
			dailyUsedAllowedRect = null;
			if (dailyBonus > 0) {
				// Each rectangle passes the larger value's coordinate as its top, so the bar grows
				// upward from mainArea.bottom; the bonus band runs from recommended up to
				// recommended plus bonus.
				dailyBonusRect = new Rect(mainArea.left, getYCoordinate(dailyRecommended + dailyBonus), mainArea.right, dailyRecommendedYCoordinate);
			}

			if (dailyUsed > 0) {
				// The larger y of used and recommended is the lower one on screen, so this fill
				// stops at the recommended line even when more was eaten.
				dailyUsedBelowMax = new Rect(mainArea.left, Math.max(dailyUsedYCoordinate, dailyRecommendedYCoordinate), mainArea.right, mainArea.bottom);
			}
			if (dailyUsed > (dailyRecommended + dailyBonus)) {
				// Covers only what exceeds recommended plus bonus, from the used height down to
				// the top of the bonus band.
				dailyUsedAboveMax = new Rect(mainArea.left, dailyUsedYCoordinate, mainArea.right, getYCoordinate(dailyRecommended + dailyBonus));
			}
			if (dailyUsed > dailyRecommended && dailyBonus > 0) {
				// Example: recommended 30, bonus 5, used 33 gives min(35, 33) - 30 = 3, filling
				// from 33 down to 30; used 40 gives 5, filling the whole band, while the
				// over-limit rect covers 35 to 40.
				double usedAboveRecommendedAndBelowBonus = Math.min(dailyRecommended + dailyBonus, dailyUsed) - dailyRecommended;
				dailyUsedAllowedRect = new Rect(mainArea.left, getYCoordinate(dailyRecommended + usedAboveRecommendedAndBelowBonus), mainArea.right, dailyRecommendedYCoordinate);
			}

			dailyRecommendedLabelText = Integer.toString(dailyRecommended);
			dailyRecommendedLabelX = (int) (mainArea.centerX() - (paintDailyRecommendedLabel.measureText(dailyRecommendedLabelText) / 2f));
			dailyRecommendedLabelY = (int) (dailyRecommendedYCoordinate + paintDailyRecommendedLabel.getTextSize() + UITools.DpToPixelsScreenSize(getContext(),
					RECOMMENDED_TEXT_MARGIN_TOP_DP));

			// Example: 17.5 of 30 gives 58.33, rounded to "58%".
			usedPercentLabelText = String.format("%d%%", Math.round((dailyUsed / (float) dailyRecommended) * 100));
			usedPercentLabelY = (int) (dailyRecommendedLabelY + paintUsedPercentLabel.getTextSize() + UITools.DpToPixelsScreenSize(getContext(),
					RECOMMENDED_TEXT_MARGIN_TOP_DP));
			usedPercentLabelX = (int) (mainArea.centerX() - (paintUsedPercentLabel.measureText(usedPercentLabelText) / 2f));
			
			LoginProfile loginProfile = app.profileManager.getCurrentLoginProfile();
			// kJ is used when no profile is signed in or the profile prefers kJ. Example: 17.5 ×
			// 250 = 4375 kJ, while kcal takes 4375 / 4.184 ≈ 1045.6, truncated to 1045 before
			// NumberTools.round.
			if(loginProfile == null || loginProfile.energyUnitUseKJ) {
				energyLabelText = String.format("%d kJ", NumberTools.round(((int) (dailyUsed * 250)), 1));
			} else {
				energyLabelText = String.format("%d kcal", NumberTools.round(((int) (dailyUsed / 4.184 * 250)), 1));
			}
			String usedNumber = oneDecimal.format(dailyUsed);
			
			// Quantity 1 selects the singular plural form only when the one-decimal text is
			// exactly "1" (0.96 rounds half-up to "1" too); any other text uses 9 to get the
			// plural form.
			usedLabelText = getContext().getResources().getQuantityString(R.plurals.din_dag_kost_vertical_summary_fields_format, usedNumber.equals("1") ? 1 : 9, usedNumber);
			// The energy label sits one text height above the bar's bottom, and the used label 1.2
			// text heights above that.
			energyLabelY = (int) (mainArea.bottom - paintUsedEnergyLabel.getTextSize());
			energyLabelX = (int) (mainArea.centerX() - (paintUsedEnergyLabel.measureText(energyLabelText) / 2f));
			usedLabelY = (int) (energyLabelY - (paintUsedFieldsLabel.getTextSize() * 1.2));
			usedLabelX = (int) (mainArea.centerX() - (paintUsedFieldsLabel.measureText(usedLabelText) / 2f));

			// Each label turns white when the fill's top is above the label's vertical middle,
			// meaning the text sits on the fill; otherwise it uses the default text color.
			if (dailyUsedYCoordinate < (usedPercentLabelY - paintUsedPercentLabel.getTextSize() / 2f)) {
				paintUsedPercentLabel.setColor(Color.WHITE);
			} else {
				paintUsedPercentLabel.setColor(getResources().getColor(R.color.default_text_color));
			}

			if (dailyUsedYCoordinate < (usedLabelY - paintUsedFieldsLabel.getTextSize() / 2f)) {
				paintUsedFieldsLabel.setColor(Color.WHITE);
			} else {
				paintUsedFieldsLabel.setColor(getResources().getColor(R.color.default_text_color));
			}

			if (dailyUsedYCoordinate < (energyLabelY - paintUsedEnergyLabel.getTextSize() / 2f)) {
				paintUsedEnergyLabel.setColor(Color.WHITE);
			} else {
				paintUsedEnergyLabel.setColor(getResources().getColor(R.color.default_text_color));
			}
		}
	}

	@Override
	public double getMinimumValueToShow() {
		// At least 20, and large enough to hold both recommended plus bonus and used plus bonus.
		return Math.max(20, Math.max(dailyRecommended + dailyBonus, dailyUsed + dailyBonus));
	}

	@Override
	public void setDate(DateMidnight mDate) {
		super.setDate(mDate);
		// Recomputes layout right away for the new date from the values last stored by
		// refreshValue.
		refreshView();
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);

		// Also runs from init, before any values are loaded, when dailyUsed is still 0.
		paintFillBelowMax.setColor( selected ? mFillBelowMaximumActiveColor : mFillBelowMaximumInactiveColor);
		paintFillAboveMax.setColor(selected ? mFillAboveMaximumActiveColor : mFillAboveMaximumInactiveColor);
		if (dailyUsed > 0) {
			if (dailyUsedYCoordinate < (listInfoY - 0.4 * paintListInfoLabel.getTextSize()) && isSelected() && !UITools.isColorLight(mFillBelowMaximumActiveColor)) {
				paintListInfoLabel.setColor(Color.WHITE);
			} else {
				paintListInfoLabel.setColor(getResources().getColor(R.color.default_text_color));
			}
			if (isSelected()) {
				// Overrides the branch above, so the list info is white whenever selected and the
				// default color otherwise.
				paintListInfoLabel.setColor(Color.WHITE);
			}
			// The recommended label turns white only when selected, the fill reaches above 0.4 of
			// its text height over the baseline, and the active over-limit color is dark.
			if (dailyUsedYCoordinate < (dailyRecommendedLabelY - 0.4 * paintDailyRecommendedLabel.getTextSize()) && isSelected()
					&& !UITools.isColorLight(mFillAboveMaximumActiveColor)) {
				paintDailyRecommendedLabel.setColor(Color.WHITE);
			} else {
				paintDailyRecommendedLabel.setColor(getResources().getColor(R.color.default_text_color));
			}
		} else {
			// With nothing eaten, the list info is white when selected and gray otherwise,
			// matching the empty-list text set in refreshView.
			if (isSelected()) {
				paintListInfoLabel.setColor(Color.WHITE);
			} else {
				paintListInfoLabel.setColor(Color.GRAY);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownInListInfoRect = false;

			if (listInfoTouchRect != null && listInfoTouchRect.contains((int) event.getX(), (int) event.getY())) {
				touchDownInListInfoRect = true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (touchDownInListInfoRect && listInfoTouchRect.contains((int) event.getX(), (int) event.getY())) {
				notifyActivated();
			}
			touchDownInListInfoRect = false;
		}
		// The event is always passed on to the base class, whether or not the tap landed on the
		// list-info strip.
		return super.onTouchEvent(event);
	}
}
