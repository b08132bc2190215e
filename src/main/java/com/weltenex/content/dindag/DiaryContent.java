/*
 * Reads diary entries from cursors and writes local changes to the diary table, then starts a
 * DiarySynchronizer run after every write. Updates and deletes are limited to the current user id
 * and the given entry id. The remote_state column tells the synchronizer what to do: 1 for a new
 * entry, 2 for an edit of an entry that already has a remote_id, and 4 for a deletion of such an
 * entry. Entries without a remote_id are deleted locally at once.
 */
package com.weltenex.content.dindag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.DiarySynchronizer;
import com.weltenex.database.tables.TableDiary;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

public class DiaryContent {
	private final WelteNexApplication app;
	
	public static class DiaryEntryItem {
		public final long id;
		public final long remoteId;
		public final String text;
		public final DateTime created;
		public final DateTime modified;
		
		public DiaryEntryItem(long id, long remoteId, String text, DateTime created, DateTime modified) {
			this.id = id;
			this.remoteId = remoteId;
			this.text = text;
			this.created = created;
			this.modified = modified;
		}
		
		/**
		 * Reads the current row. If the cursor is still before the first row, it steps forward
		 * once and returns null when there is no row. Both timestamps are stored as milliseconds
		 * and converted with DateTools.millisCopenhagen.
		 */
		public static DiaryEntryItem FromCursor(Cursor cursor) {
			if (cursor.getPosition() == -1) {
				if (!cursor.moveToNext()) {
					return null;
				}
			}
			
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			long remoteId = cursor.getLong(cursor.getColumnIndex("remote_id"));
			String text = cursor.getString(cursor.getColumnIndex("text"));
			DateTime created = DateTools.millisCopenhagen(cursor.getLong(cursor.getColumnIndex("timestamp_created")));
			DateTime modified = DateTools.millisCopenhagen(cursor.getLong(cursor.getColumnIndex("timestamp_modified")));
			return new DiaryEntryItem(id, remoteId, text, created, modified);
		}
		
		/**
		 * CursorAdapter.getItem moves the adapter's cursor to that position and returns it, so
		 * FromCursor reads that row.
		 */
		public static DiaryEntryItem FromCursorAdapter(CursorAdapter adapter, int position) {
			return FromCursor((Cursor)adapter.getItem(position));
		}
	}
	
	public DiaryContent(WelteNexApplication app) {
		this.app = app;
	}
	
	/**
	 * Checks whether the entry already has a remote_id before writing. Only then is remote_state
	 * set to modified; otherwise the column is left as it is. If no row matches, the update
	 * changes nothing, but a sync still starts.
	 */
	public void updateDiaryEntry(Context context, long id, String text, final AsyncSyncTask.SyncDoneListener doneListener) {
		boolean gotRemoteId = false;
		
		Cursor cursor = new QueryBuilder(TableDiary._CONTENT_URI).select("remote_id").whereUserId(app.getUserId_2())
				.whereId(id).query(context);
		
		if (cursor.moveToNext()) {
			if (!cursor.isNull(0)) {
				gotRemoteId = true;
			}
		}
		
		cursor.close();
		
		ContentValues values = new ContentValues(2);
		values.put("text", text);
		if (gotRemoteId)
			values.put("remote_state", 2); /* modified */
		new QueryBuilder(TableDiary._CONTENT_URI).whereUserId(app.getUserId_2()).whereId(id)
				.update(context, values);
		
		// The wrapper lets callers pass a null listener; the sync result or error message is
		// forwarded only when one was given.
		app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
			@Override
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
				if (doneListener != null) {
					doneListener.syncDoneOrErrorMessage(optionalErrorMessage);
				}
			}
		}, new DiarySynchronizer(app));
	}
	
	public void createDiaryEntry(Context context, String text, final AsyncSyncTask.SyncDoneListener doneListener) {
		ContentValues values = new ContentValues(5);
		values.put("user_id", app.getUserId_2());
		// The created and modified timestamps come from two separate clock reads, so they can
		// differ by a few milliseconds.
		values.put("timestamp_created", DateTools.nowCopenhagen().getMillis());
		values.put("text", text);
		values.put("timestamp_modified", DateTools.nowCopenhagen().getMillis());
		values.put("remote_state", 1); /* created */
		
		context.getContentResolver().insert(TableDiary._CONTENT_URI, values);
		
		app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
			@Override
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
				if (doneListener != null) {
					doneListener.syncDoneOrErrorMessage(optionalErrorMessage);
				}
			}
		}, new DiarySynchronizer(app));
	}
	
	public void deleteDiaryEntry(Context context, long id, final AsyncSyncTask.SyncDoneListener doneListener) {
		boolean gotRemoteId = false;
		
		Cursor cursor = new QueryBuilder(TableDiary._CONTENT_URI).select("remote_id").whereUserId(app.getUserId_2())
				.whereId(id).query(context);
		
		if (cursor.moveToNext()) {
			if (!cursor.isNull(0)) {
				gotRemoteId = true;
			}
		}
		
		cursor.close();
		
		// A row marked with state 4 stays in the table for the synchronizer to act on. A row with
		// no remote_id is deleted locally at once.
		if (gotRemoteId) {
			/* known remotely: mark as deleted so the synchronizer removes it */
			ContentValues values = new ContentValues(2);
			values.put("remote_state", 4);
			new QueryBuilder(TableDiary._CONTENT_URI).whereUserId(app.getUserId_2()).whereId(id)
					.update(context, values);
		} else {
			new QueryBuilder(TableDiary._CONTENT_URI).whereUserId(app.getUserId_2()).whereId(id)
					.delete(context);
		}
		
		app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
			@Override
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
				if (doneListener != null) {
					doneListener.syncDoneOrErrorMessage(optionalErrorMessage);
				}
			}
		}, new DiarySynchronizer(app));
	}
}
