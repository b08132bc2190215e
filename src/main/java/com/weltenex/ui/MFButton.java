/*
 * A button that swaps every typeface set on it for the application's regular or bold font, the
 * same way MFAutoCompleteTextView does. It also picks one of four background drawables from a
 * colour flag and a size flag.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;

public class MFButton extends Button {

	public MFButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MFButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MFButton(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface typeface) {
    	// A null or non-bold typeface maps to the regular font, and a bold one maps to the bold
    	// font. Each branch needs its application font to be loaded; otherwise the given typeface
    	// is used as is.
    	if((typeface == null || !typeface.isBold()) && WelteNexApplication.FONT_TYPEFACE_REGULAR != null){
    		super.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
    	}
    	else if(typeface != null && typeface.isBold() && WelteNexApplication.FONT_TYPEFACE_BOLD != null){
    		super.setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD);
    	}
    	else
    		super.setTypeface(typeface);
    }
    
    /**
     * smallSize picks the small or normal drawable set, and greenColor picks positive or negative
     * within it. For example, true and true give button_small_positive, and false and false give
     * button_negative.
     */
    public void setBackground(boolean greenColor, boolean smallSize) {
    	if (smallSize)
    		setBackgroundResource(greenColor ? R.drawable.button_small_positive : R.drawable.button_small_negative);
    	else
    		setBackgroundResource(greenColor ? R.drawable.button_positive : R.drawable.button_negative);
    }
    
}
