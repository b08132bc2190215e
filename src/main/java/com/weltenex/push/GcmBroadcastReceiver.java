/*
 * Receives push broadcasts and passes each one on to GcmIntentService as a wakeful start, so a
 * wake lock is held until that service calls completeWakefulIntent. When the intent carries a
 * registration_id extra, it also starts GcmRegisterService with DO_REGISTRATION set, so the new id
 * is registered with the backend. Static helpers read and delete the cloud id saved in the
 * settings table under GcmRegisterService.CLOUD_ID_KEY.
 */
package com.weltenex.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableSettings;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && intent.getStringExtra(REG_STRING) != null) {
			String cloudId = intent.getStringExtra(REG_STRING);
			Intent serviceIntent = new Intent(context, GcmRegisterService.class);
			serviceIntent.putExtra(REG_STRING, cloudId);
			serviceIntent.putExtra(GcmRegisterService.DO_REGISTRATION, true);
			context.startService(serviceIntent);
		}

		// The incoming intent is retargeted at GcmIntentService, so that service receives the
		// original extras and message type.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// Reports RESULT_OK to the sender of the ordered broadcast.
		setResultCode(Activity.RESULT_OK);
	}
	
	/**
	 * Returns the value column of the first settings row whose key matches, or null when no such
	 * row exists.
	 */
	public static String getCurrentCloudId(Context context){
		String cloudId = null;
		Cursor cloudIdCursor = new QueryBuilder(TableSettings._CONTENT_URI).ignoreNoIds().select("value")
				.whereColumnEquals("key", GcmRegisterService.CLOUD_ID_KEY)
				.query(context);
		if (cloudIdCursor.getCount() > 0) {
			cloudIdCursor.moveToFirst();
			cloudId = cloudIdCursor.getString(0);
		} 
		cloudIdCursor.close();
		return cloudId;
	}
	
	public static void deleteAnySavedCloudId(Context context){
		// Removes every settings row stored under the cloud id key, whatever value it holds.
		context.getContentResolver().delete(TableSettings._CONTENT_URI, "key = ? ", new String[]{GcmRegisterService.CLOUD_ID_KEY});		
	}
	
	public final static String REG_STRING = "registration_id";
	

}
