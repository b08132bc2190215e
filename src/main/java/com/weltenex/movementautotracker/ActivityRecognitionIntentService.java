/*
 * Receives activity-recognition results from Google Play services and turns them into a sequence
 * of tracked activities. Results under 60% confidence are dropped. Static fields keep the open
 * activity and two pending-switch timers across intents and service instances. While on foot,
 * unknown or tilting readings are ignored for up to five minutes. A switch from bicycle to vehicle
 * or still waits four minutes. When a switch is committed, the finished activity is saved and
 * synced if it has data, a new TrackedActivity is opened, the geo tracker and step service are
 * started or stopped to match, and an activity_change broadcast is sent. IntentService handles
 * intents one at a time on its worker thread, so these static fields are updated in order of
 * arrival.
 */
package com.weltenex.movementautotracker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.autotracker.AutoTrackerSettingsFragment;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.ExerciseSynchronizer;
import com.weltenex.content.sync.userdata.SocialScoresSynchronizer;
import com.weltenex.day_overview.TrackedActivity;
import com.weltenex.pedometer.StepService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ActivityRecognitionIntentService extends IntentService
{
    /**
     * The name argument is ignored; both constructors give the worker thread the same fixed name.
     */
    public ActivityRecognitionIntentService(String name)
    {
        super("ActivityRecognitionIntentService");
    }
    public ActivityRecognitionIntentService()
    {
        super("ActivityRecognitionIntentService");
    }
    public static long activityId = -1;
    /**
     * Current user id, loaded once per process in onCreate; -1 means not loaded yet.
     */
    static long userId = -1;

    /**
     * The activity being recorded now; it is saved and replaced whenever a switch is committed.
     */
    public static TrackedActivity cachedATrackedActivity = new TrackedActivity();

    /**
     * Wall-clock time when a bicycle to vehicle/still change was first seen; 0 means no switch is
     * pending.
     */
    static long cachedMergerTimestamp = 0;
    /**
     * Time of the first unknown or tilting reading during an on-foot activity; 0 means no such run
     * is open.
     */
    static long cachedUnknownTimestamp = 0;

    Handler handler;

    Context mContext;

    public static void buildIdMapper(Context context)
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mContext = this;
        handler = new Handler();

        // Only the first onCreate in the process queries the profile manager; later instances
        // reuse the static value.
        if (userId == -1) {
            WelteNexApplication app = ((WelteNexApplication)getApplication());
            userId = app.profileManager.getCurrentUserId();
        }
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy");
    /**
     * Formats times as hours and minutes for the log lines below.
     */
    SimpleDateFormat dateFormatMINUTES = new SimpleDateFormat("HH:mm");


    @Override
    protected void onHandleIntent(Intent intent)
    {

        try{//so not stop intent service...

            if (ActivityRecognitionResult.hasResult(intent))
            {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                DetectedActivity mostProbableActivity = result.getMostProbableActivity();

                int confidence = mostProbableActivity.getConfidence();
                int activityType = mostProbableActivity.getType();
                String mode = getNameFromType(activityType);

                // Dropped before any state is touched, so low-confidence readings neither start
                // nor reset the pending timers.
                if (confidence < 60)
                {
                    Log.i("", mode + ": " + "low confidence");
                    return;
                }

                boolean uknownForTooLong = false;

                // Checked before the new type is looked at: once an unknown run has lasted over
                // 300000 ms (5 min), the next confident reading of any type forces a switch.
                // Example: first unknown at 10:00 and a reading at 10:06 sets the flag, even if
                // that reading is on foot again.
                if (cachedATrackedActivity.detectedActivityType == DetectedActivity.ON_FOOT && cachedUnknownTimestamp > 0
                        && Math.abs(System.currentTimeMillis() - cachedUnknownTimestamp) > (1000 * 60 * 5))
                {
                    uknownForTooLong = true;
                }
                else
                {
                    // While on foot, unknown and tilting readings are not treated as a change; the
                    // run start is recorded only once and the event is dropped.
                    if (cachedATrackedActivity.detectedActivityType == DetectedActivity.ON_FOOT && (activityType == DetectedActivity.UNKNOWN || activityType == DetectedActivity.TILTING))
                    {
                        if (this.cachedUnknownTimestamp == 0)
                            this.cachedUnknownTimestamp = System.currentTimeMillis();
                        Log.i("", mode + ": " + "discarding unknows/titlting now");

                        if (activityType == DetectedActivity.UNKNOWN)
                        {
                            Log.i("", mode + ": " + "discarding unknows now");
                            List<DetectedActivity> detections = result.getProbableActivities();
                            DetectedActivity bestUnkown = null;

                            // Picks the highest-confidence entry, keeping the first on ties; the
                            // event is then dropped at the return below like any other unknown
                            // reading.
                            for (DetectedActivity detectedActivity : detections)
                            {
                                if (bestUnkown == null || detectedActivity.getConfidence() > bestUnkown.getConfidence())
                                    bestUnkown = detectedActivity;

                            }
                            activityType = bestUnkown.getType();
                            confidence = bestUnkown.getConfidence();

                            Log.i("", "Best Unknown " + getNameFromType(activityType) + ": " + confidence);
                        }

                        return;//done here
                    }
                    else
                    {
                        // Any other reading ends the unknown run, so only an unbroken run of
                        // unknown/tilting (low-confidence readings aside) counts toward the five
                        // minutes.
                        this.cachedUnknownTimestamp = 0;
                    }
                }

                // Same type as the open activity: nothing is saved, and any pending bicycle switch
                // is cancelled, so bike, vehicle, bike within four minutes keeps a single bike
                // activity.
                if (!uknownForTooLong && cachedATrackedActivity.detectedActivityType == activityType)
                {
                    Log.i("", "new " + mode + ": " + dateFormatMINUTES .format(new Date(System.currentTimeMillis())));
                    Log.i("", "is as: " + getNameFromType(cachedATrackedActivity.detectedActivityType) + ": " + dateFormatMINUTES.format(new Date(cachedATrackedActivity.timestampStart)));
                    this.cachedMergerTimestamp = 0;
                }
                else
                {
                    long nudgedTimestamp = 0;
                    // The result's own detection time is used, with the current time as fallback
                    // when it is 0.
                    long timestamp = result.getTime();
                    if (timestamp == 0)
                    {
                        timestamp = System.currentTimeMillis();
                    }

                    if (uknownForTooLong)
                    {
                        // Elapsed time since the unknown run began, e.g. 360000 ms for a
                        // six-minute run; it is passed to save and to the new TrackedActivity.
                        nudgedTimestamp = timestamp - cachedUnknownTimestamp;
                    }

                    // bike followed by vehicle or still: wait four minutes before switching
                    else if ((cachedATrackedActivity.detectedActivityType == DetectedActivity.ON_BICYCLE && activityType == DetectedActivity.IN_VEHICLE)
                            || (cachedATrackedActivity.detectedActivityType == DetectedActivity.ON_BICYCLE && activityType == DetectedActivity.STILL))
                    {
                        // First sight of the change stamps the current time; later readings
                        // compare against that stamp.
                        if (this.cachedMergerTimestamp == 0) this.cachedMergerTimestamp = System.currentTimeMillis();
                        // Within 240000 ms (4 min) the reading is dropped and the bike activity
                        // stays open. Example: stamped at 12:00, a reading at 12:03 returns here;
                        // one at 12:05 goes on with 300000 ms.
                        if (Math.abs(timestamp - this.cachedMergerTimestamp) < (1000 * 60 * 4)) return;
                        nudgedTimestamp = timestamp - cachedMergerTimestamp;
                    }
                    // Both timers are cleared once a switch is committed; other changes reach here
                    // with a nudge of 0.
                    this.cachedMergerTimestamp = 0;
                    this.cachedUnknownTimestamp = 0;

                    // Falls back to 1 when the setting is absent.
                    int gpsSetting = ((WelteNexApplication)getApplication()).content.getSettingInt("autotracker_gps_settings_integer", 1);
                    // Must run before cachedATrackedActivity is replaced below; its result decides
                    // whether a sync is started.
                    boolean didPersistWithData = cachedATrackedActivity.save(this, userId, nudgedTimestamp, gpsSetting);
                    boolean activityExercisesIsEmpty = cachedATrackedActivity.detectedActivityType == DetectedActivity.IN_VEHICLE || cachedATrackedActivity.detectedActivityType == DetectedActivity.UNKNOWN;

                    if (activityExercisesIsEmpty)
                    {
                        //no last point will be forwarded/reset since no new is started
                        GeoTrackIntentService.cachedLastGeoPointOfLastActivity = null;
                    }
                    else if (cachedATrackedActivity.geoPoints != null && cachedATrackedActivity.geoPoints.size() > 0)
                    {
                        // Otherwise the finished activity's last point is stored in
                        // GeoTrackIntentService's shared static field; with no points the old
                        // value is left unchanged.
                        GeoTrackIntentService.cachedLastGeoPointOfLastActivity = cachedATrackedActivity.geoPoints.get(cachedATrackedActivity.geoPoints.size() - 1);
                    }

                    this.syncNewActivity(didPersistWithData);

                    //start new single activity tracker for step progress
                    cachedATrackedActivity = new TrackedActivity(nudgedTimestamp);
                    // Stored as a fraction, e.g. 75 becomes 0.75.
                    cachedATrackedActivity.confidence = confidence / 100.0;
                    cachedATrackedActivity.detectedActivityType = activityType;
                    // determineGPStracking reads cachedATrackedActivity, so it must run after the
                    // new type is set on the line above.
                    boolean trackGps = determineGPStracking(gpsSetting);

                    // The geo tracker is sent start or stop on every switch, so its state always
                    // follows the new activity.
                    if (trackGps)//if CAN/use GPS
                    {
                        Intent geoServiceintent = new Intent(getApplicationContext(), GeoTrackerService.class);
                        geoServiceintent.putExtra("command", "start");
                        startService(geoServiceintent);
                    }
                    else
                    {
                        Intent geoServiceintent = new Intent(getApplicationContext(), GeoTrackerService.class);
                        geoServiceintent.putExtra("command", "stop");
                        startService(geoServiceintent);
                    }

                    Log.i("", mode + ": " + System.currentTimeMillis());
                    // The shared step count is zeroed for each new activity; the step service is
                    // restarted only for on foot and stopped otherwise.
                    StepService.mSteps = 0;

                    if (cachedATrackedActivity.detectedActivityType == DetectedActivity.ON_FOOT)
                    {
                        Intent startServiceintent = new Intent(getApplicationContext(), StepService.class);
                        startServiceintent.putExtra("command", "restart");
                        startService(startServiceintent);
                    }
                    else
                    {
                        Intent startServiceintent = new Intent(getApplicationContext(), StepService.class);
                        startServiceintent.putExtra("command", "stop");
                        startService(startServiceintent);
                    }


                    // Sent only when a switch is committed, never for dropped or continuing
                    // readings.
                    sendBroadcast(new Intent().setAction("com.weltenex.autotracker.activity_change"));
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("", "", ex);
            // The failure is logged and shown as a long toast instead of leaving onHandleIntent.
            Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Starts exercise and social-score synchronisation only when the saved activity had data; the
     * completion listener does nothing.
     */
    private void syncNewActivity(boolean hasData)
    {

        if (hasData)
        {
            WelteNexApplication app = ((WelteNexApplication)getApplication());
            app.startSyncTask(
                    new AsyncSyncTask.SyncDoneListener()
                    {
                        @Override
                        public void syncDoneOrErrorMessage(String errorMessage)
                        {
                        }
                    }, new ExerciseSynchronizer(app), new SocialScoresSynchronizer(app));
        }
    }

    /**
     * NONE gives false, NORMAL tracks only on bicycle, ALL tracks on bicycle or on foot, and any
     * other setting value gives false.
     */
    private boolean determineGPStracking(int gpsSetting)
    {
        boolean trackGps = false;
        if (gpsSetting == AutoTrackerSettingsFragment.GPS_Setting.NONE.setting)
        {
            trackGps = false;
        }
        else if (gpsSetting == AutoTrackerSettingsFragment.GPS_Setting.NORMAL.setting)
        {
            if (cachedATrackedActivity.detectedActivityType == DetectedActivity.ON_BICYCLE)
            {
                trackGps = true;
            }
        }
        else if (gpsSetting == AutoTrackerSettingsFragment.GPS_Setting.ALL.setting)
        {
            if (cachedATrackedActivity.detectedActivityType == DetectedActivity.ON_BICYCLE || cachedATrackedActivity.detectedActivityType == DetectedActivity.ON_FOOT)
            {
                trackGps = true;
            }
        }
        return trackGps;

    }


    /**
     * Label used only in log lines; types not listed here, such as WALKING or RUNNING, also map to
     * "unknown".
     */
    public static String getNameFromType(int activityType)
    {
        switch (activityType)
        {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.UNKNOWN:
                return "unknown";
            case DetectedActivity.TILTING:
                return "tilting";
        }
        return "unknown";
    }
}
