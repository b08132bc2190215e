/*
 * Models the notifications stored in the local notifications table and keeps track of each
 * category's read state. Each of three categories owns its own type ids, and
 * createNotificationFromCursor reads one row's columns and parses its JSON params. It then
 * dispatches on category and type to a BaseNotification subclass whose constructor pulls its own
 * fields from params. Instance methods work through the application object:
 * getLatestNotificationTimestamp queries a category's newest row, and markNotificationsAsRead
 * combines it with a stored last-read time, kept under a key from getLastReadTimeContentId, to
 * flag rows as read and start a server sync.
 */
package com.weltenex.actionbar;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.NotificationSynchronizer;
import com.weltenex.database.tables.TableNotifications;

public class NotificationsContent {

    /**
     * These values are matched against the category column of the notifications table; -1 is not
     * among them and is used only by the list fragment to mean all categories.
     */
    public static final int CATEGORY_SOCIAL = 1;
    public static final int CATEGORY_COMPETITION = 2;
    public static final int CATEGORY_MESSAGES = 3;

    // Type IDs for social notifications
    public static final int TYPE_ID_SOCIAL_CHALLENGE_RECEIVED = 1;
    /**
     * Type ids run from 1 to 7 across all categories, yet createNotification checks the category
     * first, so a row whose type belongs to another category is treated as unknown.
     */
    public static final int TYPE_ID_SOCIAL_CHALLENGE_RESPONSE = 2;
    public static final int TYPE_ID_SOCIAL_NEW_THREAD = 3;
    public static final int TYPE_ID_SOCIAL_NEW_THREAD_COMMENT = 4;

    // Type IDs for competition notifications
    public static final int TYPE_ID_COMPETITION_NEW_MEDAL = 5;
    public static final int TYPE_ID_COMPETITION_POINTS_EARNED = 6;

    // Type IDs for messages notifications
    public static final int TYPE_ID_MESSAGES_NEW_MESSAGE_FROM_SUPERVISOR = 7;

    /**
     * Keys under which each category's last-read time is stored in the content store; values saved
     * under a key are only found again through the same string.
     */
    public static final String CONTENT_ID_LAST_READ_TIME_SOCIAL = "notifications.last_read_time_social";
    public static final String CONTENT_ID_LAST_READ_TIME_COMPETITON = "notifications.last_read_time_competition";
    public static final String CONTENT_ID_LAST_READ_TIME_MESSAGES = "notifications.last_read_time_messages";

    /**
     * Holds the same three categories that isValidCategory accepts, in id order.
     */
    public static final int[] CATEGORIES = new int[] { CATEGORY_SOCIAL, CATEGORY_COMPETITION, CATEGORY_MESSAGES };

    /**
     * Supplies the user id, content store, database access and sync starter to the instance
     * methods; the static members do not use it.
     */
    private final WelteNexApplication mApp;

    public NotificationsContent(WelteNexApplication app) {
        this.mApp = app;
    }

    public static boolean isValidCategory(int category) {
        return category == CATEGORY_SOCIAL || category == CATEGORY_COMPETITION || category == CATEGORY_MESSAGES;
    }

    public static String getLastReadTimeContentId(int category) {
        String s;
        switch (category) {
            case CATEGORY_SOCIAL:
                s = CONTENT_ID_LAST_READ_TIME_SOCIAL;
                break;
            case CATEGORY_COMPETITION:
                s = CONTENT_ID_LAST_READ_TIME_COMPETITON;
                break;
            case CATEGORY_MESSAGES:
                s = CONTENT_ID_LAST_READ_TIME_MESSAGES;
                break;
            default:
                // Any other category still gets its own key, for example 9 gives
                // notifications.last_read_time_unknown_type_9, so a lookup never lacks a key.
                s = String.format("notifications.last_read_time_unknown_type_%d", category);
        }
        return s;
    }

