/*
 * Shows the current user's status goals in a list and lets a long press delete one. A content
 * observer on the goals URI debounces change notices by 250 ms and then runs updatePost, which
 * builds a new GoalAdapter and reattaches it with the long-press listener and the empty-list text.
 * update() runs the same rebuild through the handler with no delay. The observer is registered in
 * onCreate and removed in onDestroy. The loader callbacks build cursor loaders for active and
 * finished goals, split by whether status equals the awaiting-response code.
 */
package com.weltenex.modules.maal_og_status;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableStatusGoals;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;

public class GoalListFragment extends MFListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
    
    /**
     * Loader ids handled in onCreateLoader; any other id gets a null loader.
     */
    private static final int LOADER_GOALS_ACTIVE = 1;
    private static final int LOADER_GOALS_FINISHED = 2;

    private GoalAdapter goalAdapter;
    
    ContentResolver resolver;

    /**
     * Created with the fragment and shared by the observer, update() and updatePost, so all
     * rebuilds are queued on one looper.
     */
    Handler handler = new Handler();
    MyContentObserver contentObserver = new MyContentObserver();
    /**
     * Replaces the adapter instead of refreshing the old one; if an exception is thrown before
     * setListAdapter, it is logged and the old adapter stays.
     */
    Runnable updatePost = new Runnable() {
        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            try {
                goalAdapter = new GoalAdapter(activity);
                setListAdapter(goalAdapter);
                setOnItemLongClickListener(GoalListFragment.this);
                setEmptyViewText(R.string.maal_og_status_goals_empty_list);
            }
            catch (Exception ex) {
                Log.e("", "", ex);
            }
        }
    };
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        resolver = getActivity().getContentResolver();
        // Passing true also reports changes to URIs below the goals URI, such as a single goal
        // row.
        resolver.registerContentObserver(TableStatusGoals._CONTENT_URI, true, contentObserver );
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Any exception here is ignored so that destruction still completes.
            resolver.unregisterContentObserver(contentObserver);
        }
        catch (Exception e) {}
    }

    
    public void update() {
        // A zero delay still defers the rebuild to a later handler pass; unlike onChange it does
        // not cancel a pending debounced run, so both can run.
        handler.postDelayed(updatePost, 0);
    }

    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean handled = false;
        
        // The row id is narrowed to int for the lookup; when no goal matches, no dialog is shown
        // and false leaves the press to other handlers.
        final MaalOgStatusContent.Goal goal = app.content.maal_og_status.getGoalFromId( (int)id );
        if (goal != null) {
            // Options are kept as string resource ids so the click handler can match the chosen
            // action by id instead of by its label.
            final int[] optionsIntArray = {R.string.slet};
            CharSequence[] optionsArray = new CharSequence[optionsIntArray.length];
            for (int i=0;i<optionsIntArray.length;i++) optionsArray[i] = getString(optionsIntArray[i]);
            
            MFDialog.showSingleChoiceDialog(
                    activity,
                    goal.text,
                    optionsArray,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            
                            // which indexes optionsIntArray in the same order as optionsArray, so
                            // index 0 maps to R.string.slet.
                            if (optionsIntArray[which] == R.string.slet) {
                                // Success needs no action here; errors are passed to
                                // app.informUserOfError with this activity.
                                app.content.maal_og_status.deleteGoal(activity, goal.id, new MaalOgStatusContent.GoalOperationCallback() {
                                    public void goalOperationCompleted() {}
                                    public void error(WebserviceCallError error) { app.informUserOfError(activity, error); }
                                });
                            }
                        }
                    });
            handled = true;
        }
        
        return handled;
    }

    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The help item is inflated before the superclass adds its own items.
        inflater.inflate(R.menu.help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        if (item.getItemId() == R.id.help) {
            app.content.help.ShowHelpText(  activity, HelpContent.HelpTextType.GoalListViewController  );
            handled = true;
        }
        else {
            // Items other than help are left to the superclass to handle.
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

    
    //###################
    //#    Callbacks
    //###################

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        Uri uri = TableStatusGoals._CONTENT_URI;

        switch(id) {

            case LOADER_GOALS_ACTIVE:
                // Active goals are this user's rows whose status equals the awaiting-response
                // code, newest created first.
                loader = new QueryBuilder(uri)
                            .select(TableStatusGoals._ALL_FIELDS)
                            .whereUserId(app.getUserId_2())
                            .whereColumnEquals("status", MaalOgStatusContent.GoalStatus.AwaitingResponse.statusCode)
                            .orderBy("timestamp_created DESC")
                            .createCursorLoader(activity);
                break;
            case LOADER_GOALS_FINISHED:
                // Finished goals are every other status for the same user, in the same order, so
                // together the two queries cover all of the user's goals.
                loader = new QueryBuilder(uri)
                            .select(TableStatusGoals._ALL_FIELDS)
                            .whereUserId(app.getUserId_2())
                            .whereColumnNotEquals("status", MaalOgStatusContent.GoalStatus.AwaitingResponse.statusCode)
                            .orderBy("timestamp_created DESC")
                            .createCursorLoader(activity);
                break;
        }
        
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Results are acted on only after updatePost has created an adapter and both the loader
        // and the cursor are present.
        if (goalAdapter != null && loader != null && cursor != null) {
            switch (loader.getId()) {
                case LOADER_GOALS_ACTIVE:
                case LOADER_GOALS_FINISHED:
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            
            case LOADER_GOALS_ACTIVE:
            case LOADER_GOALS_FINISHED:
                break;
        }
    }
    
    //###################
    //#    Classes
    //###################

    private class MyContentObserver extends ContentObserver {
        public MyContentObserver() {
            // Passing handler makes onChange run through the same handler that posts updatePost.
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // This is a debounce: each change cancels the pending rebuild and schedules a new one,
            // so changes arriving 100 ms apart cause a single rebuild 250 ms after the last
            // change.
            handler.removeCallbacks(updatePost);
            handler.postDelayed(updatePost, 250);
        }
        @Override
        public boolean deliverSelfNotifications() {
            // Notices that this observer itself causes are delivered to onChange as well.
            return true;
        }
    }
    
}
