/*
 * Reads and writes rows of the users table through QueryBuilder queries on its content URI,
 * turning cursor rows into immutable UserInfo values. Single lookups go through getUserInfoFromId,
 * scoped by both user id and partner id, and getUserInfo wraps that lookup in a callback, taking
 * the partner id from the application object. Batch lookups use the same column mapping but read
 * column indices once. Saving a profile replaces any stored row for the same partner and id by
 * deleting first and inserting afterwards.
 */
package com.weltenex.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.database.tables.TableUsers;
import com.selrolor.tools.DateTools;

/**
 * The users content. This consists of information about other users.
 */
public class UsersContent {

    /**
     * Returns only the display_name column of the row with the given id, or null when the query
     * yields no cursor or no row.
     */
    public static String getDisplaynameFromId(Context context, long user_id) {
        Cursor c = new QueryBuilder(TableUsers._CONTENT_URI)
                .select("_id", "display_name")
                .ignoreNoIds()
                .whereId(user_id)
                .query(context);
        if (c != null && c.moveToFirst()) {
            String result = c.getString(c.getColumnIndex("display_name"));
            c.close();
            return result;
        } else {
            return null;
        }
    }

    /**
     * Snapshot of one user row whose derived name fields are computed once in the constructor;
     * natural ordering compares compareName ignoring case, and toString yields displayName.
     */
    public static class UserInfo implements Comparable<UserInfo> {
        public final long id;
        public final long birthday;
        public final String imageUrl;
        public final String username;
        public final String firstName;
        public final String lastName;
        public final String fullName;
        public final String fullNameAndUsername;
        public final String compareName;
        public final long cccid;
        public final String gender;
        public final String displayName;

        public UserInfo(long id, long birthday, String imageUrl, String username, String firstName, String lastName, long cccid, String gender, String displayName) {
            this.id = id;
            this.birthday = birthday;
            this.imageUrl = imageUrl;
            this.username = username;
            this.firstName = firstName;
            this.lastName = lastName;
            // Trimming drops the separator when one part is empty, e.g. firstName "Ana" and
            // lastName "" give "Ana " and then "Ana"; a null part is formatted as the text "null".
            this.fullName = String.format("%s %s", this.firstName, this.lastName).trim();
            this.fullNameAndUsername = String.format("%s (%s)", this.fullName, this.username);
            // Only when both name parts are empty or blank does sorting fall back to the bare
            // username; otherwise "Ana Berg" with username "ana1" sorts as "Ana Berg (ana1)".
            this.compareName = TextUtils.isEmpty(this.fullName) ? this.username : fullNameAndUsername;
            this.cccid = cccid;
            this.gender = gender;
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return this.displayName;
        }

        @Override
        public int compareTo(UserInfo userInfo) {
            return this.compareName.compareToIgnoreCase(userInfo.compareName);
        }
    }

    /**
     * Supplies the context for batch queries and the partner id used by getUserInfo.
     */
    private final WelteNexApplication app;

    public UsersContent(WelteNexApplication app) {
        this.app = app;
    }

    /**
     * Filters by partner id as well as user id, so a user stored under another partner yields
     * null.
     */
    public static UserInfo getUserInfoFromId(Context context, long id, int partner_id) {
        Cursor c = new QueryBuilder(TableUsers._CONTENT_URI)
                .select(TableUsers._ALL_FIELDS)
                .wherePartnerId(partner_id)
                .whereId(id)
                .query(context);
        UserInfo r;
        if (c != null && c.moveToFirst()) {
            r = new UserInfo(
                c.getLong(c.getColumnIndex("_id")),
                c.getLong(c.getColumnIndex("birthday")),
                c.getString(c.getColumnIndex("image_url")),
                c.getString(c.getColumnIndex("username")),
                c.getString(c.getColumnIndex("firstname")),
                c.getString(c.getColumnIndex("lastname")),
                c.getLong(c.getColumnIndex("cccid")),
                c.getString(c.getColumnIndex("gender")),
                c.getString(c.getColumnIndex("display_name")));
            c.close();
            return r;
        } else {
            if (c != null) {
                c.close();
            }
            return null;
        }
    }

