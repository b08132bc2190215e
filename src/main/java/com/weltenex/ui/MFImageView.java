/*
 * An ImageView subclass whose three constructors pass straight to ImageView; it adds no behavior
 * of its own.
 */
package com.weltenex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MFImageView extends ImageView {

	public MFImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MFImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MFImageView(Context context) {
		super(context);
	}
}
