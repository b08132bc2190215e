/*
 * Stand-in for com.buzzingandroid.ui.ViewAspectRatioMeasurer, which no package registry serves:
 * works out, from a view's measure specs, the largest size with a fixed aspect ratio (width / height)
 * that the specs allow. A view calls measure(...) in onMeasure and then uses getMeasuredWidth/Height.
 */
package com.buzzingandroid.ui;

import android.view.View.MeasureSpec;

public class ViewAspectRatioMeasurer {

	private final double aspectRatio;
	private int measuredWidth;
	private int measuredHeight;

	/**
	 * @param aspectRatio width / height
	 */
	public ViewAspectRatioMeasurer(double aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	/** Measures with the ratio given at construction. */
	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		measure(widthMeasureSpec, heightMeasureSpec, aspectRatio);
	}

	/** Measures with the given ratio (width / height). */
	public void measure(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
			// both sizes are imposed: nothing to choose
			measuredWidth = widthSize;
			measuredHeight = heightSize;
		} else if (widthMode == MeasureSpec.EXACTLY) {
			measuredWidth = widthSize;
			measuredHeight = (int) Math.round(widthSize / aspectRatio);
			if (heightMode == MeasureSpec.AT_MOST && measuredHeight > heightSize) {
				measuredHeight = heightSize;
			}
		} else if (heightMode == MeasureSpec.EXACTLY) {
			measuredHeight = heightSize;
			measuredWidth = (int) Math.round(heightSize * aspectRatio);
			if (widthMode == MeasureSpec.AT_MOST && measuredWidth > widthSize) {
				measuredWidth = widthSize;
			}
		} else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
			// the largest box of the ratio that fits in both bounds
			if (widthSize / aspectRatio <= heightSize) {
				measuredWidth = widthSize;
				measuredHeight = (int) Math.round(widthSize / aspectRatio);
			} else {
				measuredHeight = heightSize;
				measuredWidth = (int) Math.round(heightSize * aspectRatio);
			}
		} else if (widthMode == MeasureSpec.AT_MOST) {
			// height is unbounded
			measuredWidth = widthSize;
			measuredHeight = (int) Math.round(widthSize / aspectRatio);
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// width is unbounded
			measuredHeight = heightSize;
			measuredWidth = (int) Math.round(heightSize * aspectRatio);
		} else {
			// no bound at all: there is no size to derive
			measuredWidth = 0;
			measuredHeight = 0;
		}
	}

	public int getMeasuredWidth() {
		return measuredWidth;
	}

	public int getMeasuredHeight() {
		return measuredHeight;
	}
}
