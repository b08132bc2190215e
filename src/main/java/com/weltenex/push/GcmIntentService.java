/*
 * Handles one wakeful push intent at a time on a worker thread and turns it into a status bar
 * notification. Send-error and deleted-messages types are shown as a notification holding the raw
 * extras. A regular message is shown only when the profile allows notifications, with its text
 * taken from the "text" field of the JSON in the "data" extra. Every path that exits calls
 * GcmBroadcastReceiver.completeWakefulIntent, which releases the wake lock taken when the receiver
 * started this service.
 */
package com.weltenex.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	

	public GcmIntentService() {
		super(WelteNexApplication.APP_NAME + " GcmIntentService");
	}

	/**
	 * The name argument is ignored, and both constructors give the worker thread the same name.
	 */
	public GcmIntentService(String name) {
		super(WelteNexApplication.APP_NAME + " GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Log.i("PUSH_CLOUD: MESSAGE RECIEVED: " + messageType + " " + extras.toString());

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that GCM
			 * will be extended in the future with new message types, just ignore
			 * any message types you're not interested in, or that you don't
			 * recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				try {
					WelteNexApplication app = (WelteNexApplication) getApplication();
					if(!app.profileManager.areNotificationsEnabled()){
						// This early return skips the release at the end of the method, so the
						// wake lock has to be released here.
						GcmBroadcastReceiver.completeWakefulIntent(intent);
						return;
					}
					// Malformed JSON in "data" or a missing "text" key throws, and that case is
					// handled by the catch below.
					JSONObject pusHObject = new JSONObject(extras.getString("data"));
					sendNotification(pusHObject.getString("text"));
				} catch (Exception e) {
					Log.e("", "", e);
					try{
						// An empty message only logs a warning in sendNotification, so this
						// fallback posts nothing.
						sendNotification("");
					}catch (Exception e2) {
						Log.e("", "SECOND ERROR", e2);
					}
				}
				
				Log.i("PUSH", "Received: " + extras.toString());
			}
		}
		// This releases the wake lock for every message type, including unknown types and empty
		// extras.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg) {
		// Empty or null text produces only a log line and no notification.
		if(TextUtils.isEmpty(msg)){
			Log.w("", "msg empty");
		}else{
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Tapping the notification opens the launcher activity, with request code 0 and no
			// flags.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, WelteNexApplication.LAUNCHER_ACTIVITY_CLASS), 0);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(getNotificationIcon())
			.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
			.setContentTitle(WelteNexApplication.APP_NAME).setTicker(msg)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
			.setContentText(msg);

			mBuilder.setContentIntent(contentIntent);
			// Every notification uses id 0, so each new push replaces the one already shown.
			mNotificationManager.notify(0, mBuilder.build());
		}
	}
	
	private int getNotificationIcon() {
		// Lollipop and later get the dedicated status icon ic_stat_notify, while older versions
		// reuse the launcher icon.
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.ic_stat_notify : R.drawable.ic_launcher;
	}

}
