/*
 * Keeps the user's notifications in step with a web service through the shared bulk-request
 * mechanism. push queues one notificationsRead call per category that has a non-zero read time
 * recorded. pull queues one listNotifications call when a pull is forced or the cached list has
 * gone stale. Both calls send the stored notifications.last_update_time value, and both reply
 * callbacks parse with one Gson instance that has a custom item deserializer. Replies that carry
 * items are written into the notifications table, the stored timestamp is advanced to the server's
 * value, and the newest unread item is turned into notification text.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.actionbar.NotificationsContent;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.UsersContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableNotifications;
import com.selrolor.tools.AndroidTools;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NotificationSynchronizer extends AbstractSynchronizer {

    /**
     * Key that pull checks with userContentIsOlderThan to decide whether the cached list is stale.
     */
    private static final String CONTENT_ID = "notifications";
    /**
     * Holds the server's timestamp_updated_last from the latest stored list reply; it is sent back
     * as timestamp_updated_last in every push and pull request.
     */
    private static final String CONTENT_ID_LAST_UPDATE_TIME = CONTENT_ID + ".last_update_time";
    /**
     * 3600 seconds, one hour, the staleness limit for CONTENT_ID in pull.
     */
    private static final int SECONDS_BEFORE_STALE = 60 * 60;

    /**
     * Shared by both callbacks; the registered adapter routes every NotificationItem inside a
     * notifications list through NotificationItemDeserializer.
     */
    private static final Gson sNotificationGson = new GsonBuilder()
        .registerTypeAdapter(NotificationItem.class,
                             new NotificationItemDeserializer()).create();

    public NotificationSynchronizer(final Context context,
                                    final Bundle extras,
                                    final UserAccountContent.UserAccount userAccount,
                                    final ContentProviderClient provider,
                                    final SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }

    public NotificationSynchronizer(final WelteNexApplication application) {
        super(application);
    }

    /**
     * Queues at most one request per category in NotificationsContent.CATEGORIES, skipping
     * categories whose read time is 0. The category goes along as the tag so pushBulkCallback can
     * tell which read time to reset once the server confirms it.
     */
    @Override
    public void push(final SyncResult syncResult, final BulkRequest bulkRequest)
            throws RemoteException {
        for(int category : NotificationsContent.CATEGORIES) {

            long readTime =
                    getHelper().getUserContentLastUpdated(NotificationsContent.getLastReadTimeContentId(category));
            if(readTime != 0) {
                // Read inside the loop, so every request queued by one push carries the same
                // value.
                long timestampUpdatedLast = getHelper().getUserContentLastUpdated(
                        CONTENT_ID_LAST_UPDATE_TIME);
                bulkRequest.addRequest(this, "notificationsRead",
                        new Object[] { "categoryid", category, "timestamp_read", readTime,
                                       "timestamp_updated_last", timestampUpdatedLast },
                        pushBulkCallback,
                        category);
            }
        }
    }

    /**
     * Only queues the request; the reply is handled later in pullBulkCallback when the batch
     * returns.
     */
    @Override
    public void pull(final SyncResult syncResult, final BulkRequest bulkRequest)
            throws RemoteException {
        // With shouldPull() false, the request is queued only when the helper reports CONTENT_ID
        // older than 3600 seconds.
        boolean isRequestRequired =
                shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID,
                        SECONDS_BEFORE_STALE);

        if (!isRequestRequired) {
            return;
        }

        long timestampUpdatedLast =
                getHelper().getUserContentLastUpdated(CONTENT_ID_LAST_UPDATE_TIME);
        bulkRequest.addRequest(this, "listNotifications",
                new Object[] { "timestamp_updated_last", timestampUpdatedLast },
                pullBulkCallback);
    }

    private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

        @Override
        public void onResultReceived(final JSONObject requestObject, final Object tag,
                final JsonReader reader) throws RemoteException {

            // A reply that cannot be tied to a category is dropped before the reader is parsed;
            // the instanceof test alone would already reject null.
            if (tag == null || !(tag instanceof Integer)) return;

            int categoryid = (Integer) tag;
            WelteNexApplication.LogDebug("NotificationSync.pushResult %d", categoryid);

            // Categories rejected by NotificationsContent are ignored and their read time stays in
            // place.
            if (!NotificationsContent.isValidCategory(categoryid))
                return;

            NotificationsReadResult result = ContentHelper.getGsonObject(sNotificationGson,
                                                                         reader,
                                                                         NotificationsReadResult.class);

            WelteNexApplication.LogDebug("NotificationSync.pushResult %d, result %s",
                    categoryid, result);

            // On a missing or unsuccessful reply the read time stays set, so the next push sends
            // it again.
            if (result == null || !result.success)
                return;

            // Resetting the read time stops push from resending this category until a new read
            // time is recorded.
            getHelper().setUserContentLastUpdated(NotificationsContent.getLastReadTimeContentId(categoryid),
                    null);
            // NotificationsReadResult extends ListNotificationsResult, so any items returned with
            // the read confirmation are stored exactly as a pull result would be.
            if (result.notifications != null) {
                listNotificationsResultReceived(result);
            }
            // Reached only after a successful reply, whether or not items came back.
            requestAbortPullAfterPush();
        }

    };

    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

        @Override
        public void onResultReceived(final JSONObject requestObject,
                                     final Object tag,
                                     final JsonReader reader)
                throws RemoteException {

            ListNotificationsResult result =
                ContentHelper.getGsonObject(sNotificationGson,
                                            reader,
                                            ListNotificationsResult.class);

            // A missing or empty list returns early, so the stored timestamp is not advanced and
            // the same value is sent next time.
            if (result == null || result.notifications == null ||
                result.notifications.size() == 0) {
                return;
            }
            listNotificationsResultReceived(result);
        }
    };

    /**
     * Applies one batch of server items and then advances the stored timestamp. Items carrying
     * timestamp_deleted are deleted one by one by _id right away; the others are gathered and
     * written in a single bulkInsert with the __sql_insert_or_replace flag for the provider. The
     * newest unread item is chosen from all items in the batch, deleted ones included.
     */
    private void listNotificationsResultReceived(ListNotificationsResult result)
            throws RemoteException {
        ContentValues[] v = new ContentValues[result.notifications.size()];
        NotificationItem latestUnreadNotification = null;
        ArrayList<ContentValues> notificationValues = new ArrayList<ContentValues>();
        ContentResolver cr = getProvider().getContentResolver();
        for (NotificationItem i : result.notifications) {

            // Seven data columns plus the insert-or-replace flag are put below.
            ContentValues values = new ContentValues(7);
            values.put("__sql_insert_or_replace", true);
            values.put("_id", i.id);
            // The row's owner is the local account's id, since the server item carries no user id.
            values.put("user_id", getUserAccount().id);
            values.put("category", i.categoryid);
            values.put("type_id", i.typeid);
            values.put("read", i.read);
            values.put("timestamp_created", i.timestamp_created);
            // Stored as JSON text; the object comes from the item's object field.
            values.put("params", i.params.toString());

            if(i.timestamp_deleted != null) {
                // The numeric id is concatenated into a String to serve as the selection argument.
                cr.delete(TableNotifications._CONTENT_URI, "_id = ?", new String[] { "" + i.id });
            } else {
                notificationValues.add(values);
            }

            // Keeps the unread item with the largest timestamp_created; the strict comparison
            // keeps the first of equal timestamps. Example: unread items created at 100, 250 and
            // 250 leave the first 250 item selected.
            if (!i.read && (latestUnreadNotification == null ||
                    latestUnreadNotification.timestamp_created < i.timestamp_created)) {
                latestUnreadNotification = i;
            }
        }

        // v.length is the number of items received, deleted ones included.
        logDebug("listNotificationsResultReceived %d %s", v.length, latestUnreadNotification);
        cr.bulkInsert(TableNotifications._CONTENT_URI,
                notificationValues.toArray(new ContentValues[notificationValues.size()]));
        // Set only after the deletes and the bulk insert have run.
        getHelper().setUserContentLastUpdated(CONTENT_ID_LAST_UPDATE_TIME,
                result.timestamp_updated_last);
        if (latestUnreadNotification != null) {
            showSystemNotification(latestUnreadNotification);
        }
    }

    /**
     * Rebuilds a typed notification from the item via NotificationsContent.createNotification,
     * then chooses per subtype the short text, an optional user whose profile image is looked up,
     * and the menu item to open. A subtype not matched below leaves content, the user and the menu
     * item null.
     */
    private void showSystemNotification(NotificationItem latestUnreadNotification) {
        NotificationsContent.BaseNotification n =
                NotificationsContent.createNotification(latestUnreadNotification.id,
                        latestUnreadNotification.categoryid,
                        latestUnreadNotification.typeid,
                        latestUnreadNotification.read,
                        latestUnreadNotification.timestamp_created,
                        latestUnreadNotification.params);

        String content = null;
        Long userIdIcon = null;
        MFMenuItem itemToStart = null;
        Context context = getContext();
        // The title is always the app name, so only content can fail the final check.
        String title = context.getString(R.string.app_name);

        if (n instanceof NotificationsContent.NotificationSocialChallengeReceived) {
            NotificationsContent.NotificationSocialChallengeReceived c =
                    (NotificationsContent.NotificationSocialChallengeReceived) n;
            content = context.getString(R.string.notification_social_challenge_received_content_short_format,
                    c.username);
            userIdIcon = c.userId;
            itemToStart = MFMenuItems.SOCIAL_CHALLENGES;

        } else if (n instanceof NotificationsContent.NotificationSocialChallengeResponse) {
            NotificationsContent.NotificationSocialChallengeResponse c =
                    (NotificationsContent.NotificationSocialChallengeResponse) n;

            // A status outside these five cases leaves content null while the user and menu item
            // are still set.
            switch (c.status) {
                case Accepted:
                    content = context.getString(R.string.notification_social_challenge_response_accepted_content_short_format,
                            c.username);
                    break;
                case Rejected:
                    content = context.getString(R.string.notification_social_challenge_response_rejected_content_short_format,
                            c.username);
                    break;
                case NotCompleted:
                    content = context.getString(R.string.notification_social_challenge_response_did_not_complete_content_short_format,
                            c.username);
                    break;
                case PartiallyCompleted:
                    content = context.getString(R.string.notification_social_challenge_response_partially_completed_content_short_format,
                            c.username);
                    break;
                case Completed:
                    content = context.getString(R.string.notification_social_challenge_response_completed_content_short_format,
                            c.username);
                    break;
                default:
                    break;
            }
            userIdIcon = c.userId;
            itemToStart = MFMenuItems.SOCIAL_CHALLENGES;
            AndroidTools.createBundle("start_with_sent_challenges", true);

        } else if (n instanceof NotificationsContent.NotificationSocialNewThread) {
            NotificationsContent.NotificationSocialNewThread c =
                    (NotificationsContent.NotificationSocialNewThread) n;
            // Group thread items set only text and user, so itemToStart stays null and falls back
            // to SUMMARY below.
            content = context.getString(R.string.notification_social_groups_new_thread_content_short_format,
                    c.username);
            userIdIcon = c.userId;

        } else if (n instanceof NotificationsContent.NotificationSocialNewThreadComment) {
            NotificationsContent.NotificationSocialNewThreadComment c =
                    (NotificationsContent.NotificationSocialNewThreadComment) n;
            content = context.getString(R.string.notification_social_groups_new_thread_comment_content_short_format,
                    c.username);
            userIdIcon = c.userId;

        } else if (n instanceof NotificationsContent.NotificationCompetitionNewMedal) {
            NotificationsContent.NotificationCompetitionNewMedal c =
                    (NotificationsContent.NotificationCompetitionNewMedal) n;
            // Competition items have no user, so no image lookup happens for them.
            content = context.getString(R.string.notification_competition_new_medal_content_short_format,
                    c.medalText);
            itemToStart = MFMenuItems.COMPETITION_LEGACY_MEDALS;

        } else if (n instanceof NotificationsContent.NotificationCompetitionPointsEarned) {
            NotificationsContent.NotificationCompetitionPointsEarned c =
                    (NotificationsContent.NotificationCompetitionPointsEarned) n;
            content = context.getString(R.string.notification_competition_points_earned_content_short_format,
                    c.points);
            itemToStart = MFMenuItems.COMPETITION_LEGACY_POINTS;

        } else if (n instanceof NotificationsContent.NotificationMessagesNewMessageFromSupervisor) {
            NotificationsContent.NotificationMessagesNewMessageFromSupervisor c =
                    (NotificationsContent.NotificationMessagesNewMessageFromSupervisor) n;
            content = context.getString(R.string.notification_message_new_message_from_supervisor_content_short_format,
                    c.supervisorName);
            itemToStart = MFMenuItems.MAILBOX;
        }

        String imageUrl = null;
        // The URL comes from locally known user info for the account's partner; an unknown user
        // leaves imageUrl null.
        if (userIdIcon != null) {
            UsersContent.UserInfo ui = UsersContent.getUserInfoFromId(context,
                    userIdIcon, getUserAccount().partnerId);
            if (ui != null)
                imageUrl = ui.imageUrl;
        }

        logDebug("showSystemNotification '%s', '%s', '%s'", title, content, imageUrl);
        // A missing target defaults to SUMMARY only when both title and content are present.
        if(title != null && content != null) {
            if(itemToStart == null) {
                itemToStart = MFMenuItems.SUMMARY;
            }
        }
    }


    /**
     * Reply of listNotifications; errorReason, alert and timestamp_updated_last are inherited from
     * ContentHelper.WebserviceResult.
     */
    private static class ListNotificationsResult extends ContentHelper.WebserviceResult {
        public List<NotificationItem> notifications;
        public int partnerid;

        @Override
        public String toString() {
            return "NotificationResult [partnerid=" + partnerid + ", notifications=" + notifications + "]";
        }
    }

    /**
     * Reply of notificationsRead: the list reply plus the success flag that pushBulkCallback
     * requires before resetting a read time.
     */
    private static class NotificationsReadResult extends ListNotificationsResult {
        public boolean success;

        @Override
        public String toString() {
            return "NotificationsReadResult [success=" + success + ", partnerid=" + partnerid
                    + ", notifications=" + notifications + ", errorReason=" + errorReason + ", alert=" + alert
                    + ", timestamp_updated_last=" + timestamp_updated_last + "]";
        }
    }

    /**
     * Immutable server item created by NotificationItemDeserializer; timestamp_deleted is null
     * when the JSON has no timestamp_deleted key.
     */
    private static class NotificationItem {
        public final long id;
        public final long timestamp_created;
        public final int categoryid;
        public final int typeid;
        public final boolean read;
        public final JsonObject params;
        public final Long timestamp_deleted;

        public NotificationItem(long id, long timestamp_created, int categoryid, int typeid, boolean read, JsonObject params, Long timestamp_deleted) {
            this.id = id;
            this.timestamp_created = timestamp_created;
            this.categoryid = categoryid;
            this.typeid = typeid;
            this.read = read;
            this.params = params;
            this.timestamp_deleted = timestamp_deleted;
        }

        @Override
        public String toString() {
            return "NotificationItem [id=" + id + ", timestamp_created=" + timestamp_created + ", categoryid=" + categoryid + ", typeid=" + typeid + ", read="
                    + read + ", params=" + params + "]";
        }
    }

    /**
     * Reads fields by name: id, timestamp_created, categoryid, typeid, read and object must be
     * present, since JsonObject.get returns null for a missing key and the following getAs call
     * then throws. timestamp_deleted is optional, and params are taken from the key object.
     */
    private static class NotificationItemDeserializer implements JsonDeserializer<NotificationItem> {
        @Override
        public NotificationItem deserialize(final JsonElement json, final Type typeOfT,
                final JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            long id = obj.get("id").getAsLong();
            long timestamp_created = obj.get("timestamp_created").getAsLong();
            int categoryid = obj.get("categoryid").getAsInt();
            int typeid = obj.get("typeid").getAsInt();
            boolean read = obj.get("read").getAsBoolean();
            Long timestamp_deleted = obj.has("timestamp_deleted") ? obj.get("timestamp_deleted").getAsLong() : null;
            JsonObject params = obj.get("object").getAsJsonObject();
            return new NotificationItem(id, timestamp_created, categoryid, typeid, read, params, timestamp_deleted);
        }

    }

    /**
     * Tells the shared sync code which kind of content this synchronizer handles.
     */
    @Override
    public SynchronizerType getType() {
        return SynchronizerType.Notifications;
    }

}
