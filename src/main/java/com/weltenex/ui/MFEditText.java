/*
 * EditText that swaps in the application-wide regular or bold typeface whenever a typeface is set,
 * and reads its content as a nullable number. Both numeric getters trim the text and return null
 * instead of throwing when parsing fails, so callers must check for null.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.weltenex.WelteNexApplication;

public class MFEditText extends EditText {
    public MFEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MFEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MFEditText(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf) {
        // Since && binds tighter than ||, this branch runs when tf is bold or no regular font is
        // set. A null tf with a regular font present falls to the else and gets the regular font,
        // while a bold tf with no bold font keeps tf itself.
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

    public Double getTextAsDouble() {
        Double result = null;
        try {
            // The comma becomes a dot, so "3,5" parses as 3.5. "1.234,5" becomes "1.234.5" and
            // yields null, as does empty text.
            result = Double.parseDouble(getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    public Integer getTextAsInt() {
        Integer result = null;
        try {
            // No comma handling here, so "3,5" gives null. Values outside the int range also throw
            // NumberFormatException and yield null.
            result = Integer.parseInt(getText().toString().trim());
        } catch (NumberFormatException ignored) {
        }
        return result;
    }
}
