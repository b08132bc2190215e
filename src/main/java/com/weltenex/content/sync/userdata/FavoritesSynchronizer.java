/*
 * Synchronizes a user's favorites between the local favorites table and a remote "favorite"
 * service through batched bulk requests. push queues delete requests for rows in remote state 4
 * and create requests for rows in state 1, and pushBulkCallback records each local id whose
 * response carries a nonzero id. pushAfterBulk then deletes recorded rows still in state 4 and
 * marks the other recorded rows clean with state 0. pull asks for a list per favorites entity code
 * when a pull is forced or the data is older than a day, and pullBulkCallback applies the returned
 * deletions, updates and inserts. favoritesPushed is shared state, so pushAfterBulk only acts on
 * ids recorded by callbacks that have already run.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableFavorites;
import com.selrolor.tools.StringTools;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FavoritesSynchronizer extends AbstractSynchronizer {
	/**
	 * 86400 seconds is 24 hours, the age after which pull requests a favorites list even when no
	 * pull is forced.
	 */
	private static final int SECONDS_BEFORE_STALE = 86400;
	
	public FavoritesSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	/**
	 * Linear scan that returns true on the first match and false for any code not listed in the
	 * favorites entity codes.
	 */
	private boolean isEntityCodeSupported(int entityCode) {
		boolean ret = false;
		for (int code : EntityContent._ENTITY_CODES_FAVORITES) {
			if (code == entityCode) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Local _id values confirmed by the server during the current push; filled by pushBulkCallback
	 * and read by pushAfterBulk.
	 */
	private Set<Integer> favoritesPushed = new HashSet<Integer>();
	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Clearing first keeps ids from an earlier push from being deleted or marked clean again.
		favoritesPushed.clear();
		
		// delete queued
		Cursor c = new QueryBuilder(TableFavorites._CONTENT_URI)
			.select("_id", "entity_code", "entity_id")
			.whereUserId(getUserAccount().id)
			.whereRemoteStateEquals(4)
			.query(getProvider());
		// Each supported row becomes a delete request tagged with its local _id; rows with
		// unsupported codes send nothing and keep their queued state.
		while (c.moveToNext()) {
			int id = c.getInt(0);
			int entityCode = c.getInt(1);
			long entityId = c.getLong(2);
			
			// only send request if entityCode is supported
			if (isEntityCodeSupported(entityCode))
				bulkRequest.addRequest(this, "favorite", new Object[] {
					"operation", "delete",
					"entitycode", entityCode,
					"entityid", entityId
				}, pushBulkCallback, id);
		}
		c.close();
		
		// insert queued
		c = new QueryBuilder(TableFavorites._CONTENT_URI)
			.select("_id", "entity_code", "entity_id")
			.whereUserId(getUserAccount().id)
			.whereRemoteStateEquals(1)
			.query(getProvider());
		
		// Same as the delete loop, but for rows queued as new favorites, which are sent as create
		// operations.
		while (c.moveToNext()) {
			int id = c.getInt(0);
			int entityCode = c.getInt(1);
			long entityId = c.getLong(2);
			
			// only send request if entityCode is supported
			if (isEntityCodeSupported(entityCode))
				bulkRequest.addRequest(this, "favorite", new Object[] {
					"operation", "create",
					"entitycode", entityCode,
					"entityid", entityId
				}, pushBulkCallback, id);
		}
		c.close();
	}
	/**
	 * The delete runs first and is limited to state 4, so the update that follows only touches
	 * confirmed rows that remain. With pushed ids {3, 7}, where row 3 is in state 4 and row 7 is
	 * in state 1, row 3 is removed and row 7 is set to 0.
	 */
	@Override
	public void pushAfterBulk(SyncResult syncResult) throws RemoteException {
		// remove pushed rows queued for deletion
		new QueryBuilder(TableFavorites._CONTENT_URI)
			.whereUserId(getUserAccount().id)
			.whereRemoteStateEquals(4)
			.addSelection(String.format("%s IN (%s)", "_id", StringTools.Join(favoritesPushed.toArray(new Integer[0]), ",")))
			.delete(getProvider());
		
		// set remote state to clean
		ContentValues values = new ContentValues(1);
		values.put("remote_state", 0);
		new QueryBuilder(TableFavorites._CONTENT_URI)
			.whereUserId(getUserAccount().id)
			.addSelection(String.format("%s IN (%s)", "_id", StringTools.Join(favoritesPushed.toArray(new Integer[0]), ",")))
			.update(getProvider(), values);
	}
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader returnReader) throws RemoteException {
			// The tag is the local _id passed to addRequest; a missing result or an id of 0 leaves
			// the row unconfirmed, so it stays queued for the next push.
			Favorite result = getHelper().getGsonObject(returnReader, Favorite.class);
			if (result != null && result.id != 0) {
				favoritesPushed.add((Integer) tag);
			}
		}
	};
	
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		for (final int entityCode : EntityContent._ENTITY_CODES_FAVORITES) {
			// One content id per entity code, e.g. code 5 gives "favorites_5", so each code's
			// staleness and last-updated time are tracked separately.
			String contentId = String.format("favorites_%d", entityCode);
			
			// determine if stale
			if (shouldPull() || getHelper().userContentIsOlderThan(contentId, SECONDS_BEFORE_STALE)) {
				// The content id is passed as the tag so the callback can store the new
				// last-updated time under the same key.
				bulkRequest.addRequest(this, "favorite", new Object[] {
					"operation", "list",
					"entitycode", entityCode,
					"timestamp_updated_last", getHelper().getUserContentLastUpdated(contentId)
				}, pullBulkCallback, contentId);
			}
		}
	}
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader returnReader) throws RemoteException {
			FavoriteListResult result = getHelper().getGsonObject(returnReader, FavoriteListResult.class);
			if (result != null && result.favorites != null) {
				List<ContentValues> favoritesValues = new LinkedList<ContentValues>();
				String contentId = (String) tag;
				
				for (Favorite favoritesItem : result.favorites) {
					// delete if deleted remotely
					if (favoritesItem.timestamp_deleted != null) {
						// A remote deletion removes the local row with the same user, entity code
						// and entity id, and the item is not inserted.
						new QueryBuilder(TableFavorites._CONTENT_URI)
							.whereUserId(getUserAccount().id)
							.whereColumnEquals("entity_code", favoritesItem.entitycode)
							.whereColumnEquals("entity_id", favoritesItem.entityid)
							.delete(getProvider());
						continue;
					}
					
					ContentValues v = new ContentValues(7);
					v.put("user_id", getUserAccount().id);
					v.put("entity_code", favoritesItem.entitycode);
					v.put("entity_id", favoritesItem.entityid);
					v.put("timestamp_created", favoritesItem.timestamp_created);
					v.put("timestamp_modified", favoritesItem.timestamp_modified);
					v.put("remote_state", 0);
					
					// update/insert
					int updated = new QueryBuilder(TableFavorites._CONTENT_URI)
						.whereUserId(getUserAccount().id)
						.whereColumnEquals("entity_code", favoritesItem.entitycode)
						.whereColumnEquals("entity_id", favoritesItem.entityid)
						.update(getProvider(), v);
					// Only items that matched no existing row are collected for the bulk insert,
					// so existing favorites are overwritten rather than duplicated, and their
					// remote_state becomes 0 even if a local change was queued. The last-updated
					// time is stored before the insert.
					if (updated == 0)
						favoritesValues.add(v);
				}
				
				// set data fetched age
				getHelper().setUserContentLastUpdated(contentId, result.timestamp_updated_last);
				
				// bulk insert values
				getProvider().getContentResolver().bulkInsert(TableFavorites._CONTENT_URI, favoritesValues.toArray(new ContentValues[0]));
			}
		}
	};
	
	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Favorites;
	}
	
	private static class Favorite extends ContentHelper.WebserviceResult {
		/**
		 * Stays 0 when the response has no id, which pushBulkCallback treats as failure.
		 */
		public long id = 0;
		public int entitycode;
		public long entityid;
		public long timestamp_created;
		/**
		 * Boxed so that a missing value is null, which pull treats as not deleted.
		 */
		public Long timestamp_deleted;
		public long timestamp_modified;
	}
	private static class FavoriteListResult extends ContentHelper.WebserviceResult {
		/**
		 * When this is null, pullBulkCallback changes nothing, not even the stored timestamp.
		 */
		public List<Favorite> favorites;
	}
}
