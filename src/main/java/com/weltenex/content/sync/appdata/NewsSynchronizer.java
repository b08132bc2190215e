/*
 * Pulls the account's news from a bulk webservice request and replaces the locally stored news
 * table with it; nothing is pushed. pull queues a "getNews" request only when the helper reports
 * the stored news as stale. When the bulk result arrives, the callback reads the JSON stream into
 * GetNewsResult and turns each item into a row tagged with the account's partnerId. It then clears
 * the table, bulk-inserts the rows and records the update time.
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
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableNews;

import java.util.List;

import org.json.JSONObject;

/**
 * Fetches and saves news content for the current user account's brand.
 */
public class NewsSynchronizer extends AbstractSynchronizer {
    public static final String CONTENT_ID = "news";
    /**
     * Zero seconds is the age threshold that pull passes to staticContentIsOlderThan.
     */
    private static final int SECONDS_BEFORE_STALE = 0;

    public NewsSynchronizer (WelteNexApplication application) {
        super(application);
    }

    public NewsSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }

    @Override
    public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
        // this synchronizer does not push anything
    }

    @Override
    public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
        // The timestamp checked here is the one the callback sets under the same CONTENT_ID.
        if(getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            bulkRequest.addRequest(this, "getNews", pullBulkCallback);
        }
    }

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.News;
    }

    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject jsonArgs, Object userData, JsonReader reader) throws RemoteException {
            GetNewsResult result = getHelper().getGsonObject(reader, GetNewsResult.class);
            // A null or empty result returns before the delete, so the stored news stays and its
            // timestamp is not refreshed.
            if(result == null || result.news == null || result.news.size() == 0) return;
            ContentValues newsValues[] = new ContentValues[result.news.size()];
            int i = 0;
            for(NewsItem n : result.news) {
                ContentValues nV = new ContentValues();
                nV.put("_id", n.id);
                nV.put("partner_id", getUserAccount().partnerId);
                nV.put("title", n.title);
                nV.put("text", n.text);
                // A missing html becomes an empty string, while the other null strings are stored
                // as null.
                nV.put("html", n.html != null ? n.html : "");
                nV.put("thumb_url", n.thumb_url);
                nV.put("image_url", n.image_url);
                nV.put("timestamp_added", n.timestamp_added);
                // read is a Boolean, so null or false gives 0 and only true gives 1.
                nV.put("HAS_BEEN_WATCHED", Boolean.TRUE.equals(n.read) ? 1 : 0);
                Log.i("", "NEWS_READ: "+n.read);
                newsValues[i++] = nV;
            }
            // delete all
            getProvider().getContentResolver().delete(TableNews._CONTENT_URI, null, null);
            getProvider().getContentResolver().bulkInsert(TableNews._CONTENT_URI, newsValues);

            // Stamping comes last, so an exception thrown by the delete or the insert skips it.
            getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
        }
    };

    private static class GetNewsResult extends ContentHelper.WebserviceResult {
        public List<NewsItem> news;
    }
    /**
     * Field names mirror the webservice's JSON keys, which Gson maps by name.
     */
    private static class NewsItem {
        public long id;
        public String title;
        public String text;
        public String html;
        public String thumb_url;
        public String image_url;
        public long timestamp_added;
        public Boolean read;
    }
}
