/*
 * Supplies drawables to Android's Html.ImageGetter callback, which asks for an image for each img
 * source when HTML text is rendered. A source is recognised only if it has the exact relative form
 * "../images/smileys/smiley_N.png". The number N picks one of 24 bundled drawables. Every other
 * source, and any N outside 1–24, yields null.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Image getter for smileys. If the image source matches smiley, the appropriate
 * smiley image will be returned
 */
public class SmileyImageGetter implements Html.ImageGetter {
	private Context context;
	private Pattern sourcePattern;

	public SmileyImageGetter(Context context) {
		// The pattern is anchored at both ends, so "../images/smileys/smiley_7.png" captures "7"
		// but absolute URLs or extra path parts do not match.
		sourcePattern = Pattern.compile("^\\.\\.\\/images\\/smileys\\/"
				+ "smiley_(\\d+)\\.png$");
		this.context = context;
	}

	@Override
	public Drawable getDrawable(String source) {
		Matcher m = sourcePattern.matcher(source);
		if (m.matches()) {
			try {
				// The group holds only digits, but a run too long for an int (e.g. eleven digits)
				// throws here; it is logged below and null is returned.
				int smileyNo = Integer.parseInt(m.group(1));
				int smileyRes = smileyNumberToResource(smileyNo);
				// Zero is the "no such smiley" marker, e.g. for smiley_0 or smiley_25.
				if (smileyRes == 0) {
					return null;
				}

				Drawable d = context.getResources().getDrawable(smileyRes);
				// The span needs bounds to take up space, so the drawable is given its resource's
				// own pixel size.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			} catch (NumberFormatException e) {
				WelteNexApplication.LogError(
						"Parsing of int (%s) returned from regex failed",
						m.group(1), e);
			}
		}
		return null;
	}

	/**
	 * Leading zeros are already gone after parsing, so "smiley_07" maps like 7; resource ids are
	 * nonzero, which makes 0 a safe miss value.
	 */
	private static int smileyNumberToResource(int smileyNo) {
		switch (smileyNo) {
		case 1:
			return R.drawable.html_smiley_1;
		case 2:
			return R.drawable.html_smiley_2;
		case 3:
			return R.drawable.html_smiley_3;
		case 4:
			return R.drawable.html_smiley_4;
		case 5:
			return R.drawable.html_smiley_5;
		case 6:
			return R.drawable.html_smiley_6;
		case 7:
			return R.drawable.html_smiley_7;
		case 8:
			return R.drawable.html_smiley_8;
		case 9:
			return R.drawable.html_smiley_9;
		case 10:
			return R.drawable.html_smiley_10;
		case 11:
			return R.drawable.html_smiley_11;
		case 12:
			return R.drawable.html_smiley_12;
		case 13:
			return R.drawable.html_smiley_13;
		case 14:
			return R.drawable.html_smiley_14;
		case 15:
			return R.drawable.html_smiley_15;
		case 16:
			return R.drawable.html_smiley_16;
		case 17:
			return R.drawable.html_smiley_17;
		case 18:
			return R.drawable.html_smiley_18;
		case 19:
			return R.drawable.html_smiley_19;
		case 20:
			return R.drawable.html_smiley_20;
		case 21:
			return R.drawable.html_smiley_21;
		case 22:
			return R.drawable.html_smiley_22;
		case 23:
			return R.drawable.html_smiley_23;
		case 24:
			return R.drawable.html_smiley_24;
		default:
			return 0;
		}
	}
}
