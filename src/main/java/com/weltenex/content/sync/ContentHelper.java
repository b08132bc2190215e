/*
 * Wraps content-provider access for one user account. It covers per-partner timestamps and JSON
 * objects, per-user timestamps and JSON objects, user-scoped queries, updates and deletes, and
 * Gson parsing of webservice results. Instance methods fill in the account's id or partnerId and
 * delegate to static overloads that take a ContentEntryPoint, so code holding only an entry point
 * can use the same logic. Writes update the rows matching the key columns first and insert only
 * when no row changed. Reads of a missing timestamp give 0, so age checks treat absent content as
 * older than any realistic threshold.
 */
package com.weltenex.content.sync;

import static com.selrolor.tools.DateTools.nowCopenhagen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.QueryBuilder.ContentEntryPoint;
import com.weltenex.content.UserAccountContent.UserAccount;
import com.weltenex.content.sync.appdata.GenericListSynchronizer.GenericItem;
import com.weltenex.content.sync.appdata.GenericListSynchronizer.GenericItemDeserializer;
import com.weltenex.database.tables.TableObjects;
import com.weltenex.database.tables.TableStaticContentTimestamps;
import com.weltenex.database.tables.TableUserContentTimestamps;
import com.weltenex.database.tables.TableUserObjects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for updating, inserting and reading content from the ContentProvider in a easy to use manner.
 */
public class ContentHelper 
{
	/**
	 * Shared instance of GSON with the generic item deserializer registered.
	 * This is used to serialize static and user objects and to parse webservice results.
	 */
	public static final Gson gson = new GsonBuilder().registerTypeAdapter(GenericItem.class, new GenericItemDeserializer()).create();
	
	/**
	 * Context passed to QueryBuilder.query by several instance reads, while other reads and every
	 * write go through entryPoint.
	 */
	Context mContext;
	/**
	 * Built from the same context in the constructor and used for the update, insert and delete
	 * paths. It is also handed to the static overloads.
	 */
	public final ContentEntryPoint entryPoint;
	
	/**
	 * Supplies id for user-scoped rows and partnerId for partner-scoped rows; every instance
	 * method reads one of the two from here.
	 */
	private final UserAccount userAccount;
	
	public ContentHelper(UserAccount userAccount, Context context)
	{
		this.userAccount = userAccount;
		this.mContext = context;
		this.entryPoint = new ContentEntryPoint(context);
	}
	
	public ContentEntryPoint getEntryPoint()
	{
		return entryPoint;
	}
	
	/**
	 * Restricts rows to the current user and the given remote_state before adding the caller's
	 * selection and ordering. Rows stored by putUserObject carry the remote_state they were
	 * written with, 0 by default.
	 */
	public android.database.Cursor queryRemoteState(
			final Uri uri,
			final int remoteState,
			final String[] projection,
			final String selection,
			final String[] selectionArgs,
			final String sortOrder
			) throws RemoteException
	{
		return new QueryBuilder(uri)
			.whereUserId(userAccount.id)
			.whereRemoteStateEquals(remoteState)
			.select(projection)
			.addSelection(selection, selectionArgs)
			.orderBy(sortOrder)
			.query(mContext);
	}
	
	/**
	 * True when at least one row belongs to the account's partner; a count of zero gives false.
	 */
	public boolean queryHasAnyPartnerRows(Uri uri) throws RemoteException
	{
		return new QueryBuilder(uri).wherePartnerId(userAccount.partnerId).queryCount(mContext) != 0;
	}
	
	public boolean queryHasAnyRows(Uri uri) throws RemoteException
	{
		
		return new QueryBuilder(uri).ignoreNoIds().queryCount(mContext) != 0;
	}

	/**
	 * Only the supplied where clause and values narrow the count; idColumn is not passed to the
	 * query.
	 */
	public boolean queryHasAnyRows(Uri uri, String idColumn, String where, String[] values) throws RemoteException
	{
		
		return new QueryBuilder(uri).ignoreNoIds().addSelection(where, values).queryCount(mContext) != 0;	
	}
	
	//
	// Static Tables
	//
	
