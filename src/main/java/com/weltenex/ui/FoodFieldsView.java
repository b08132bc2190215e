/*
 * Draws a horizontal strip of five equal-width coloured image tiles, each with a centred numeric
 * label, and can make any tile's image fade in and out. onMeasure fixes the width-to-height ratio.
 * onSizeChanged then splits the width into fifths and sets the text baseline, and onDraw paints
 * nothing until those rects exist. setValues turns numbers into the label strings, and blink
 * animates the alpha of one tile's own Paint; both cause a redraw. The label size comes from the
 * android textSize attribute or setTextSize, and otherwise from a third of the height.
 */
package com.weltenex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.buzzingandroid.ui.ViewAspectRatioMeasurer;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.selrolor.tools.StringTools;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.math.RoundingMode;

public class FoodFieldsView extends View {

	/**
	 * Width divided by height, handed to the ratio measurer so the strip keeps this shape whatever
	 * space the parent offers.
	 */
	private static final double VIEW_ASPECT_RATIO = 3.4302;

	/**
	 * Picks the tile that blink animates; the order here is not the on-screen order.
	 */
	public enum Field {
		Blue,
		Green,
		Red,
		Purple,
		Yellow;
	}

	private Rect rectImageBlue, rectImageGreen, rectImageRed, rectImagePurple, rectImageYellow;
	private Bitmap bitmapBlue, bitmapGreen, bitmapRed, bitmapPurple, bitmapYellow;
	/**
	 * Each tile has its own bitmap Paint so one tile's alpha can be animated without dimming the
	 * others. The yellow label uses the dark text paint.
	 */
	private Paint bitmapBluePaint, bitmapGreenPaint, bitmapRedPaint, bitmapPurplePaint, bitmapYellowPaint, textLightPaint, textDarkPaint; 
	private int textBaseline = 0;
	private String blueString = "0";
	private String greenString = "0";
	private String redString = "0";
	private String purpleString = "0";
	private String yellowString = "0";
	/**
	 * Stays null unless a size comes from XML or setTextSize; while null, onSizeChanged sizes the
	 * text from the height.
	 */
	private Integer textSize = null;
	private ViewAspectRatioMeasurer varm = new ViewAspectRatioMeasurer(VIEW_ASPECT_RATIO);
	private ObjectAnimator objectAnimatorBlue, objectAnimatorGreen, objectAnimatorRed, objectAnimatorPurple, objectAnimatorYellow;

	/**
	 * Passes null attrs, so initAttrs reads nothing and the text size follows the view height.
	 */
	public FoodFieldsView(Context context) {
		this(context, null, 0);
	}

