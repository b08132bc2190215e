/*
 * Keeps a user's mailbox messages in step between a local table and a remote webservice, using
 * batched bulk requests. push scans local rows by remote_state value: 1 for messages not yet sent,
 * 4 for pending deletions and 0x10000 for pending read marks. It queues one request per row,
 * tagged with a PushBulkData, and pushBulkCallback applies each server reply to the matching local
 * row. pull queues inbox and sent listings when a pull is forced or the data is older than an
 * hour, and pullBulkCallback replaces each folder's rows with the server's list. Both callbacks
 * read getUserAccount() and getProvider() at the time the reply arrives.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.mailbox.MessagesContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableMailboxMessages;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class MailboxSynchronizer extends AbstractSynchronizer {

    /**
     * Gson target for one entry of a listing reply, filled by matching field names to JSON keys,
     * so the field names must match the reply's keys.
     */
    private static class Message {
        public long id;
        public boolean read;
        public String timestamp, text, message, subject;
        public int supervisorid, type;
        public long timestamp_created;
    }

    /**
     * Chooses which branch of pushBulkCallback handles a reply.
     */
    private enum PushType {
        Send, Delete, Read
    }

    /**
     * Tag queued with each push request. remoteState is the row's state when it was queued.
     * remoteId is the server list_id, and 0 for Send. messageId is the local _id, and 0 for Delete
     * and Read.
     */
    private static class PushBulkData {
        public final PushType type;
        public final int remoteState;
        public final long remoteId;
        public final long messageId;

        public PushBulkData(PushType type, int remoteState, long remoteId, long messageId) {
            this.type = type;
            this.remoteState = remoteState;
            this.remoteId = remoteId;
            this.messageId = messageId;
        }
    }

    private static class MessageListResult extends ContentHelper.WebserviceResult {
        public List<Message> messages;
    }

    /**
     * id is the server id of the affected message, which Send stores as list_id.
     */
    private static class MessageOperationResult extends ContentHelper.WebserviceResult {
        public long id;
    }

    private static final String CONTENT_ID = "mailbox";
    /**
     * Number of seconds after which the data of this content type can be considered stale and will be refetched all at once.
     */
    private static final int SECONDS_BEFORE_STALE = 60 * 60; // 1 hour

    // Will be called after push, so that we can clear the push status of the local table.
    private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

        // If parsing yields null, the row keeps its remote_state, so the next push selects and
        // queues it again.
        @Override
        public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws android.os.RemoteException {
            MessageOperationResult result = getHelper().getGsonObject(reader, MessageOperationResult.class);

            if (result == null) return;

            // Runs for every parsed reply, before the type switch, so any successful push also
            // asks for a fresh pull.
            requestForcePullAfterPush();

            PushBulkData data = (PushBulkData) tag;

            switch (data.type) {
                case Send:
                    ContentValues values = new ContentValues(2);
                    values.put("list_id", result.id);
                    // Clears bit 1 and records the server id, so later delete and read requests
                    // can address the row by list_id. For example, a state of 1 becomes 0, which
                    // takes the row out of the next push's unsent query.
                    values.put("remote_state", data.remoteState & ~1);
                    new QueryBuilder(TableMailboxMessages._CONTENT_URI)
                            .whereId(Long.valueOf(data.messageId))
                            .update(getProvider(), values);
                    break;
                case Delete:
                    // Scoped to the current user, because list_id comes from the server and the
                    // local table holds rows for several accounts.
                    new QueryBuilder(TableMailboxMessages._CONTENT_URI)
                            .whereUserId(getUserAccount().id)
                            .whereColumnEquals("list_id", data.remoteId)
                            .delete(getProvider());
                    break;
                case Read:
                    values = new ContentValues(1);
                    // Clears only the 0x10000 bit. Push selects rows whose state is exactly
                    // 0x10000, so such a row ends at 0.
                    values.put("remote_state", data.remoteState & ~0x10000);
                    new QueryBuilder(TableMailboxMessages._CONTENT_URI)
                            .whereUserId(getUserAccount().id)
                            .whereColumnEquals("list_id", data.remoteId)
                            .update(getProvider(), values);
                    break;
            }

        }
    };

    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

        @Override
        public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws android.os.RemoteException {
            MessageListResult result = getHelper().getGsonObject(reader, MessageListResult.class);

            // With a failed parse or no list, the folder's existing rows stay as they are.
            if (result == null || result.messages == null) return;

            // The tag is the folder passed in pull, and every row built below is filed under its
            // id.
            MessagesContent.MailboxFolder folder = (MessagesContent.MailboxFolder) tag;

            //To be sure to set the messages to the right folder and user id, we delete all previous data of the folder before inserting.

            List<ContentValues> messageValues = new LinkedList<ContentValues>();

            for (Message message : result.messages) {

                ContentValues values = new ContentValues(10);
                values.put("user_id", getUserAccount().id);
                values.put("list_id", message.id);
                values.put("timestamp", message.timestamp);
                values.put("timestamp_created", message.timestamp_created);
                // A message without a subject is logged with a stack trace and skipped. Because
                // the folder is cleared below, that message drops out of the local table.
                if (message.subject == null) {
                    Log.w("Messages", "Message subjct is null", new Throwable());
                    continue;
                }
                values.put("subject", message.subject);
                values.put("read", message.read ? 1 : 0);
                values.put("supervisor_id", message.supervisorid);
                values.put("type", message.type);
                values.put("folder_id", folder.id);
                values.put("message", message.message);
                values.put("text", message.text);
                // State 0 marks the row as matching the server, so none of push's three queries
                // select it.
                values.put("remote_state", 0);

                messageValues.add(values);

            }
            // Runs only after all values are built, so a parse failure earlier leaves the folder
            // intact. It removes every row of this user and folder, whatever its remote_state.
            new QueryBuilder(TableMailboxMessages._CONTENT_URI)
                    .whereUserId(getUserAccount().id)
                    .whereColumnEquals("folder_id", folder.id)
                    .delete(getProvider());

            // An empty list inserts nothing, leaving the folder empty when the server returns no
            // messages.
            getProvider().getContentResolver().bulkInsert(TableMailboxMessages._CONTENT_URI, messageValues.toArray(new ContentValues[0]));
        }
    };

    public MailboxSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }

    public MailboxSynchronizer(WelteNexApplication application) {
        super(application);
    }

    @Override
    public void push(SyncResult result, BulkRequest bulkRequest) throws android.os.RemoteException {
        UserAccountContent.UserAccount userAccount = getUserAccount();
        // Without an account nothing is queued.
        if (userAccount == null) {
            return;
        }

        // Mailbox: Send new messages and replies
        // Get all new messages that we haven't pushed before
        Cursor cursor = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
                .select(TableMailboxMessages._ALL_FIELDS)
                .whereUserId(getUserAccount().id)
                .whereRemoteStateEquals(1)
                .query(getProvider());

        // Each unsent row becomes one request. The tag keeps its _id so the reply can update that
        // exact row.
        while (cursor.moveToNext()) {
            long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
            String text = cursor.getString(cursor.getColumnIndex("message"));
            Long replyToId = cursor.getLong(cursor.getColumnIndex("reply_to_id"));
            long supervisorId = cursor.getLong(cursor.getColumnIndex("supervisor_id"));
            String subject = cursor.getString(cursor.getColumnIndex("subject"));
            int remoteState = cursor.getInt(cursor.getColumnIndex("remote_state"));

            // Whether the message is a reply is decided by NULL in reply_to_id, not by its value,
            // because getLong on a NULL column does not signal absence.
            if (!cursor.isNull(cursor.getColumnIndex("reply_to_id"))) {
                bulkRequest.addRequest(this, "messageReply", new Object[]{"id", replyToId, "message", text}, this.pushBulkCallback, new PushBulkData(PushType.Send, remoteState, 0, messageId));
            } else {
                bulkRequest.addRequest(this, "messageCreate", new Object[]{"subject", subject, "message", text, "supervisorid", supervisorId}, this.pushBulkCallback, new PushBulkData(PushType.Send, remoteState, 0, messageId));
            }
        }
        cursor.close();

        // look for items to delete
        cursor = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
                .select("list_id")
                .whereUserId(getUserAccount().id)
                .whereRemoteStateEquals(4)
                .query(getProvider());
        // Each row pending deletion sends only its server id. The reply callback then deletes the
        // local row by that id.
        while (cursor.moveToNext()) {
            long listId = cursor.getLong(0);
            bulkRequest.addRequest(this, "messageDelete", new Object[]{"id", listId}, this.pushBulkCallback, new PushBulkData(PushType.Delete, 0, listId, 0));
        }
        cursor.close();

        // look for items to mark as read
        cursor = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
                .select("list_id", "remote_state")
                .whereUserId(getUserAccount().id)
                .whereRemoteStateEquals(0x10000)
                .query(getProvider());

        // remoteState is carried along so the callback can clear just the read bit.
        while (cursor.moveToNext()) {
            long listId = cursor.getLong(0);
            int remoteState = cursor.getInt(1);
            bulkRequest.addRequest(this, "messageRead", new Object[]{"id", listId}, this.pushBulkCallback, new PushBulkData(PushType.Read, remoteState, listId, 0));
        }
        cursor.close();
    }

    @Override
    public void pull(SyncResult result, BulkRequest bulkRequest) throws android.os.RemoteException {
        // Both folders are requested together when a pull is forced or the content is older than
        // SECONDS_BEFORE_STALE, which is 3600 seconds. Each folder is passed as the tag so
        // pullBulkCallback knows where to file the messages.
        if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            // Mailbox: get inbox messages
            bulkRequest.addRequest(this, "messagesListInbox", null, this.pullBulkCallback, MessagesContent.MailboxFolder.Inbox);
            // Mailbox: get sent messages
            bulkRequest.addRequest(this, "messagesListSent", null, this.pullBulkCallback, MessagesContent.MailboxFolder.Sent);
        }
    }

    @Override
    public SynchronizerType getType() {
        // Identifies this synchronizer as the mailbox one to the shared sync code.
        return SynchronizerType.Mailbox;
    }
}
