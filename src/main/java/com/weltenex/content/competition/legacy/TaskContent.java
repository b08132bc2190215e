/*
 * Loads the current competition task stored as user object "competition_task", parses it into a
 * TaskItem with a status and choices, and writes status changes back. getCurrentTaskItem fetches
 * the object asynchronously and hands it to the static parser. changeTaskStatus edits the item's
 * raw JSON in place, stores it, then parses that same JSON again for its callback. After that
 * call, the original TaskItem's raw object holds the new status while its status field keeps the
 * old value.
 */
package com.weltenex.content.competition.legacy;

import android.content.Context;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.ContentManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskContent {

    public static final String OBJECT_ID = "competition_task";

    private final WelteNexApplication app;

    public TaskContent(WelteNexApplication app) {
        this.app = app;
    }

    public interface GetCurrentTaskItemCallback {
        void getCurrentTaskItemCompleted(TaskItem taskItem);
    }

    public void getCurrentTaskItem(final Context context, final GetCurrentTaskItemCallback callback) {
        app.content.getUserObject(OBJECT_ID, new ContentManager.GetUserObjectCallback() {
            @Override
            public void userObjectRetrieved(String id, JSONObject result) {
                TaskItem item;
                if (result == null) {
                    item = null;
                } else {
                    item = getTaskItemFromJSONObject(result);
                }
                // The callback is optional; with none given, the parsed item is discarded.
                if (callback != null) {
                    callback.getCurrentTaskItemCompleted(item);
                }
            }
        });
    }

    /**
     * Returns null for a null object; otherwise it returns an item whose shape depends on the
     * status.
     */
    static public TaskItem getTaskItemFromJSONObject(JSONObject result) {
        TaskItem item;
        if (result == null) {
            item = null;
        } else {
            // A missing "status" reads as 0, so it parses as AwaitingResponse, not NoTask.
            int statusCode = result.optInt("status");
            TaskStatus status = TaskStatus.fromStatusCode(statusCode);
            String question = result.optString("question");
            String title = result.optString("title");
            String intro = result.optString("intro");
            // NoTask and Rejected items get a null id and input label and no choices.
            if (status == TaskStatus.NoTask || status == TaskStatus.Rejected) {
                item = new TaskItem(null, null, status, question, title, intro, result);
            } else {
                int id = result.optInt("id");
                String input_label = result.optString("input_label");
                item = new TaskItem(id, input_label, status, question, title, intro, result);
                JSONArray choices = result.optJSONArray("choices");
                // An absent or non-array "choices" skips the loop and leaves the list empty.
                for (int i = 0; choices != null && i < choices.length(); i++) {
                    JSONObject choicesItem = choices.optJSONObject(i);
                    int choiceId = choicesItem.optInt("id");
                    String choiceText = choicesItem.optString("text");
                    item.choices.add(new TaskItemChoice(choiceId, choiceText));
                }
            }
        }
        return item;
    }

    public static class TaskItemChoice {
        public final int id;
        public final String text;

        private TaskItemChoice(int id, String text) {
            this.id = id;
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    public static class TaskItem {
        /**
         * Filled by the parser after construction, so the list stays mutable.
         */
        public final List<TaskItemChoice> choices = new LinkedList<>();
        public final Integer id;
        public final String question;
        public final String title;
        public final String intro;
        public final TaskStatus status;
        public final String inputLabel;
        /**
         * The original JSON is kept so that changeTaskStatus can change it and send it back.
         */
        public final JSONObject raw;

        private TaskItem(Integer id, String inputLabel, TaskStatus status, String question, String title, String intro, JSONObject raw) {
            this.id = id;
            this.inputLabel = inputLabel;
            this.status = status;
            this.question = question;
            this.title = title;
            this.intro = intro;
            this.raw = raw;
        }

        @Override
        public String toString() {
            // A null id is printed as "null" by the formatter.
            return String.format("TaskItem(status:%s,id:%d,question:'%s',choices:%s)", this.status, this.id, this.question, Arrays.toString(this.choices.toArray(new TaskItemChoice[choices.size()])));
        }
    }

    public enum TaskStatus {
        NoTask(-1),
        AwaitingResponse(0),
        Accepted(1),
        Rejected(2),
        NotCompleted(3),
        PartiallyCompleted(4),
        Completed(5);

        public final int statusCode;

        TaskStatus(int statusCode) {
            this.statusCode = statusCode;
        }

        /**
         * Any code outside 0 to 5, including -1, maps to NoTask.
         */
        public static TaskStatus fromStatusCode(int statusCode) {
            switch (statusCode) {
                case 0:
                    return AwaitingResponse;
                case 1:
                    return Accepted;
                case 2:
                    return Rejected;
                case 3:
                    return NotCompleted;
                case 4:
                    return PartiallyCompleted;
                case 5:
                    return Completed;
            }
            return NoTask;
        }
    }

    public interface ChangeTaskStatusCallback {
        void taskStatusChanged(TaskItem newState);
    }
    public void changeTaskStatus(Context context, TaskItem item, int newStatusCode, final ChangeTaskStatusCallback callback) {
        try {
            // Changes the item's own raw object, which is shared with anyone else holding this
            // item.
            item.raw.put("status", newStatusCode);
            app.content.putUserObject(OBJECT_ID, item.raw, 2);
            if (callback != null) {
                // The callback receives a newly parsed TaskItem built from the updated JSON.
                callback.taskStatusChanged(getTaskItemFromJSONObject(item.raw));
            }
        } catch (JSONException jse) {
            // On a JSON error the failure is only logged and the callback is not invoked.
            app.logError(jse);
        }
    }

}
