/*
 * Runs the given synchronizers on a background thread, collecting each one's push and pull work
 * into one shared bulk request and sending it to the server as a single "bulk" call. Results reach
 * the caller only through the handler: a message with no object means success, and a string object
 * carries an error text for the listener.
 */
package com.weltenex.content.sync;

import android.content.SyncResult;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.webservice.WebserviceManager;
import com.weltenex.webservice.json.JSONTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSyncTask extends AsyncTask<Void, Void, String> {
	
	WelteNexApplication app;
	AbstractSynchronizer[] synchronizers;
	SyncDoneListener syncDoneListener;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this task, so
	 * handleMessage and the listener run there, not on the worker thread.
	 */
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (syncDoneListener != null) {
				Log.i("", "ASYNC SYNC TASK COMPLETE WITH MESSAGE: " + msg.obj);
				// A null object becomes "", so the listener gets an empty string on success.
				syncDoneListener.syncDoneOrErrorMessage(msg.obj == null ? "" : (String)msg.obj);
			}
			Log.i("", "ASYNC SYNC TASK COMPLETE");
		}
		
	};
	
	public AsyncSyncTask(
			WelteNexApplication app,
			SyncDoneListener syncDoneListener,
			AbstractSynchronizer... synchronizers) {
		this.app = app;
		this.synchronizers = synchronizers;
		this.syncDoneListener = syncDoneListener;
	}
	
	@Override
	protected String doInBackground(Void... args) {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		final SyncResult syncResult = new SyncResult();
		final BulkRequest bulkRequest = new BulkRequest(app, syncResult, app.profileManager.getCurrentUserAccount(), true, 1);

		/*
		 * Add requests to the bulk request object.
		 */
		for (AbstractSynchronizer synchronizer : synchronizers) {
			
			// Each synchronizer gets a listener that posts an empty message, which the handler
			// reports the same way as success.
			synchronizer.setWebCallRecievedAndHandledListener(new AbstractSynchronizer.WebCallRecievedAndHandledListener() {
				@Override
				public void webCallRecievedAndHandled() {
					handler.sendMessage(new Message());
				}
			});
			
			try {
				synchronizer.push(syncResult, bulkRequest);
				// Setting the flag between push and pull makes shouldPull return true whatever the
				// "force" extra says.
				synchronizer.requestForcePullAfterPush();
				synchronizer.pull(syncResult, bulkRequest);
				
			} catch (RemoteException t) {
				// A RemoteException ends the whole task: later synchronizers are skipped and no
				// bulk call is sent.
				Log.e("", "", t);
				Message msg = new Message();
				msg.obj = "Remote error";
				handler.sendMessage(msg);
				return "Remote error";
			}
		}

		// The server is only called when at least one action was queued; otherwise success is
		// reported at once.
		if (bulkRequest.getRequestCount() > 0) {
			JsonReader resultReader = null;
			try {
				resultReader = WebserviceManager.callBlockingStream(app,
						makeRequestObject("bulk", "actions", bulkRequest.createActionsArray()));
				if (resultReader == null) {
					Message msg = new Message();
					msg.obj = "Reader is null";
					handler.sendMessage(msg);
					return "Reader is null";
				}
				// Reading the stream may record errors in syncResult, which is checked next.
				bulkRequest.onResultReceived(resultReader);
				if (syncResult.hasError()) {
					Message msg = new Message();
					msg.obj = "Sync error";
					handler.sendMessage(msg);
					return "Sync error";
				}
				
			} catch (Exception e) {
				Message msg = new Message();
				// The message may be null, so the listener can get "" here even though the call
				// failed.
				msg.obj = e.getMessage();
				handler.sendMessage(msg);
				return null;
			}
			finally {
				if (resultReader != null) {
					try {
						resultReader.close();
					} catch (IOException e) {
						WelteNexApplication.LogError(e);
					}
				}
			}
		} else {
			handler.sendMessage(new Message());
		}
		return null;
	}
	
	/**
	 * Left empty; results reach the listener through the handler messages posted in
	 * doInBackground.
	 */
	@Override
	protected void onPostExecute(String message) {		
	}
	
	/**
	 * Builds a request object for the server. May return null if there's a JSONException.
	 */
	private JSONObject makeRequestObject(String actionName, Object... additionalJsonParams) {
		try {
			final JSONObject requestObject = JSONTask.StandardRequest(actionName, additionalJsonParams);
			// Credentials come from the login profile's email, not the user account's username.
			requestObject.put("username", app.profileManager.getCurrentLoginProfile().email);
			requestObject.put("password", app.profileManager.getCurrentLoginProfile().hashedPassword);
			return requestObject;
		} catch (JSONException e) {
			WelteNexApplication.LogError(e);
			return null;
		}
	}	
	
	public interface SyncDoneListener {
		public void syncDoneOrErrorMessage(String errorMessage);
	}

}