	public long getStaticContentLastUpdated(String contentId) throws RemoteException
	{
		// Stays 0 when no timestamp row exists for this partner and content id, which
		// getStaticContentAgeInSeconds then turns into a very large age.
		long result = 0;
		
		Cursor c = new QueryBuilder(TableStaticContentTimestamps._CONTENT_URI)
				.select("timestamp_last_updated")
				.wherePartnerId(userAccount.partnerId)
				.whereColumnEquals("content_id", contentId).query(mContext);
		if (c.moveToFirst())
		{
			// The column is looked up by name, so this works whatever column order the provider
			// returns.
			result = c.getLong(c.getColumnIndex("timestamp_last_updated"));
		}
		c.close();
		
		return result;
	}
	
	public long getStaticContentAgeInSeconds(String contentId) throws RemoteException
	{
		// Integer division truncates to whole seconds: a difference of 90,500 ms gives 90.
		return (nowCopenhagen().getMillis() - getStaticContentLastUpdated(contentId)) / 1000L;
	}
	
	public static void setStaticContentLastUpdated(ContentEntryPoint entryPoint, String contentId, int partnerId, long timestamp) throws RemoteException
	{
		ContentValues content = new ContentValues(2);
		content.put("content_id", contentId);
		content.put("partner_id", partnerId);
		content.put("timestamp_last_updated", timestamp);
		// Updates the row keyed by partner_id and content_id; the key columns are also in the
		// values, so a matching row is rewritten with the same keys.
		int updateCount = new QueryBuilder(TableStaticContentTimestamps._CONTENT_URI).wherePartnerId(partnerId).whereColumnEquals("content_id", contentId).update(entryPoint, content);
		if (updateCount == 0)
		{
			// No matching row was changed, so the full values, keys included, become a new row.
			entryPoint.insert(TableStaticContentTimestamps._CONTENT_URI, content);
		}
	}
	
	public void setStaticContentLastUpdated(String contentId, long timestamp) throws RemoteException
	{
		setStaticContentLastUpdated(entryPoint, contentId, userAccount.partnerId, timestamp);
	}
	
	public static void setStaticContentLastUpdatedNow(ContentEntryPoint entryPoint, String contentId, int partnerId) throws RemoteException
	{
		long timestamp = nowCopenhagen().getMillis();
		
		setStaticContentLastUpdated(entryPoint, contentId, partnerId, timestamp);
	}
	
	public void setStaticContentLastUpdatedNow(String contentId) throws RemoteException
	{
		setStaticContentLastUpdatedNow(entryPoint, contentId, userAccount.partnerId);
	}
	
	/**
	 * The comparison is strict: an age exactly equal to ageInSeconds counts as not older.
	 */
	public boolean staticContentIsOlderThan(String contentId, long ageInSeconds) throws RemoteException
	{
		long contentAge = getStaticContentAgeInSeconds(contentId);
		
		return contentAge > ageInSeconds;
	}
	
	//
	// User Content Timestamps
	//
	
	public long getUserContentAgeInSeconds(String contentId) throws RemoteException
	{
		return (nowCopenhagen().getMillis() - getUserContentLastUpdated(contentId)) / 1000L;
	}
	
	public void setUserContentLastUpdated(String contentId, Long timestamp) throws RemoteException
	{
		setUserContentLastUpdated(entryPoint, userAccount.id, contentId, timestamp);
	}
	
	public static void setUserContentLastUpdated(ContentEntryPoint entryPoint, long userId, String contentId, Long timestamp) throws RemoteException
	{
		// A null timestamp removes the entry instead of storing one, so later reads fall back to 0
		// and the content looks stale.
		if (timestamp == null)
		{
			new QueryBuilder(TableUserContentTimestamps._CONTENT_URI).whereUserId(userId).whereColumnEquals("content_id", contentId).delete(entryPoint);
		}
		else
		{
			// Try a normal update on existing entry
			ContentValues content = new ContentValues(2);
			content.put("timestamp_last_updated", timestamp);
			int updateCount = new QueryBuilder(TableUserContentTimestamps._CONTENT_URI).whereUserId(userId).whereColumnEquals("content_id", contentId).update(entryPoint, content);
	
			// The key columns are added only on this insert path, because the update above already
			// selects by user_id and content_id.
			if (updateCount == 0)
			{
				// Not in the database, insert
				content.put("content_id", contentId);
				content.put("user_id", userId);
				entryPoint.insert(TableUserContentTimestamps._CONTENT_URI, content);
			}
		}
	}
	
