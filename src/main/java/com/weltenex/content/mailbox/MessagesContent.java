/*
 * Reads and writes mailbox message rows for the current user through the content provider, and
 * turns cursor rows into immutable MailItem values. Lookups, mark-as-read and delete all match
 * rows on the user id plus the "list_id" column. Sending inserts a new row in the Sent folder,
 * then runs a mailbox sync before it reports back. Mark-as-read and delete change only local rows
 * and report completion right after the update. The statistics call reads the database directly
 * and groups counts by the read flag.
 */
package com.weltenex.content.mailbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.MailboxSynchronizer;
import com.weltenex.database.tables.TableMailboxMessages;
import com.weltenex.providers.WelteNexContentProvider;
import com.selrolor.tools.DateTools;

public class MessagesContent {
    private final WelteNexApplication app;

    public MessagesContent(WelteNexApplication app) {
        this.app = app;
    }

    /**
     * Snapshot of one message row, where remoteId holds the "list_id" column that the lookup and
     * update methods use as the row key. It is an inner class, so each instance keeps a reference
     * to the MessagesContent that created it.
     */
    public class MailItem {
        public final long id;
        public final Long remoteId;
        public final String timestamp;
        public final long timestampCreated;
        public final String subject;
        public final boolean read;
        public final long supervisorId;
        public final int type;
        public final MailboxFolder folder;
        public final String message;
        public final String text;

        public MailItem(long id, Long remoteId, String timestamp, long timestampCreated, String subject, boolean read, long supervisorId, int type, MailboxFolder folder, String message, String text) {
            this.id = id;
            this.remoteId = remoteId;
            this.timestamp = timestamp;
            this.timestampCreated = timestampCreated;
            this.subject = subject;
            this.read = read;
            this.supervisorId = supervisorId;
            this.type = type;
            this.folder = folder;
            this.message = message;
            this.text = text;
        }

        @Override
        public String toString() {
            return String.format("MailItem(%s, %s)", subject, message);
        }
    }

    /**
     * Maps the stored "folder_id" integer to a folder. fromId returns null for any id other than 1
     * or 2, so MailItem.folder can be null.
     */
    public enum MailboxFolder {
        Inbox(1),
        Sent(2);
        public final int id;

        MailboxFolder(int id) {
            this.id = id;
        }
        public static MailboxFolder fromId(int id) {
            for (MailboxFolder f : MailboxFolder.values()) {
                if (f.id == id) {
                    return f;
                }
            }
            return null;
        }
    }

    /**
     * Accepts a cursor that is either already on a row or still before the first row (position
     * -1). In the second case it advances once and returns null if there is no row. An already
     * positioned cursor is read as is and never moved, so callers that iterate must call
     * moveToNext themselves. Columns are looked up by name, so the projection must contain all
     * eleven names read here. Any non-zero "read" value counts as read.
     */
    public MailItem getMailItemFromCursor(Cursor cursor) {
        if ((cursor.getPosition() != -1) || cursor.moveToNext()) {
            final long id = cursor.getLong(cursor.getColumnIndex("_id"));
            final Long remoteId = cursor.getLong(cursor.getColumnIndex(("list_id")));
            final String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
            final long timestampCreated = cursor.getLong(cursor.getColumnIndex("timestamp_created"));
            final String subject = cursor.getString(cursor.getColumnIndex("subject"));
            final boolean read = cursor.getInt(cursor.getColumnIndex("read")) != 0;
            final int supervisorId = cursor.getInt(cursor.getColumnIndex("supervisor_id"));
            final int type = cursor.getInt(cursor.getColumnIndex("type"));
            final MailboxFolder folder = MailboxFolder.fromId(cursor.getInt(cursor.getColumnIndex("folder_id")));
            final String message = cursor.getString(cursor.getColumnIndex("message"));
            final String text = cursor.getString(cursor.getColumnIndex("text"));

            return new MailItem(id, remoteId, timestamp, timestampCreated, subject, read, supervisorId, type, folder, message, text);
        }
        return null;
    }

    /**
     * Queries all columns of the current user's row whose "list_id" equals remoteId and converts
     * the first match, returning null when nothing matches. The cursor is closed here, so the
     * result is a plain value holder.
     */
    public MailItem getMailItemByRemoteId(long remoteId) {
        final Cursor c = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
                .select(TableMailboxMessages._ALL_FIELDS)
                .whereUserId(app.getUserId_2())
                .whereColumnEquals("list_id", remoteId)
                .query(app);
        MailItem item = null;
        // moveToNext places the cursor on the row, so getMailItemFromCursor reads it without
        // advancing again.
        if (c.moveToNext()) {
            item = getMailItemFromCursor(c);
        }
        c.close();
        return item;
    }