    public UserInfo[] getUsersInfoFromId(long[] ids, int partner_id) {
        UserInfo[] r;
        Cursor c = new QueryBuilder(TableUsers._CONTENT_URI)
                .select(TableUsers._ALL_FIELDS)
                .wherePartnerId(partner_id)
                .whereColumnValueInSet("_id", ids)
                .query(app);
        // An empty result returns a zero-length array rather than null, so callers can iterate
        // without a null check.
        if (c == null || c.getCount() == 0) {
            if (c != null) {
                c.close();
            }
            return new UserInfo[0];
        } else {
            // Column indices are resolved once here instead of per row, since every row shares the
            // same projection.
            int column_id = c.getColumnIndex("_id");
            int column_birthday = c.getColumnIndex("birthday");
            int column_imageUrl = c.getColumnIndex("image_url");
            int column_username = c.getColumnIndex("username");
            int column_firstName = c.getColumnIndex("firstname");
            int column_lastName = c.getColumnIndex("lastname");
            int column_cccid = c.getColumnIndex("cccid");
            int column_gender = c.getColumnIndex("gender");
            int column_displayName = c.getColumnIndex("display_name");

            // Ids with no matching row are simply absent, so the array can be shorter than ids,
            // and its order follows the cursor rather than the order of ids.
            r = new UserInfo[c.getCount()];
            for (int i = 0; i < r.length; i++) {
                // A fresh cursor sits before the first row, so advancing at the start of each
                // iteration puts it on row i.
                c.moveToNext();
                r[i] = new UserInfo(
                    c.getLong(column_id),
                    c.getLong(column_birthday),
                    c.getString(column_imageUrl),
                    c.getString(column_username),
                    c.getString(column_firstName),
                    c.getString(column_lastName),
                    c.getLong(column_cccid),
                    c.getString(column_gender),
                    c.getString(column_displayName));
            }
            c.close();
            return r;
        }

    }

    public interface GetUserInfoCallback {
        void userInfoReceived(UserInfo result);
        void noUserInfoReceived(long user_id);
    }
    /**
     * Runs synchronously: exactly one of the two callback methods fires before this returns, and
     * with a null callback no query is made at all.
     */
    public void getUserInfo(Context context, long user_id, GetUserInfoCallback callback) {
        if (callback != null) {
            UserInfo dbInfo = getUserInfoFromId(context, user_id, app.getPartnerId());
            if (dbInfo != null) {
                callback.userInfoReceived(dbInfo);
            } else {
                callback.noUserInfoReceived(user_id);
            }
        }
    }

    /**
     * Saves the specified loginProfile into the database.
     * <p>
     * It is assumed that the loginProfile contains information about a user
     * <b>not</b> the logged in user, although also this is technically possible.
     * @param context The context.
     * @param loginProfile The profile to save.
     */
    public void saveLoginProfileAsRegularUser(Context context, LoginProfile loginProfile) {
        ContentValues cv = new ContentValues(8);
        cv.put("_id", loginProfile.id);
        cv.put("partner_id", loginProfile.partner.id);
        cv.put("birthday", loginProfile.birthday_timestamp);
        cv.put("image_url", loginProfile.profilePictureUrl);
        cv.put("username", loginProfile.username);
        cv.put("firstname", loginProfile.raw.optString("firstname"));
        cv.put("lastname", loginProfile.raw.optString("lastname"));
        cv.put("cccid", loginProfile.raw.optLong("cccid"));
        // Only genderInt 1 maps to "male"; every other value, including 0, is stored as "female".
        cv.put("gender", loginProfile.genderInt == 1 ? "male" : "female");
        cv.put("display_name", loginProfile.raw.optString("display_name"));
        // Records when this row was written, in milliseconds.
        cv.put("timestamp_downloaded", DateTools.nowCopenhagen().getMillis());

        // Deleting the existing row for this partner and id before inserting makes the save act as
        // a replace rather than adding a second row with the same _id.
        new QueryBuilder(TableUsers._CONTENT_URI)
                .wherePartnerId(loginProfile.partner.id)
                .whereId(loginProfile.id)
                .delete(context);

        context.getContentResolver().insert(TableUsers._CONTENT_URI, cv);
    }
}