	public void setUserContentLastUpdatedNow(String contentId) throws RemoteException
	{
		setUserContentLastUpdated(contentId, nowCopenhagen().getMillis());
	}
	
	public static void setUserContentLastUpdatedNow(ContentEntryPoint entryPoint, long userId, String contentId) throws RemoteException
	{
		setUserContentLastUpdated(entryPoint, userId, contentId, nowCopenhagen().getMillis());
	}
	
	public long getUserContentLastUpdated(String contentId) throws RemoteException
	{
		return getUserContentLastUpdated(entryPoint, userAccount.id, contentId);
	}
	public static long getUserContentLastUpdated(ContentEntryPoint entryPoint, long userId, String contentId) throws RemoteException
	{
		long result = 0L;
		
		// Only one column is selected, so index 0 in the cursor is timestamp_last_updated.
		Cursor c = new QueryBuilder(TableUserContentTimestamps._CONTENT_URI).select("timestamp_last_updated").whereUserId(userId).whereColumnEquals("content_id", contentId).query(entryPoint);
		if (c.moveToFirst())
		{
			result = c.getLong(0);
		}
		c.close();
		
		return result;
	}
	
	public boolean userContentIsOlderThan(String contentId, long ageInSeconds) throws RemoteException
	{
		long contentAge = getUserContentAgeInSeconds(contentId);
		
		return contentAge > ageInSeconds;
	}
	
	//
	// User Content
	//
	
