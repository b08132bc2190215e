/*
 * A TextView that swaps the requested typeface for the app-wide fonts in WelteNexApplication: bold
 * requests get FONT_TYPEFACE_BOLD and all other requests get FONT_TYPEFACE_REGULAR, each only when
 * that font is set. Otherwise the requested typeface is passed on unchanged.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;

public class MFTextView extends TextView {

	public MFTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MFTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MFTextView(Context context) {
		super(context);
	}

	@Override
	public void setTypeface(Typeface tf) {
		if ((tf != null) && tf.isBold() || (WelteNexApplication.FONT_TYPEFACE_REGULAR == null)) {
			if ((tf != null) && tf.isBold() && (WelteNexApplication.FONT_TYPEFACE_BOLD != null)) {
				super.setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD);
			} else {
				super.setTypeface(tf);
			}
		} else {
			super.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
		}
	}
}
