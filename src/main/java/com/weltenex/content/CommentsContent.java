/*
 * Requests an entity's comment list from the app's webservice, or creates a comment on it, and
 * mirrors the comment list the server returns into the local comments table. Both requests share
 * one background parser. It updates rows that already exist and queues the rest. It deletes local
 * rows for that entity that are absent from the response, then bulk-inserts the queued rows. The
 * optional caller callback is told about completion or about the webservice error.
 */
package com.weltenex.content;

import android.content.ContentValues;
import android.content.Context;

import com.weltenex.WelteNexApplication;
import com.weltenex.database.tables.TableComments;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsContent {
    private final WelteNexApplication app;

    public CommentsContent(WelteNexApplication app) {
        this.app = app;
    }

    /**
     * Callers may pass null for this; every call site checks for null before invoking either
     * method.
     */
    public interface CommentOperationCallback {
        void commentOperationComplete();
        void error(WebserviceCallError wce);
    }

    /**
     * Sends the "list" operation for the entity, and the parsed response becomes the local comment
     * set for that entity.
     */
    public void pullComments(final Context context, final int entityCode, final long entityId, final CommentOperationCallback callback) {
        app.webservice.call(context, new WebserviceCallback() {
            @Override
            public JSONObject getRequestObject(int jsonTaskId, Object jsonTaskRequest) {
                return JSONTask.StandardRequest("comment", "operation", "list",
                        "entitycode", entityCode,
                        "entityid", entityId);
            }

            @Override
            public Object parseResultOnBackgroundThread(JSONObject contentObject, int jsonTaskId, Object jsonTaskRequest) {
                // The parsed data goes straight into the database, so the returned result object
                // is just null.
                parseCommentsContentOnBackgroundThread(context, entityCode, entityId, contentObject);
                return null;
            }

            @Override
            public void parseResult(JSONObject resultJSON, Object result, int jsonTaskId, Object jsonTaskRequest) {
                if (callback != null) {
                    callback.commentOperationComplete();
                }
            }

            @Override
            public void onError(WebserviceCallError webserviceCallError, int jsonTaskId, Object jsonTaskRequest) {
                if (callback != null) {
                    callback.error(webserviceCallError);
                }
            }
        });
    }

    /**
     * Sends the "create" operation with the text. The response is parsed exactly like a list
     * response, so the local table ends up matching whatever comment list the server sends back.
     */
    public void postComment(final Context context, final int entityCode, final long entityId, final String text, final CommentOperationCallback callback) {
        app.webservice.call(context, new WebserviceCallback() {
            @Override
            public JSONObject getRequestObject(int jsonTaskId, Object jsonTaskRequest) {
                return JSONTask.StandardRequest("comment", "operation", "create",
                        "entitycode", entityCode,
                        "entityid", entityId,
                        "text", text);
            }

            @Override
            public Object parseResultOnBackgroundThread(JSONObject contentObject, int jsonTaskId, Object jsonTaskRequest) {
                parseCommentsContentOnBackgroundThread(context, entityCode, entityId, contentObject);
                return null;
            }

            @Override
            public void parseResult(JSONObject resultJSON, Object result, int jsonTaskId, Object jsonTaskRequest) {
                if (callback != null) {
                    callback.commentOperationComplete();
                }
            }

            @Override
            public void onError(WebserviceCallError webserviceCallError, int jsonTaskId, Object jsonTaskRequest) {
                if (callback != null) {
                    callback.error(webserviceCallError);
                }
            }
        });
    }

    /**
     * Syncs one entity's comments in three steps: update or queue each returned comment, delete
     * stale rows, then insert the queued ones.
     */
    private void parseCommentsContentOnBackgroundThread(Context context, int entityCode, long entityId, JSONObject contentObject) {
        QueryBuilder update;
        ContentValues values;
        // Holds every id seen in the response so that the delete step can keep exactly those rows.
        Set<Long> ids = new HashSet<Long>();
        List<ContentValues> commentValues = new LinkedList<ContentValues>();

        JSONArray comments = contentObject.optJSONArray("comments");
        // A missing array returns before the delete, which leaves local rows untouched; an empty
        // array instead goes on to delete every row for this entity.
        if (comments == null) {
            return;
        }
        for (int i = 0; i < comments.length(); ++i) {
            JSONObject commentsItem = comments.optJSONObject(i);

            // optLong yields 0 when a key is missing, so such fields are stored as 0.
            long id = commentsItem.optLong("id");
            ids.add(id);
            String text = commentsItem.optString("text");
            long timestamp_modified = commentsItem.optLong("timestamp_modified");
            long timestamp_created = commentsItem.optLong("timestamp_created");
            long userid = commentsItem.optLong("userid");
            String html = commentsItem.optString("html");

            // Update if exists, insert if not exists.
            values = new ContentValues(8);
            values.put("_id", id);
            values.put("partner_id", app.getPartnerId());
            values.put("entity_code", entityCode);
            values.put("entity_id", entityId);
            values.put("poster_id", userid);
            values.put("text", text);
            values.put("html", html);
            values.put("timestamp_created", timestamp_created);
            values.put("timestamp_modified", timestamp_modified);
            // Rows written from a server response get remote_state 0.
            values.put("remote_state", 0);

            // The update matches on partner, id and entity code, but not on entity id.
            update = new QueryBuilder(TableComments._CONTENT_URI).wherePartnerId(app.getPartnerId()).whereId(id).whereColumnEquals("entity_code", entityCode);
            // Zero updated rows means no matching row exists, so the values are queued for the
            // bulk insert.
            if (update.update(context, values) == 0) {
                values.put("_id", id);
                commentValues.add(values);
            }
        }

        // Example: with local ids {1,2,3} and response ids {2,4}, row 2 is updated and 4 is
        // queued. This step deletes 1 and 3, and the next step inserts 4. Queued ids are in the
        // set, so the order of these two steps cannot remove new rows.
        new QueryBuilder(TableComments._CONTENT_URI).wherePartnerId(app.getPartnerId())
                .whereColumnValueNotInSet("_id", ids)
                .whereColumnEquals("entity_code", entityCode)
                .whereColumnEquals("entity_id", entityId)
                .delete(context);

        // The queued array may be empty when every returned comment already existed.
        context.getContentResolver().bulkInsert(TableComments._CONTENT_URI, commentValues.toArray(new ContentValues[0]));
    }
}
