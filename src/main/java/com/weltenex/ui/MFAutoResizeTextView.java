/*
 * Shrinks the text size step by step until the text fits the content area. Changes of text, view
 * size or requested size only set needsResize, and the fitting runs in onLayout, where the content
 * width and height are known, before the superclass lays out. maxTextSize is refreshed whenever
 * setTextSize is called from outside. resizeText applies its result through super.setTextSize,
 * which leaves that maximum alone.
 */
package com.weltenex.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A text view that shrinks its text size until the text fits inside its bounds
 * (without breaking words). The size set in the layout or through setTextSize is the maximum.
 */
public class MFAutoResizeTextView extends MFTextView {

	/**
	 * Lower bound in sp, converted to pixels on each resize; text that still does not fit at this
	 * size is left at it.
	 */
	private static final float MIN_TEXT_SIZE_SP = 8;

	private float maxTextSize;
	private boolean needsResize;

	public MFAutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxTextSize = getTextSize();
	}

	public MFAutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	public MFAutoResizeTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
		needsResize = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		needsResize = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh)
			needsResize = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || needsResize) {
			resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
					bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void resizeText(int width, int height) {
		CharSequence text = getText();
		if (text == null || text.length() == 0 || width <= 0 || height <= 0 || maxTextSize <= 0)
			return;

		float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		// Steps down one pixel at a time and stops at the minimum: a 20 px maximum for text that
		// fits at 17 px tries 20, 19, 18 and 17.
		while (size > minTextSize && !fits(text, paint, size, width, height))
			size = Math.max(minTextSize, size - 1);

		if (size != getTextSize())
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		needsResize = false;
	}

	@SuppressWarnings("deprecation")
	private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		// A word wider than the line would be broken by the layout, so any such word rejects this
		// size.
		for (String word : text.toString().split("\\s+")) {
			if (paint.measureText(word) > width)
				return false;
		}
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		int maxLines = getMaxLines();
		// A limit of zero or less is not checked here; only the height decides.
		if (maxLines > 0 && layout.getLineCount() > maxLines)
			return false;
		return layout.getHeight() <= height;
	}
}
