/*
 * Shows the current user's status reminders in a list, newest first, leaving out any row with a
 * deletion timestamp. onCreate sets up the adapter, starts the cursor loader and asks the content
 * layer to refresh the reminders. The loader callbacks hand each new cursor to the adapter and
 * clear it on reset. A long press opens a one-option dialog whose choice deletes that reminder,
 * and the options menu adds a help entry.
 */
package com.weltenex.modules.maal_og_status;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableStatusReminders;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.ui.dialogs.MFDialog;

/**
 * Fragment til listen af dine reminders på din status.
 * 
 * Reminders kan slettes ved langt tryk, og der er en hjælpetekst i menuen.
 */
public class ReminderListFragment extends MFListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {

	/**
	 * Gets its cursor from onLoadFinished and loses it in onLoaderReset; long-press positions are
	 * turned into reminder ids and names through it.
	 */
	private ReminderAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialisér adapter til listen. 
		adapter = new ReminderAdapter(activity);
		setListAdapter(adapter);
		
		// Initialisér loader.
		activity.getSupportLoaderManager().initLoader(LOADER_REMINDERS, null, this);
		setOnItemLongClickListener(this);
		setEmptyViewText(R.string.maal_og_status_reminders_empty_list);
		
		// Opdatér listen med dine reminders.
		app.content.maal_og_status.refreshReminders(activity, null);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// Hent id'et for reminderen
		final int reminderId = adapter.getId(position);
		
		/** Valgmuligheder i dialogen. */
        final int[] options = { R.string.slet };
        // The dialog reports the index of the chosen item, so items must stay in the same order as
        // options for the lookup in onClick to work.
        CharSequence[] items = new CharSequence[options.length];
        
        for (int i = 0; i < items.length; i++) {
              items[i] = getString(options[i]);
        }
        
        MFDialog.showSingleChoiceDialog(activity, adapter.getName(position), items, new DialogInterface.OnClickListener() {
				
		       			@Override
		       			public void onClick(DialogInterface dialog, int which) {
		       				// Comparing the resource id rather than the index keeps each branch
		       				// tied to its label if more options are added.
		       				if (options[which] == R.string.slet) {
		       					app.content.maal_og_status.deleteReminder(activity, reminderId, null);
		       				}
		       				
		       			}
		       });
		
		// Marks the long press as handled.
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add menu items here
		inflater.inflate(R.menu.help, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result;

        if (item.getItemId() == R.id.help) {
            app.content.help.ShowHelpText(activity, HelpContent.HelpTextType.ReminderListViewController);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
	
	/*
	 * 		Loader
	 */
	private static final int LOADER_REMINDERS = 1;
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		
		// For any id other than LOADER_REMINDERS this stays null and is returned as is.
		CursorLoader loader = null;
		
		switch (loaderId) {
			case LOADER_REMINDERS:
				// Only rows for the current user whose timestamp_deleted is null are loaded,
				// sorted by creation time with the newest first.
				loader = new QueryBuilder(TableStatusReminders._CONTENT_URI)
	            .select(TableStatusReminders._ALL_FIELDS)
	            .whereUserId(app.getUserId_2())
	            .whereColumnNull("timestamp_deleted")
	            .orderBy("timestamp_created DESC")
	            .createCursorLoader(activity);
				break;

		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case LOADER_REMINDERS:
				adapter.swapCursor(cursor);
				break;
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_REMINDERS:
			// The loader is about to make this cursor unavailable, so the adapter must let go of
			// it.
			adapter.swapCursor(null);
			break;
		}
		
		
	}
	
	
	
	
	

}
