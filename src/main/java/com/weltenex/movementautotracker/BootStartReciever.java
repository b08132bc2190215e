/*
 * Runs on each broadcast it receives without checking the action. It reads the
 * autotracker_tracking_is_enabled setting and starts MovementConnectionService with command
 * "start" only when the stored value is 1; a missing row leaves it 0, so tracking stays off.
 */
package com.weltenex.movementautotracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableSettings;

public class BootStartReciever extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Cursor c = new QueryBuilder(TableSettings._CONTENT_URI).ignoreNoIds().select("value").whereColumnEquals("key", "autotracker_tracking_is_enabled").query(context);
		int trackingEnabledInt = 0;
		if (c.getCount() > 0)
		{
			c.moveToFirst();
			trackingEnabledInt = c.getInt(0);
		}
		c.close();
		if (trackingEnabledInt == 1)
		{
			//start live tracking and so on
			Intent movementIntent = new Intent(context, MovementConnectionService.class);
			movementIntent.putExtra("command", "start");
			context.startService(movementIntent);
		}
	}
}
