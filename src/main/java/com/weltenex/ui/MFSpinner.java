/*
 * A Spinner subclass whose three constructors pass straight to Spinner; it adds no behavior of its
 * own.
 */
package com.weltenex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MFSpinner extends Spinner {

	public MFSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MFSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MFSpinner(Context context) {
		super(context);
	}
}
