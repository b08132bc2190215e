/*
 * On any received broadcast, reads the tracking-enabled setting and, when its value is 1, starts
 * the movement service with the "start" command. It then deletes the stored cloud_id_push setting
 * and starts the registration service with do_registration set. The push steps sit outside the
 * try, so a failed settings query is logged and re-registration still happens.
 */
package com.weltenex.autotracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableSettings;
import com.weltenex.movementautotracker.MovementConnectionService;
import com.weltenex.push.GcmRegisterService;

public class LifeConfigurationBootBroadcastReciever extends BroadcastReceiver {


	
	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			int shouldBeRunning;

				QueryBuilder queryBuilder = new QueryBuilder(TableSettings._CONTENT_URI);
			
				Cursor cursor =
					queryBuilder
					.ignoreNoIds()
					.select("value")
					.whereColumnEquals(
							"key", 
							AutoTrackerSettingsFragment.TRACKING_ENABLED
							)
							.query(context);
			
			// With no matching row, tracking counts as disabled. Only the first row's value is
			// read.
			if (cursor.getCount() > 0){ 
				cursor.moveToFirst();
				shouldBeRunning = (cursor.getInt(0));				
			} else {
				shouldBeRunning = 0;
			}

			cursor.close();
			
			// Any value other than exactly 1 leaves the service unstarted.
			if (shouldBeRunning == 1) {
				Intent movementIntent = new Intent(context, MovementConnectionService.class);
				movementIntent.putExtra("command", "start");
				context.startService(movementIntent);
			}

		} catch (Exception e) {
			Log.e("", "", e);
		}
		Log.i("", "PUSH_CLOUD: APP REPLACED");
		context.getContentResolver().delete(
				TableSettings._CONTENT_URI,
				"key = ?",
				new String[]{"cloud_id_push"}
		);
		Intent gcmRegister = new Intent(context, GcmRegisterService.class);
		gcmRegister.putExtra("do_registration", true);
		context.startService(gcmRegister);

	}

}
