/*
 * Runs the app's account sync: the system calls onPerformSync, which builds a SyncAsyncTask and
 * runs its doInBackground directly on the calling sync thread rather than through execute. That
 * method looks up the account's user, skips the sync unless that user is the current profile, then
 * hands the work to SyncAdapterHelper. With no EXTRA_ONLY_SYNC_TYPE it syncs every type, otherwise
 * just the named one, and an upload flag switches either path to push only.
 * SynchronizerHelper.sIsSynchronizing is set for the duration, and SyncBroadcast builds status
 * intents for listeners.
 */
package com.weltenex.content.sync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.weltenex.WelteNexApplication;
import com.weltenex.auth.ProfileManager;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.UserAccountContent.UserAccount;
import com.weltenex.database.tables.TableLog;
import com.weltenex.webservice.WebserviceManager;

/**
 * Define a sync adapter for the app.
 * 
 * <p>
 * Each sync request is performed in a background task, which synchronizes
 * all content or a single content type for the account's user.
 * 
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter 
{
	/**
	 * Bundle keys a sync request may carry; EXTRA_ONLY_SYNC_TYPE must hold the name of a
	 * SynchronizerType constant, because it is passed to valueOf.
	 */
	public static final String SYNC_ONLY_INITIAL = "only_sync_initial";
	public static final String EXTRA_ONLY_SYNC_TYPE = "only_sync_type";
	public static final String EXTRA_SHOW_NOTIFICATIONS = "show_notifications";
	
	//-----------------------------------------------------------------------------------------------------------------------------
	// Fields
	//-----------------------------------------------------------------------------------------------------------------------------
	
	private Context mContext;
	/**
	 * Created once in init and shared by every sync run, since each SyncAsyncTask reads it from
	 * the outer adapter.
	 */
	private UserAccountContent mUserAccountContent;

	//-----------------------------------------------------------------------------------------------------------------------------
	// Broadcasting
	//-----------------------------------------------------------------------------------------------------------------------------
	
	public static class SyncBroadcast
	{
		public static final String EXTRA_CONTENT_TYPE_SYNCED = "content_type_synced";
		public static final String EXTRA_PULL_PROGRESS = "progress";
		public static final String EXTRA_STATE = "state";
		public static final String EXTRA_SYNC_TYPE = "sync_type";
		public static final String EXTRA_USER_ID = "userId";
		
		/**
		 * Sync phases sent under EXTRA_STATE; only STARTING, PULLING and COMPLETE also put a
		 * progress value.
		 */
		public static final int STATE_COMPLETE = 4;
		public static final int STATE_FAILED = 5;
		public static final int STATE_PULLING = 3;
		public static final int STATE_PUSHING = 2;
		public static final int STATE_STARTING = 1;
		
		public static final int SYNC_TYPE_FULL = 1;
		public static final int SYNC_TYPE_SINGLE = 2;
		
		/**
		 * Action string made of the package name and a fixed suffix, so receivers must register
		 * for this exact value.
		 */
		public static final String ACTION = String.format("%s.sync.status", ApplicationConfiguration.PACKAGE_NAME);
		
		/**
		 * Builds and sends one status broadcast; pullProgress is used only for STATE_PULLING.
		 */
		public static void send(Context context, int pullProgress, int syncType, int state, long userId, String typeSynced)
		{
			Intent broadcastIntent = new Intent(ACTION);
			// Progress is forced to 0 on start and 100 on completion, so a PULLING call with
			// pullProgress 40 sends 40, while PUSHING or FAILED sends no progress extra at all.
			if (state == STATE_STARTING)
			{
				broadcastIntent.putExtra(EXTRA_PULL_PROGRESS, 0);
			}
			else if (state == STATE_PULLING)
			{
				broadcastIntent.putExtra(EXTRA_PULL_PROGRESS, pullProgress);
			}
			else if (state == STATE_COMPLETE)
			{
				broadcastIntent.putExtra(EXTRA_PULL_PROGRESS, 100);
			}
			broadcastIntent.putExtra(EXTRA_SYNC_TYPE, syncType);
			broadcastIntent.putExtra(EXTRA_STATE, state);
			broadcastIntent.putExtra(EXTRA_USER_ID, userId);
			// The synced type is attached only when given, so receivers must handle its absence.
			if (typeSynced != null)
			{
				broadcastIntent.putExtra(EXTRA_CONTENT_TYPE_SYNCED, typeSynced);
			}
			
			context.sendBroadcast(broadcastIntent);
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------
	// Initialization
	//-----------------------------------------------------------------------------------------------------------------------------
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs)
    {
        super(context, autoInitialize, allowParallelSyncs);
        init(context);
    }

    public SyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
        init(context);
    }
    
    /**
     * Shared by both constructors so the webservice setup and fields are the same whichever
     * platform constructor is used.
     */
    private void init(Context context)
    {
    	WebserviceManager.initializeJSONTask(context);
    	
    	mContext = context;
    	mUserAccountContent = new UserAccountContent(context);
    }
	
    /**
     * Called by the Android system in response to a request to run the sync adapter.
     */
    @Override
    public void onPerformSync(final Account account, 
    						  final Bundle extras,
    						  final String authority,
    						  final ContentProviderClient provider, 
    						  final SyncResult syncResult)
    {
    	
		// The extra context argument is this adapter's stored context, not a fresh one from the
		// caller.
		final SyncAsyncTask syncTask = new SyncAsyncTask(mContext, account, extras, authority, provider, syncResult);
		// Because doInBackground is invoked directly, the whole sync finishes before onPerformSync
		// returns.
		syncTask.doInBackground();
    }
    
    private class SyncAsyncTask extends AsyncTask<Void, Void, Void>
    {
    	final Account account;
        final Bundle extras;
        final String authority;
        final ContentProviderClient provider;
        final SyncResult syncResult;
        final Context mContext;
        
    	public SyncAsyncTask(
    					final Context context,
    					final Account account, 
    					final Bundle extras,
    					final String authority,
    					final ContentProviderClient provider, 
    					final SyncResult syncResult
    					)
    	{
    		this.account = account;
            this.extras = extras;
            this.authority = authority;
            this.provider = provider;
            this.syncResult = syncResult;
            this.mContext = context;
    	}
    	
    	
		@Override
		protected Void doInBackground(Void... params)
		{
			// Resolves the account by name; with no matching user nothing is synced and no flag is
			// touched.
			UserAccount userAccount = mUserAccountContent.getUserAccountBlocking(mContext, account.name);
			
			if (userAccount == null)
				return null;
			
			// Only the user of the active profile is synced, so a sync request for another
			// signed-in account returns without work.
			long currentUserId = ProfileManager.getCurrentUserId(mContext);
			if (currentUserId != userAccount.id)
			{
				return null;
			}
			
			// Set before any sync work and cleared at the end of this method.
			SynchronizerHelper.sIsSynchronizing = true;
			// Only log to the table when this is neither an upload-only request nor a forced sync
			boolean showNotifications = false;
			// With extras holding only upload=true, size is 1 and upload is true, so the flag
			// stays false; with upload=true plus a type name, size is 2 and the flag becomes true
			// unless the manual flag is also set.
			if ((extras.size() != 1 || !extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) && !extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false))
			{
				showNotifications = true;
			}
			
			WelteNexApplication.LogDebug("Synchronization request for account %s: %s (syncResult: %s, partnerId: %d)", account.name, extras.toString(), syncResult, userAccount.partnerId);
			
			// The helper gets the same SyncResult that each sync call below also receives, so the
			// counts reported to the system collect there.
			SyncAdapterHelper syncHelper = new SyncAdapterHelper(mContext, extras, userAccount, provider, syncResult);
	    	
	    	// A null here selects the sync of all content; any value selects one type.
	    	String onlySyncType = extras.getString(EXTRA_ONLY_SYNC_TYPE);
	    	
	    	try
	    	{
	    		if (onlySyncType == null)
	    		{
	    			long startTime = System.currentTimeMillis();
	    		
					WelteNexApplication.LogInfo("Synchronizing account %s", account.name);
					
					// Full Synchronization
			    	if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false))
			    	{
			    		// The upload flag chooses push only; without it syncAll does the full
			    		// sync.
			    		syncHelper.onlyPushAll(syncResult);
			    	}
			    	else
			    	{
			    		syncHelper.syncAll(syncResult);
					}
					
					long timeTaken = System.currentTimeMillis() - startTime;
					// Elapsed time is shown both in seconds and in milliseconds, for example 2500
					// ms gives "2.500 seconds (2500 ms)".
					String text = String.format("Synchronizing account %s took %.3f seconds (%d ms). Bundle: %s", account.name, timeTaken / 1000.0f, timeTaken, extras);
					WelteNexApplication.LogInfo(text);
					// The timing line reaches TableLog only when showNotifications is true, and a
					// failed insert is logged without stopping the sync.
					if (showNotifications)
					{
	                    try
	                    {
	                        TableLog.insert(provider, text);    
	                    }
	                    catch (RemoteException e)
	                    {
	                        WelteNexApplication.LogError(e);
	                    }                        
					}
				}
	    		else
	    		{
	    			// Only synchronize content of a single type
	    			long startTime = System.currentTimeMillis();			
					WelteNexApplication.LogDebug("Synchronizing account %s (only %s)", account.name, onlySyncType);

					// Converts the extra back into the enum, so the string must match a constant
					// name exactly.
					SynchronizerType type = SynchronizerType.valueOf(onlySyncType);
					if (type != null)
					{
						// Push only, or full synchronization of this type
			    		if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false))
			    		{
			    			syncHelper.onlyPushSingle(syncResult, type);
			    		}
			    		else
			    		{
			    			syncHelper.syncSingle(syncResult, type);
						}
					}
					
					// Timing for a single type goes only to the app log, never to TableLog.
					long endTime = System.currentTimeMillis();
					WelteNexApplication.LogInfo("Synchronizing account %s (only %s) took %.3f seconds (%d ms)", account.name, onlySyncType, (endTime - startTime) / 1000.0f, endTime - startTime);
	    		}
	    	}
	    	catch (SQLiteException e)
	    	{
	    		// Database errors from any branch are reported here, after which the method still
	    		// logs the result and clears the flag.
	    		WelteNexApplication.reportError(e);
	    	}
			
			WelteNexApplication.LogDebug("SyncResult: %s", syncResult.toDebugString());
			// Cleared after the result is logged so other code sees the sync as running until this
			// point.
			SynchronizerHelper.sIsSynchronizing = false;
	    	
			return null;
		}
		
    }
}
