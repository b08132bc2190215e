/*
 * Runs a sync in two passes, push then pull, over synchronizers chosen from the initial-sync set,
 * every type, or a single given one. In each pass every synchronizer adds requests to one shared
 * BulkRequest, which is sent as a single "bulk" webservice call; the streamed reply goes back to
 * the BulkRequest, and then each synchronizer runs its after-bulk step. Progress is broadcast as
 * percentages: from 1 up to 21 while gathering, 21 once the reply stream is open, and 97 up to 100
 * over the after-bulk steps, with state 2 for push and 3 for pull. A pass returns false on
 * failure; syncAll skips the pull after a failed push, while the other entry points run both
 * passes regardless.
 */
package com.weltenex.content.sync;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.UserAccountContent;
import com.weltenex.database.tables.TableLog;
import com.weltenex.webservice.WebserviceManager;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONTask;
import com.splunk.mint.Mint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncAdapterHelper {
	private final Context context;
	private final Bundle extras;
	private final UserAccountContent.UserAccount userAccount;
	private final ContentProviderClient provider;
	/**
	 * Built on the first global pass and reused by later ones, so the push and pull of one
	 * instance operate on the same synchronizer objects.
	 */
	private List<AbstractSynchronizer> allSynchronizers;
	
	public static final int SYNC_PERCENT_GATHER_START = 0;
	public static final int SYNC_PERCENT_RECEIVE_START = 1;
	public static final int SYNC_PERCENT_PROCESS_START = 21;
	public static final int SYNC_PERCENT_AFTER_BULK_START = 97;
	
	/**
	 * The syncResult argument is not stored; each entry method receives its own.
	 */
	public SyncAdapterHelper(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		this.context = context;
		this.extras = extras;
		this.userAccount = userAccount;
		this.provider = provider;
	}
	
	public void syncAll(SyncResult syncResult) {
		SyncAdapter.SyncBroadcast.send(context, 0, 1, 1, userAccount.id, null);
		
		// The pull runs only if the push succeeded; the closing broadcast uses state 4 when both
		// passes succeed and 5 otherwise.
		boolean ok = pushOrPull(syncResult, true, false, null);
		if (ok)
			ok = pushOrPull(syncResult, false, false, null);
		
		if (ok)
			SyncAdapter.SyncBroadcast.send(context, 100, 1, 4, userAccount.id, null);
		else
			SyncAdapter.SyncBroadcast.send(context, 100, 1, 5, userAccount.id, null);
	}
	
	public void syncSingle(SyncResult syncResult, SynchronizerType onlySynchronizedType) {
		final AbstractSynchronizer onlySynchronizer = SynchronizerFactory.getSynchronizer(onlySynchronizedType, extras, context, userAccount, provider, syncResult);
		
		// Both passes run even if the push fails, and the result is not reported.
		pushOrPull(syncResult, true, false, onlySynchronizer);
		pushOrPull(syncResult, false, false, onlySynchronizer);
	}
	
	public void onlyPushAll(SyncResult syncResult) {
		pushOrPull(syncResult, true, false, null); 

		// Passing onlyPullForced limits this pull to synchronizers whose shouldPull() returns
		// true.
		pushOrPull(syncResult, false, true, null); 
	}
	
	public void onlyPushSingle(SyncResult syncResult, SynchronizerType onlySynchronizedType) {
		final AbstractSynchronizer onlySynchronizer = SynchronizerFactory.getSynchronizer(onlySynchronizedType, extras, context, userAccount, provider, syncResult);
		
		pushOrPull(syncResult, true, false, onlySynchronizer); 
		
		pushOrPull(syncResult, false, true, onlySynchronizer); 
	}
	
	private boolean pushOrPull(SyncResult syncResult, boolean doPush, boolean onlyPullForced, AbstractSynchronizer onlySynchronizer) {
		try {
			final List<AbstractSynchronizer> synchronizers;
			int syncMagnitude;
			int syncState = doPush ? 2 : 3;
			
			// The initial-sync flag is checked first, so it overrides a single synchronizer passed
			// in; this branch creates fresh synchronizers on every pass.
			if (extras.getBoolean("only_sync_initial", false)) {
				//pushing or pulling everything - initial sync mode
				syncMagnitude = 1;
				
				//list limited to the items only needed for initial sync
				synchronizers=new ArrayList<AbstractSynchronizer>();
				for (SynchronizerType type : SynchronizerType.getInititialSyncItems()) {
					synchronizers.add(SynchronizerFactory.getSynchronizer(type, extras, context, userAccount, provider, syncResult));
				}
			} else if (onlySynchronizer == null) {
				//pushing or pulling everything - global sync mode
				syncMagnitude = 1;
				if (allSynchronizers == null) {
					//initialize new list with all synchronizers
					allSynchronizers=new ArrayList<AbstractSynchronizer>(SynchronizerType.values().length);
					for (SynchronizerType type : SynchronizerType.values()) {
						allSynchronizers.add(SynchronizerFactory.getSynchronizer(type, extras, context, userAccount, provider, syncResult));
					}
				}
				
				synchronizers=allSynchronizers;
			} else {
				//only one item is being pushed or pulled
				syncMagnitude = 2;
				
				//list with only one item, the one provided as argument
				synchronizers=new ArrayList<AbstractSynchronizer>(1);
				synchronizers.add(onlySynchronizer);
			}
			
			final BulkRequest bulkRequest=new BulkRequest(context, syncResult, userAccount, doPush, syncMagnitude);
			// Equals 20, the span of gather progress; with 4 synchronizers the broadcasts after
			// each one read 6, 11, 16 and 21.
			final int preBulkPercentRange = SYNC_PERCENT_PROCESS_START-SYNC_PERCENT_RECEIVE_START;
			
			long lastTime = System.currentTimeMillis();
			long startTime = lastTime;
			
			//gather
			{
				try {
					int numSyncs = 0;
					for (AbstractSynchronizer syncer : synchronizers) {
						if (doPush) {
							syncer.push(syncResult, bulkRequest);
						} else {
							// A skipped pull is still counted below, so progress keeps advancing
							// evenly.
							if (!syncer.isAbortPullAfterPushRequested() && (!onlyPullForced || syncer.shouldPull()))
								syncer.pull(syncResult, bulkRequest);
						}
						
						numSyncs++;
						SyncAdapter.SyncBroadcast.send(context, SYNC_PERCENT_RECEIVE_START + (preBulkPercentRange * numSyncs ) / synchronizers.size(), syncMagnitude, syncState, userAccount.id, null);
					}
				} catch (RemoteException e) {
					WelteNexApplication.LogError(e);
					// Wrapped so the outer catch logs it and the pass returns false.
					throw new RuntimeException(e);
				}
			}
			
			final long gatherTime;
			{
				long curTime = System.currentTimeMillis();
				gatherTime = curTime - lastTime;
			}
			
			WelteNexApplication.LogDebug("SyncAdapterHelper.%s%s: requests: %d", doPush ? "push" : "pull", onlySynchronizer == null ? "All" : onlySynchronizer.getType().toString(), bulkRequest.getRequestCount());
			
			//receive
			final long receiveTime;
			{
				// With no gathered requests no network call is made, and the receive time is just
				// the time elapsed since gathering.
				if (bulkRequest.getRequestCount() > 0) {
					JsonReader reader = null;
					try {
						reader = WebserviceManager.callBlockingStream(context, makeRequestObject("bulk", "actions", bulkRequest.createActionsArray()));
						// A null stream counts as an I/O failure and ends the pass; the finally
						// block then has nothing to close.
						if (reader == null) {
							syncResult.stats.numIoExceptions++;
							return false;
						}
						
						SyncAdapter.SyncBroadcast.send(context, SYNC_PERCENT_PROCESS_START, syncMagnitude, syncState, userAccount.id, null);
						
						{
							long curTime = System.currentTimeMillis();
							// Measured once the stream is open but before parsing, so reading the
							// reply in onResultReceived falls into processTime.
							receiveTime = curTime - startTime - gatherTime;
						}
						
						bulkRequest.onResultReceived(reader);
					} catch (JsonIOException e) {
						WelteNexApplication.LogError(e);
						try {
							// A failure to write the log row is ignored so the pass still returns
							// false for the original error.
							TableLog.insert(provider, String.format("JsonIOException: %s,\n%s\n%s", e.getMessage(), Arrays.toString(e.getStackTrace()), extras));
						} catch (RemoteException e2) {
						}
						return false;
					} catch (JsonSyntaxException e) {
						WelteNexApplication.LogError(e);
						try{
							TableLog.insert(provider, String.format("JsonSyntaxException: %s,\n%s\n%s", e.getMessage(), Arrays.toString(e.getStackTrace()), extras));
						} catch (RemoteException e2) {
						}
						return false;
					} catch (JSONCall.JSONCallException e) {
						WelteNexApplication.LogError(e);
						try{
							TableLog.insert(provider, String.format("JsonCallException: %s,\n%s\n%s", e.getMessage(), Arrays.toString(e.getStackTrace()), extras));
						} catch (RemoteException e2) {
						}
						return false;
					} finally {
						if (reader != null)
							try {
								reader.close();
							} catch (IOException e) {
								WelteNexApplication.LogError(e);
							}
					}
				} else {
					long curTime = System.currentTimeMillis();
					receiveTime = curTime - startTime - gatherTime;
				}
			}
			
			// Equals 3; with 3 synchronizers the after-bulk broadcasts read 98, 99 and 100.
			final int afterBulkPercentRange = 100 - SYNC_PERCENT_AFTER_BULK_START;
			
			SyncAdapter.SyncBroadcast.send(context, SYNC_PERCENT_AFTER_BULK_START, syncMagnitude, syncState, userAccount.id, null);
			
			//process
			final long processTime;
			{
				long curTime = System.currentTimeMillis();
				processTime = curTime - startTime - gatherTime - receiveTime;
			}

			//after-bulk step of each synchronizer
			{
				int numSyncs=0;
				for (AbstractSynchronizer syncer : synchronizers) {
					try {
						if (doPush)
							syncer.pushAfterBulk(syncResult);
						else
							syncer.pullAfterBulk(syncResult);
						
						numSyncs++;
						// Each broadcast also carries the name of the synchronizer type that just
						// finished.
						SyncAdapter.SyncBroadcast.send(context, SYNC_PERCENT_AFTER_BULK_START + (afterBulkPercentRange * numSyncs) / synchronizers.size(), syncMagnitude, syncState, userAccount.id, syncer.getType().toString());
					} catch (RemoteException e) {
						WelteNexApplication.LogError(e);
						throw new RuntimeException(e);
					} catch (Throwable e) {
						WelteNexApplication.LogError(e);
						throw new RuntimeException(e);
					}
				}
			}
			
			//after bulk
			final long afterBulkTime;
			{
				long curTime = System.currentTimeMillis();
				afterBulkTime = curTime - startTime - gatherTime - receiveTime - processTime;
			}
			
			{
				final long totalTime = System.currentTimeMillis() - startTime;
			
				WelteNexApplication.LogInfo("%s%s(): gather: %.3fs, receive: %.3fs, process: %.3fs, afterBulk: %.3fs, total: %.3fs", 
						doPush ? "push" : "pull", onlySynchronizer == null ? "All" : onlySynchronizer.getType().toString(), 
						gatherTime / 1000f, receiveTime / 1000f, processTime / 1000f, afterBulkTime / 1000f, totalTime / 1000f);
			}
			
			return true;
		} catch (Exception e) {
			Mint.logException(e);
			Log.e("", "", e);
		}

		return false;
	}
	
	/**
	 * Adds the account's username and hashed password to the standard request; returns null if
	 * building the JSON fails, and callers pass that null on unchanged.
	 */
	private JSONObject makeRequestObject(String action, Object... additionalParams) {
		JSONObject json = null;
		
		try {
			json = JSONTask.StandardRequest(action, additionalParams);
			json.put("username", userAccount.username);
			json.put("password", userAccount.hashedPassword);
			
		} catch (JSONException e) {
			WelteNexApplication.LogError(e);
			json = null;
		}
		
		return json;
	}
	
	/**
	 * Returns null on any failure and records it in the sync stats: no network or connection
	 * errors count as I/O, invalid results as parse errors, other call errors are not counted, and
	 * any other exception counts as I/O.
	 */
	protected JsonReader callWebserviceStream(SyncResult syncResult, String action, Object... additionalParams) {
		try {
			return WebserviceManager.callBlockingStream(context, makeRequestObject(action, additionalParams));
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
		} catch (Exception e) {
			syncResult.stats.numIoExceptions++;
		}
		
		return null;
	}
	
	public static interface PushOrPullListener {
		public void pushOrPullCompleted(boolean allSuccessful);
	}
}
