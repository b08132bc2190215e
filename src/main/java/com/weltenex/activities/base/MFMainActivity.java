/*
 * Runs the main screen's startup. On create it records the task and may hand off to a menu item
 * named in the intent. Otherwise it prompts for missing profile details, schedules or shows a
 * rating request, registers for push and starts a sync with the startup synchronizers. On each
 * resume it marks the summary menu item and syncs notifications, and onNewIntent routes later
 * intents through the same menu-item handler. Values stored through app.content decide when the
 * rating and profile prompts appear.
 */
package com.weltenex.activities.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.appdata.ActivitySynchronizer;
import com.weltenex.content.sync.appdata.ExerciseGuideSynchronizer;
import com.weltenex.content.sync.appdata.FoodSynchronizer;
import com.weltenex.content.sync.appdata.HelpTextSynchronizer;
import com.weltenex.content.sync.appdata.RecipeSynchronizer;
import com.weltenex.content.sync.appdata.VideosSynchronizer;
import com.weltenex.content.sync.userdata.ChallengeSynchronizer;
import com.weltenex.content.sync.userdata.ExerciseSynchronizer;
import com.weltenex.content.sync.userdata.GoalSynchronizer;
import com.weltenex.content.sync.userdata.KostSynchronizer;
import com.weltenex.content.sync.userdata.MeasurementsSynchronizer;
import com.weltenex.content.sync.userdata.NotificationSynchronizer;
import com.weltenex.content.sync.userdata.QuizResultSynchronizer;
import com.weltenex.content.sync.userdata.RygestopSynchronizer;
import com.weltenex.content.sync.userdata.SocialScoresSynchronizer;
import com.weltenex.content.sync.userdata.TaskSynchronizer;
import com.weltenex.content.sync.userdata.WellbeingSynchronizer;
import com.weltenex.promts.AskForRatingDialog;
import com.weltenex.push.GcmBroadcastReceiver;
import com.weltenex.push.GcmRegisterService;
import com.weltenex.ui.dialogs.MFDialog;

/**
 * Base class for the app's main activity. On start it handles menu item intents, asks for ratings, sets up
 * push registration and starts the startup synchronization.
 */
public abstract class MFMainActivity extends MFActivity {

    /**
     * Intent extra holding the id of an MFMenuItem to open; intentHandler reads it as an int.
     */
    public static final String EXTRA_START_MENUITEM_ID = "menuItemHashcode";

    public static final String EXTRA_LOGIN_SUCCESS = "loginSuccess";

    /**
     * This key and ASK_FOR_RATING are ApplicationConfiguration flags read with a default of true,
     * so push registration and the rating prompt stay on unless configured off.
     */
    public static final String IS_PUSH_ENABLED = "IS_PUSH_SERVICE_ENABLED";
    
    public static final String ASK_FOR_RATING = "ASK_FOR_RATING_in_project";
    /**
     * Key of a content setting that holds, as a decimal string, the epoch milliseconds after which
     * the rating dialog may open.
     */
    public static final String ASK_FOR_RATING_TIMESTAMP = "ASK_FOR_RATING_TIMESTAMP";

    /**
     * Key whose user last-updated timestamp serves as the flag that the profile dialog was turned
     * off.
     */
    private static final String CONTENT_ID_DONT_SHOW_MISSING_PROFILE_DETAILS_DIALOG = "main.dont_show_missing_profile_details_dialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Remember starting task
        mainTaskId = getTaskId();

        // The task id is recorded before super.onCreate and cleared again in onDestroy.
        Log.i("PUSH_CLOUD, ONCREATE CALLED");
        super.onCreate(savedInstanceState);

        if (getActivityRequiresLogin()) {
            // ensure that if currentMenuItem was null (because activity was killed while stack containing
            // this Activity) we mark it by default as MAIN ITEM
            selectItemInMenu(MFMenuItems.SUMMARY);
        }

        // If the DashboardActivity was started with an explicit action via Intent, trigger it, but do
        // not fall-through to core start-up routines.
        if (getIntent() != null) {
            Intent intent = getIntent();
            // A handled intent returns here, skipping the profile prompt, rating check, push
            // setup, sync and notification clearing below.
            if (intentHandler(intent)) {
                return;
            }
        }

        // The dialog can only appear for a logged-in profile that is missing details; with no
        // login profile nothing is shown.
        if (app.profileManager.getCurrentLoginProfile() != null
                && app.profileManager.getCurrentLoginProfile().isMissingDetails()) {
            showMissingProfileDetailsDialog();
        }

        // In debug builds, optionally jump to a custom start activity
        if (WelteNexApplication.DEBUGGING && WelteNexApplication.sCustomStartActivityClass != null) {
            Intent i = new Intent(this, WelteNexApplication.sCustomStartActivityClass);
            i.replaceExtras(WelteNexApplication.sCustomStartActivityExtras);

            startActivity(i);
        }
        // Runs on every create that reaches this point, so the rating check happens on each such
        // start.
        firstTimeLoginTimestamp();
        pushcheckAndSetup();

