/*
 * An autocomplete field that sets the default text colour when it is created and swaps every
 * typeface set on it for the application's regular or bold font. When the matching application
 * font is null, the given typeface is used unchanged.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;

public class MFAutoCompleteTextView extends AutoCompleteTextView {

	public MFAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MFAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MFAutoCompleteTextView(Context context) {
        super(context);
        init();
    }
    
    private void init(){
    	this.setTextColor(getResources().getColor(R.color.default_text_color));
    }

    @Override
    public void setTypeface(Typeface typeface) {
    	// A null or non-bold typeface maps to the regular font, and a bold one maps to the bold
    	// font. For example, a bold typeface while FONT_TYPEFACE_BOLD is null falls through to the
    	// last branch and is kept as given.
    	if((typeface == null || !typeface.isBold()) && WelteNexApplication.FONT_TYPEFACE_REGULAR != null){
    		super.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
    	}
    	else if(typeface != null && typeface.isBold() && WelteNexApplication.FONT_TYPEFACE_BOLD != null){
    		super.setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD);
    	}
    	else
    		super.setTypeface(typeface);
    }
}