    public interface MarkMessageAsReadCallback {
        void messageMarkedAsRead();
    }
    /**
     * Updates only the local rows that match the user and the item's remoteId, setting read to 1
     * and remote_state to 65536. No sync task starts here. The callback runs synchronously right
     * after the update, whether or not any row changed.
     */
    public void markMessageAsRead(Context context, MailItem item, final MarkMessageAsReadCallback callback) {
        final ContentValues values = new ContentValues(2);
        values.put("read", 1);
        values.put("remote_state", 65536);
        new QueryBuilder(TableMailboxMessages._CONTENT_URI)
                .whereUserId(app.getUserId_2())
                .whereColumnEquals("list_id", item.remoteId)
                .update(context, values);

        if (callback != null) { callback.messageMarkedAsRead(); }
    }

    public interface SendMessageCallback {
        void messageSent();
    }
    /**
     * Entry point for a new message that is not a reply; it delegates with a null reply-to id.
     */
    public void sendMessage(Context context, String subject, String text, long supervisorId, final SendMessageCallback callback) {
        sendMessage(context, subject, text, supervisorId, null, callback);
    }

    /**
     * Builds a complete Sent-folder row. The date is stored as "dd-MM-yyyy" text along with the
     * creation time in milliseconds, read is preset to 1, type is 1 and remote_state is 1. The
     * body goes into both "message" and "text", and a null replyToRemoteId is written as a NULL
     * "reply_to_id".
     */
    private void sendMessage(Context context, String subject, String text, long supervisorId, Long replyToRemoteId, final SendMessageCallback callback) {
        final ContentValues values = new ContentValues();
        values.put("user_id", app.getUserId_2());
        values.put("timestamp", DateTools.nowCopenhagen().toString("dd-MM-yyyy"));
        values.put("timestamp_created", DateTools.nowCopenhagen().getMillis());
        values.put("reply_to_id", replyToRemoteId);
        values.put("subject", subject);
        values.put("read", 1);
        values.put("supervisor_id", supervisorId);
        values.put("type", 1);
        values.put("folder_id", MailboxFolder.Sent.id);
        values.put("message", text);
        values.put("text", text);
        values.put("remote_state", 1);

        // The row is inserted before the sync task starts, so it already exists when
        // MailboxSynchronizer runs.
        context.getContentResolver().insert(TableMailboxMessages._CONTENT_URI, values);

        // The callback fires when the sync ends, whether it succeeded or reported an error.
        // errorMessage is not passed on, so callers cannot tell the two outcomes apart.
        app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
            @Override
            public void syncDoneOrErrorMessage(String errorMessage) {
                if (callback != null) { callback.messageSent(); }
            }
        }, new MailboxSynchronizer(app));
    }

    /**
     * Prefixes the original subject with "RE: " ("Hello" becomes "RE: Hello"), keeps the original
     * supervisor and stores the original remoteId as reply_to_id. Replying to a reply adds a
     * second prefix ("RE: RE: Hello").
     */
    public void replyToMessage(Context context, MailItem originalMail, String text, final SendMessageCallback callback) {
        sendMessage(context,
                String.format("RE: %s", originalMail.subject),
                text, originalMail.supervisorId, originalMail.remoteId,
                callback);
    }

    public interface DeleteMessageCallback {
        void messageDeleted();
    }
    /**
     * Does not remove the row: it sets remote_state to 4 on the matching user/list_id row, so the
     * row stays in the table for any query that does not filter on remote_state. The callback runs
     * immediately and no sync is started.
     */
    public void deleteMessage(Context context, final MailItem mail, final DeleteMessageCallback callback) {
        final ContentValues values = new ContentValues(1);
        values.put("remote_state", 4);
        new QueryBuilder(TableMailboxMessages._CONTENT_URI)
                .whereUserId(app.getUserId_2())
                .whereColumnEquals("list_id", mail.remoteId)
                .update(context, values);
        if (callback != null) { callback.messageDeleted(); }
    }

    public interface GetMessageStatisticsCallback {
        void mailboxStatisticsRetrieved(MailboxFolder folder, int total, int unread);
    }

    /**
     * Runs a raw query on the readable database, bypassing the content provider, and counts the
     * user's messages in the folder grouped by the read column. Each group yields one row; for
     * example, groups (read=1, 7) and (read=0, 3) give a total of 10 and unread 3. A state with no
     * messages produces no group, so its count stays 0. The callback is called synchronously and
     * must not be null.
     */
    public void GetMessageStatistics(Context context, MailboxFolder folder, final GetMessageStatisticsCallback callback) {
        SQLiteDatabase db = WelteNexContentProvider.DatabaseHelper.getInstance().getReadableDatabase();

        String query = String.format("SELECT COUNT(*), %s FROM %s WHERE %s=? AND %s=? GROUP BY %s",
                "read",
                "mailbox_messages",
                "folder_id",
                "user_id",
                "read");
        Cursor c = db.rawQuery(query, new String[] { Integer.toString(folder.id), Long.toString(app.getUserId_2()) });
        int readMessages = 0;
        int unreadMessages = 0;
        while (c.moveToNext()) {
            final int count = c.getInt(0);
            final boolean isRead = (c.getInt(1) != 0);
            if (isRead) {
                readMessages = count;
            }
            else {
                unreadMessages = count;
            }
        }
        c.close();

        callback.mailboxStatisticsRetrieved(folder, readMessages + unreadMessages, unreadMessages);
    }
}
