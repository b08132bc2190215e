/*
 * Opens the app's one named SharedPreferences store with mode 0 and defines the keys used in it;
 * CLEAR_ON_LOGOUT lists keys to remove at logout, only the email key.
 */
package com.weltenex;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences
{
	public static final String PREFERENCES_NAME = "prefs";
	
	public static SharedPreferences SharedPreferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES_NAME, 0);
	}
	
	public static final String SETTINGS_EMAIL = "settings_email";
	
	// Internal settings
	public static final String SETTINGS_AUTOLOGIN = "login_autologin";
	
	/**
	 * Represents preferences that should be cleared on logout
	 */
	public static final String[] CLEAR_ON_LOGOUT = new String[]
	{
		SETTINGS_EMAIL
	};
}