	public FoodFieldsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
		this.initAttrs(attrs, defStyle);
	}

	public FoodFieldsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		this.rectImageBlue = new Rect();
		this.rectImageGreen = new Rect();
		this.rectImageRed = new Rect();
		this.rectImagePurple = new Rect();
		this.rectImageYellow = new Rect();
		bitmapBlue = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.food_field_blue);
		bitmapGreen = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.food_field_green);
		bitmapRed = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.food_field_red);
		bitmapPurple = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.food_field_purple);
		bitmapYellow = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.food_field_yellow);
		this.bitmapBluePaint = new Paint();
		this.bitmapBluePaint.setAntiAlias(true);
		this.bitmapBluePaint.setDither(true);
		this.bitmapBluePaint.setFilterBitmap(true);
		// The green, red, purple and yellow paints copy the blue paint's smoothing flags but are
		// separate objects, because each blink animator changes the alpha of only its own paint.
		this.bitmapGreenPaint = new Paint(this.bitmapBluePaint);
		this.bitmapRedPaint = new Paint(this.bitmapBluePaint);
		this.bitmapPurplePaint = new Paint(this.bitmapBluePaint);
		this.bitmapYellowPaint = new Paint(this.bitmapBluePaint);
		this.textLightPaint = new Paint();
		this.textLightPaint.setColor(Color.WHITE);
		this.textLightPaint.setAntiAlias(true);
		this.textLightPaint.setTextAlign(Paint.Align.CENTER);
		if (WelteNexApplication.FONT_TYPEFACE_REGULAR != null) {
			this.textLightPaint.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
		}
		// Copies the white paint's centring, antialiasing and typeface, so only the colour
		// differs.
		this.textDarkPaint = new Paint(this.textLightPaint);
		this.textDarkPaint.setColor(Color.BLACK);
	}

	private void initAttrs(AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			// Reads only the platform textSize attribute, which sits at index 0 of the one-element
			// array.
			TypedArray a = this.getContext().obtainStyledAttributes(attrs, new int[]{ android.R.attr.textSize }, defStyle, 0);
			if (a.hasValue(0)) {
				// The -1 default is never used because hasValue has already confirmed a value.
				// Storing the size stops onSizeChanged from replacing it.
				this.textSize = a.getDimensionPixelSize(0, -1);
				this.textLightPaint.setTextSize(this.textSize);
				this.textDarkPaint.setTextSize(this.textSize);
			}
			a.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Until onSizeChanged has run with a width of at least 5 pixels, the blue rect's right
		// edge is 0 and nothing is drawn. Edit mode is skipped as well.
		if (this.rectImageBlue.right != 0 && !this.isInEditMode()) {
			// A null source rect scales each whole bitmap into its fifth of the view.
			canvas.drawBitmap(this.bitmapBlue, null, this.rectImageBlue, this.bitmapBluePaint);
			canvas.drawBitmap(this.bitmapGreen, null, this.rectImageGreen, this.bitmapGreenPaint);
			canvas.drawBitmap(this.bitmapRed, null, this.rectImageRed, this.bitmapRedPaint);
			canvas.drawBitmap(this.bitmapPurple, null, this.rectImagePurple, this.bitmapPurplePaint);
			canvas.drawBitmap(this.bitmapYellow, null, this.rectImageYellow, this.bitmapYellowPaint);

			canvas.drawText(this.blueString, this.rectImageBlue.centerX(), this.textBaseline, this.textLightPaint);
			canvas.drawText(this.greenString, this.rectImageGreen.centerX(), this.textBaseline, this.textLightPaint);
			canvas.drawText(this.redString, this.rectImageRed.centerX(), this.textBaseline, this.textLightPaint);
			canvas.drawText(this.purpleString, this.rectImagePurple.centerX(), this.textBaseline, this.textLightPaint);
			// The yellow tile's label is drawn in black; all other labels are white.
			canvas.drawText(this.yellowString, this.rectImageYellow.centerX(), this.textBaseline, this.textDarkPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		final int fieldWidth = w / 5;
		// On screen the order from left to right is blue, red, yellow, green, purple. Multiplying
		// before dividing puts any rounding remainder into the tiles instead of leaving a gap, and
		// the last tile ends exactly at w.
		this.rectImageBlue.set(0, 0, fieldWidth, h);
		this.rectImageRed.set(w / 5, 0, 2 * w / 5, h);
		this.rectImageYellow.set(2 * w / 5, 0, 3 * w / 5, h);
		this.rectImageGreen.set(3 * w / 5, 0, 4 * w / 5, h);
		this.rectImagePurple.set(4 * w / 5, 0, w, h);

		// Text baseline sits at 3/7 of the height
		this.textBaseline = h * 3 / 7;

		// Example: with h = 140 and no explicit size, the baseline is 60 and the text size is
		// 140/3 = 46 pixels.
		if (this.textSize == null) {
			this.textLightPaint.setTextSize(h / 3);
			this.textDarkPaint.setTextSize(h / 3);
		}
	}

	@Override
	public int getBaseline() {
		// Lets parent layouts that align children by baseline line up other text with these
		// labels.
		return this.textBaseline;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.varm.measure(widthMeasureSpec, heightMeasureSpec);

		// The baseline is also set here so getBaseline is correct after measuring, before
		// onSizeChanged runs.
		this.textBaseline = this.varm.getMeasuredHeight() * 3 / 7;

		this.setMeasuredDimension(this.varm.getMeasuredWidth(), this.varm.getMeasuredHeight());
	}

	public void setValues(double blue, double green, double red, double purple, double yellow, int maxDecimals) {
		DecimalFormatter decimalFormatter;
		// The format pattern allows up to maxDecimals fractional digits; for example, 2 gives
		// "#.##" and 0 gives "#".
		if (maxDecimals == 0) {
			decimalFormatter = new DecimalFormatter("#");
		} else {
			decimalFormatter = new DecimalFormatter(String.format("#.%s", StringTools.repeat("#", maxDecimals)));
		}
		decimalFormatter.setRoundingMode(RoundingMode.HALF_UP);

		this.blueString = decimalFormatter.format(blue);
		this.greenString = decimalFormatter.format(green);
		this.redString = decimalFormatter.format(red);
		this.purpleString = decimalFormatter.format(purple);
		this.yellowString = decimalFormatter.format(yellow);
		// Only the strings change, so a redraw is enough and no new layout pass is needed.
		this.invalidate();
	}

	public void setTextSize(int size) {
		// Recording the size keeps later size changes from overriding it with h/3.
		this.textSize = size;
		this.textLightPaint.setTextSize(size);
		this.textDarkPaint.setTextSize(size);
		this.invalidate();
	}

	public void blink(Field which) {
		if (which != null) {
			Paint paint;
			ObjectAnimator objectAnimator = null;
			// A tile's animator is made on its first blink and reused after that, so a later blink
			// of the same tile restarts that one animator.
			switch (which) {
				case Blue:
					paint = this.bitmapBluePaint;
					if (this.objectAnimatorBlue == null) {
						this.objectAnimatorBlue = this.createBlinkObjectAnimator(paint);
					}
					objectAnimator = this.objectAnimatorBlue;
					break;
				case Green:
					paint = this.bitmapGreenPaint;
					if (this.objectAnimatorGreen == null) {
						this.objectAnimatorGreen = this.createBlinkObjectAnimator(paint);
					}
					objectAnimator = this.objectAnimatorGreen;
					break;
				case Red:
					paint = this.bitmapRedPaint;
					if (this.objectAnimatorRed == null) {
						this.objectAnimatorRed = this.createBlinkObjectAnimator(paint);
					}
					objectAnimator = this.objectAnimatorRed;
					break;
				case Purple:
					paint = this.bitmapPurplePaint;
					if (this.objectAnimatorPurple == null) {
						this.objectAnimatorPurple = this.createBlinkObjectAnimator(paint);
					}
					objectAnimator = this.objectAnimatorPurple;
					break;
				case Yellow:
					paint = this.bitmapYellowPaint;
					if (this.objectAnimatorYellow == null) {
						this.objectAnimatorYellow = this.createBlinkObjectAnimator(paint);
					}
					objectAnimator = this.objectAnimatorYellow;
					break;
			}
			objectAnimator.start();
		}
	}

	private ObjectAnimator createBlinkObjectAnimator(final Paint paint) {
		// Animates the paint's alpha from opaque (255) down to 64. Five reverse repeats give six
		// 500 ms passes, 3 seconds in total, and the last pass runs back to 255.
		ObjectAnimator oa = ObjectAnimator.ofInt(paint, "alpha", 255, 64);
		oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Changing the paint's alpha does not by itself redraw the view, so each animation
				// frame asks for one.
				FoodFieldsView.this.postInvalidate();
			}
		});
		oa.setRepeatCount(5);
		oa.setRepeatMode(ValueAnimator.REVERSE);
		oa.setDuration(500);
		return oa;
	}

	/**
	 * Calls end(), not cancel(), on each animator that blink has already created, so each jumps to
	 * its end value instead of stopping mid-fade. Tiles that were never blinked have no animator
	 * and are skipped.
	 */
	public void stopBlinks() {
		if (this.objectAnimatorBlue != null) {
			this.objectAnimatorBlue.end();
		}
		if (this.objectAnimatorGreen != null) {
			this.objectAnimatorGreen.end();
		}
		if (this.objectAnimatorRed != null) {
			this.objectAnimatorRed.end();
		}
		if (this.objectAnimatorPurple != null) {
			this.objectAnimatorPurple.end();
		}
		if (this.objectAnimatorYellow != null) {
			this.objectAnimatorYellow.end();
		}
	}
}
