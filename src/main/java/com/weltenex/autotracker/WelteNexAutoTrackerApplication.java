/*
 * Reads the stored tracking flag at application start and, when it equals 1, starts the movement
 * service with a "start" command; isAutoTrackerActive checks the same setting.
 */
package com.weltenex.autotracker;

import android.content.Intent;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableSettings;
import com.weltenex.movementautotracker.MovementConnectionService;

public class WelteNexAutoTrackerApplication extends WelteNexApplication {

	/**
	 * Setup autotracker on application creation
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		
		// Togle tracking service autostart
		try{
		    Cursor c = new QueryBuilder(TableSettings._CONTENT_URI)
			.ignoreNoIds()
			.select("value")
			.whereColumnEquals("key", "autotracker_tracking_is_enabled")
			.query(WelteNexAutoTrackerApplication.this);
	
		    int trackingEnabledInt = 0;
		    // No matching row leaves the flag at 0, so tracking stays off.
		    if (c.getCount() > 0) {
			c.moveToFirst();
			trackingEnabledInt = c.getInt(0);
		    }
		    
		    c.close();

			// Start tracking service
			if (trackingEnabledInt == 1){
				Intent movementIntent = new Intent(WelteNexAutoTrackerApplication.this, MovementConnectionService.class);
				movementIntent.putExtra("command", "start");
				startService(movementIntent);
			}
		}catch(Exception e){
		    // Any failure is logged and swallowed so application startup continues.
		    Log.e("", "", e);
		}
		
	}
	
	@Override
	public boolean isAutoTrackerActive(){
		// A missing setting defaults to 0, giving the same outcome as onCreate.
		return content.getSettingInt("autotracker_tracking_is_enabled", 0) == 1;
	}
	
	
}
