/*
 * Draws a row of five stars sized from the view's height, using "on" and "off" bitmaps chosen to
 * contrast with the background colour. onMeasure keeps the width-to-height ratio, and
 * onSizeChanged then lays out the star rectangles and scales the bitmaps. Only after that does
 * onDraw paint anything, reading mRatingToDraw and splitting a fractional star between the two
 * bitmaps. When enabled, touches set a whole-star rating from the finger's x position.
 */
package com.weltenex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.buzzingandroid.ui.ViewAspectRatioMeasurer;
import com.weltenex.R;
import com.selrolor.ui.UITools;

/**
 * A View for displaying a 0-5 star based rating.
 */
public class StarRatingView extends RatingView {

	/**
	 * Builds views through the background-colour constructor, so star contrast follows the
	 * caller's colour.
	 */
	public static final Factory FACTORY = new Factory() {
		@Override
		public RatingView create(Context context,
				int viewBackgroundColor) {
			return new StarRatingView(context, viewBackgroundColor);
		}
	};

	private static final int STAR_COUNT = 5;
	private static final double STAR_INTER_PADDING_FRACTION = 0.2;
	/**
	 * 29/5 equals five stars of height h plus four gaps of 0.2h: 5h + 0.8h = 5.8h.
	 */
	private ViewAspectRatioMeasurer aspectRatioMeasurer = new ViewAspectRatioMeasurer(
			29. / 5.);
	private final int viewBackgroundColor;
	/** Current (maybe fractional) rating. */
	protected float mRatingToDraw = 0;
	private boolean mIsUserChangeable = false;
	private Bitmap bitmapActive;
	private Bitmap bitmapInactive;
	private Rect partialStarSrcRect = new Rect();
	private Rect partialStarDstRect = new Rect();

	protected Rect[] mStarRects = new Rect[STAR_COUNT];
	protected Rect mMainArea = new Rect();

	private int starSize = 1;
	private int starInterPadding = 1;

	public StarRatingView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		// Views inflated from XML assume a white background, which selects the dark star bitmaps.
		viewBackgroundColor = Color.WHITE;

