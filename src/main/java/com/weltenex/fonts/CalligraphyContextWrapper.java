package com.weltenex.fonts;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Wraps an activity's base context so that its layout inflater applies the font of CalligraphyConfig to the
 * TextViews (and Buttons, EditTexts...) it inflates. Use it in Activity.attachBaseContext().
 */
public class CalligraphyContextWrapper extends ContextWrapper {

	private LayoutInflater mInflater;

	public CalligraphyContextWrapper(Context base) {
		super(base);
	}

	@Override
	public Object getSystemService(String name) {
		if (LAYOUT_INFLATER_SERVICE.equals(name)) {
			if (mInflater == null) {
				mInflater = new CalligraphyLayoutInflater(LayoutInflater.from(getBaseContext()), this);
			}
			return mInflater;
		}
		return super.getSystemService(name);
	}

	/**
	 * Creates the framework views like the phone's own inflater does and sets the font on the text views.
	 * Clones (e.g. the one an Activity makes for itself) are Calligraphy inflaters too.
	 */
	private static class CalligraphyLayoutInflater extends LayoutInflater {
		private static final String[] CLASS_PREFIXES = { "android.widget.", "android.webkit.", "android.app." };

		CalligraphyLayoutInflater(LayoutInflater original, Context newContext) {
			super(original, newContext);
		}

		@Override
		public LayoutInflater cloneInContext(Context newContext) {
			return new CalligraphyLayoutInflater(this, newContext);
		}

		@Override
		protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
			View view = null;
			for (String prefix : CLASS_PREFIXES) {
				try {
					view = createView(name, prefix, attrs);
					if (view != null) {
						break;
					}
				} catch (ClassNotFoundException e) {
					// try the next package
				}
			}
			if (view == null) {
				view = super.onCreateView(name, attrs);
			}
			if (view instanceof TextView) {
				applyFont((TextView) view, attrs);
			}
			return view;
		}

		private void applyFont(TextView textView, AttributeSet attrs) {
			String fontPath = null;
			int attrId = CalligraphyConfig.getAttrId();
			if (attrId != 0 && attrs != null) {
				TypedArray a = textView.getContext().obtainStyledAttributes(attrs, new int[] { attrId });
				fontPath = a.getString(0);
				a.recycle();
			}
			if (fontPath == null) {
				fontPath = CalligraphyConfig.getFontPath();
			}
			if (fontPath == null) {
				return;
			}
			Typeface typeface = CalligraphyConfig.load(textView.getContext().getAssets(), fontPath);
			if (typeface != null) {
				Typeface current = textView.getTypeface();
				textView.setTypeface(typeface, current == null ? Typeface.NORMAL : current.getStyle());
			}
		}
	}
}
