package com.weltenex.content.sync;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.UserAccountContent;
import com.weltenex.webservice.WebserviceManager;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSynchronizer {
	
	public interface WebCallRecievedAndHandledListener {
		public void webCallRecievedAndHandled();
	}
	
	private final Context mContext;
	private final Bundle extras;
	private final UserAccountContent.UserAccount userAccount;
	private final ContentHelper mHelper;
	private final ContentProviderClient provider;

	public final SyncResult syncResult;

	private boolean mAbortPullAfterPushRequested = false;
	boolean mForcePullAfterPushRequested = false;

	WebCallRecievedAndHandledListener webCallRecievedAndHandledListener;

	public AbstractSynchronizer(Context context, Bundle extras,
			UserAccountContent.UserAccount userAccount,
			final ContentProviderClient provider, SyncResult syncResult) {
		if (context == null || userAccount == null || provider == null || syncResult == null)
			throw new RuntimeException("AbstractSynchronizer: null parameter in constructor");
		mContext = context;
		this.extras = extras;
		this.userAccount = userAccount;
		this.provider = provider;
		this.syncResult = syncResult;
		mHelper = new ContentHelper(userAccount, mContext);
	}

	public AbstractSynchronizer(WelteNexApplication app) {
		if (app == null)
			throw new RuntimeException("AbstractSynchronizer: null parameter in constructor");
		mContext = app;
		this.extras = new Bundle();
		this.userAccount = app.profileManager.getCurrentUserAccount();
		this.provider = null;
		syncResult = new SyncResult();
		mHelper = new ContentHelper(userAccount, mContext);
	}

	public void setWebCallRecievedAndHandledListener(WebCallRecievedAndHandledListener webCallRecievedAndHandledListener) {
		this.webCallRecievedAndHandledListener = webCallRecievedAndHandledListener;
	}
	
	protected ContentHelper getHelper() {
		return mHelper;
	}

	protected Bundle getExtras() {
		return extras;
	}

	public abstract SynchronizerType getType();

	public abstract void pull(SyncResult syncResult, BulkRequest bulkRequest)
			throws RemoteException;

	public abstract void push(SyncResult syncResult, BulkRequest bulkRequest)
			throws RemoteException;

	/**
	 * If a Synchronizer does special after-push post-processing of its data on
	 * the server, then that should be done here. If you want a pull to happen
	 * after this, then remember to call requestForcePullAfterPush().
	 * 
	 * @param syncResult
	 * @throws RemoteException
	 */
	public void pushAfterBulk(SyncResult syncResult) throws RemoteException {
		/*
		 * Do nothing in the default case. 
		 */
		return;
	}	
	
	/**
	 * Post-processing after the bulk pull has been handled.
	 * 
	 * @param syncResult
	 * @throws Throwable
	 */
	public void pullAfterBulk(SyncResult syncResult) throws Throwable {
		/*
		 * Do nothing in the default case. 
		 */
		return;
	}

	/**
	 * Returns the context given to this synchronizer.
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * 
	 * @return The current user account that we are to sync.
	 */
	public UserAccountContent.UserAccount getUserAccount() {
		return userAccount;
	}

	/**
	 * 
	 * @return The context given to this synchronizer.
	 */
	public Context getProvider() {
		return mContext;
	}

	protected void logVerbose(String message, Object... args) {
		WelteNexApplication.LogVerbose(
				String.format("%s: %s", this.getClass().getSimpleName(), message), args);
	}
	protected void logDebug(String message, Object... args) {
		WelteNexApplication.LogDebug(
				String.format("%s: %s", this.getClass().getSimpleName(), message), args);
	}
	protected void logWarn(String message, Object... args) {
		WelteNexApplication.LogWarn(
				String.format("%s: %s", this.getClass().getSimpleName(), message), args);
	}
	protected void logError(Throwable t) {
		WelteNexApplication.LogError(t);
	}

	/**
	 * Returns a JSONObject response if successful, null if not successful
	 */
	protected JSONObject callWebservice(SyncResult syncResult, String actionName, Object... additionalJsonParams) {
		try {
			JSONObject requestObject = JSONTask.StandardRequest(actionName, additionalJsonParams);
			requestObject.put("username", userAccount.username);
			requestObject.put("password", userAccount.hashedPassword);

			JSONObject resultObject = WebserviceManager.callBlocking(mContext, requestObject);
			if (resultObject.has("error_reason") && resultObject.optString("error_reason").equals("login_failed")) {
				logWarn("login_failed");
				return null;
			}
			return resultObject;
		} catch (JSONCall.JSONCallException e) {
			switch (e.getError()) {
			case NoNetwork:
			case ConnectionError:
				syncResult.stats.numIoExceptions++;
				break;
			case InvalidResult:
				syncResult.stats.numParseExceptions++;
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			logError(e);
		} catch (Exception e) {
			logError(e);
		} catch (Throwable t) {
			logError(t);
		}
		return null;
	}

	/**
	 * Returns a response object (the appropriate specified type), or null if
	 * the call fails.
	 */
	protected <T extends ContentHelper.WebserviceResult> T callWebserviceStream(SyncResult syncResult, Class<T> tClass,
			String actionName, Object... additionalJsonParams) {
		try {
			JSONObject requestObject = JSONTask.StandardRequest(actionName, additionalJsonParams);
			requestObject.put("username", userAccount.username);
			requestObject.put("password", userAccount.hashedPassword);

			final JsonReader reader = WebserviceManager.callBlockingStream(mContext, requestObject);

			// Get the result object, which includes the error_code and error_message, if applicable
			final T resultObject = mHelper.getGsonObject(reader, tClass);
			return resultObject;

		} catch (JSONCall.JSONCallException e) {
			switch (e.getError()) {
			case NoNetwork:
			case ConnectionError:
				syncResult.stats.numIoExceptions++;
				break;
			case InvalidResult:
				syncResult.stats.numParseExceptions++;
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			logError(e);
		} catch (Throwable t) {
			logError(t);
		}
		return null;
	}

	/**
	 * If a Synchronizer decides, because of some bad state, that the pull that
	 * would normally occur after this Synchronizer is pushed should not happen,
	 * then that should call this function.
	 */
	protected void requestAbortPullAfterPush() {
		mAbortPullAfterPushRequested = true;
	}

	public boolean isAbortPullAfterPushRequested() {
		return mAbortPullAfterPushRequested;
	}

	/**
	 * If the data that this synchronizer gets from its server is defined by
	 * some other data uploaded to its server, then this function should be
	 * called to force a pull to occur, even if there is something weird with
	 * application state which would otherwise prevent the pull from happening.
	 */
	protected void requestForcePullAfterPush() {
		mForcePullAfterPushRequested = true;
	}

	/**
	 * Check and see if anything from the outside occurred that would cause the
	 * pull behavior of this synchronizer to be modified.
	 * 
	 * @return True if a pull should take place, false otherwise.
	 */
	public boolean shouldPull() {
		return mForcePullAfterPushRequested || (extras != null && extras.getBoolean("force", false));
	}

	protected boolean showNotifications() {
		return extras.getBoolean("show_notifications", true);
	}
}
