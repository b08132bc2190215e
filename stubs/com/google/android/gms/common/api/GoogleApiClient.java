/*
 * Stand-in for Google Play Services' GoogleApiClient (com.google.android.gms.common.api), which no package
 * registry serves: a client for the stand-in services. connect() always succeeds (so the connection-failed
 * listeners are never called) and, as with the real client, reports onConnected later on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context mContext;
		private final List<Api> mApis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			if (mApis.isEmpty()) {
				throw new IllegalStateException("must call addApi() to add at least one API");
			}
			return new GoogleApiClient(this);
		}
	}

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mState = STATE_DISCONNECTED;

	private GoogleApiClient(Builder builder) {
		mContext = builder.mContext.getApplicationContext() != null
				? builder.mContext.getApplicationContext() : builder.mContext;
		mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
	}

	/** Starts connecting; the callbacks hear onConnected on the main thread. */
	public void connect() {
		if (mState != STATE_DISCONNECTED) {
			return;
		}
		mState = STATE_CONNECTING;
		// Unlike the real client, none of the added APIs is contacted: connecting only waits for
		// the next turn of the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mState != STATE_CONNECTING) {
					return; // disconnected meanwhile
				}
				mState = STATE_CONNECTED;
				for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		mState = STATE_DISCONNECTED;
	}

	public boolean isConnected() {
		return mState == STATE_CONNECTED;
	}

	/** The application context the client was built with (used to deliver updates). */
	public Context getContext() {
		return mContext;
	}
}
