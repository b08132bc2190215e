/*
 * Downloads the video catalogue at most once per week and mirrors it into four local tables for
 * the current partner: types, groups, categories and videos. pull only queues a "videos" request
 * on the shared BulkRequest, and the work happens later in pullBulkCallback, once the response is
 * parsed into VideosResult. The callback writes each level, then deletes local rows whose ids were
 * absent from the response, and only then records the content as updated. An exception outside the
 * per-table inserts therefore leaves the old timestamp, and the next pull asks again. Nothing is
 * pushed back to the server.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableVideoCategories;
import com.weltenex.database.tables.TableVideoGroups;
import com.weltenex.database.tables.TableVideoTypes;
import com.weltenex.database.tables.TableVideos;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class VideosSynchronizer
    extends AbstractSynchronizer
{
    /**
     * Key under which the helper records when this static content was last refreshed; pull reads
     * it and the callback sets it.
     */
    public static final String CONTENT_ID = "videos";
    /**
     * 60*60*24*7 = 604800 seconds, one week; a refresh is requested only once the stored time is
     * older than this.
     */
    public static final long SECONDS_BEFORE_STALE = 60 * 60 * 24 * 7;

    public VideosSynchronizer(WelteNexApplication application)
    {
        super(application);
    }
    
    public VideosSynchronizer(final Context context, final Bundle bundle, final UserAccountContent.UserAccount userAccount, final ContentProviderClient provider, final SyncResult result)
    {
        super(context, bundle, userAccount, provider, result);
    }
    
    @Override
    public void push(final SyncResult result, final BulkRequest request)
        throws RemoteException
    {
        //no push for content list
    }

    /**
     * Adds at most one request per sync and none while the stored refresh time is within
     * SECONDS_BEFORE_STALE, so a catalogue fetched today is not requested again until a week has
     * passed.
     */
    @Override
    public void pull(final SyncResult result, final BulkRequest request)
        throws RemoteException
    {
        if(getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE))
            request.addRequest(this, "videos", this.pullBulkCallback);
    }
    

    /**
     * Runs when the bulk response for the "videos" request arrives and turns it into inserts
     * followed by deletes, both scoped to the account's partner_id.
     */
    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback()
    {
        @Override
        public void onResultReceived(final JSONObject request, final Object requestData, final JsonReader reader)
            throws RemoteException
        {
            // A null result or a missing types list skips the whole update, including the
            // timestamp, so the stored rows stay as they are and the next pull requests again.
            final VideosResult result = getHelper().getGsonObject(reader, VideosResult.class);
            if(result != null && result.types != null)
            {
                try
                {
                    // The ids seen in the response, one set per table; after all inserts they
                    // decide which local rows survive the deletes further down.
                    Set<Integer> videoTypeIds = new HashSet<Integer>();
                    Set<Integer> videoGroupIds = new HashSet<Integer>();
                    Set<Integer> videoCategoryIds = new HashSet<Integer>();
                    Set<Integer> videoIds = new HashSet<Integer>();

                    final List<ContentValues> videoTypeValuesToInsert = new LinkedList<ContentValues>();
                    for(Type element : result.types)
                    {
                        videoTypeIds.add(element.id);
                        
                        final ContentValues values = new ContentValues(5);
                        // Every row written in this callback carries this flag next to the
                        // server's _id and the account's partner_id, which the deletes below also
                        // filter on.
                        values.put("__sql_insert_or_replace", true);
                        values.put("_id", element.id);
                        values.put("partner_id", getUserAccount().partnerId);
                        values.put("title", element.title);
                        values.put("timestamp_modified", element.timestamp_modified);
    
                        videoTypeValuesToInsert.add(values);
                    }
                    // Each table's insert has its own catch, so a failed insert is only logged,
                    // and the later tables, the deletes and the timestamp update still run.
                    try
                    {
                        getProvider().getContentResolver().bulkInsert(TableVideoTypes._CONTENT_URI, videoTypeValuesToInsert.toArray(new ContentValues[] { }));
                    }
                    catch(Exception ex)
                    {
                        Log.e("", "", ex);
                    }

                    
                    videoTypeValuesToInsert.clear();
                    final List<ContentValues> videoGroupValuesToInsert = new LinkedList<ContentValues>();
                    // Groups link to their type through tid, which is stored as type_id.
                    for(Group element : result.groups)
                    {
                        videoGroupIds.add(element.id);
                        
                        final ContentValues values = new ContentValues(10);
                        values.put("__sql_insert_or_replace", true);
                        values.put("_id", element.id);
                        values.put("partner_id", getUserAccount().partnerId);
                        values.put("type_id", element.tid);
                        values.put("title", element.title);
                        values.put("image_url", element.image_url);
                        values.put("thumb_url", element.thumb_url);
                        values.put("web_url", element.web_url);
                        values.put("order_by", element.order_by);
                        values.put("timestamp_modified", element.timestamp_modified);
    
                        videoGroupValuesToInsert.add(values);
                    }
                    try
                    {
                        getProvider().getContentResolver().bulkInsert(TableVideoGroups._CONTENT_URI, videoGroupValuesToInsert.toArray(new ContentValues[] { }));
                    }
                    catch(Exception ex)
                    {
                        Log.e("", "", ex);
                    }

                    
                    videoGroupValuesToInsert.clear();
                    final List<ContentValues> videoCategoryValuesToInsert = new LinkedList<ContentValues>();
                    // Categories link to their group through gid, which is stored as group_id.
                    for(Category element : result.categories)
                    {
                        videoCategoryIds.add(element.id);

                        final ContentValues values = new ContentValues(10);
                        values.put("__sql_insert_or_replace", true);
                        values.put("_id", element.id);
                        values.put("partner_id", getUserAccount().partnerId);
                        values.put("group_id", element.gid);
                        values.put("title", element.title);
                        values.put("text", element.text);
                        values.put("image_url", element.image_url);
                        values.put("thumb_url", element.thumb_url);
                        values.put("order_by", element.order_by);
                        values.put("timestamp_modified", element.timestamp_modified);
    
                        videoCategoryValuesToInsert.add(values);
                    }
                    try
                    {
                        getProvider().getContentResolver().bulkInsert(TableVideoCategories._CONTENT_URI, videoCategoryValuesToInsert.toArray(new ContentValues[] { }));
                    }
                    catch(Exception ex)
                    {
                        Log.e("", "", ex);
                    }

                    
                    videoCategoryValuesToInsert.clear();
                    final List<ContentValues> videoValuesToInsert = new LinkedList<ContentValues>();
                    // Videos link to their category through cid, and the server's url field goes
                    // into the video_url column.
                    for(Video element : result.videos)
                    {
                        videoIds.add(element.id);

                        final ContentValues values = new ContentValues(13);
                        values.put("__sql_insert_or_replace", true);
                        values.put("_id", element.id);
                        values.put("partner_id", getUserAccount().partnerId);
                        values.put("category_id", element.cid);
                        values.put("title", element.title);
                        values.put("image_url", element.image_url);
                        values.put("thumb_url", element.thumb_url);
                        values.put("video_url", element.url);
                        values.put("text", element.text);
                        values.put("caption", element.caption);
                        values.put("rating", element.rating);
                        values.put("order_by", element.order_by);
                        values.put("timestamp_modified", element.timestamp_modified);
    
                        videoValuesToInsert.add(values);
                    }
                    try
                    {
                        getProvider().getContentResolver().bulkInsert(TableVideos._CONTENT_URI, videoValuesToInsert.toArray(new ContentValues[] { }));
                    }
                    catch(Exception ex)
                    {
                        Log.e("", "", ex);
                    }
                    
                    
                    videoValuesToInsert.clear();
                    // Deletes run from videos up to types, the reverse of the insert order. Only
                    // videos in categories that came in this response are candidates, e.g. with
                    // categories {1,2} and videos {10,11} received, a stored video 12 in category
                    // 1 is removed while one in category 3 stays.
                    new QueryBuilder(TableVideos._CONTENT_URI)
                    .wherePartnerId(getUserAccount().partnerId)
                    .whereColumnValueInSet("category_id", videoCategoryIds)
                    .whereColumnValueNotInSet("_id", videoIds)
                    .delete(getProvider());

                    // Categories with a null group_id are never removed here; any other category
                    // of this partner that is absent from the response is deleted.
                    new QueryBuilder(TableVideoCategories._CONTENT_URI)
                    .wherePartnerId(getUserAccount().partnerId)
                    .whereColumnNotNull("group_id")
                    .whereColumnValueNotInSet("_id", videoCategoryIds)
                    .delete(getProvider());


                    // Groups and types are pruned by id alone: any row of this partner not just
                    // received is deleted.
                    new QueryBuilder(TableVideoGroups._CONTENT_URI)
                    .wherePartnerId(getUserAccount().partnerId)
                    .whereColumnValueNotInSet("_id", videoGroupIds)
                    .delete(getProvider());


                    
                    new QueryBuilder(TableVideoTypes._CONTENT_URI)
                    .wherePartnerId(getUserAccount().partnerId)
                    .whereColumnValueNotInSet("_id", videoTypeIds)
                    .delete(getProvider());

                    
                    // Reached only when no exception escaped to the outer catch; this restarts the
                    // one-week staleness window.
                    getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
                }
                catch(Exception ex)
                {
                    // Any exception here, including one from iterating a groups, categories or
                    // videos list that was null, is logged and swallowed, so the callback returns
                    // normally without updating the timestamp.
                    Log.e("", "", ex);
                }
            }
        }
    };
    
    /**
     * Returns s unchanged, or "" when s is null; e.g. null gives "" and "abc" gives "abc".
     */
    public static String defaultToEmptyHack(String s)
    {
        return s == null ? "" : s;
    }
    
    @Override
    public SynchronizerType getType()
    {
        return SynchronizerType.Videos;
    }

    /**
     * Shape of the parsed "videos" response; each list is the full set of one table for the
     * partner, and a list the server leaves out stays null.
     */
    private static class VideosResult
    extends ContentHelper.WebserviceResult
    {
        public List<Type> types;
        public List<Group> groups;
        public List<Category> categories;
        public List<Video> videos;
    }

    private static class Type
    {
        public int id;
        public String title;
        public long timestamp_modified;
    }

    private static class Group
    {
        public int id;
        public int tid;
        public String title;
        public String image_url;
        public String thumb_url;
        public String web_url;
        public int order_by;
        public long timestamp_modified;
    }

    private static class Category
    {
        public int id;
        public int gid;
        public String title;
        public String text;
        public String image_url;
        public String thumb_url;
        public int order_by;
        public long timestamp_modified;
    }

    private static class Video
    {
        public int id;
        public int cid;
        public String title;
        public String image_url;
        public String thumb_url;
        public String url;
        public String text;
        public String caption;
        public double rating;
        public int order_by;
        public long timestamp_modified;
    }
}
