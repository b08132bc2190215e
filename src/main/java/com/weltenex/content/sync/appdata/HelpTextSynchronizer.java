/*
 * Keeps the help texts, keyed by controller name, up to date for the account's partner. When the
 * stored copy is older than four days, pull() queues "listVejledning" and sends the last recorded
 * update time as "timestamp_updated_last". The callback deletes entries that carry a deletion time
 * and collects the others as insert-or-replace rows. It then bulk-inserts them and stores the
 * update time taken from the response, not the device clock. push() sends nothing.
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
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableHelpTexts;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fetches and saves help texts (Vejledning) for the current user account's brand.
 */
public class HelpTextSynchronizer extends AbstractSynchronizer {
    public static final String CONTENT_ID = "help_texts";
    /**
     * 4 × 24 × 60 × 60 = 345600 seconds, which is four days.
     */
    private static final int SECONDS_BEFORE_STALE = 4 * 24 * 60 * 60;

    /**
     * Builds the synchronizer from the application alone, without the extras, account, provider
     * and sync result that the other constructor receives.
     */
    public HelpTextSynchronizer (WelteNexApplication application) {
        super(application);
    }

    public HelpTextSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }

    @Override
    public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
        // this synchronizer does not push anything
    }

    @Override
    public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
        if(getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            // The stored time is sent as the request argument and also passed as userData, which
            // the callback below does not read.
            long timestamp_updated_last = getHelper().getStaticContentLastUpdated(CONTENT_ID);
            bulkRequest.addRequest(this, "listVejledning", new Object[] { "timestamp_updated_last", timestamp_updated_last }, pullBulkCallback, timestamp_updated_last);
        }
    }

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.HelpTexts;
    }

    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject jsonArgs, Object userData, JsonReader reader) throws RemoteException {
            ListVejledningResult result = getHelper().getGsonObject(reader, ListVejledningResult.class);
            // A missing result or list leaves the stored timestamp unchanged, so the same request
            // is sent again on the next pull.
            if(result == null || result.list == null) return;

            List<ContentValues> helpTextValues = new LinkedList<ContentValues>();
            for(Vejledning vejledning : result.list) {
                // The "about" value is stored as controller_name, which identifies the row both
                // for deletion and for replacement.
                String controllerName = vejledning.about;

                // A deletion removes this partner's row right away, one delete per entry, before
                // any of the collected rows are inserted.
                if(vejledning.timestamp_deleted != null) {
                    new QueryBuilder(TableHelpTexts._CONTENT_URI).wherePartnerId(getUserAccount().partnerId).whereColumnEquals("controller_name", controllerName).delete(getProvider());
                } else {
                    // The constructor argument is only an initial size; the map grows to hold all
                    // seven values.
                    ContentValues helpTextValues2 = new ContentValues(3);
                    helpTextValues2.put("__sql_insert_or_replace", true);
                    helpTextValues2.put("controller_name", controllerName);
                    helpTextValues2.put("partner_id", getUserAccount().partnerId);
                    helpTextValues2.put("title", vejledning.title);
                    helpTextValues2.put("content", vejledning.text);
                    helpTextValues2.put("timestamp_created", vejledning.timestamp_created);
                    helpTextValues2.put("timestamp_modified", vejledning.timestamp_modified);
                    helpTextValues.add(helpTextValues2);
                }
            }

            getProvider().getContentResolver().bulkInsert(TableHelpTexts._CONTENT_URI, helpTextValues.toArray(new ContentValues[0]));

            // The response must carry timestamp_updated_last, because unboxing it with longValue()
            // fails if it is null. This server value becomes the argument for the next request.
            getHelper().setStaticContentLastUpdated(CONTENT_ID, result.timestamp_updated_last.longValue());
        }
    };

    private static class ListVejledningResult extends ContentHelper.WebserviceResult {
        public List<Vejledning> list;
    }

    private static class Vejledning {
        public String about;
        public String title;
        public String text;
        public long timestamp_created;
        public long timestamp_modified;

        /**
         * Boxed so that a missing key parses as null, which the callback treats as "not deleted";
         * the primitive timestamps default to 0 instead.
         */
        public Long timestamp_deleted;
    }

}
