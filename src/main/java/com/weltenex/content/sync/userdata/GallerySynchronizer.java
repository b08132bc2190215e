/*
 * Keeps a team's image gallery in step with the server in two directions. Push finds this user's
 * local images waiting for upload and queues a pictureInfo request for each one. The upload
 * callback posts the file to the URL the server returns. pushAfterBulk then removes rows for
 * images that were uploaded or whose file is gone, using the imageUrlsToDelete set shared by those
 * three steps. Pull asks for listGallery when a pull is forced or the team's copy is stale, and
 * its callback mirrors the server list into the table.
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
import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableGalleryImages;
import com.selrolor.tools.HttpTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class GallerySynchronizer extends AbstractSynchronizer {
	/**
	 * The team id is filled into this format at pull time, so each team's gallery has its own
	 * freshness record.
	 */
	private static final String CONTENT_ID_FORMAT = "gallery_team_%d";
	/**
	 * 86400 seconds is one day; unless a pull is forced, the listGallery request is skipped until
	 * the team's record is at least that old.
	 */
	private static final int SECONDS_BEFORE_STALE = 86400;
	
	public GallerySynchronizer(WelteNexApplication app) {
		super(app);
	}
	public GallerySynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}
	
	/**
	 * Push clears this set, push and the upload callback add URLs of rows to drop, and
	 * pushAfterBulk deletes those rows; a URL added twice is kept once.
	 */
	private Set<String> imageUrlsToDelete = new HashSet<String>();
	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		imageUrlsToDelete.clear();
		
		// Rows with remote_state 1 are local images waiting for upload; ordering oldest first
		// queues their requests in creation order.
		Cursor c = new QueryBuilder(TableGalleryImages._CONTENT_URI)
			.select("title", "image_url")
			.whereUserId(getUserAccount().id)
			.whereRemoteStateEquals(1)
			.orderBy("timestamp_created ASC")
			.query(getProvider());
		
		while (c.moveToNext()) {
			String title = c.getString(0);
			String imageUrl = c.getString(1);
			String imagePath = imageUrl.substring("file://".length());
			
			// ignore and flag for deletion if file no longer exists
			File file = new File(imagePath);
			if (!file.exists()) {
				imageUrlsToDelete.add(imageUrl);
				syncResult.stats.numSkippedEntries++;
				continue;
			}
			
			// Only the title goes in the request; the URL and path travel as the tag so the
			// callback can find the file once the server answers.
			bulkRequest.addRequest(this, "pictureInfo", new Object[] {
				"title", title
			}, pushBulkCallback, new BulkPushData(imageUrl, imagePath));
		}
		c.close();
	}
	private static class BulkPushData {
		public final String imageUrl;
		public final String imagePath;
		public BulkPushData(String imageUrl, String imagePath) {
			this.imageUrl = imageUrl;
			this.imagePath = imagePath;
		}
	}
	@Override
	public void pushAfterBulk(SyncResult syncResult) throws RemoteException {
		// remove rows of images that were uploaded or whose file is gone
		for (String imageUrl : imageUrlsToDelete) {
			// Rows are matched by image_url, the value that push and the callback recorded.
			new QueryBuilder(TableGalleryImages._CONTENT_URI)
				.ignoreNoIds()
				.whereColumnEquals("image_url", imageUrl)
				.delete(getProvider());
		}
	}
	/**
	 * Runs once per queued pictureInfo request. A response without an upload URL does nothing, so
	 * that row keeps remote_state 1 and is queued again on the next push.
	 */
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader returnReader) throws RemoteException {
			PictureInfoResult result = getHelper().getGsonObject(returnReader, PictureInfoResult.class);
			if (result != null && result.upload_url != null) {
				BulkPushData pushData = (BulkPushData) tag;
				
				// check if file still exists, if not, forget this image exists
				File file = new File(pushData.imagePath);
				// The file is checked again because it may have been removed between queuing the
				// request and receiving the response.
				if (!file.exists()) {
					imageUrlsToDelete.add(pushData.imageUrl);
					syncResult.stats.numSkippedEntries++;
					return;
				}
				
				// read file into byte array
				byte[] imageBytes = new byte[(int) file.length()];
				try (FileInputStream stream = new FileInputStream(file)) {
					stream.read(imageBytes);
					
					// attempt to post image
					boolean success = HttpTools.postBlocking(result.upload_url, imageBytes, "image/jpeg");
					// Only a successful post flags the row and removes the local file; on failure
					// both stay, so the next push tries again.
					if (success) {
						// flag image for deletion
						imageUrlsToDelete.add(pushData.imageUrl);
						file.delete(); // delete file after reading into array
					} else {
						syncResult.stats.numIoExceptions++;
					}
				} catch (FileNotFoundException e) {
					logError(e);
				} catch (IOException e) {
					logError(e);
				}
				// Reached after every upload attempt, whether the post succeeded, failed or hit a
				// caught read error.
				requestForcePullAfterPush();
			}
		}
	};
	
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		String contentId = String.format(CONTENT_ID_FORMAT, getUserAccount().loginProfile.teamId);
		
		// determine if stale
		if (shouldPull() || getHelper().staticContentIsOlderThan(contentId, SECONDS_BEFORE_STALE)) {
			// The content id is passed as the tag so the callback records freshness under the same
			// key.
			bulkRequest.addRequest(this, "listGallery", null, pullBulkCallback, contentId);
		}
	}
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader returnReader) throws RemoteException {
			ListGalleryResult result = getHelper().getGsonObject(returnReader, ListGalleryResult.class);
			// Each returned image is written as synced (remote_state 0). This team's rows whose
			// _id was not returned are then deleted, and only after that is the freshness time
			// reset.
			if (result != null && result.images != null) {
				String contentId = (String) tag;
				Set<Long> ids = new HashSet<Long>();
				List<ContentValues> imageValues = new LinkedList<ContentValues>();
				for (Image image : result.images) {
					// Capacity 8 matches the eight values put below.
					ContentValues v = new ContentValues(8);
					ids.add(image.id);
					v.put("__sql_insert_or_replace", true);
					v.put("_id", image.id);
					v.put("team_id", image.teamid);
					v.put("title", image.title);
					v.put("image_url", image.url);
					v.put("thumb_url", image.thumb);
					v.put("timestamp_created", image.timestamp_created);
					v.put("remote_state", 0);
					
					imageValues.add(v);
				}
				getProvider().getContentResolver().bulkInsert(TableGalleryImages._CONTENT_URI, imageValues.toArray(new ContentValues[0]));
				
				new QueryBuilder(TableGalleryImages._CONTENT_URI)
					.whereTeamId(getUserAccount().loginProfile.teamId)
					.whereColumnValueNotInSet("_id", ids)
					.delete(getProvider());
				
				// set data fetched age
				getHelper().setStaticContentLastUpdatedNow(contentId);
			}
		}
	};
	
	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Gallery;
	}
	
	/**
	 * Gson fills these fields by name from the listGallery JSON, so the names must match the
	 * server's fields.
	 */
	private static class Image {
		public long id;
		public String title;
		public String url;
		public String thumb;
		public long timestamp_created;
		public long teamid;
	}
	private static class ListGalleryResult extends ContentHelper.WebserviceResult {
		public List<Image> images;
	}
	private static class PictureInfoResult extends ContentHelper.WebserviceResult {
		public String upload_url;
	}
}
