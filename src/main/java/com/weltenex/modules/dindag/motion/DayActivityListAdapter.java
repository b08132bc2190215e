/*
 * Builds, once at construction, the list of one day's logged activities for the current user and
 * binds it to list rows. The constructor queries the activities-taken content provider, filtered
 * by user, day timestamp and remote state, and ordered by modification time. It looks up each
 * entry's activity article to get a name, a level and whether the activity is rep-based.
 * Autotracked entries of the same activity are folded into a single item. The list is not
 * refreshed afterwards, so a caller builds a new adapter to show changed data. Because every row
 * shares header id 0 and the header view is null, the sticky-header list has no real section
 * split.
 */
package com.weltenex.modules.dindag.motion;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.tools.BonusPointCalculator;
import com.weltenex.ui.MFTextView;

import java.util.ArrayList;

import org.joda.time.DateMidnight;

public class DayActivityListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * One row of the day list; fields are package-private and written directly by the constructor
     * below.
     */
    public static class DayActivity{
        int minutes;
        String activityName;
        long activityId;
        int level;
        boolean isAutotrackerCluster = false;
        /**
         * Stays -1 until the entry is added to the list; for a merged autotracker item it holds
         * the _id of the first entry of that activity in query order.
         */
        long entryId = -1;
        boolean isRepActivity = false;
    }
    ArrayList<DayActivity> activitiesList = new ArrayList<DayActivity>();
    WelteNexApplication app;

    BonusPointCalculator bonusCalcuator;
    LayoutInflater inflater;

    public DayActivityListAdapter(WelteNexApplication app, DateMidnight mDate){
        this.app = app;
        this.bonusCalcuator = new BonusPointCalculator(app);
        inflater = LayoutInflater.from(app);
        Cursor activitiesCursor = new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
                .select(TableActivitiesTaken._ALL_FIELDS)
                .whereUserId(
                        app.getUserId_2()
                )
                .whereColumnEquals(
                        "timestamp_day",
                        mDate.getMillis()
                )
                // 4 = remotely deleted entries
                .whereRemoteStateNotEquals(
                        4
                )
                .orderBy(
                        "timestamp_modified"
                )
                .query(app);
        // On an empty cursor moveToFirst is false, the list stays empty and the cursor is still
        // closed below.
        if (activitiesCursor.moveToFirst()){

            // Column indexes are resolved once, before the loop, rather than for every row.
            final int columnIdId = activitiesCursor.getColumnIndex("_id");
            final int columnIdActivityId = activitiesCursor.getColumnIndex("activity_id");
            final int columnIdTimestampStart = activitiesCursor.getColumnIndex("timestamp_start_of_activity");
            final int columnIdMinutes = activitiesCursor.getColumnIndex("minutes");
            final int columnIdRepetitions = activitiesCursor.getColumnIndex("repetitions");
            do{
                String activityName;
                int intensity;
                // The lookup may return null; the name then falls back to the "unknown" string and
                // the level to 0.
                ExerciseContent.ActivityArticleItem activityArticle = ExerciseContent.ActivityArticleItem
                        .fromId(app, activitiesCursor.getInt(columnIdActivityId), app.getPartnerId());
                if (activityArticle != null) {
                    activityName = activityArticle.name;
                } else {
                    activityName = app.getString(R.string.unknown);
                }
                if (activityArticle != null) {
                    intensity = activityArticle.level;
                } else {
                    intensity = 0;
                }

                DayActivity dayActivity = new DayActivity();
                dayActivity.minutes = activitiesCursor.getInt(columnIdMinutes);
                dayActivity.activityName = activityName;
                dayActivity.activityId = activitiesCursor.getInt(columnIdActivityId);
                dayActivity.level = intensity;
                // Any start timestamp above zero marks the entry as autotracked; zero or negative
                // means a manual entry.
                dayActivity.isAutotrackerCluster = activitiesCursor.getLong(columnIdTimestampStart) > 0;
                // Rep-based only when the article exists and has a positive mins_per_rep, so
                // unknown activities always show minutes.
                dayActivity.isRepActivity = activityArticle != null && activityArticle.mins_per_rep > 0;

                // Autotracked entries of the same activity are merged into one row
                if (dayActivity.isAutotrackerCluster){
                    // Linear search for an earlier autotracked item with the same activity id,
                    // e.g. autotracked entries of activity 7 with 20 and 15 minutes become one
                    // item of 35 minutes. Manual entries of the same activity are never merged.
                    boolean madeBefore = false;
                    for (DayActivity otherActivity : activitiesList){
                        if (dayActivity.activityId == otherActivity.activityId && otherActivity.isAutotrackerCluster){
                            otherActivity.minutes += dayActivity.minutes;
                            madeBefore = true;
                            break;
                        }
                    }
                    // A merged entry is skipped, so its own _id is not kept anywhere.
                    if (madeBefore)
                        continue;
                }

                dayActivity.entryId = activitiesCursor.getLong(columnIdId);
                activitiesList.add(dayActivity);
            }while (activitiesCursor.moveToNext());
        }

        // All data is copied into activitiesList first, so the cursor can be closed here.
        activitiesCursor.close();
    }

    @Override
    public int getCount() {
        return activitiesList.size();
    }

    @Override
    public DayActivity getItem(int i) {
        return activitiesList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the list position, not the database entry id; callers use getItem(...).entryId
        // for that.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;

        // A new row is inflated only when no recycled view is offered; recycled rows reuse the
        // ViewHolder stored in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_din_dag_motion_activity, viewGroup, false);
            holder = ViewHolder.create((convertView));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Bind data
        DayActivity dayActivity = getItem(i);
        // Rep activities show only the name and hide the intensity image; the others show "minutes
        // of name" through the d_min_af_s format.
        if (dayActivity.isRepActivity) {
            holder.txtName.setText(dayActivity.activityName);
            holder.imgIntensity.setVisibility(View.GONE);
        }
        else{
            holder.txtName.setText(String.format(app.getString(R.string.d_min_af_s), dayActivity.minutes, dayActivity.activityName));
            holder.imgIntensity.setVisibility(View.VISIBLE);
        }
        if (dayActivity.isAutotrackerCluster){
            holder.imgAutoTracked.setVisibility(View.VISIBLE);
            holder.imgAutoTracked.setImageResource(R.drawable.icon_autotracked);
        } else {
            holder.imgAutoTracked.setVisibility(View.GONE);
        }
        // The energy text is computed from minutes and level, also for rep activities.
        holder.desc.setText(bonusCalcuator.translateFieldsToRoundedEnergyburn(bonusCalcuator.getBonusPoints(dayActivity.minutes,dayActivity.level)));
        // Levels outside 0 to 2 keep the level-0 drawable as the default.
        int intensitySrc = R.drawable.activity_energy_list_0;
        switch (dayActivity.level) {
            case 0:
                intensitySrc = R.drawable.activity_energy_list_0;
                break;
            case 1:
                intensitySrc = R.drawable.activity_energy_list_1;
                break;
            case 2:
                intensitySrc = R.drawable.activity_energy_list_2;
                break;
        }
        holder.imgIntensity.setImageResource(intensitySrc);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    /**
     * Holds the four child views looked up once per inflated row, so binding does no findViewById
     * calls.
     */
    private static class ViewHolder {
        public final ImageView imgIntensity;
        public final ImageView imgAutoTracked;
        public final MFTextView txtName;
        public final MFTextView desc;
        private ViewHolder(ImageView imgIntensity, ImageView imgAutoTracked, MFTextView txtName, MFTextView desc) {
            this.imgIntensity = imgIntensity;
            this.imgAutoTracked = imgAutoTracked;
            this.txtName = txtName;
            this.desc = desc;
        }

        public static ViewHolder create(View convertView) {
            final ImageView imgIntensity = (ImageView) convertView.findViewById(R.id.imgIntensity);
            final ImageView imgAutoTracked = (ImageView) convertView.findViewById(R.id.imgAutoTracked);
            final MFTextView txtName = (MFTextView) convertView.findViewById(R.id.txtName);
            final MFTextView desc = (MFTextView)convertView.findViewById(R.id.desc_label);
            return new ViewHolder(imgIntensity, imgAutoTracked, txtName,desc);
        }
    }
}