		init();
	}

	public StarRatingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		viewBackgroundColor = Color.WHITE;

		init();
	}

	public StarRatingView(Context context, int viewBackgroundColor) {
		super(context);

		this.viewBackgroundColor = viewBackgroundColor;

		init();
	}

	/**
	 * The rectangles are created once here and only updated in onSizeChanged, so no objects are
	 * allocated during layout.
	 */
	private void init() {
		// Preinstantiate the rects for the stars
		for (int i = 0; i < STAR_COUNT; i++) {
			mStarRects[i] = new Rect();
		}
	}

	/**
	 * Gets the rating, rounded to the nearest whole star.
	 */
	@Override
	public int getRating() {
		// Math.round rounds halves up: 3.5 gives 4 and 2.4 gives 2.
		return Math.round(mRatingToDraw);
	}

	/**
	 * Sets the rating on the view.
	 * 
	 * @param rating
	 *            The rating, possibly fractional.
	 */
	@Override
	public void setRating(float rating) {
		mRatingToDraw = rating;
		invalidate();
	}

	/**
	 * Gets whether the user can change the rating by touching.
	 * 
	 * @return True if the user can set the rating by touching, false otherwise.
	 */
	@Override
	public boolean isUserChangeable() {
		return mIsUserChangeable;
	}

	/**
	 * Sets whether the user can change the rating by touching.
	 * 
	 * @param isUserChangeable
	 *            True if the user can set the rating by touching, false
	 *            otherwise.
	 */
	@Override
	public void setUserChangeable(boolean isUserChangeable) {
		this.mIsUserChangeable = isUserChangeable;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		boolean lightBackground = UITools.isColorLight(viewBackgroundColor);
		Resources res = getContext().getResources();

		starSize = h;
		// For h = 50 the gap is 10, so stars start at x = 0, 60, 120, 180 and 240, and the last
		// ends at 290.
		starInterPadding = (int) (STAR_INTER_PADDING_FRACTION * starSize);

		int x = 0;
		for (int i = 0; i < STAR_COUNT; ++i) {
			mStarRects[i].set(x, 0, starSize + x, starSize);
			x += starSize + starInterPadding;
		}

		// A light background gets dark stars for contrast. Both bitmaps are rescaled to starSize
		// squares on each size change.
		bitmapActive = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(res,
						lightBackground ? R.drawable.star_dark_on
								: R.drawable.star_light_on), starSize, starSize,
				true);
		bitmapInactive = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(res,
						lightBackground ? R.drawable.star_dark_off
								: R.drawable.star_light_off), starSize,
				starSize, true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The layout editor preview shows the computed sizes as text instead of bitmaps.
		if (isInEditMode()) {
			Paint p = new Paint();
			p.setColor(0xFF808080);
			canvas.drawRect(mMainArea, p);
			p.setColor(Color.WHITE);
			p.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(String.format("ss: %d, sp: %d, w: %d", starSize,
					starInterPadding, getWidth()), mMainArea.centerX(),
					mMainArea.centerY(), p);
		} else {
			// Before the first onSizeChanged no bitmaps exist, so nothing is drawn.
			if (bitmapActive == null || bitmapInactive == null) {
				return;
			}

			for (int i = 0; i < STAR_COUNT; i++) {
				// For rating 2.5, stars 0 and 1 are fully on, star 2 is partial, and stars 3 and 4
				// are off.
				if (i >= mRatingToDraw || i <= mRatingToDraw - 1) {
					canvas.drawBitmap(i >= mRatingToDraw ? bitmapInactive
							: bitmapActive, null, mStarRects[i], null);
				} else {
					// With fraction 0.5 and starSize 50, bitmap columns 0–25 are drawn active into
					// the left half of the star.
					float fractionSelected = mRatingToDraw - i;
					partialStarSrcRect.set(0, 0,
							(int) (starSize * fractionSelected), starSize);
					partialStarDstRect.set(mStarRects[i]);
					partialStarDstRect.right = (int) (mStarRects[i].left + mStarRects[i]
							.width() * fractionSelected);

					// Active till middle of draw
					canvas.drawBitmap(bitmapActive, partialStarSrcRect,
							partialStarDstRect, null);
					// The inactive bitmap's remaining columns fill the rest of the same star, so
					// the two halves meet seamlessly.
					partialStarSrcRect.left = partialStarSrcRect.right;
					partialStarSrcRect.right = bitmapInactive.getWidth();

					// Draw last part as inactive
					partialStarDstRect.left = partialStarDstRect.right;
					partialStarDstRect.right = mStarRects[i].right;

					canvas.drawBitmap(bitmapInactive, partialStarSrcRect,
							partialStarDstRect, null);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		aspectRatioMeasurer.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(aspectRatioMeasurer.getMeasuredWidth(),
				aspectRatioMeasurer.getMeasuredHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mIsUserChangeable) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_MOVE) {
				float rating = getTouchedRating((int) event.getX());
				// The rating is snapped up to a whole star and clamped to 1–5: the middle of the
				// first star gives 0.5 + 1, truncated to 1. It is set directly and the event is
				// consumed.
				mRatingToDraw = (int) Math.min(STAR_COUNT, Math.max(1, rating + 1));
				invalidate();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Returns i when x is at or left of star i's left edge (so a gap counts as the next star), i
	 * plus the covered fraction inside a star, and 5 beyond the last star.
	 */
	private float getTouchedRating(int x) {
		for (int i = 0; i < STAR_COUNT; i++) {
			Rect starRect = mStarRects[i];
			if (x <= starRect.left) {
				return i;
			}
			if (x < starRect.right) {
				float fraction = (float) (x - starRect.left)
						/ (float) starRect.width();
				return (float) i + fraction;
			}
		}
		return STAR_COUNT;
	}
}
