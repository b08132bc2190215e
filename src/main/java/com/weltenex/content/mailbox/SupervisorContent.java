/*
 * Loads the current user's supervisors from the provider asynchronously, split by the stored
 * "hidden" flag, and passes them to a callback as Supervisor arrays. Both queries select only
 * "_id" and "name", so each result's hidden field is set by the method that ran, not read from the
 * row.
 */
package com.weltenex.content.mailbox;

import android.content.Context;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableMailboxSupervisors;

public class SupervisorContent {
    private final WelteNexApplication app;

    public SupervisorContent(WelteNexApplication app) {
        this.app = app;
    }

    public interface GetSupervisorsCallback {
        void getSupervisorsFinished(Supervisor[] supervisors);
    }

    /**
     * List value whose toString returns the name, so adapters can display it directly. hidden is
     * its only mutable field.
     */
    public class Supervisor {
        public final long id;
        public final String name;
        public boolean hidden;

        public Supervisor(long id, String name, boolean hidden) {
            this.id = id;
            this.name = name;
            this.hidden = hidden;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Fetches supervisors with hidden = 0. The array is sized from the cursor count, and each row
     * is stored at its cursor position, so the array keeps the query's order; an empty result
     * gives an empty array. Column indexes 0 and 1 follow the select order.
     */
    public void getSupervisors(Context context, final GetSupervisorsCallback callback) {
        new QueryBuilder(TableMailboxSupervisors._CONTENT_URI)
                .select("_id", "name")
                .whereUserId(app.getUserId_2())
                .whereColumnEquals("hidden", 0)
                .queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
                    @Override
                    public void queryCompleted(Cursor c) {
                        final Supervisor[] list = new Supervisor[c.getCount()];
                        while (c.moveToNext()) {
                            list[c.getPosition()] = new Supervisor(c.getLong(0), c.getString(1), false);
                        }
                        callback.getSupervisorsFinished(list);
                    }
                });
    }

    /**
     * Works the same as getSupervisors, but for rows with hidden = 1, and marks each result as
     * hidden.
     */
    public void getHiddenSupervisors(Context context, final GetSupervisorsCallback callback) {
        new QueryBuilder(TableMailboxSupervisors._CONTENT_URI)
                .select("_id", "name")
                .whereUserId(app.getUserId_2())
                .whereColumnEquals("hidden", 1)
                .queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
                    @Override
                    public void queryCompleted(Cursor c) {
                        final Supervisor[] list = new Supervisor[c.getCount()];
                        while (c.moveToNext()) {
                            list[c.getPosition()] = new Supervisor(c.getLong(0), c.getString(1), true);
                        }
                        callback.getSupervisorsFinished(list);
                    }
                });
    }
}
