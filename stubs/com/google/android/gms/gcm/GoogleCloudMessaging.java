/*
 * Stand-in for Google Play Services' GoogleCloudMessaging (com.google.android.gms.gcm), which no package
 * registry serves. There is no push server behind it: register(senderId) answers with a registration id
 * made from the sender id and the app's package, and getMessageType reads the type of a received GCM intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static GoogleCloudMessaging sInstance;

	private final Context mContext;
	private String mRegistrationId;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context);
		}
		return sInstance;
	}

	/**
	 * Registers the app for messages from the given senders.
	 * @return the registration id: "gcm-" + sender ids + ":" + package name
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		StringBuilder id = new StringBuilder("gcm-");
		for (int i = 0; i < senderIds.length; i++) {
			if (i > 0) {
				id.append(',');
			}
			id.append(senderIds[i]);
		}
		id.append(':').append(mContext.getPackageName());
		mRegistrationId = id.toString();
		return mRegistrationId;
	}

	/** Forgets the registration. */
	public synchronized void unregister() throws IOException {
		mRegistrationId = null;
	}

	/**
	 * The type of a received GCM intent: MESSAGE_TYPE_MESSAGE unless its "message_type" extra says otherwise;
	 * null for an intent that is not a received GCM message.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
