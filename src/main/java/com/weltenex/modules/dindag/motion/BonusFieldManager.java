/*
 * Totals the bonus points the current user earned from exercise logged on one day. It queries that
 * user's taken-activities rows for the day, skipping rows marked remotely deleted, and walks the
 * cursor. Each row's activity id is looked up to get its intensity level. Those minutes and that
 * level go to a BonusPointCalculator set to the same date, and the results are summed. With no
 * rows the result is 0.0.
 */
package com.weltenex.modules.dindag.motion;

import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.tools.BonusPointCalculator;

import org.joda.time.DateTime;

public class BonusFieldManager {
    public static double fieldsEarned(DateTime mDate, WelteNexApplication app){
        double bonusFields = 0.0;

        BonusPointCalculator bonusPointCalculator = new BonusPointCalculator(app);
        // The date is set before any getBonusPoints call, so every row is scored against the same
        // day.
        bonusPointCalculator.setDate(mDate);

        // timestamp_day is matched by exact equality with mDate's millis, so mDate must hold the
        // same day value the rows were stored with, or nothing matches.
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

        // An empty cursor skips the loop entirely and 0.0 is returned.
        if (activitiesCursor.moveToFirst()){
            final int columnIdId = activitiesCursor.getColumnIndex("_id");
            final int columnIdActivityId = activitiesCursor.getColumnIndex("activity_id");
            final int columnIdTimestampStart = activitiesCursor.getColumnIndex("timestamp_start_of_activity");
            final int columnIdMinutes = activitiesCursor.getColumnIndex("minutes");
            do{
                String activityName;
                int intensity;
                // If the activity id is not found for the partner, the name falls back to the
                // "unknown" string and the level to 0, and the row is still scored.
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

                // Only minutes and level feed the sum; the name and id are filled in but not read
                // here.
                DayActivityListAdapter.DayActivity dayActivity = new DayActivityListAdapter.DayActivity();
                dayActivity.minutes = activitiesCursor.getInt(columnIdMinutes);
                dayActivity.activityName = activityName;
                dayActivity.activityId = activitiesCursor.getInt(columnIdActivityId);
                dayActivity.level = intensity;

                // For example, two rows that score 1.5 and 2.0 give a total of 3.5.
                bonusFields += bonusPointCalculator
                    .getBonusPoints(dayActivity.minutes, dayActivity.level);
            }while (activitiesCursor.moveToNext());
        }

        // The cursor is closed after the loop, or directly when there were no rows.
        activitiesCursor.close();
        return bonusFields;
    }
}
