/*
 * Keeps the user's social challenges in step with the server in both directions. push reads rows
 * whose remote_state marks a local delete (4) or update (2) and queues one cChallengeUpdate per
 * row, with a PushBulkData that records which bit to clear once the server answers. pull queues an
 * incremental cChallengeList request carrying the last stored server timestamp, and
 * challengeResultReceived merges the answer. In that merge, rows with unsent local changes are
 * left for the next push, server deletions remove rows, and other items are updated or inserted.
 * Challenges created before the server's Monday-midnight cut-off are dropped, and only then is the
 * stored timestamp advanced.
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
import com.weltenex.database.tables.TableSocialChallenges;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ChallengeSynchronizer
extends AbstractSynchronizer
{
    /**
     * Key for the per-user last-update timestamp; its stored value is sent as
     * timestamp_updated_last and is also checked for firstTime.
     */
    private static final String CONTENT_ID = "cChallenges";
    /**
     * One hour (3600 s); past that age, pull requests the list even when shouldPull() is false.
     */
    private static final int SECONDS_BEFORE_STALE = 60 * 60;
    
    public ChallengeSynchronizer(final WelteNexApplication application)
    {
        super(application);
    }

    public ChallengeSynchronizer(final Context context, final Bundle bundle, final UserAccountContent.UserAccount userAccount, final ContentProviderClient provider, final SyncResult result)
    {
        super(context, bundle, userAccount, provider, result);
    }

    /**
     * Deletes are queued before updates, and each request carries the row's remote_state as read
     * now, so the callback can clear just one bit from that value.
     */
    @Override
    public void push(final SyncResult result, final BulkRequest request)
    throws RemoteException
    {
        // remote state bit 4: deleted locally
        Cursor c = new QueryBuilder(TableSocialChallenges._CONTENT_URI)
        .select("remote_id", "remote_state")
        .whereUserId(getUserAccount().id)
        .whereRemoteStateEquals(4)
        .query(getProvider());
        while(c.moveToNext())
        {
            long remoteId = c.getLong(0);
            int remoteState = c.getInt(1);

            // A delete sends only the server id; the local row is kept, and the callback merely
            // clears its bit.
            request.addRequest(this, "cChallengeUpdate", new Object[] { "operation", "delete", "id", remoteId },
                    pushBulkCallback, new PushBulkData(PushType.Delete, remoteState, remoteId));
        }
        c.close();

        // remote state bit 2: updated locally
        c = new QueryBuilder(TableSocialChallenges._CONTENT_URI)
        .select("remote_id", "remote_state", "status")
        .whereUserId(getUserAccount().id)
        .whereRemoteStateEquals(2)
        .query(getProvider());
        while(c.moveToNext())
        {
            long remoteId = c.getLong(0);
            int remoteState = c.getInt(1);
            int status = c.getInt(2);

            // An update sends only the local status value along with the server id.
            request.addRequest(this, "cChallengeUpdate", new Object[] { "operation", "update", "id", remoteId, "status", status },
                    pushBulkCallback, new PushBulkData(PushType.Update, remoteState, remoteId));
        }
        c.close();
    }

    @Override
    public void pull(final SyncResult result, final BulkRequest request)
    throws RemoteException
    {
        // shouldPull() forces a request whatever the age. The server is given the timestamp it
        // returned last time, the same stored value that challengeResultReceived treats as a first
        // sync when it is 0.
        if(shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE))
            request.addRequest(this, "cChallengeList", new Object[] { "timestamp_updated_last", getHelper().getUserContentLastUpdated(CONTENT_ID) }, pullBulkCallback);
    }


    private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback()
    {
        @Override
        public void onResultReceived(final JSONObject request, final Object requestData, final JsonReader reader)
        throws RemoteException
        {
            // A null parse leaves remote_state untouched, so the same row is queued again on the
            // next push.
            final CChallengeListResult result = getHelper().getGsonObject(reader, CChallengeListResult.class);
            if(result == null)
                return;
            
            // requestData is the PushBulkData that push passed to addRequest along with this
            // callback.
            final PushBulkData data = (PushBulkData)requestData;

            final ContentValues values = new ContentValues(1);
            switch(data.type)
            {
                case Delete:
                    // Clears only the acknowledged bit from the state read at push time, e.g. 6 &
                    // ~4 = 2, so a pending update survives, while 2 & ~2 = 0 marks the row as in
                    // step.
                    values.put("remote_state", data.remoteState & ~4);
                    break;
                case Update:
                    values.put("remote_state", data.remoteState & ~2);
                    break;
            }
            // Matched by user and remote_id, the id the server knows the challenge by.
            new QueryBuilder(TableSocialChallenges._CONTENT_URI)
            .whereUserId(getUserAccount().id)
            .whereColumnEquals("remote_id", data.remoteId)
            .update(getProvider(), values);
        }
    };
    
    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback()
    {
        @Override
        public void onResultReceived(final JSONObject request, final Object requestData, final JsonReader reader)
        throws RemoteException
        {
            final CChallengeListResult result = getHelper().getGsonObject(reader, CChallengeListResult.class);
            if(result != null)
                challengeResultReceived(getContext(), getHelper().getEntryPoint(), getUserAccount().id, result);
        }
    };

    /**
     * Static so that callers can pass the entry point and user id themselves rather than using an
     * instance. It does nothing when cchallenges is null, not even advancing the stored timestamp.
     */
    public static void challengeResultReceived(final Context context, final QueryBuilder.ContentEntryPoint entryPoint, final long userId, final CChallengeListResult result)
    throws RemoteException
    {
        if(result.cchallenges != null)
        {
            List<ContentValues> challengeValuesToInsert = new ArrayList<ContentValues>();

            // A stored timestamp of 0 means no earlier pull; in that case every live item goes
            // straight to the bulk insert, without trying an update first.
            boolean firstTime = ContentHelper.getUserContentLastUpdated(entryPoint, userId, CONTENT_ID) == 0;

            // challenges answered or deleted here and not yet pushed keep the local change, which the next push sends
            Set<Long> unsentIds = new HashSet<Long>();
            Cursor unsent = new QueryBuilder(TableSocialChallenges._CONTENT_URI)
            .select("remote_id")
            .whereUserId(userId)
            .whereRemoteStateDirty()
            .query(entryPoint);
            while(unsent.moveToNext())
                unsentIds.add(unsent.getLong(0));
            unsent.close();
            
            for(CChallenge element : result.cchallenges)
            {
                // The cast boxes the int id as a Long to match the set; boxed as an Integer,
                // contains would never find it.
                if(unsentIds.contains((long) element.id))
                    continue;
                // A non-null timestamp_deleted marks a server-side deletion and removes the local
                // row, if one exists.
                if(element.timestamp_deleted != null)
                {
                    new QueryBuilder(TableSocialChallenges._CONTENT_URI)
                    .whereUserId(userId)
                    .whereColumnEquals("remote_id", element.id)
                    .delete(entryPoint);
                }
                else
                {
                    final ContentValues values = new ContentValues();
                    values.put("user_id", userId);
                    values.put("remote_id", element.id);
                    values.put("sender_id", element.senderid);
                    values.put("receiver_id", element.receiverid);
                    values.put("timestamp_created", element.timestamp_created);
                    values.put("text", element.text);
                    values.put("status", element.status);
                    values.put("timestamp_modified", element.timestamp_modified);
                    // remote_state 0 marks the row as having no local change waiting to be pushed.
                    values.put("remote_state", 0);

                    // After the first sync, an update is tried first, and the row is queued for
                    // insert only when no existing row matched, e.g. a challenge seen for the
                    // first time.
                    if(firstTime)
                        challengeValuesToInsert.add(values);
                    else if(new QueryBuilder(TableSocialChallenges._CONTENT_URI)
                    .whereUserId(userId)
                    .whereColumnEquals("remote_id", element.id)
                    .update(entryPoint, values) == 0)
                        challengeValuesToInsert.add(values);
                }
            }

            // Receives an empty array when nothing new arrived.
            entryPoint.bulkInsert(TableSocialChallenges._CONTENT_URI, challengeValuesToInsert.toArray(new ContentValues[] { }));

            // Drops every challenge of this user created before the server's
            // timestamp_monday_midnight, including rows just inserted and rows still waiting to be
            // pushed.
            new QueryBuilder(TableSocialChallenges._CONTENT_URI)
            .whereUserId(userId)
            .whereColumnLessThan("timestamp_created", result.timestamp_monday_midnight)
            .delete(entryPoint);

            // Stores the server's own timestamp_updated_last, which the next pull sends back.
            ContentHelper.setUserContentLastUpdated(entryPoint, userId, CONTENT_ID, result.timestamp_updated_last);
        }
    }

    @Override
    public SynchronizerType getType()
    {
        return SynchronizerType.Challenges;
    }
    
    /**
     * timestamp_updated_last, read above, is inherited from the WebserviceResult base.
     */
    private static class CChallengeListResult
    extends ContentHelper.WebserviceResult
    {
        public List<CChallenge> cchallenges;
        public long timestamp_monday_midnight;
    }
    
    private static class CChallenge
    {
        public int id;
        public long senderid;
        public long receiverid;
        public long timestamp_created;
        public String text;
        public int status;
        public long timestamp_modified;
        /**
         * Stays null unless the server sends it; a value means the challenge was deleted remotely.
         */
        public Long timestamp_deleted = null;
    }
    
    private static enum PushType
    {
        Delete,
        Update
    }
    
    /**
     * Ties each queued push request to the row it came from and to the remote_state seen at that
     * moment.
     */
    private static class PushBulkData
    {
        public final PushType type;
        public final int remoteState;
        public final long remoteId;

        public PushBulkData(final PushType type, final int remoteState, final long remoteId)
        {
            this.type = type;
            this.remoteState = remoteState;
            this.remoteId = remoteId;
        }
    }
}
