/*
 * RadioButton that applies the same application typeface substitution as the edit text and can be
 * made read-only. The read-only flag only filters touch events, so code that calls setChecked
 * still changes the checked state.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RadioButton;

import com.weltenex.WelteNexApplication;

public class MFRadioButton extends RadioButton {

    private boolean mReadonly = false;

    private static final float PADDING_TO_REMOVE_DP = 5.0f;

    public MFRadioButton(Context context) {
        super(context);
        init();
    }

    public MFRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MFRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final float density = getResources().getDisplayMetrics().density;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    public void setTypeface(Typeface tf) {
        // Same rule as the edit text. A null or non-bold tf becomes the regular font when one
        // exists. A bold tf becomes the bold font if that is set, and otherwise stays tf.
        if ((tf != null) && tf.isBold() || (WelteNexApplication.FONT_TYPEFACE_REGULAR == null)) {
            if((tf != null) && tf.isBold() && (WelteNexApplication.FONT_TYPEFACE_BOLD != null)) {
                super.setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD);
            } else {
                super.setTypeface(tf);
            }
        } else {
            super.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
        }
    }
    /**
     * Takes effect from the next touch event and leaves the current checked state as it is.
     */
    public void setReadOnly(boolean readonly) {
        mReadonly = readonly;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so while read-only a tap neither toggles
        // the button nor starts its touch click handling.
        return mReadonly ? false : super.onTouchEvent(event);
    }

}
