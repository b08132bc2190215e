package com.weltenex.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Vertical background gradient running from a top color through a center color to a bottom color.
 */
public class ThreeColorGradient {

	@SuppressWarnings("deprecation")
	public static void setAsBackgroundForView(View view, int colorTop, int colorCenter, int colorBottom) {
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { colorTop, colorCenter, colorBottom });
		view.setBackgroundDrawable(gradient);
	}
}