        // The startup synchronizers go to app.startSyncTask with a listener that clears all
        // notifications once the sync reports that it is done or has an error; exceptions there
        // are logged and dropped.
        app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {

            public void syncDoneOrErrorMessage(String optionalErrorMessage) {
                try {
                    NotificationManager nMgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancelAll();

                } catch (Exception e)
                {
                    Log.e("","",e);
                }
            }
        }, 
        getSynchronizersForStartup());
        
        // Notifications are also cleared right away, not only after the sync.
        NotificationManager nMgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    /**
     * Returns a new array of sixteen synchronizers, each built for app, in this order; it is
     * public so a subclass can change the startup set.
     */
    public AbstractSynchronizer[] getSynchronizersForStartup() {
        return new AbstractSynchronizer[] { 
                new KostSynchronizer(app), 
                new ExerciseSynchronizer(app),
                new MeasurementsSynchronizer(app),
                new WellbeingSynchronizer(app),
                new ChallengeSynchronizer(app),
                new QuizResultSynchronizer(app),
                new GoalSynchronizer(app),
                new TaskSynchronizer(app),
                new RygestopSynchronizer(app),
                new VideosSynchronizer(app),
                new ActivitySynchronizer(app),
                new FoodSynchronizer(app),
                new RecipeSynchronizer(app),
                new ExerciseGuideSynchronizer(app),
                new HelpTextSynchronizer(app),
                new SocialScoresSynchronizer(app)
                };
    }
    
    
    private void firstTimeLoginTimestamp()
    {
        
        if (ApplicationConfiguration.getBoolean(ASK_FOR_RATING, true))
        {          
            String askForRatingTimestamp = app.content.getSetting(ASK_FOR_RATING_TIMESTAMP, null);
            // Example: on the first run the setting is absent, so now plus 259,200,000 ms is
            // stored. On any later start past that moment the dialog opens, and it does so on
            // every such start while the stored value stays the same. A stored 0 never opens it,
            // and an unparsable value is logged and skipped.
            if (askForRatingTimestamp == null)
            {
                app.content.putSetting(ASK_FOR_RATING_TIMESTAMP, ""+(System.currentTimeMillis() + 1000L*60L*60L*24L*3L)); // 3 (3x24h) days in the future from first login
            }
            else
            {
                try {
                    long askTimestamp = Long.parseLong(askForRatingTimestamp);
                    if ((askTimestamp != 0L) && (System.currentTimeMillis() > askTimestamp))
                    {
                        Intent askForRatingDialog = new Intent(this, AskForRatingDialog.class);                
                        startActivity(askForRatingDialog);
                    }
                }
                catch (Exception e) {
                    Log.e("","",e);
                }
            }
        }
    }

    private void pushcheckAndSetup() {

        Log.i("PUSH_CLOUD, CHECKING");
        // Registration starts only when no cloud id is stored and push is enabled; an existing id
        // skips it.
        String cloudId = GcmBroadcastReceiver.getCurrentCloudId(this);
        Log.i("PUSH_CLOUD, START CHECK: " + cloudId);

        if ( cloudId == null &&
             ApplicationConfiguration.getBoolean(IS_PUSH_ENABLED, true))
        {
            Log.i("PUSH_CLOUD: START REGISTRATION");
            Intent gcmRegister = new Intent(this, GcmRegisterService.class);
            gcmRegister.putExtra("do_registration", true);
            startService(gcmRegister);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the task id stored in onCreate.
        mainTaskId = null;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume resets the highlighted menu item to SUMMARY, then syncs only notifications
        // and ignores the result.
        currentMenuItem = MFMenuItems.SUMMARY;
        selectItemInMenu(currentMenuItem);
        app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
            public void syncDoneOrErrorMessage(String optionalErrorMessage) {
            }
        }, 
        new NotificationSynchronizer(app));
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handles intents delivered to a running instance; the result is ignored because no
        // startup routine follows here.
        intentHandler(intent);
    }

    private boolean intentHandler(Intent intent) {

        app.logDebug("DashboardActivity.intentHandler(%s)", intent.getExtras());

        // Start the menu item requested by the intent, if any
        if (intent.hasExtra(EXTRA_START_MENUITEM_ID)) {
            // A missing or non-int value yields 0, which matches only a menu item whose id is 0.
            int menuItemId = intent.getIntExtra(EXTRA_START_MENUITEM_ID, 0);
            // The first item with a matching id is started in a new task; with no match the method
            // returns false and normal startup continues.
            for (MFMenuItem menuItem : MFMenuItems._ALL_MENU_ITEMS) {
                if (menuItem.id == menuItemId) {
                    startActivityInNewTask(menuItem);
                    return true;
                }
            }
        }

        return false;
    }

    private void showMissingProfileDetailsDialog() {

        long lastdbUpdated = app.content.getUserLastUpdatedTimestamp(CONTENT_ID_DONT_SHOW_MISSING_PROFILE_DETAILS_DIALOG);
        // A value of 0 or less means the never button has not been used; setUserLastUpdatedNow
        // below makes it positive, so the dialog stops appearing.
        if (lastdbUpdated <= 0) { // if ever dialog was disabled, don't show it

            MFDialog dialog = new MFDialog(this);
            dialog.setTitle(R.string.main_incomplete_profile_dialog_title);
            dialog.setMessage(R.string.main_incomplete_profile_dialog_content);
            // Yes opens settings in a new task, while later only dismisses, so the dialog comes
            // back on the next create.
            dialog.setPositiveButton(R.string.ja, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // go to settings
                    startActivityInNewTask(MFMenuItems.SETTINGS);
                    dialog.dismiss();
                }
            });
            dialog.setNeutralButton(R.string.main_incomplete_profile_dialog_button_later, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.main_incomplete_profile_dialog_button_never, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // tag dialog as disabled
                    dialog.dismiss();
                    app.content.setUserLastUpdatedNow(CONTENT_ID_DONT_SHOW_MISSING_PROFILE_DETAILS_DIALOG);
                }
            });
            dialog.show();
        }
    }

}
