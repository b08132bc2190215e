/*
 * An autocomplete field that offers suggestions even when nothing has been typed. enoughToFilter
 * always accepts the text, and a click on a blank field changes the text twice so that filtering
 * runs. reminderTitles is a fixed public list of reminder title strings, which this class does not
 * attach to itself.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class InstantAutocompleteTextview extends AutoCompleteTextView {
	
	public static String[] reminderTitles = {"Husk at m\u00e5le blodsukker", "Husk at tage insulin",
			"Husk at at skifte pumpe", "Husk at k\u00f8be insulin", "Husk at k\u00f8be kanyler",
			"Husk at k\u00f8be strimler", "Husk at k\u00f8be pumpeudstyr", "Husk at forny recept",
			"Husk at spise noget", "Tid til konsultation", "Tid til blodpr\u00f8ver", "Tid til urinpr\u00f8ver",
			"Tid til \u00f8jenunders\u00f8gelse", "Tid til fodterapeut", "Tid til psykolog",
			"Tid til socialr\u00e5dgiver", "Tid til fest og arrangementer"};

	@Override
	public boolean enoughToFilter() {
		// Any text length passes, including zero, so an empty field still filters and can show
		// every suggestion.
		return true;
	}

	public InstantAutocompleteTextview(Context context) {
		super(context);
		init();

	}

	public InstantAutocompleteTextview(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();

	}

	public InstantAutocompleteTextview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}
	
	public void init(){
		this.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Re-setting the text makes the dropdown show up on an empty field
				if (getText().toString().trim().equals("")) {
					// The field may hold only whitespace, since the test uses trim. A space is
					// appended and then the last character is removed, which leaves the original
					// text in place.
					setText(getText().toString()+" "); 
					setText(getText().toString().substring(0,getText().toString().length()-1));
				}
			}});
	}
	
	@Override
	protected void onFocusChanged (boolean gainFocus, int direction, Rect previouslyFocusedRect){
    	// Only delegates to the superclass.
    	super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

}
