/*
 * A TextPaint that applies the static custom typefaces. New instances start with typefaceReg when
 * it is set, and requests for the default or default-bold face are swapped for typefaceReg or
 * typefaceBold.
 */
package com.selrolor.ui;

import android.graphics.Typeface;
import android.text.TextPaint;

public class MFTextPaint extends TextPaint {
	public static Typeface typefaceReg, typefaceBold;
	
	public MFTextPaint() {
		super();
		initFont();
	}

	public MFTextPaint(int flags) {
		super(flags);
		initFont();
	}
	
	private void initFont() {
		if(typefaceReg!=null) this.setTypeface(typefaceReg);
	}

	@Override
    public Typeface setTypeface(Typeface typeface) {
		// The nested call re-enters this override with the custom face.
		if (typefaceBold != null && typeface != null && typeface.equals(Typeface.DEFAULT_BOLD)) {
			setTypeface(typefaceBold);
			return typefaceBold;
		} else if (typefaceReg != null && typeface != null && typeface.equals(Typeface.DEFAULT)) {
			setTypeface(typefaceReg);
			return typefaceReg;
		}
		return super.setTypeface(typeface);
	}
}