	public Cursor queryUserContentInTable(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws RemoteException
	{
		// Every user-content query is pinned to the current user id before the caller's selection
		// and sort order are applied.
		return new QueryBuilder(uri)
			.whereUserId(userAccount.id)
			.select(projection)
			.addSelection(selection, selectionArgs)
			.orderBy(sortOrder)
			.query(mContext);
	}

	public int deleteUserContentInTable(Uri uri, String where, String[] whereArgs) throws RemoteException
	{
		return deleteUserContentInTable(entryPoint, userAccount.id, uri, where, whereArgs);
	}
	
	public static int deleteUserContentInTable(ContentEntryPoint entryPoint, long userId, Uri uri, String where, String[] whereArgs) throws RemoteException
	{
		// The user id restriction is always combined with the caller's where clause. A null or
		// empty where still deletes only this user's rows, as far as addSelection keeps the user
		// filter.
		return new QueryBuilder(uri)
			.whereUserId(userId)
			.addSelection(where, whereArgs)
			.delete(entryPoint);
	}
	
	public int updateUserContentInTable(Uri uri, ContentValues values, String where, String[] whereArgs) throws RemoteException
	{
		return updateUserContentInTable(entryPoint, userAccount.id, uri, values, where, whereArgs);
	}
	public static int updateUserContentInTable(ContentEntryPoint entryPoint, long userId, Uri uri, ContentValues values, String where, String[] whereArgs) throws RemoteException
	{
		// Returns the provider's count of updated rows; only rows of userId that also match where
		// are touched.
		return new QueryBuilder(uri)
			.whereUserId(userId)
			.addSelection(where, whereArgs)
			.update(entryPoint, values);
	}

	//
	// Static Objects
	//
	
	public static class WebserviceAlert 
	{
		public String message;
		
		@Override
		public String toString()
		{
			return String.format("WebserviceAlert: %s", message);
		}
	}
	
	/**
	 * Base for the types passed to getGsonObject. timestamp_updated_last binds by field name,
	 * while alert and errorReason bind to the JSON keys "Alert" and "error_reason".
	 */
	public static abstract class WebserviceResult
	{
		public Long timestamp_updated_last = null;
		
		@SerializedName("Alert") 
		public WebserviceAlert alert;
		
		@SerializedName("error_reason")
		public String errorReason;
	}
	
	public void putStaticObject(String name, Object object) throws RemoteException
	{
		putStaticObject(entryPoint, name, userAccount.partnerId, object);
	}
	
	public static void putStaticObject(ContentEntryPoint entryPoint, String name, int partnerId, Object object) throws RemoteException
	{
		String json;
		// A JSONObject is stored as its own toString text; every other object goes through the
		// shared gson with its GenericItem adapter.
		if (object instanceof JSONObject)
		{
			// JSONObjects are stored as their own string form
			json = object.toString();
		}
		else
		{
			// Serialize to JSON using gson
			json = gson.toJson(object);			
		}

		ContentValues content = new ContentValues();
		content.put("object", json);
		// The download time is refreshed on every put, on both the update and the insert path.
		content.put("timestamp_downloaded", nowCopenhagen().getMillis());
		
		// Rows are keyed by partner_id and name; name and partner_id are added to the values only
		// when an insert is needed.
		int updateCount = new QueryBuilder(TableObjects._CONTENT_URI).wherePartnerId(partnerId).whereColumnEquals("name", name).update(entryPoint, content);
		if (updateCount == 0)
		{
			content.put("name", name);
			content.put("partner_id", partnerId);
			entryPoint.insert(TableObjects._CONTENT_URI, content);
		}
	}
	
	public JSONObject getStaticObject(String name) throws RemoteException
	{
	    return getStaticObject(entryPoint, name, userAccount.partnerId);
	}
	
	public static JSONObject getStaticObject(ContentEntryPoint entryPoint, String name, int partnerId) throws RemoteException
	{
		JSONObject result = null;

	    Cursor c = new QueryBuilder(TableObjects._CONTENT_URI).select("object").wherePartnerId(partnerId).whereColumnEquals("name", name).query(entryPoint);
        
        // On a fresh cursor moveToNext lands on the first row, so this behaves like moveToFirst.
        // The cursor is closed on both branches before parsing or returning.
        if (c.moveToNext())
        {
            String objectStr = c.getString(0);
            c.close();
            try
            {
                result = new JSONObject(objectStr);
            }
            catch (JSONException e)
            {
                // Stored text that is not valid JSON is logged, and null is returned just as for a
                // missing row.
                WelteNexApplication.LogError(e);
            }
        }
        else
        {
            c.close();
        }
	    
	    return result;
	}
	
	public static void putUserObject(ContentEntryPoint entryPoint, long userId, String name, Object object) throws RemoteException
	{
		// Uses remote state 0, the same default the instance putUserObject(name, jsonObject)
		// applies.
		putUserObject(entryPoint, userId, name, object, 0);
	}
	
	public static void putUserObject(ContentEntryPoint entryPoint, long userId, String name, Object object, int remoteState) throws RemoteException
	{
		String json;
		if (object instanceof JSONObject)
		{
			// JSONObjects are stored as their own string form
			json = object.toString();
		}
		else
		{
			// Serialize to JSON using gson
			json = gson.toJson(object);			
		}

		// Store into database, or update if existing
		ContentValues content = new ContentValues();
		content.put("object", json);
		content.put("timestamp_downloaded", nowCopenhagen().getMillis());
		// remote_state is written on update as well as insert, so putting an existing name again
		// overwrites its previous state.
		content.put("remote_state", remoteState);
		
		// Keyed by user_id and name. user_id and name join the values only for the insert below.
		int updateCount = new QueryBuilder(TableUserObjects._CONTENT_URI).whereUserId(userId).whereColumnEquals("name", name).update(entryPoint, content);
		if (updateCount == 0)
		{
			content.put("user_id", userId);
			content.put("name", name);
			entryPoint.insert(TableUserObjects._CONTENT_URI, content);
		}
	}
	
	public void putUserObject(String name, JSONObject jsonObject, int remoteState) throws RemoteException
	{
		putUserObject(entryPoint, userAccount.id, name, jsonObject, remoteState);
	}

	public void putUserObject(String name, JSONObject jsonObject) throws RemoteException
    {
	    putUserObject(name, jsonObject, 0);
    }
	
	/**
	 * Returns null both when no row exists for this user and name and when the stored text fails
	 * to parse.
	 */
	public JSONObject getUserObject(String name) throws RemoteException
	{
        Cursor c = new QueryBuilder(TableUserObjects._CONTENT_URI).select("object").whereUserId(userAccount.id).whereColumnEquals("name", name).query(mContext);
        if (!c.moveToNext())
        {
            c.close();
            return null;
        }
        String objectStr = c.getString(0);
        c.close();
        JSONObject result;
        try
        {
            result = new JSONObject(objectStr);
        }
        catch (JSONException e)
        {
            WelteNexApplication.LogError(e);
            
            result = null; 
        }
        
        return result;
	}
	
	public long getUserObjectLastUpdated(String objectId) throws RemoteException
	{
        // Reads timestamp_downloaded, which putUserObject sets to the current time on every write.
        Cursor c = new QueryBuilder(TableUserObjects._CONTENT_URI).select("timestamp_downloaded").whereUserId(userAccount.id).whereColumnEquals("name", objectId).query(mContext);
        if (!c.moveToNext())
        {
            c.close();
            // A missing object reports 0, so getUserObjectAgeInSeconds yields roughly the current
            // time in seconds and userObjectIsOlderThan returns true for ordinary thresholds.
            return 0;
        }
        long timestamp = c.getLong(0);
        c.close();
        return timestamp;
	}
	
	public long getUserObjectAgeInSeconds(String objectId) throws RemoteException
	{
		return (nowCopenhagen().getMillis() - getUserObjectLastUpdated(objectId)) / 1000L;
	}
	
	public boolean userObjectIsOlderThan(String objectId, long ageInSeconds) throws RemoteException
	{
		return getUserObjectAgeInSeconds(objectId) > ageInSeconds;
	}

	/**
	 * Parses one result from the reader and returns null when parsing throws, when gson yields
	 * null, or when errorReason is "login_failed". An alert is only logged, and the result is
	 * still returned.
	 */
	public static <T extends WebserviceResult> T getGsonObject(Gson gson, JsonReader reader, Class<T> e)
	{
		try
		{
			long time1 = System.currentTimeMillis();
			
			T result;
			try
			{
				result = gson.fromJson(reader, e);
				
				// The parsed result is serialized again only to log the whole block, so large
				// responses cost a second serialization here.
				Log.i("","JSON BLOCK: "+ gson.toJson(result).toString());
				
				// Elapsed milliseconds for parsing and the log above; for example 1,250 ms is
				// logged as 1.250s (1250ms).
				long time2 = System.currentTimeMillis() - time1;
				if (result == null)
				{
					WelteNexApplication.LogError("gson.fromJson returned null!");
					result = null;
				}
				else
				{
					WelteNexApplication.LogVerbose("Creating GSON Object %s took %.3fs (%dms)", e.getSimpleName(), time2 / 1000.0f, time2);
					if (result.alert != null)
					{
						WelteNexApplication.LogWarn("Alert result: %s (%s)", result.alert, e.getSimpleName());
					}
					// Only the exact value "login_failed" discards the result; any other
					// errorReason reaches the caller, which must check it.
					if (result.errorReason != null && result.errorReason.equals("login_failed"))
					{
						result = null;
					}
				}
			}
			catch (Exception ex)
			{
				// Exceptions from gson land here first; the Throwable clause after it catches
				// errors such as OutOfMemoryError.
				Log.e("", "gson error", ex);
				result = null;
			}
			catch (Throwable ex)
			{
				Log.e("", "", ex);
				result = null;
			}
			
			return result;
		}
		catch (Throwable ex)
		{
			Log.e("", "", ex);
		}
		return null;
	}
	
	public <T extends WebserviceResult> T getGsonObject(JsonReader reader, Class<T> e)
	{
		T result = null;
		try
		{
			// Uses the shared gson, so GenericItem fields are parsed by GenericItemDeserializer.
			result = getGsonObject(gson, reader, e);
		}
		catch (Throwable ex)
		{
			Log.e("", "", ex);
		}

		return result;
	}
	
	public static <T extends WebserviceResult> T getGsonObjectStatic(JsonReader reader, Class<T> e)
	{
		T result = null;
		try
		{
			// Same as the instance variant but needs no ContentHelper, for callers that have only
			// a reader.
			result = getGsonObject(gson, reader, e);
		}
		catch (Throwable ex)
		{
			Log.e("", "", ex);
		}
		return result;
	}

	public String getJsonString(Object object) 
	{
        // Uses the shared gson, so the output matches what putStaticObject and putUserObject store
        // for non-JSONObject values.
        return gson.toJson(object);
    }
	
}
