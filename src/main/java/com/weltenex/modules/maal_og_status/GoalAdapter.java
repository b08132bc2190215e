/*
 * Backs a sticky-header list with the user's goals. The constructor starts an async query for all
 * goal rows of the user, newest created first. The callback splits those rows by status into
 * active (AwaitingResponse) and finished lists, replaces both lists, and then notifies the list.
 * Positions cover the active goals first and then the finished ones, and getItem and getHeaderId
 * both use activeGoals.size() as the boundary, so each header sits over its own group. Until the
 * query returns, the count is 0.
 */
package com.weltenex.modules.maal_og_status;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableStatusGoals;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's goals (Status module): the active goals (awaiting the user's response) first, then the
 * finished ones, each group under its own sticky header and newest first. Item ids are the goal ids.
 */
public class GoalAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Header ids; positions that share an id are grouped under one header.
     */
    private static final long HEADER_ACTIVE = 0;
    private static final long HEADER_FINISHED = 1;

    private final Activity activity;
    private final WelteNexApplication app;
    private final LayoutInflater inflater;

    /**
     * Both lists are replaced as a whole, never mutated. They start empty so getCount is 0 until
     * the query completes.
     */
    private List<MaalOgStatusContent.Goal> activeGoals = new ArrayList<MaalOgStatusContent.Goal>();
    private List<MaalOgStatusContent.Goal> finishedGoals = new ArrayList<MaalOgStatusContent.Goal>();

    protected static class ViewHolder {
        public MFTextView name;
        public MFTextView description;
    }

    public GoalAdapter(Activity activity) {
        this.activity = activity;
        this.app = (WelteNexApplication) activity.getApplication();
        this.inflater = LayoutInflater.from(activity);

        // Runs asynchronously; the lists fill in later and notifyDataSetChanged redraws the list.
        loadGoals();
    }

    private void loadGoals() {
        new QueryBuilder(TableStatusGoals._CONTENT_URI)
                .select(TableStatusGoals._ALL_FIELDS)
                .whereUserId(app.getUserId_2())
                .orderBy("timestamp_created DESC")
                .queryAsync(activity, new QueryBuilder.AsyncQueryCallback() {
                    @Override
                    public void queryCompleted(Cursor cursor) {
                        // New lists are built and then swapped in, so the adapter never exposes
                        // partly filled lists.
                        List<MaalOgStatusContent.Goal> active = new ArrayList<MaalOgStatusContent.Goal>();
                        List<MaalOgStatusContent.Goal> finished = new ArrayList<MaalOgStatusContent.Goal>();

                        while (cursor.moveToNext()) {
                            MaalOgStatusContent.Goal goal = app.content.maal_og_status.getGoalFromCursor(cursor);
                            // Any status other than AwaitingResponse counts as finished, and query
                            // order (newest first) is kept within each group.
                            if (goal.status == MaalOgStatusContent.GoalStatus.AwaitingResponse.statusCode) {
                                active.add(goal);
                            } else {
                                finished.add(goal);
                            }
                        }

                        activeGoals = active;
                        finishedGoals = finished;
                        notifyDataSetChanged();
                    }
                });
    }

    @Override
    public int getCount() {
        return activeGoals.size() + finishedGoals.size();
    }

    @Override
    public MaalOgStatusContent.Goal getItem(int position) {
        // Example: with 2 active and 3 finished goals, position 1 is activeGoals[1] and position 3
        // is finishedGoals[1].
        if (position < activeGoals.size()) {
            return activeGoals.get(position);
        }
        return finishedGoals.get(position - activeGoals.size());
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    /**
     * True because item ids are the goal ids from getItemId.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows reuse the ViewHolder stored in their tag instead of looking views up
        // again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_status_goal, parent, false);
            holder = new ViewHolder();
            holder.name = (MFTextView) convertView.findViewById(R.id.txtName);
            holder.description = (MFTextView) convertView.findViewById(R.id.txtDescription);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MaalOgStatusContent.Goal goal = getItem(position);
        holder.name.setText(goal.text);
        holder.description.setText(getDescription(goal));

        return convertView;
    }

    private String getDescription(MaalOgStatusContent.Goal goal) {
        // The three completed states map to fixed texts. Every other status shows the formatted
        // deadline when timestampEnd is above 0, and otherwise an empty string.
        switch (MaalOgStatusContent.GoalStatus.fromStatusCode(goal.status)) {
            case Completed:
                return activity.getString(R.string.maal_og_status_goal_status_completed);
            case PartiallyCompleted:
                return activity.getString(R.string.maal_og_status_goal_status_partially_completed);
            case NotCompleted:
                return activity.getString(R.string.maal_og_status_goal_status_not_completed);
            default:
                return goal.timestampEnd > 0
                        ? activity.getString(R.string.maal_og_status_goal_deadline_format, DateTools.formatDateNumbers(goal.timestampEnd))
                        : "";
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.header_standard_in_list, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.header_title);
        title.setText(getHeaderId(position) == HEADER_ACTIVE
                ? R.string.maal_og_status_goals_header_active
                : R.string.maal_og_status_goals_header_finished);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // With 2 active goals, positions 0 and 1 get HEADER_ACTIVE and position 2 onward gets
        // HEADER_FINISHED. With no active goals, every position is under the finished header.
        return position < activeGoals.size() ? HEADER_ACTIVE : HEADER_FINISHED;
    }
}