    // Gets the time the user last read the notifications of this category
    public long getLastReadTime(int category) {
        // Returns whatever the content store holds under the category's key.
        return mApp.content.getUserLastUpdatedTimestamp(getLastReadTimeContentId(category));
    }

    // Returns the time of the latest notification of the given category
    public long getLatestNotificationTimestamp(int category) {
        // Selects only the creation time of the current user's newest row in the category, limited
        // to a single row.
        final Cursor c = new QueryBuilder(TableNotifications._CONTENT_URI).select("timestamp_created")
                .whereUserId(mApp.getUserId_2())
                .whereColumnEquals("category", category)
                .orderBy(String.format("%s DESC", "timestamp_created"))
                .limit("1")
                .query(mApp);
        // 0 is returned when the category has no rows, and markNotificationsAsRead treats 0 as
        // having no notifications.
        long result = 0;
        if (c.moveToNext())
            result = c.getLong(0);
        // The cursor is used only inside this method, so it is closed here before returning.
        c.close();
        return result;

    }

    // 将某一category中截至最新通知的未读通知设为read
    public void markNotificationsAsRead(int category) {
        // Example: newest row created at 500 and stored last-read time 400; the update flags every
        // unread row up to 500, and if any changed the stored time becomes 500. A second call then
        // stops at the comparison below, since 500 >= 500.
        long timestampOfLatestNotification = getLatestNotificationTimestamp(category);

        // If there are no notifications, then nothing to mark as read
        if (timestampOfLatestNotification == 0)
            return;

        String contentId = getLastReadTimeContentId(category);
        // Only this stored time is compared with the newest row; individual rows are not checked
        // before the update.
        long currentTimestampRead = mApp.content.getUserLastUpdatedTimestamp(contentId);

        // If the last read ts >= last notification ts, nothing to mark as read
        // (user has seen all notifications)
        if (currentTimestampRead >= timestampOfLatestNotification)
            return;

        ContentValues cv = new ContentValues(1);
        // Only the read column is written; the other columns of matching rows are left as they
        // are.
        cv.put("read", true);

        // The timestamp bound limits the update to rows no newer than the one found earlier, so a
        // row added between the two queries with a later time stays unread.
        int rowsAffected = new QueryBuilder(TableNotifications._CONTENT_URI)
                .whereUserId(mApp.getUserId_2())
                .whereColumnEquals("category", category)
                .whereColumnEquals("read", 0)
                .whereColumnLessThanEquals("timestamp_created", timestampOfLatestNotification)
                .update(mApp, cv);

        // Only if we changed at least one notification, make a server sync
        if (rowsAffected > 0) {
            // The stored time advances only when rows actually changed; with zero rows affected it
            // keeps its old value, so a later call runs the update again.
            mApp.content.setUserLastUpdatedTimestamp(contentId, timestampOfLatestNotification);
            // The sync runs asynchronously and its outcome, including any error message, is
            // ignored.
            mApp.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
                @Override
                public void syncDoneOrErrorMessage(String optionalErrorMessage) {
                    // Don't do anything...
                }
            }, new NotificationSynchronizer(mApp));
        }
    }

    public static BaseNotification createNotificationFromCursor(Cursor c) {
        // Columns are looked up by name, so the cursor must contain _id, category, type_id,
        // timestamp_created, read and params; the fragment's query selects all fields.
        long id = c.getLong(c.getColumnIndex("_id"));
        int category = c.getInt(c.getColumnIndex("category"));
        int typeId = c.getInt(c.getColumnIndex("type_id"));
        long timestampCreated = c.getLong(c.getColumnIndex("timestamp_created"));
        // The read flag is stored as an integer, and any non-zero value counts as read.
        boolean read = c.getInt(c.getColumnIndex("read")) != 0;
        String paramsJson = c.getString(c.getColumnIndex("params"));
        // params must hold a JSON object; getAsJsonObject throws IllegalStateException for any
        // other JSON value, and the exception reaches the caller.
        JsonObject params = new JsonParser().parse(paramsJson).getAsJsonObject();

        return createNotification(id, category, typeId, read, timestampCreated, params);
    }

    // 按category和typeId创建对应的通知对象, 未知类型返回null
    public static BaseNotification createNotification(long id, int category, int typeId, boolean read,
            long timestampCreated, JsonObject params) {
        // Every branch of each inner switch returns, so no case falls through into the next
        // category; only a category outside the three reaches the warning after the outer switch.
        switch (category) {
            case CATEGORY_SOCIAL:
                switch (typeId) {
                    case TYPE_ID_SOCIAL_CHALLENGE_RECEIVED:
                        return new NotificationSocialChallengeReceived(id, category, typeId, read, timestampCreated,
                                params);
                    case TYPE_ID_SOCIAL_CHALLENGE_RESPONSE:
                        return new NotificationSocialChallengeResponse(id, category, typeId, read, timestampCreated,
                                params);
                    case TYPE_ID_SOCIAL_NEW_THREAD:
                        return new NotificationSocialNewThread(id, category, typeId, read, timestampCreated, params);
                    case TYPE_ID_SOCIAL_NEW_THREAD_COMMENT:
                        return new NotificationSocialNewThreadComment(id, category, typeId, read, timestampCreated,
                                params);
                    default:
                        // Unknown types are logged together with their params and yield null; the
                        // adapter skips null items when binding.
                        WelteNexApplication.LogWarn("Unknown notification! cat: %d, type: %d, params: %s", category,
                                typeId, params.toString());
                        return null;
                }
            case CATEGORY_COMPETITION:
                switch (typeId) {
                    case TYPE_ID_COMPETITION_NEW_MEDAL:
                        return new NotificationCompetitionNewMedal(id, category, typeId, read, timestampCreated, params);
                    case TYPE_ID_COMPETITION_POINTS_EARNED:
                        return new NotificationCompetitionPointsEarned(id, category, typeId, read, timestampCreated,
                                params);
                    default:
                        WelteNexApplication.LogWarn("Unknown notification! cat: %d, type: %d, params: %s", category,
                                typeId, params.toString());
                        return null;
                }
            case CATEGORY_MESSAGES:
                switch (typeId) {
                    case TYPE_ID_MESSAGES_NEW_MESSAGE_FROM_SUPERVISOR:
                        return new NotificationMessagesNewMessageFromSupervisor(id, category, typeId, read,
                                timestampCreated, params);
                    default:
                        WelteNexApplication.LogWarn("Unknown notification! cat: %d, type: %d, params: %s", category,
                                typeId, params.toString());
                        return null;
                }
        }
        // Reached only for categories other than the three known ones.
        WelteNexApplication.LogWarn("Unknown notification! cat: %d, type: %d, params: %s", category, typeId,
                params.toString());
        return null;
    }

    /**
     * Immutable fields shared by every notification; params keeps the whole parsed JSON, so
     * callers can read keys that subclasses do not copy into fields.
     */
    public static abstract class BaseNotification {
        public final long id;
        public final int category;
        public final int typeId;
        public final boolean read;
        public final long timestampCreated;
        public final JsonObject params;

        public BaseNotification(long id, int category, int typeId, boolean read, long timestampCreated,
                JsonObject params) {
            this.id = id;
            this.category = category;
            this.typeId = typeId;
            this.read = read;
            this.timestampCreated = timestampCreated;
            this.params = params;
        }
    }

    public static class NotificationSocialChallengeReceived extends BaseNotification {
        public final int challengeId;
        public final String text;
        public final long userId;
        public final String username;

        public NotificationSocialChallengeReceived(long id, int category, int typeId, boolean read,
                long timestampCreated, JsonObject params) {
            super(id, category, typeId, read, timestampCreated, params);
            // Each key read here must be present: JsonObject.get returns null for a missing key,
            // and calling getAsInt on it throws NullPointerException, so one incomplete row fails
            // the whole parse.
            this.challengeId = params.get("challengeid").getAsInt();
            this.text = params.get("text").getAsString();
            this.userId = params.get("userid").getAsLong();
            this.username = params.get("username").getAsString();
        }
    }

    public static class NotificationSocialChallengeResponse extends BaseNotification {
        public final int challengeId;
        public final String text;
        public final long userId;
        public final String username;
        public final ChallengesContent.ChallengeStatus status;

        public NotificationSocialChallengeResponse(long id, int category, int typeId, boolean read,
                long timestampCreated, JsonObject params) {
            super(id, category, typeId, read, timestampCreated, params);
            this.challengeId = params.get("challengeid").getAsInt();
            this.text = params.get("text").getAsString();
            this.userId = params.get("userid").getAsLong();
            this.username = params.get("username").getAsString();
            // The numeric status from params is converted through
            // ChallengesContent.ChallengeStatus.fromStatusCode.
            this.status = ChallengesContent.ChallengeStatus.fromStatusCode(params.get("status").getAsInt());
        }
    }

    public static class NotificationSocialNewThread extends BaseNotification {
        public final int threadId;
        public final String text;
        public final long userId;
        public final String username;
        public final int groupId;

        public NotificationSocialNewThread(long id, int category, int typeId, boolean read, long timestampCreated,
                JsonObject params) {
            super(id, category, typeId, read, timestampCreated, params);
            this.threadId = params.get("threadid").getAsInt();
            this.text = params.get("text").getAsString();
            this.userId = params.get("userid").getAsLong();
            this.username = params.get("username").getAsString();
            this.groupId = params.get("groupid").getAsInt();
        }
    }

    public static class NotificationSocialNewThreadComment extends BaseNotification {
        public final int commentId;
        public final String text;
        public final int threadId;
        public final String threadText;
        public final long userId;
        public final String username;
        public final int groupId;

        public NotificationSocialNewThreadComment(long id, int category, int typeId, boolean read,
                long timestampCreated, JsonObject params) {
            super(id, category, typeId, read, timestampCreated, params);
            this.commentId = params.get("commentid").getAsInt();
            this.text = params.get("text").getAsString();
            this.threadId = params.get("threadid").getAsInt();
            // The parent thread's text is read from the parent_text key.
            this.threadText = params.get("parent_text").getAsString();
            this.userId = params.get("userid").getAsLong();
            this.username = params.get("username").getAsString();
            this.groupId = params.get("groupid").getAsInt();
        }

    }

    public static class NotificationCompetitionNewMedal extends BaseNotification {
        public final int medalIndex;
        public final String medalText;

        public NotificationCompetitionNewMedal(long id, int category, int typeId, boolean read, long timestampCreated,
                JsonObject params) {
            super(id, category, typeId, read, timestampCreated, params);
            // The medal index is read from the medals_score key and the medal text from
            // medals_text.
            this.medalIndex = params.get("medals_score").getAsInt();
            this.medalText = params.get("medals_text").getAsString();
        }
    }

    public static class NotificationCompetitionPointsEarned extends BaseNotification {

        public final int points;

        public NotificationCompetitionPointsEarned(long id, int category, int typeId, boolean read,
                long timestampCreated, JsonObject params) {
            super(id, category, typeId, read, timestampCreated, params);
            this.points = params.get("points").getAsInt();
        }

    }

    public static class NotificationMessagesNewMessageFromSupervisor extends BaseNotification {
        public final String message;
        public final long messageId;
        public final int supervisorId;
        public final String supervisorName;
        public final String subject;

        public NotificationMessagesNewMessageFromSupervisor(long id, int category, int typeId, boolean read,
                long timestampCreated, JsonObject params) {
            super(id, category, typeId, read, timestampCreated, params);
            this.message = params.get("message").getAsString();
            // messageid is read as a long and supervisorid as an int, matching the field types.
            this.messageId = params.get("messageid").getAsLong();
            this.supervisorId = params.get("supervisorid").getAsInt();
            this.supervisorName = params.get("supervisorname").getAsString();
            this.subject = params.get("subject").getAsString();
        }

    }

}
