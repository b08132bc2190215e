/*
 * Draws one day's activity bar. refreshValue reads that day's stored minutes and bonus blocks for
 * the current user. refreshView turns them and the base class's main rectangle into a fill
 * rectangle, label texts, label positions and label colours. onDraw only paints those precomputed
 * values. setSelected switches the fill between the full and the half-alpha colour and recolours
 * the list-info label. A tap that begins and ends inside the list-info strip calls
 * notifyActivated.
 */
package com.weltenex.modules.dindag.motion;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.weltenex.tools.BonusPointCalculator;
import com.weltenex.ui.BaseDayBarView;
import com.selrolor.ui.UITools;

import java.math.RoundingMode;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class DayBarMotionView extends BaseDayBarView {
	/**
	 * Static, so every bar shares it. The first init reads it from the configuration, defaulting
	 * to true, and it then controls whether the minutes and energy labels are drawn.
	 */
	static Boolean showMinutesAndEnergy = null;
	public static final String SHOW_MINUTES_AND_ENERGY = "DayBarMotionView.DONT_SHOW_MINUTES_AND_ENERGY";
	public static final int LIST_INFO_LABEL_TEXT_SIZE_DP = 11;
	public static final int USED_FIELDS_LABEL_TEXT_SIZE_DP = 14;
	public static final int USED_FIELDS_MINUTES_LABEL_TEXT_SIZE_DP = 16;
	private WelteNexApplication app;
	/**
	 * Created once and shared by all bars. refreshView sets its date just before each translation,
	 * so the result depends on that call order.
	 */
	static BonusPointCalculator bonusCalculator = null;
	private int minutes = 0;
	private double dailyUsed = 0.0;
	private String dailyLabelSuffix = "";
	private Paint paintFill;
	private Paint paintUsedLabel;
	private Paint paintUsedMinutesLabel;
	private Paint paintEnergyLabel;
	private Paint paintListInfoLabel;
	private int fillColorActive;
	private int fillColorInactive;
	/**
	 * Stays null when dailyUsed is zero or less, and onDraw then draws no fill.
	 */
	private Rect dailyUsedRect;
	private int dailyUsedYCoordinate = 0;
	private int usedLabelX = 0;
	private int usedLabelY = 0;
	private String usedLabelText = "";
	private int usedMinutesLabelX = 0;
	private int usedMinutesLabelY = 0;
	private String usedMinutesLabelText = "";
	private int energyLabelX = 0;
	private int energyLabelY = 0;
	private String energyLabelText = "";
	private int listInfoX = 0;
	private int listInfoY = 0;
	private String listInfoText = "";
	/**
	 * Null until refreshView has run with a main rectangle, so touches before layout never
	 * activate the bar.
	 */
	private Rect listInfoTouchRect = null;
	/**
	 * Records whether the current gesture's ACTION_DOWN landed inside listInfoTouchRect.
	 */
	private boolean touchDownInListInfoRect = false;

	public DayBarMotionView(Context context) {
		super(context);
		init();
	}

	public DayBarMotionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(attrs, 0);
	}

	public DayBarMotionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs, defStyle);
	}

	private void initAttrs(AttributeSet attrs, int defStyle) {
		init();
	}

	/**
	 * The paints must exist before setSelected runs, because it colours paintFill and
	 * paintListInfoLabel. setSelected(false) leaves a new bar with the half-alpha fill.
	 */
	private void init() {
		if (app == null) {
			app = (WelteNexApplication) getContext()
					.getApplicationContext();
		}
		if (bonusCalculator == null) {
			bonusCalculator = new BonusPointCalculator(app);
		}
		
		if (showMinutesAndEnergy == null) {
			showMinutesAndEnergy = ApplicationConfiguration.getBoolean(SHOW_MINUTES_AND_ENERGY, true);
		}

		paintUsedLabel = new Paint();
		paintUsedLabel.setColor(Color.WHITE);
		paintUsedLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), USED_FIELDS_LABEL_TEXT_SIZE_DP));
		paintUsedLabel.setAntiAlias(true);

		paintUsedMinutesLabel = new Paint();
		paintUsedMinutesLabel.setColor(Color.WHITE);
		paintUsedMinutesLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), USED_FIELDS_MINUTES_LABEL_TEXT_SIZE_DP));
		paintUsedMinutesLabel.setAntiAlias(true);

		paintEnergyLabel = new Paint();
		paintEnergyLabel.setColor(Color.WHITE);
		paintEnergyLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), USED_FIELDS_LABEL_TEXT_SIZE_DP));
		paintEnergyLabel.setAntiAlias(true);

		paintListInfoLabel = new Paint();
		paintListInfoLabel.setTextSize(UITools.DpToPixelsScreenSize(getContext(), LIST_INFO_LABEL_TEXT_SIZE_DP));
		paintListInfoLabel.setAntiAlias(true);

		fillColorActive = WeekOverviewFragment.getBonusBlocksColor(getContext());
		// Alpha 128 of 255 gives the unselected bar roughly half opacity of the active colour.
		fillColorInactive = UITools.colorWithAlpha(fillColorActive, 128);

		paintFill = new Paint();
		paintFill.setColor(fillColorActive);

		if (WelteNexApplication.FONT_TYPEFACE_REGULAR != null) {
			paintUsedMinutesLabel
					.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintUsedLabel
					.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintListInfoLabel
					.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
		}

		refreshValue();
		setSelected(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (dailyUsedRect != null) {
			canvas.drawRect(dailyUsedRect, paintFill);
		}
		
		if (showMinutesAndEnergy) {
			canvas.drawText(usedMinutesLabelText, usedMinutesLabelX, usedMinutesLabelY, paintUsedMinutesLabel);
		}
		canvas.drawText(usedLabelText, usedLabelX, usedLabelY, paintUsedLabel);
		canvas.drawText(listInfoText, listInfoX, listInfoY, paintListInfoLabel);
		if (showMinutesAndEnergy) {
			canvas.drawText(energyLabelText, energyLabelX, energyLabelY, paintEnergyLabel);
		}
	}

	@Override
	public void refreshValue() {
		// Selects rows for the logged-in user whose timestamp_day equals this bar's midnight in
		// milliseconds. Only the first row is read.
		Cursor c = new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI)//
				.select(TableActivitiesTakenDays._ALL_FIELDS)//
				.whereUserId(app.getUserId_2())//
				.whereColumnEquals("timestamp_day",
						getDate().getMillis())//
				.query(getContext());
		if (c.moveToFirst()) {
			this.minutes = c
					.getInt(c
							.getColumnIndex("total_minutes"));
			this.dailyUsed = c
					.getDouble(c
							.getColumnIndex("bonusblocks"));

			this.dailyLabelSuffix = getContext().getString(
					R.string.din_dag_motion_daily_label_suffix);
		} else {
			// No stored row means an empty day, so zeros give no fill and the empty-list text in
			// refreshView.
			this.minutes = 0;
			this.dailyUsed = 0.0;
			this.dailyLabelSuffix = getContext().getString(
					R.string.din_dag_motion_daily_label_suffix);
		}
		c.close();
	}

	@Override
	public void refreshView() {
		// Skipped in the layout editor and before the base class has a main rectangle, so every
		// layout field keeps its previous value.
		if (isInEditMode()) {
			return;
		}
		if (getMainRect() == null) {
			return;
		}

		Rect mainArea = getMainRect();

		// The base class maps the value to a y pixel, and the fill runs from there down to the
		// bottom of the main area.
		this.dailyUsedYCoordinate = getYCoordinate(this.dailyUsed);
		if (this.dailyUsed > 0.0) {
			this.dailyUsedRect = new Rect(//
					mainArea.left, //
					dailyUsedYCoordinate, //
					mainArea.right, //
					mainArea.bottom//
					);
		} else {
			this.dailyUsedRect = null;
		}

		if (this.dailyUsed > 0.0) {
			listInfoText = getContext().getString(R.string.din_dag_motion_vertical_summary_click_for_list);
			paintListInfoLabel.setColor(getResources().getColor(R.color.default_text_color));
		} else {
			listInfoText = getContext().getString(R.string.din_dag_motion_vertical_summary_empty_list);
			paintListInfoLabel.setColor(Color.GRAY);
		}
		// Centres the text horizontally: for example, centerX 100 and a 60 px text width give x =
		// 70.
		listInfoX = (int) (mainArea.centerX() - paintListInfoLabel.measureText(listInfoText) / 2);
		// The baseline sits 4 dp plus one text height below the view's top.
		listInfoY = (int) (UITools.DpToPixelsScreenSize(getContext(), 4) + paintListInfoLabel.getTextSize());
		// The tappable strip spans from one text size above the baseline to one below it, across
		// the full bar width.
		listInfoTouchRect = new Rect(//
				mainArea.left, //
				(int) (listInfoY - paintListInfoLabel.getTextSize()), //
				mainArea.right, //
				(int) (listInfoY + paintListInfoLabel.getTextSize()) //
		);

		DecimalFormatter df = new DecimalFormatter("#.#");
		df.setRoundingMode(RoundingMode.HALF_UP);
		usedLabelText = String.format("%s %s", df.format(this.dailyUsed),
				this.dailyLabelSuffix);

		usedMinutesLabelText = String.format("%d min", this.minutes);

		// The used label's baseline sits one text size above the bottom of the main area.
		usedLabelY = (int) (mainArea.bottom - paintUsedLabel.getTextSize());
		usedLabelX = (int) (mainArea.centerX() - paintUsedLabel.measureText(usedLabelText) / 2);

		// The minutes label aims 1.5 text sizes below the fill top. It is capped at 1.5 sizes
		// above the used label and kept at least 1.5 sizes below the list info. For example, with
		// size 20, fill top 50, used label 380 and list info 30: min(80, 350) = 80, max(80, 60) =
		// 80.
		usedMinutesLabelY = (int) Math.max(//
				Math.min(
						dailyUsedYCoordinate + paintUsedMinutesLabel.getTextSize() * 1.5, 
						usedLabelY - paintUsedMinutesLabel.getTextSize() * 1.5 //
						),
				listInfoY + paintUsedMinutesLabel.getTextSize() * 1.5//
				);
		usedMinutesLabelX = (int) (mainArea.centerX() - paintUsedMinutesLabel.measureText(usedMinutesLabelText) / 2);

		usedLabelText = String.format("%s %s", df.format(this.dailyUsed),
				this.dailyLabelSuffix);
		usedMinutesLabelText = String.format("%d min", this.minutes);

		// The shared calculator must get this bar's date before translating, since other bars also
		// set it.
		bonusCalculator.setDate(new DateTime(getDate().getMillis()));
		this.energyLabelText = bonusCalculator.translateFieldsToEnergyburn(this.dailyUsed).trim();
		this.energyLabelX = (int) (mainArea.centerX() - paintEnergyLabel.measureText(energyLabelText) / 2);
		// Stacks the energy label 1.5 minutes-text sizes above the minutes label, so it moves with
		// it.
		this.energyLabelY = (int) (usedMinutesLabelY - paintUsedMinutesLabel.getTextSize() * 1.5);

		// When the fill top is above a label's vertical middle, the label lies over the fill and
		// is drawn white. Otherwise it uses the default text colour on the background.
		if (dailyUsedYCoordinate < usedMinutesLabelY - paintUsedMinutesLabel.getTextSize()/2) {
			paintUsedMinutesLabel.setColor(Color.WHITE);
		} else {
			paintUsedMinutesLabel.setColor(getResources().getColor(R.color.default_text_color));
		}

		if (dailyUsedYCoordinate < energyLabelY - paintEnergyLabel.getTextSize()/2) {
			paintEnergyLabel.setColor(Color.WHITE);
		} else {
			paintEnergyLabel.setColor(getResources().getColor(R.color.default_text_color));
		}

		if (dailyUsedYCoordinate < usedLabelY - paintUsedLabel.getTextSize()/2) {
			paintUsedLabel.setColor(Color.WHITE);
		} else {
			paintUsedLabel.setColor(getResources().getColor(R.color.default_text_color));
		}

	}

	/**
	 * Keeps the bar at least 20 units high.
	 */
	@Override
	public double getMinimumValueToShow() {
		// For example, dailyUsed 5 returns 20 and dailyUsed 35 returns 35.
		return Math.max(20, this.dailyUsed);
	}

	@Override
	public void setDate(DateMidnight mDate) {
		super.setDate(mDate);
		// Only the layout is recomputed, so minutes and dailyUsed stay from the previous date
		// until refreshValue runs.
		refreshView();
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// When init calls this, refreshView has not yet run, so dailyUsedYCoordinate and listInfoY
		// are still 0.
		paintFill.setColor(selected ? fillColorActive : fillColorInactive);
		if (this.dailyUsed > 0.0) {
			// Color of info text is white for dark bars only
			if (dailyUsedYCoordinate < listInfoY - 0.4*paintListInfoLabel.getTextSize() && isSelected() && !UITools.isColorLight(fillColorActive)) {
				paintListInfoLabel.setColor(Color.WHITE);
			} else {
				paintListInfoLabel.setColor(getResources().getColor(R.color.default_text_color));
			}
			// When an active bar is selected, make info text white
			if (isSelected()) {
				paintListInfoLabel.setColor(Color.WHITE);
			}
		} else {
			// An empty day matches refreshView's grey unless selected.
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
			// A new gesture clears the flag first, so a stale press can never carry over.
			if (listInfoTouchRect != null && listInfoTouchRect.contains((int) event.getX(), (int) event.getY())) {
				touchDownInListInfoRect = true;
			}
			
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Activation needs both press and release inside the strip, so dragging out cancels
			// it. The rect is non-null here because the flag is only set when it exists.
			if (touchDownInListInfoRect && listInfoTouchRect.contains((int)event.getX(), (int)event.getY())) {
				super.notifyActivated();
			}
			touchDownInListInfoRect = false;
		}
		// Every event is still passed to the base class, so its own touch handling runs as well.
		return super.onTouchEvent(event);
	}

}
