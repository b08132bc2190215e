package com.weltenex.content;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;

import com.weltenex.WelteNexApplication;
import com.weltenex.database.BaseContent;
import com.weltenex.database.tables.TableFavorites;
import com.weltenex.providers.WelteNexContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Fluent builder of queries, updates and deletes on the content provider.
 * <p/>
 * The where-methods are combined with AND. User, partner, team, team group, row id and remote state
 * each have one slot: calling the method again replaces the earlier value
 * ({@code whereRemoteStateEquals(null)} removes the remote state condition).
 * A statement without any of the id conditions is logged as a warning unless {@link #ignoreNoIds()} was called,
 * since nearly all tables hold rows of several users/partners.
 */
public class QueryBuilder
{
	public interface AsyncQueryCallback
	{
		/** Called on the main thread. The cursor is closed after this returns. */
		void queryCompleted(Cursor cursor);
	}

	public interface AsyncUpdateCallback
	{
		void updateCompleted(int rowsAffected);
	}

	public interface AsyncQueryCountCallback
	{
		void queryCountCompleted(int count);
	}

	/**
	 * Entry point to the content provider through a {@link ContentProviderClient}, as used by the synchronizers
	 * (all operations may throw {@link RemoteException}).
	 */
	public static class ContentEntryPoint
	{
		private final ContentResolver mResolver;

		public ContentEntryPoint(Context context)
		{
			mResolver = context.getContentResolver();
		}

		private ContentProviderClient acquire(Uri uri)
		{
			ContentProviderClient client = mResolver.acquireContentProviderClient(uri.getAuthority());
			if (client == null)
				throw new IllegalArgumentException("Unknown URI " + uri);
			return client;
		}

		public Uri insert(Uri uri, ContentValues values) throws RemoteException
		{
			ContentProviderClient client = acquire(uri);
			try
			{
				return client.insert(uri, values);
			} finally
			{
				client.release();
			}
		}

		public int bulkInsert(Uri uri, ContentValues[] values) throws RemoteException
		{
			ContentProviderClient client = acquire(uri);
			try
			{
				return client.bulkInsert(uri, values);
			} finally
			{
				client.release();
			}
		}

		Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws RemoteException
		{
			ContentProviderClient client = acquire(uri);
			try
			{
				return client.query(uri, projection, selection, selectionArgs, sortOrder);
			} finally
			{
				client.release();
			}
		}

		int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) throws RemoteException
		{
			ContentProviderClient client = acquire(uri);
			try
			{
				return client.update(uri, values, selection, selectionArgs);
			} finally
			{
				client.release();
			}
		}

		int delete(Uri uri, String selection, String[] selectionArgs) throws RemoteException
		{
			ContentProviderClient client = acquire(uri);
			try
			{
				return client.delete(uri, selection, selectionArgs);
			} finally
			{
				client.release();
			}
		}
	}

	private final Uri mUri;
	private String[] mProjection = null;
	private String mOrderBy = null;
	private String mLimit = null;
	private String[] mSearchColumns = null;
	private boolean mIgnoreNoIds = false;

	private Long mUserId = null;
	private Long mPartnerId = null;
	private Long mTeamId = null;
	private Long mTeamGroupId = null;
	private Long mId = null;
	private String mRemoteStateSelection = null;

	/** Further conditions, in order, and the arguments of their '?' placeholders, in the same order. */
	private final List<String> mSelections = new ArrayList<String>();
	private final List<String> mSelectionArgs = new ArrayList<String>();

	public QueryBuilder(Uri uri)
	{
		mUri = uri;
	}

	/** Copy of another builder (used to re-run it with an extra search condition). */
	private QueryBuilder(QueryBuilder other)
	{
		mUri = other.mUri;
		mProjection = other.mProjection;
		mOrderBy = other.mOrderBy;
		mLimit = other.mLimit;
		mSearchColumns = other.mSearchColumns;
		mIgnoreNoIds = other.mIgnoreNoIds;
		mUserId = other.mUserId;
		mPartnerId = other.mPartnerId;
		mTeamId = other.mTeamId;
		mTeamGroupId = other.mTeamGroupId;
		mId = other.mId;
		mRemoteStateSelection = other.mRemoteStateSelection;
		mSelections.addAll(other.mSelections);
		mSelectionArgs.addAll(other.mSelectionArgs);
	}

	//
	// Projection, order, limit
	//

	public QueryBuilder select(String... columns)
	{
		mProjection = columns;
		return this;
	}

	public QueryBuilder orderBy(String orderBy)
	{
		mOrderBy = orderBy;
		return this;
	}

	public QueryBuilder limit(String limit)
	{
		mLimit = limit;
		return this;
	}

	/** Columns searched (LIKE) by the provider of {@link #createSearchFilterQueryProvider(Context)}. */
	public QueryBuilder setSearchColumns(String... columns)
	{
		mSearchColumns = columns;
		return this;
	}

	/** The statement is meant to run without user/partner/team/row id. */
	public QueryBuilder ignoreNoIds()
	{
		mIgnoreNoIds = true;
		return this;
	}

	//
	// Id conditions
	//

	public QueryBuilder whereUserId(long userId)
	{
		mUserId = userId;
		return this;
	}

	public QueryBuilder wherePartnerId(long partnerId)
	{
		mPartnerId = partnerId;
		return this;
	}

	public QueryBuilder whereTeamId(long teamId)
	{
		mTeamId = teamId;
		return this;
	}

	public QueryBuilder whereTeamGroupId(long teamGroupId)
	{
		mTeamGroupId = teamGroupId;
		return this;
	}

	public QueryBuilder whereId(long id)
	{
		mId = id;
		return this;
	}

	//
	// Remote state (0 clean, 1 new, 2 updated, 4 deleted locally)
	//

	/** Only rows with this remote state; null removes the remote state condition. */
	public QueryBuilder whereRemoteStateEquals(Integer remoteState)
	{
		mRemoteStateSelection = (remoteState == null) ? null : BaseContent.REMOTE_STATE + " = " + remoteState;
		return this;
	}

	public QueryBuilder whereRemoteStateNotEquals(int remoteState)
	{
		mRemoteStateSelection = BaseContent.REMOTE_STATE + " != " + remoteState;
		return this;
	}

	/** Rows with local changes not yet pushed (remote state not clean). */
	public QueryBuilder whereRemoteStateDirty()
	{
		mRemoteStateSelection = BaseContent.REMOTE_STATE + " != " + BaseContent.REMOTE_STATE_CLEAN;
		return this;
	}

	//
	// Column conditions
	//

	public QueryBuilder whereColumnEquals(String column, Object value)
	{
		if (value == null)
			return whereColumnNull(column);
		return whereColumn(column, "=", value);
	}

	public QueryBuilder whereColumnNotEquals(String column, Object value)
	{
		if (value == null)
			return whereColumnNotNull(column);
		return whereColumn(column, "!=", value);
	}

	public QueryBuilder whereColumnLessThan(String column, Object value)
	{
		return whereColumn(column, "<", value);
	}

	public QueryBuilder whereColumnLessThanEquals(String column, Object value)
	{
		return whereColumn(column, "<=", value);
	}

	public QueryBuilder whereColumnGreaterThan(String column, Object value)
	{
		return whereColumn(column, ">", value);
	}

	public QueryBuilder whereColumnGreaterThanEquals(String column, Object value)
	{
		return whereColumn(column, ">=", value);
	}

	public QueryBuilder whereColumnNull(String column)
	{
		mSelections.add(String.format("%s IS NULL", column));
		return this;
	}

	public QueryBuilder whereColumnNotNull(String column)
	{
		mSelections.add(String.format("%s IS NOT NULL", column));
		return this;
	}

	/** Rows where the column contains the text. */
	public QueryBuilder whereColumnStringIsLike(String column, String text)
	{
		mSelections.add(String.format("%s LIKE ?", column));
		mSelectionArgs.add("%" + text + "%");
		return this;
	}

	public QueryBuilder whereColumnValueInSet(String column, long[] values)
	{
		return whereColumnInSet(column, boxed(values), false);
	}

	public QueryBuilder whereColumnValueInSet(String column, int[] values)
	{
		return whereColumnInSet(column, boxed(values), false);
	}

	public QueryBuilder whereColumnValueInSet(String column, Object[] values)
	{
		return whereColumnInSet(column, Arrays.asList(values), false);
	}

	public QueryBuilder whereColumnValueInSet(String column, Collection<?> values)
	{
		return whereColumnInSet(column, values, false);
	}

	public QueryBuilder whereColumnValueNotInSet(String column, long[] values)
	{
		return whereColumnInSet(column, boxed(values), true);
	}

	public QueryBuilder whereColumnValueNotInSet(String column, int[] values)
	{
		return whereColumnInSet(column, boxed(values), true);
	}

	public QueryBuilder whereColumnValueNotInSet(String column, Object[] values)
	{
		return whereColumnInSet(column, Arrays.asList(values), true);
	}

	public QueryBuilder whereColumnValueNotInSet(String column, Collection<?> values)
	{
		return whereColumnInSet(column, values, true);
	}

	/** Rows of the given entity type (TableFavorites.entity_code) that the user has marked as favourite. */
	public QueryBuilder whereFavorite(int entityCode, long userId)
	{
		mSelections.add(String.format("%s IN (SELECT %s FROM %s WHERE %s = %s AND %s = %s AND %s != %s)",
				BaseContent._ID,
				TableFavorites.ENTITY_ID, TableFavorites._TABLE_NAME,
				BaseContent.USER_ID, Long.toString(userId),
				TableFavorites.ENTITY_CODE, Integer.toString(entityCode),
				BaseContent.REMOTE_STATE, Integer.toString(BaseContent.REMOTE_STATE_DELETING)));
		return this;
	}

	/** A free selection with '?' placeholders; a null or empty selection is ignored. */
	public QueryBuilder addSelection(String selection, Object... args)
	{
		if (TextUtils.isEmpty(selection))
			return this;

		mSelections.add(selection);
		if (args != null)
		{
			for (Object arg : args)
				mSelectionArgs.add(argument(arg));
		}
		return this;
	}

	public QueryBuilder addSelection(String selection, String[] args)
	{
		return addSelection(selection, (Object[]) args);
	}

	//
	// Terminal operations
	//

	public Cursor query(Context context)
	{
		checkIds("query");
		return context.getContentResolver().query(mUri, mProjection, getSelection(), getSelectionArgs(), getSortOrder());
	}

	public Cursor query(ContentEntryPoint entryPoint) throws RemoteException
	{
		checkIds("query");
		return entryPoint.query(mUri, mProjection, getSelection(), getSelectionArgs(), getSortOrder());
	}

	public int queryCount(Context context)
	{
		Cursor cursor = query(context);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public int update(Context context, ContentValues values)
	{
		checkIds("update");
		return context.getContentResolver().update(mUri, values, getSelection(), getSelectionArgs());
	}

	public int update(ContentEntryPoint entryPoint, ContentValues values) throws RemoteException
	{
		checkIds("update");
		return entryPoint.update(mUri, values, getSelection(), getSelectionArgs());
	}

	public int delete(Context context)
	{
		checkIds("delete");
		return context.getContentResolver().delete(mUri, getSelection(), getSelectionArgs());
	}

	public int delete(ContentEntryPoint entryPoint) throws RemoteException
	{
		checkIds("delete");
		return entryPoint.delete(mUri, getSelection(), getSelectionArgs());
	}

	/** Runs the query on a background thread and hands the cursor to the callback on the main thread. */
	public void queryAsync(final Context context, final AsyncQueryCallback callback)
	{
		final QueryBuilder query = new QueryBuilder(this);
		new AsyncTask<Void, Void, Cursor>()
		{
			@Override
			protected Cursor doInBackground(Void... params)
			{
				return query.query(context);
			}

			@Override
			protected void onPostExecute(Cursor cursor)
			{
				callback.queryCompleted(cursor);
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Runs the update on a background thread and reports the number of changed rows on the main thread. */
	public void updateAsync(final Context context, final ContentValues values, final AsyncUpdateCallback callback)
	{
		final QueryBuilder query = new QueryBuilder(this);
		new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params)
			{
				return query.update(context, values);
			}

			@Override
			protected void onPostExecute(Integer rowsAffected)
			{
				callback.updateCompleted(rowsAffected);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Counts the rows on a background thread and reports the count on the main thread. */
	public void queryCountAsync(final Context context, final AsyncQueryCountCallback callback)
	{
		final QueryBuilder query = new QueryBuilder(this);
		new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params)
			{
				return query.queryCount(context);
			}

			@Override
			protected void onPostExecute(Integer count)
			{
				callback.queryCountCompleted(count);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public CursorLoader createCursorLoader(Context context)
	{
		checkIds("loader");
		return new CursorLoader(context, mUri, mProjection, getSelection(), getSelectionArgs(), getSortOrder());
	}

	/**
	 * A filter provider that runs this query, narrowed to rows where one of the search columns
	 * (see {@link #setSearchColumns(String...)}) contains the filter text.
	 */
	public FilterQueryProvider createSearchFilterQueryProvider(final Context context)
	{
		final QueryBuilder base = new QueryBuilder(this);
		return new FilterQueryProvider()
		{
			@Override
			public Cursor runQuery(CharSequence constraint)
			{
				QueryBuilder query = new QueryBuilder(base);
				if (!TextUtils.isEmpty(constraint) && base.mSearchColumns != null && base.mSearchColumns.length > 0)
				{
					String pattern = "%" + constraint.toString().trim() + "%";
					String[] likes = new String[base.mSearchColumns.length];
					Object[] args = new Object[base.mSearchColumns.length];
					for (int i = 0; i < likes.length; i++)
					{
						likes[i] = String.format("%s LIKE ?", base.mSearchColumns[i]);
						args[i] = pattern;
					}
					query.addSelection(TextUtils.join(" OR ", likes), args);
				}
				return query.query(context);
			}
		};
	}

	//
	// Building the statement
	//

	private String getSelection()
	{
		List<String> parts = new ArrayList<String>();
		addIdCondition(parts, BaseContent.USER_ID, mUserId);
		addIdCondition(parts, BaseContent.PARTNER_ID, mPartnerId);
		addIdCondition(parts, BaseContent.TEAM_ID, mTeamId);
		addIdCondition(parts, BaseContent.TEAM_GROUP_ID, mTeamGroupId);
		addIdCondition(parts, BaseContent._ID, mId);
		if (mRemoteStateSelection != null)
			parts.add(mRemoteStateSelection);
		parts.addAll(mSelections);

		if (parts.isEmpty())
			return null;

		StringBuilder sb = new StringBuilder();
		for (String part : parts)
		{
			if (sb.length() > 0)
				sb.append(" AND ");
			sb.append('(').append(part).append(')');
		}
		return sb.toString();
	}

	private String[] getSelectionArgs()
	{
		return mSelectionArgs.isEmpty() ? null : mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	/** The provider reads the limit from the end of the sort order (see WelteNexContentProvider.query). */
	private String getSortOrder()
	{
		if (mLimit == null)
			return mOrderBy;
		return (mOrderBy == null ? "" : mOrderBy) + WelteNexContentProvider.VALUE_QUERY_LIMIT + mLimit;
	}

	private static void addIdCondition(List<String> parts, String column, Long value)
	{
		if (value != null)
			parts.add(column + " = " + value);
	}

	private void checkIds(String operation)
	{
		if (!mIgnoreNoIds && mUserId == null && mPartnerId == null && mTeamId == null && mTeamGroupId == null && mId == null)
		{
			WelteNexApplication.LogWarn("QueryBuilder: %s on %s has no user, partner, team or row id (selection: %s)", operation, mUri, getSelection());
		}
	}

	/** Numbers and booleans go into the statement as literals, so they compare as numbers also in views; text is bound as argument. */
	private QueryBuilder whereColumn(String column, String operator, Object value)
	{
		if (value instanceof Number || value instanceof Boolean)
		{
			mSelections.add(String.format("%s %s %s", column, operator, argument(value)));
		}
		else
		{
			mSelections.add(String.format("%s %s ?", column, operator));
			mSelectionArgs.add(argument(value));
		}
		return this;
	}

	private QueryBuilder whereColumnInSet(String column, Collection<?> values, boolean not)
	{
		StringBuilder sb = new StringBuilder();
		for (Object value : values)
		{
			if (sb.length() > 0)
				sb.append(',');
			if (value instanceof Number || value instanceof Boolean)
			{
				sb.append(argument(value));
			}
			else
			{
				sb.append('?');
				mSelectionArgs.add(argument(value));
			}
		}
		mSelections.add(String.format("%s %sIN (%s)", column, not ? "NOT " : "", sb));
		return this;
	}

	private static String argument(Object value)
	{
		if (value instanceof Boolean)
			return ((Boolean) value) ? "1" : "0";
		return String.valueOf(value);
	}

	private static List<Long> boxed(long[] values)
	{
		List<Long> result = new ArrayList<Long>(values.length);
		for (long v : values)
			result.add(v);
		return result;
	}

	private static List<Integer> boxed(int[] values)
	{
		List<Integer> result = new ArrayList<Integer>(values.length);
		for (int v : values)
			result.add(v);
		return result;
	}
}
