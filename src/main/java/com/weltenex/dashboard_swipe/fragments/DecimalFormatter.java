/*
 * DecimalFormat that rounds half up instead of half even; e.g. pattern "0.0" formats 2.25 as "2.3"
 * rather than "2.2".
 */
package com.weltenex.dashboard_swipe.fragments;

import com.weltenex.WelteNexApplication;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DecimalFormatter extends DecimalFormat {
	public DecimalFormatter(){
		super();
		setRoundingMode(RoundingMode.HALF_UP);
	}
	
	public static DecimalFormatSymbols getDecimalFormatSymbolsFormatter() {
		Locale loc = WelteNexApplication.getChosenLocale();
		// Falls back to the device's default locale when the app has none chosen.
		DecimalFormatSymbols dfs = (loc == null) ? new DecimalFormatSymbols(Locale.getDefault()) : new DecimalFormatSymbols(loc);
		return dfs;
	}
	
	public DecimalFormatter(String patterns) {
		super(patterns, getDecimalFormatSymbolsFormatter());
		setRoundingMode(RoundingMode.HALF_UP);
	}
}
