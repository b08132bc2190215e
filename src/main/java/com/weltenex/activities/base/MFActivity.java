/*
 * Abstract base activity that subclasses extend to get a shared screen setup: locale, sliding side
 * menu, action bar title area, analytics sessions and network dialogs. onCreate applies the
 * locale, then builds the sliding menu and action bar only when the activity requires login, and
 * otherwise disables the menu and hides the bar. When launched with EXTRA_CLEAR_OTHER_ACTIVITIES
 * it broadcasts a finish-task intent, and the receiver registered by every other instance in the
 * same task finishes that instance. onStart and onStop register and remove this activity as the
 * webservice and connection listener, while onResume and onPause keep
 * WelteNexApplication.activeActivity pointing at the visible instance. Content fragments are
 * tracked in mFragmentStack alongside the fragment manager's back stack, and the static
 * currentMenuItem carries the chosen menu item from the launching activity to the next one's
 * onCreate.
 */
package com.weltenex.activities.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.internal.app.ActionBarImpl;
import com.actionbarsherlock.internal.app.ActionBarWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.ConnectionManager;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.actionbar.ActionbarLegacyNotificationHelper;
import com.weltenex.actionbar.ActionbarNotificationHelper;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.SlidingMenuHelper;
import com.weltenex.fonts.CalligraphyContextWrapper;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceManagerListener;
import com.selrolor.tools.AndroidTools;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.splunk.mint.Mint;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Implements both listener interfaces so onStart can pass itself to app.webservice and
 * app.connectionManager; the callbacks drive the progress spinner and the online/offline dialogs.
 */
public abstract class MFActivity extends SlidingFragmentActivity implements WebserviceManagerListener, ConnectionManager.ConnectionListener {

	/**
	 * Carries the sender's hashCode in the finish-task broadcast so the receiver inside the
	 * sending activity can recognise its own broadcast and skip finishing.
	 */
	private static final String EXTRA_CURRENT_ACTIVITY_HASHCODE = "current_activity_hashcode";
	/**
	 * Boolean extra; when true, onCreate sends ACTION_FINISH_OTHER_ACTIVITIES_IN_TASK. The static
	 * startActivityInNewTask sets it on every intent it builds.
	 */
	public static final String EXTRA_CLEAR_OTHER_ACTIVITIES = "clear_other_activities";
	/**
	 * Task id placed in the finish broadcast; a receiver finishes only when its own getTaskId()
	 * equals it, and the read defaults to -1 when the extra is absent.
	 */
	public static final String EXTRA_TASK_ID = "taskId";
	public static final String ACTION_FINISH_OTHER_ACTIVITIES_IN_TASK = "com.weltenex.finish_task";
	/**
	 * View id given to the FrameLayout created by setContentFragment; both setContentFragment and
	 * addContentFragment add fragments into the container by this id, so they must agree on it.
	 */
	private static final int FRAME_CONTENT_ID = 10101010;
	
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before onCreate runs, so layout inflation and resource
        // lookups in this activity go through CalligraphyContextWrapper.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
	
	public static Integer mainTaskId = null;
	/**
	 * Static, so it outlives the activity that sets it: startActivityInNewTask stores the item
	 * before launching, and the next activity's onCreate selects it in its sliding menu.
	 */
	protected static MFMenuItem currentMenuItem = null;
	
	public static final String CONFIG_ACTION_BAR_TITLE_CENTERED = "mfactivity.action_bar_title_centered";
	public static final String CONFIG_LEGACY_ACTION_BAR = "mfactivity.legacy_action_bar";
	public static final String CONFIG_UNIVERSAL_NOTIFICATIONS_ON_FRONTPAGE = "mfactivity.action_bar_universal_notifications";
	public static final String CONFIG_USE_MODULE_NAMES_AS_TOP_TITLES = "mfactivity.CONFIG_USE_MODULE_NAMES_AS_TOP_TITLES";
	
	/**
	 * Last title and subtitle passed to the setters; loadActionBar reapplies them after rebuilding
	 * the custom title view, for example after a rotation.
	 */
	private CharSequence currentActionBarTitle;
	private CharSequence currentActionBarSubtitle;
	/**
	 * Assigned only in the legacy branch of loadActionBar and stays false otherwise;
	 * onCreatePanelMenu's transparent spacer for legacy bars depends on it.
	 */
	private boolean centerActionBarTitle;
    /**
     * Reads the configuration on every call with a default of false; onCreate caches the result in
     * mUsingLegacyActionBar for the per-instance checks.
     */
    public static final boolean usingLegacyActionBar() {
    	return ApplicationConfiguration.getBoolean(CONFIG_LEGACY_ACTION_BAR, false);
    }
    public static final boolean useModuleNamesAsTopTitles() {
    	return ApplicationConfiguration.getBoolean(CONFIG_USE_MODULE_NAMES_AS_TOP_TITLES, false);
    }
    public static final boolean usingUniversalNotificationsOnFrontpage() {
    	return ApplicationConfiguration.getBoolean(CONFIG_UNIVERSAL_NOTIFICATIONS_ON_FRONTPAGE, false);
    }
	
    /**
     * Null until loadActionBar (non-legacy) or
     * activateUniversalNotificationsForLegacyActionBarIfLegacyActionBarIsEnabled assigns one,
     * which is why each use in the lifecycle and menu callbacks is null-checked.
     */
    private NotificationHelper actionbarNotificationHelper;
	 private ImageView notificationsActiveIndicator;

	 /**
	  * These views come from an inflated actionbar_custom_title layout and stay null until
	  * loadActionBar, activateModuleTitles or the universal-notifications method inflates one;
	  * each later inflation replaces them.
	  */
	 private MFTextView txtCustomSubtitle;
	 private MFTextView txtCustomTitle;
	 
	 private View notificationButton;
	 private ImageView customLogo;
    public SlidingMenuHelper mSlidingMenu;
    protected boolean mUsingLegacyActionBar = false;
    public WelteNexApplication app; 
    
    /**
     * Its value is left as a breadcrumb and used in the open event in onStart; returning null
     * skips that analytics event.
     */
    public abstract String getNameForStatistics();
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	
    	WelteNexApplication.LogVerbose("%s@%s.onCreate(taskid: %d)", this.getClass().getSimpleName(),
				Integer.toHexString(this.hashCode()), getTaskId());
    	super.onCreate(savedInstanceState);

    	mUsingLegacyActionBar = usingLegacyActionBar();
    	app = (WelteNexApplication)this.getApplication();
    	
    	// Apply the chosen locale, falling back to the one stored in the login profile
    	if(ApplicationConfiguration.getBoolean(("signup_welcome.can_choose_language"), false)) {
    		// Prefer the locale the user chose; if none is stored, build one from the login
    		// profile's locale1 and locale2 as language and country, then re-read the chosen
    		// locale after updateLocale.
    		Locale locale = WelteNexApplication.getChosenLocale();

        	if(locale == null) {
        		// Any failure reading the profile, for instance when there is no current login
        		// profile, is logged and leaves locale null, so no configuration change is
        		// applied.
        		try {
        			String lang1 = app.profileManager.getCurrentLoginProfile().locale1;
            		String lang2 = app.profileManager.getCurrentLoginProfile().locale2;

            		// Both parts must be present; a profile with only a language leaves the locale
            		// unchanged.
            		if(lang1 != null && lang2 != null) {
		        		app.updateLocale(new Locale(lang1, lang2));
		        		locale = WelteNexApplication.getChosenLocale();
            		}
        		}catch(Exception err) {
        			Log.e("","", err);
        		}
        	}

        	if(locale != null) {
	        	// Copies the current configuration so only the locale differs; resources loaded
	        	// from the base context after this call use the new locale.
	        	Configuration conf = new Configuration(getBaseContext().getResources().getConfiguration());
	        	conf.locale = locale;
	        	getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
        	}
    	}
    	
        // Registered before the login check, so activities that don't require login still react to
        // task-clear broadcasts; the logout action only finishes those that require login.
        registerBroadcastReceiver();
        
        // mActivityRequiresLogin starts as true, so a subclass that needs the other branch must
        // call setActivityRequiresLogin before calling super.onCreate.
        if(MFActivity.this.mActivityRequiresLogin) {
        	// Window features must be requested before any content view is set, so this has to run
        	// here, ahead of a subclass's setContentView;
        	// actionBarSetProgressIndeterminateVisibility relies on this feature.
        	this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        	// Make sliding menu
            this.mSlidingMenu = new SlidingMenuHelper(this);

            
            getSupportActionBar().setHomeButtonEnabled(true);
            loadActionBar();
        	// Highlights the item chosen by the activity that launched this one through
        	// startActivityInNewTask.
        	if(currentMenuItem != null) {
        		this.selectItemInMenu(currentMenuItem);
        	}
        	// In landscape the home button and sliding are turned off, so the side menu can only
        	// be opened in portrait; onConfigurationChanged applies the same three settings on
        	// rotation.
        	Configuration conf = this.getResources().getConfiguration(); 
        	getSupportActionBar().setDisplayShowHomeEnabled(conf.orientation != Configuration.ORIENTATION_LANDSCAPE);
        	getSupportActionBar().setHomeButtonEnabled(conf.orientation != Configuration.ORIENTATION_LANDSCAPE);
        	getSlidingMenu().setSlidingEnabled(conf.orientation == Configuration.ORIENTATION_LANDSCAPE ? false : true);
        } else {
        	// SlidingFragmentActivity expects a behind view to be set in onCreate even when the
        	// menu is never shown, so an empty view is supplied.
        	setBehindContentView(new View(this));
        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	
        	// Disable menu from sliding in
        	getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        	getSlidingMenu().setSlidingEnabled(false);
        	// Guarded because the support action bar may be null in this branch.
        	if(getSupportActionBar() != null)
        		getSupportActionBar().hide();
        }

        
        if(ApplicationConfiguration.LOCK_PHONE_TO_APP) {
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        // Close previous menu/content.
        // E.g. when clicking a menu item in the side menu finish all the previous
        // activities.
        if(this.getIntent().getBooleanExtra(EXTRA_CLEAR_OTHER_ACTIVITIES, false)) {
            // The broadcast reaches every registered MFActivity; the task id and this instance's
            // hashCode let receivers finish only the other activities of this task.
            Intent i = new Intent(MFActivity.ACTION_FINISH_OTHER_ACTIVITIES_IN_TASK);
            i.putExtra(EXTRA_TASK_ID, getTaskId());
            i.putExtra(EXTRA_CURRENT_ACTIVITY_HASHCODE, hashCode());
            sendBroadcast(i);
        }
        
        // Runs last so, when module titles are configured, its custom view replaces the one
        // loadActionBar set.
        activateModuleTitles();
    }
   
    /**
     * Legacy mode inflates actionbar_custom_title as a custom view when a regular typeface exists
     * or centring is configured, then reapplies the stored title and subtitle; non-legacy mode
     * keeps the platform title and creates an ActionbarNotificationHelper. Called from onCreate
     * and from each configuration change, so each call inflates fresh views and overwrites the
     * fields holding the previous ones.
     */
    private void loadActionBar() {
        if(mUsingLegacyActionBar) {
	        centerActionBarTitle = ApplicationConfiguration.getBoolean(
	        		CONFIG_ACTION_BAR_TITLE_CENTERED, false);
	        if(WelteNexApplication.FONT_TYPEFACE_REGULAR != null || centerActionBarTitle) {
	            getSupportActionBar().setDisplayShowCustomEnabled(true);
	            getSupportActionBar().setDisplayShowTitleEnabled(false);
	    
                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
                ViewGroup customTitleLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.actionbar_custom_title, null);
                this.txtCustomTitle = (MFTextView) customTitleLayout.findViewById(R.id.txtActionBarCustomTitle);
                this.txtCustomSubtitle = (MFTextView) customTitleLayout.findViewById(R.id.txtActionBarCustomSubTitle);
                
                // Hidden until actionBarSetSubtitle receives non-empty text.
                txtCustomSubtitle.setVisibility(View.GONE);
                
                notificationButton = customTitleLayout.findViewById(R.id.notification_button);
                notificationsActiveIndicator = (ImageView) customTitleLayout.findViewById(R.id.indicator);
                customLogo = (ImageView)customTitleLayout.findViewById(R.id.logo);

	    
	            if(centerActionBarTitle) {
	                app.logDebug("ActionBarCentered");
	            }
	    
	    
	            // And... finally set the custom view.
	            getSupportActionBar().setCustomView(customTitleLayout, lp);
	            // Hidden by default; the universal-notifications method makes it visible when
	            // configured.
	            notificationButton.setVisibility(View.GONE);

        	}
        	
            // If the custom view was not inflated, txtCustomTitle is still null and these calls
            // fall through to the action bar's own title and subtitle.
            actionBarSetTitle(currentActionBarTitle);
            actionBarSetSubtitle(currentActionBarSubtitle);
       } 
        else {
            actionbarNotificationHelper = new ActionbarNotificationHelper(this);
        }
    }
    
    /**
     * With a legacy bar it reuses the views loadActionBar inflated, so loadActionBar must have
     * created the custom view first; otherwise it inflates its own. Either way, when universal
     * notifications are configured, the notification button and logo replace the title text and an
     * ActionbarLegacyNotificationHelper is attached to the button.
     */
    public void activateUniversalNotificationsForLegacyActionBarIfLegacyActionBarIsEnabled() {
    	// Hvis vi bruger legacy og UN er aktiveret --> vi bruger UN
    	if(MFActivity.usingLegacyActionBar() && MFActivity.usingUniversalNotificationsOnFrontpage()) {
        	this.notificationButton.setVisibility(View.VISIBLE);
        	this.customLogo.setVisibility(View.VISIBLE);
        	this.txtCustomTitle.setVisibility(View.GONE);
        	actionbarNotificationHelper = new ActionbarLegacyNotificationHelper(this, this.notificationButton);
		// Hvis vi bruger HC og UN er aktiveret --> vi bruger UN
    	} else if (MFActivity.usingUniversalNotificationsOnFrontpage()) {
	        getSupportActionBar().setDisplayShowCustomEnabled(true);
	        getSupportActionBar().setDisplayShowTitleEnabled(false);

            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
            ViewGroup customTitleLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.actionbar_custom_title, null);
            this.txtCustomTitle = (MFTextView) customTitleLayout.findViewById(R.id.txtActionBarCustomTitle);
            this.txtCustomSubtitle = (MFTextView) customTitleLayout.findViewById(R.id.txtActionBarCustomSubTitle);
            
            txtCustomSubtitle.setVisibility(View.GONE);
            
            notificationButton = customTitleLayout.findViewById(R.id.notification_button);
            customLogo = (ImageView)customTitleLayout.findViewById(R.id.logo);

	    
            if(centerActionBarTitle) {
                app.logDebug("ActionBarCentered");
            }
    
    
            // And... finally set the custom view.
            getSupportActionBar().setCustomView(customTitleLayout, lp);
            notificationButton.setVisibility(View.VISIBLE);
        	customLogo.setVisibility(View.VISIBLE);
        	txtCustomTitle.setVisibility(View.GONE);
        	actionbarNotificationHelper = new ActionbarLegacyNotificationHelper(this, this.notificationButton);
    	}
    }    
    
    /**
     * When module names are configured as top titles, swaps the action bar title for a custom view
     * that shows getTitle() in txtCustomTitle with the logo and notification button hidden. Any
     * exception is logged and swallowed, so onCreate carries on without the custom title.
     */
    public void activateModuleTitles() {
    	if (useModuleNamesAsTopTitles()) {
    		try {
    			getSupportActionBar().setDisplayShowCustomEnabled(true);
	            getSupportActionBar().setDisplayShowTitleEnabled(false);
	    
                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
                ViewGroup customTitleLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.actionbar_custom_title, null);
              
                this.txtCustomTitle = (MFTextView) customTitleLayout.findViewById(R.id.txtActionBarCustomTitle);    
                this.txtCustomSubtitle = (MFTextView) customTitleLayout.findViewById(R.id.txtActionBarCustomSubTitle);
                
                txtCustomSubtitle.setVisibility(View.GONE);
                
                notificationButton = customTitleLayout.findViewById(R.id.notification_button);
                customLogo = (ImageView)customTitleLayout.findViewById(R.id.logo);

	    
	            if(centerActionBarTitle) {
	                app.logDebug("ActionBarCentered");
	            }
	    
	    
	            // And... finally set the custom view.
	            getSupportActionBar().setCustomView(customTitleLayout, lp);
                
	            notificationButton.setVisibility(View.GONE);
	        	customLogo.setVisibility(View.GONE);
	        	txtCustomTitle.setVisibility(View.VISIBLE);
	        	txtCustomTitle.setText(getTitle());
    		} catch(Exception err) {
    			Log.e("","", err);
    		}
    	}
    	
    }
    /**
     * Stays null until registerBroadcastReceiver runs; onDestroy unregisters it only when it was
     * set.
     */
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * One receiver handles two actions and is registered once per action filter; it lives from
     * onCreate to onDestroy, so it also reacts while the activity is stopped.
     */
    public void registerBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.weltenex.ACTION_LOGOUT".equals(action)) {
                	if(mActivityRequiresLogin)
                	{
                        app.logVerbose("%s finishing on user logout", MFActivity.this.getClass().getSimpleName());
                		MFActivity.this.finish();
                	}
                } else if (MFActivity.ACTION_FINISH_OTHER_ACTIVITIES_IN_TASK.equals(action)) {
                	// The main activity is exempt and never finished by a task-clear broadcast.
                	boolean isMainActivity = (MFActivity.this instanceof MFMainActivity);
                	if(!isMainActivity) {
                        int taskIdToFinish = intent.getIntExtra(MFActivity.EXTRA_TASK_ID, -1);
                        int hashcodeOfCurrentActivity = intent.getIntExtra(EXTRA_CURRENT_ACTIVITY_HASHCODE, 0);
                        // Finish only when the broadcast came from the same task and not from this
                        // instance. Example: a sender in task 7 with hash X finishes every other
                        // non-main MFActivity in task 7 and keeps itself.
                        if( MFActivity.this.getTaskId() == taskIdToFinish && 
                        		hashcodeOfCurrentActivity != MFActivity.this.hashCode()) {
                            app.logVerbose("%s finishing on task finish", MFActivity.this.getClass().getSimpleName());
                        	MFActivity.this.finish();
                        }
                	}
                }
            }
        };

        registerReceiver(broadcastReceiver, 
        		new IntentFilter("com.weltenex.ACTION_LOGOUT"));
        registerReceiver(broadcastReceiver, 
        		new IntentFilter(MFActivity.ACTION_FINISH_OTHER_ACTIVITIES_IN_TASK));
    }
    
    /**
     * Defaults to true; read in onCreate and by the logout receiver.
     */
    private boolean mActivityRequiresLogin = true;
    protected void setActivityRequiresLogin(boolean requiresLogin) {
    	mActivityRequiresLogin = requiresLogin;
    }
    protected boolean getActivityRequiresLogin() {
    	return mActivityRequiresLogin;
    }
    
    /**
     * mSlidingMenu is only created in the login branch of onCreate, so this is for activities that
     * require login.
     */
    protected void selectItemInMenu(MFMenuItem item) {
    	mSlidingMenu.setSelectedItem(item);
    }

    /**
     * Starts sessions and registers listeners that onStop undoes. The spinner is first synced with
     * any webservice call already running, because the listener only reports changes after it is
     * registered.
     */
    protected void onStart() {
        if(WelteNexApplication.USE_BUGSENSE) {
        	Mint.startSession(this);
        	Mint.leaveBreadcrumb(getNameForStatistics());
        }
        WelteNexApplication.LogVerbose("%s@%s.onStart()", this.getClass().getSimpleName(),
                Integer.toHexString(this.hashCode()));
        super.onStart();
           
        app.flurry.startSession(this);
    	String name = getNameForStatistics();
        if(name != null) {
        	// Uses the statistics name and the map filled by setAnalyticsEventParams; the map is
        	// kept between calls, so parameters set before onStart go with this open event.
        	app.flurry.logEvent(String.format("\u00c3\u2026ben %s", name), analyticsEventParams);
        }

        
        actionBarSetProgressIndeterminateVisibility(app.webservice.areAnyCallsActive());
        
        app.webservice.addWebserviceManagerListener(this);
        app.connectionManager.addListener(this);
    }
    
    @Override
    protected void onStop() { 
        if(WelteNexApplication.USE_BUGSENSE) {
        	Mint.closeSession(this);
        }
        WelteNexApplication.LogVerbose("%s@%s.onStop()", this.getClass().getSimpleName(),
                Integer.toHexString(this.hashCode()));
        
        try {
            // Returning from the background shows the content, not an open side menu; a failure
            // here is logged and does not block onStop.
            getSlidingMenu().showContent(false);
        }catch(Exception err) { Log.e("", "", err); }
        
        super.onStop();
        
        app.flurry.endSession(this);
        
        app.webservice.removeWebserviceManagerListener(this);
        app.connectionManager.removeListener(this);
    }
    
	@Override
	protected void onPause() {
		WelteNexApplication.LogVerbose("%s@%s.onPause()", this.getClass().getSimpleName(),
		Integer.toHexString(this.hashCode()));
		// Clear the shared reference only if it still points here; another activity's onResume may
		// already have replaced it.
		if(WelteNexApplication.activeActivity == this) {
			WelteNexApplication.activeActivity = null;
		}
		if(actionbarNotificationHelper != null)
			actionbarNotificationHelper.closeDialog();
	
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		
		// Unregisters the receiver registered in onCreate before the helpers are torn down.
		if(broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
		WelteNexApplication.LogVerbose("%s@%s.onDestroy()", this.getClass().getSimpleName(),
		Integer.toHexString(this.hashCode()));
		
		if(actionbarNotificationHelper != null) {
			actionbarNotificationHelper.destroy();
		}
		if(mSlidingMenu != null) {
			mSlidingMenu.onDestroy();
		}
		

		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		WelteNexApplication.LogVerbose("%s@%s.onResume()", this.getClass().getSimpleName(),
		Integer.toHexString(this.hashCode()));
		// Marks this instance as the foreground activity; onPause clears it again.
		WelteNexApplication.activeActivity = this;
		
		if(mSlidingMenu != null) {
			mSlidingMenu.onResume();
		}
		super.onResume();
	}
	/**
	 * A null class means no right menu; onCreatePanelMenu uses this to choose between the subclass
	 * menu and the settings button.
	 */
	private Class<? extends MFFragment> mRightMenuFragmentClass = null;
	private Bundle mRightMenuArguments = null;
	
	/**
	 * Maps onto ActionBar's navigation-mode constants in actionBarSetNavigationMode and
	 * actionBarGetNavigationMode.
	 */
	public static enum NavigationMode {
		Standard,
		List,
		Tabs
	}
    
    /**
     * A null class switches the sliding menu to left-only, removes the secondary menu and returns
     * null. Otherwise it enables left and right menus, inflates right_menu_container and replaces
     * its contents with a new fragment tagged "right-menu". invalidateOptionsMenu makes
     * onCreatePanelMenu run again, so the settings button appears or disappears with the right
     * menu.
     */
    @SuppressLint("NewApi")
	public MFFragment setRightMenuFragment(Class<? extends MFFragment> fragmentClass, Bundle args) {
    	mRightMenuFragmentClass = fragmentClass;
    	mRightMenuArguments = args;
    	MFFragment result = null;
    	if(mRightMenuFragmentClass == null) {
        	
    		getSlidingMenu().setMode(SlidingMenu.LEFT);
        	getSlidingMenu().setSecondaryMenu(null);
    	} else {
    		getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
            getSlidingMenu().setSecondaryMenu(R.layout.right_menu_container);
            getSlidingMenu().setSecondaryShadowDrawable(R.drawable.menu_slide_shadow_right);
            
            // Fragment.instantiate builds the fragment from its class name through its public
            // no-argument constructor and attaches args as its arguments.
            result = (MFFragment)Fragment.instantiate(this, mRightMenuFragmentClass.getName(), mRightMenuArguments);
            
            getSupportFragmentManager().beginTransaction()
            	.replace(R.id.right_menu_container, result, "right-menu")
            	.commit();
    	}
    	try {
    		invalidateOptionsMenu();
    	}catch(Exception ex) { Log.e("", ""); }
    	return result;
    }
    
    @SuppressLint("NewApi")
	public MFFragment setRightMenuFragment(Class<? extends MFFragment> fragmentClass, Bundle args, SlidingMenu.OnClosedListener toggleListener) {
    	mRightMenuFragmentClass = fragmentClass;
    	mRightMenuArguments = args;
    	MFFragment result = null;
    	if(mRightMenuFragmentClass == null) {
        	
    		getSlidingMenu().setMode(SlidingMenu.LEFT);
        	getSlidingMenu().setSecondaryMenu(null);
    	} else {
    		getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
            getSlidingMenu().setSecondaryMenu(R.layout.right_menu_container);
            getSlidingMenu().setSecondaryShadowDrawable(R.drawable.menu_slide_shadow_right);
            getSlidingMenu().setOnClosedListener(toggleListener);
            
            result = (MFFragment)Fragment.instantiate(this, mRightMenuFragmentClass.getName(), mRightMenuArguments);
            
            getSupportFragmentManager().beginTransaction()
            	.replace(R.id.right_menu_container, result, "right-menu")
            	.commit();
    	}
    	try {
    		invalidateOptionsMenu();
    	}catch(Exception ex) { Log.e("", ""); }
    	return result;
    }

    public void closeRightMenuFragment() {
    	// Shows the main content with animation, which closes whichever side menu is open.
    	this.getSlidingMenu().showContent(true);
    }
    
    
	@Override
	public void onWebserviceCallActive() {
		actionBarSetProgressIndeterminateVisibility(true);
	}

	@Override
	public void onWebserviceCallInactive() {
		actionBarSetProgressIndeterminateVisibility(false);
	}
	@Override
	public void onWebserviceCallError(WebserviceCallError error) {
	}
    public void actionBarSetTitle(int resTitle) {
    	actionBarSetTitle(getString(resTitle));
    }
	/**
	 * Writes to the custom title view when one was inflated, otherwise to the action bar title.
	 * The value is stored even without an action bar so loadActionBar can apply it later.
	 */
	public void actionBarSetTitle(CharSequence title) {

		if(getSupportActionBar() != null) {
        	if(this.txtCustomTitle != null) {
        		this.txtCustomTitle.setText(title);
        	} else {
        		getSupportActionBar().setTitle(title);
        	}
		}
		currentActionBarTitle = title;
	}
    public void actionBarSetSubtitle(int resSubtitle) {
    	actionBarSetSubtitle(getString(resSubtitle));
    }
	public void actionBarSetSubtitle(CharSequence subtitle) {
		if(getSupportActionBar() != null) {
        	if(this.txtCustomSubtitle != null) {
        		// A null or empty subtitle hides the custom subtitle view instead of leaving an
        		// empty second line.
        		if (subtitle == null || subtitle.toString().equals("")) {
        			this.txtCustomSubtitle.setVisibility(View.GONE);
        		} else {
        			this.txtCustomSubtitle.setVisibility(View.VISIBLE);
        			this.txtCustomSubtitle.setText(subtitle);
        		}
        	} else {
        		getSupportActionBar().setSubtitle(subtitle);
        	}
		}
		currentActionBarSubtitle = subtitle;
	}
	
	/**
	 * Needs the indeterminate-progress feature requested in onCreate's login branch; without an
	 * action bar nothing happens.
	 */
	public void actionBarSetProgressIndeterminateVisibility(boolean visible) {
		if(getSupportActionBar() != null) {
			setSupportProgressBarIndeterminateVisibility(visible);
		}
	}
	/**
	 * The tab helpers return null or -1, or do nothing, when there is no action bar.
	 */
	public Tab actionBarNewTab() {
		return getSupportActionBar() != null ? getSupportActionBar().newTab() : null;
	}
	public void actionBarAddTab(Tab tab) {
		if(getSupportActionBar() != null) {
			getSupportActionBar().addTab(tab);
		}
	}
	public void actionBarAddTab(Tab tab, int atPosition) {
		if(getSupportActionBar() != null) {
			getSupportActionBar().addTab(tab, atPosition);
		}
	}
	public void actionBarRemoveTab(Tab tab) {
		if(getSupportActionBar() != null) {
			getSupportActionBar().removeTab(tab);
		}
	}
	public void actionBarRemoveTabAt(int position) {
		if(getSupportActionBar() != null) {
			getSupportActionBar().removeTabAt(position);
		}
	}
	public void actionBarSelectTab(Tab tab) {
		if(getSupportActionBar() != null) {
			getSupportActionBar().selectTab(tab);
		}
	}
	public void actionBarSetSelectedNavigationItem(int position) {
		if(getSupportActionBar() != null) {
			getSupportActionBar().setSelectedNavigationItem(position);
		}
	}
	public Tab actionBarGetSelectedTab() {
		return getSupportActionBar() != null ? getSupportActionBar().getSelectedTab() : null;
	}
	public Tab actionBarGetTabAt(int position) {
		return getSupportActionBar() != null ? getSupportActionBar().getTabAt(position) : null;
	}
	
	public int actionBarGetSelectedTabPosition() {
		return getSupportActionBar() != null ? getSupportActionBar().getSelectedNavigationIndex() : -1;
	}
	
	/**
	 * Unknown values keep the standard mode; tabs also force stacked tabs before the mode changes.
	 */
	public void actionBarSetNavigationMode(NavigationMode mode) {
		int m = ActionBar.NAVIGATION_MODE_STANDARD;
		switch(mode) {
		case Standard: {
			m = ActionBar.NAVIGATION_MODE_STANDARD;
			break;
		}
		case List: {
			m = ActionBar.NAVIGATION_MODE_LIST;
			break;
		}
		case Tabs: {
			m = ActionBar.NAVIGATION_MODE_TABS;
			forceStackedTabs();
			break;
		}
		}
		getSupportActionBar().setNavigationMode(m);
	}
	public void actionBarShow() {
		getSupportActionBar().show();
	}
	public void actionBarHide() {
		getSupportActionBar().hide();
	}
	
	/**
	 * ActionBarImpl can be handled directly; ActionBarWrapper keeps the native bar in its private
	 * mActionBar field, so reflection reads that object and disables embedded tabs on it instead.
	 * Any other bar type is left unchanged.
	 */
	private void forceStackedTabs() {
		ActionBar ab = getSupportActionBar();
        
        if (ab instanceof ActionBarImpl) {
        	disableEmbeddedTabs(ab);
        }
        else if (ab instanceof ActionBarWrapper) {
            try {
                    /* Forcefully dive into ActionBarWrapper and get the native action bar it wraps */
                    Field actionBarField = ab.getClass().getDeclaredField("mActionBar");
                    actionBarField.setAccessible(true);
                    disableEmbeddedTabs(actionBarField.get(ab));
            } catch (NoSuchFieldException e) {
            			app.logError(e);
            } catch (IllegalArgumentException e) {
            			app.logError(e);
            } catch (IllegalAccessException e) {
            			app.logError(e);
            }
        }
	}
	
	/**
	 * Finds setHasEmbeddedTabs(boolean) declared on the object's own class and calls it with
	 * false, so tabs get their own row under the bar. getDeclaredMethod does not search
	 * superclasses; lookup or call failures are only logged.
	 */
	private void disableEmbeddedTabs(Object ab) {
		try {
            /* Forcefully dive into the action bar and call setHasEmbeddedTabs */
            Method setHasEmbeddedTabsMethod = ab.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            setHasEmbeddedTabsMethod.setAccessible(true);
            setHasEmbeddedTabsMethod.invoke(ab, false);
    } catch (Exception e) {
    	 app.logError(e,"Error disabling actionbar embedded");
    }
	}
	
	/**
	 * Returns null for a navigation mode outside the three known constants.
	 */
	public NavigationMode actionBarGetNavigationMode() {
		NavigationMode mode;
		switch(getSupportActionBar().getNavigationMode()) {
		case ActionBar.NAVIGATION_MODE_STANDARD: {
			mode = NavigationMode.Standard;
			break;
		}
		case ActionBar.NAVIGATION_MODE_LIST: {
			mode = NavigationMode.List;
			break;
		}
		case ActionBar.NAVIGATION_MODE_TABS: {
			mode = NavigationMode.Tabs;
			break;
		}
		default: {
			mode = null;
			break;
		}
		}
		return mode;
	}
	

	/**
	 * Repeats onCreate's orientation rules for the home button and sliding, then rebuilds the
	 * title area through loadActionBar for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getSupportActionBar().setDisplayShowHomeEnabled(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
		getSupportActionBar().setHomeButtonEnabled(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
		getSlidingMenu().setSlidingEnabled(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);

		loadActionBar();
	}
	
	/**
	 * With a right menu, the subclass menu is skipped and only the settings button is added.
	 * Otherwise, on a non-legacy bar: zero items get a disabled transparent spacer, one item is
	 * left as is, and two or more all move to the overflow. Before Honeycomb the item with the
	 * lowest order is then kept visible; for orders 5, 2 and 9 the item with order 2 stays, and
	 * ties go to the first because the comparison is strict.
	 */
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		boolean result;
		if(mRightMenuFragmentClass == null) {
			try {
				result = super.onCreatePanelMenu(featureId, menu);
			} catch(Throwable err) {
				Log.e("", "", err);
				return false;
			}
			// A legacy bar with a centred title gets the same transparent, disabled spacer when
			// the menu has no visible items.
			if(mUsingLegacyActionBar) {
				if(centerActionBarTitle) {
					if(!menu.hasVisibleItems()) {
						menu.add("")
							.setIcon(android.R.color.transparent)
							.setShowAsActionFlags(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
							.setEnabled(false);
					}
				}
			} else {
				switch(menu.size()) {
					case 0: {
						menu.add("")
							.setIcon(android.R.color.transparent)
							.setShowAsActionFlags(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
							.setEnabled(false);
						break;
					}
					case 1:
						break;
					default: {
						int size = menu.size();
						for(int i = 0; i < size; i++) {
							com.actionbarsherlock.view.MenuItem item = menu.getItem(i);
							item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
						}
						// Before Honeycomb, keep the lowest-ordered item in the action bar
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							com.actionbarsherlock.view.MenuItem item = menu.getItem(0);
							for(int i = 1; i < size; i++) {
								com.actionbarsherlock.view.MenuItem item2 = menu.getItem(i);
								if(item2.getOrder() < item.getOrder()) {
									item = item2;
								}
							}
							item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
						}
						
						break;
					}
				}
			}
		} else {
			// The settings id is what onOptionsItemSelected uses to open the secondary menu.
			menu.add(0, R.id.settings, 0, R.string.right_menu_settings)
				.setShowAsActionFlags(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
				.setIcon(AndroidTools.resolveAttribute(this, R.attr.actionBarIconSettings));
			result = true;
		}
		return result;
	}
	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		// Opening the panel closes any open notification dialog, but only for the non-legacy bar.
		if(!mUsingLegacyActionBar && actionbarNotificationHelper != null) {
			actionbarNotificationHelper.closeDialog();
		}

		return super.onPreparePanel(featureId, view, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if(actionbarNotificationHelper != null) {
			actionbarNotificationHelper.closeDialog();
		}
		
		boolean result;
		// The home button toggles the side menu only in portrait, yet the event is reported
		// handled in landscape too so it doesn't reach super.
		if(item.getItemId() == android.R.id.home) {
			Configuration conf = getResources().getConfiguration(); 
        	if(conf.orientation != Configuration.ORIENTATION_LANDSCAPE) {
        		toggle();
        	}
        	result = true;
		} else if(item.getItemId() == R.id.settings) {
	        getSlidingMenu().showSecondaryMenu();
	        result = super.onOptionsItemSelected(item);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Implemented by the notification helpers: onPause and menu events call closeDialog, and
	 * onDestroy calls destroy.
	 */
	public interface NotificationHelper {
		  void closeDialog();
		  void destroy();
	}

	private Map<String, String> analyticsEventParams = new HashMap<String, String>(1);
	/**
	 * Takes alternating keys and values converted with toString; ("id", 3, "tab", "news") gives
	 * {id=3, tab=news}. An odd count throws before clearing, so the old parameters stay; a
	 * repeated key keeps its last value.
	 */
	public void setAnalyticsEventParams(Object... params) {
		
		if(params.length % 2 != 0) {
			throw new IllegalArgumentException(
					String.format("Odd number of parameters in params (%d)", params.length));
		}
		analyticsEventParams.clear();
		for(int i = 0; i < params.length; i+=2) {
			analyticsEventParams.put(params[i].toString(), params[i+1].toString());
		}

	}
	
	/**
	 * One-way switch; it has to be set before setContentView for the frame to be skipped.
	 */
	private boolean explicitDontUseFrame = false;
	public void setExplicitDontUseFrame() {
		explicitDontUseFrame = true;
	}
	/**
	 * When frames are configured, the view is placed inside the frameContent of
	 * activity_frame_border, and that wrapper fills the window. Only this two-argument overload is
	 * overridden, and setContentFragment goes through it.
	 */
	@Override
	public void setContentView(View v, LayoutParams params) {
		if ((ApplicationConfiguration.USE_FRAME_AROUND_ACTIVITIES) && (!explicitDontUseFrame)) {
			View theView = this.getLayoutInflater().inflate(R.layout.activity_frame_border, null);
			FrameLayout frameContent = (FrameLayout)theView.findViewById(R.id.frameContent);
			frameContent.addView(v, params);
			super.setContentView(theView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			super.setContentView(v, params);
		}
	}
	
	/**
	 * Head is the topmost content fragment; it mirrors the fragments added through
	 * setContentFragment and addContentFragment.
	 */
	private Deque<MFFragment> mFragmentStack = new LinkedList<MFFragment>();
	
	/**
	 * Replaces the whole content view with a new frame and adds the fragment without a back-stack
	 * entry, so Back never removes it. It must run before addContentFragment, because that reads
	 * the head of mFragmentStack, and getFirst on an empty deque throws NoSuchElementException.
	 */
	public MFFragment setContentFragment(Class<? extends MFFragment> fragmentClass, Bundle args) {
		FrameLayout frame = new FrameLayout(this);
        frame.setId(FRAME_CONTENT_ID);
        this.setContentView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        MFFragment result = (MFFragment)Fragment.instantiate(this, fragmentClass.getName(), args);
        
        getSupportFragmentManager()
        	.beginTransaction()
        	.add(FRAME_CONTENT_ID, result, fragmentClass.getName())
        	.commit();
        mFragmentStack.push(result);

        return result;
	}
	/**
	 * Adds the new fragment above the current top and hides that one in a single back-stack
	 * transaction, so Back removes the new one and shows the hidden one again.
	 */
	public MFFragment addContentFragment(Class<? extends MFFragment> fragmentClass, Bundle args) {
		MFFragment result = (MFFragment)Fragment.instantiate(this, fragmentClass.getName(), args);
		MFFragment topmostFragment = mFragmentStack.getFirst();
		getSupportFragmentManager()
			.beginTransaction()
			.add(FRAME_CONTENT_ID, result, fragmentClass.getName())
			.hide(topmostFragment)
			.addToBackStack(fragmentClass.getName())
			.commit();
		
		mFragmentStack.push(result);
		
		// Hides the keyboard for the new screen; when nothing has focus, getCurrentFocus returns
		// null and the exception is ignored.
		try {
	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch(Exception err) { 
        	// No focused view; nothing to hide
        }
		return result;
	}
	public boolean popContentFragment() {
		// Returns false when the back stack is empty, which onBackPressed uses to decide whether
		// to finish.
		return getSupportFragmentManager().popBackStackImmediate();
	}
	
	/**
	 * Pops the last added content fragment and removes it from mFragmentStack too, keeping both
	 * stacks in step; with an empty back stack the activity finishes directly instead of going
	 * through super.
	 */
	@Override
	public void onBackPressed() {

		if(this.notificationsActiveIndicator != null) {
			this.notificationsActiveIndicator.setVisibility(View.GONE);
		}

		
		if(popContentFragment()) {
			mFragmentStack.pop();
		} else {
			this.finish();
		}
	}
	/**
	 * Created on first use, then reused and shown again.
	 */
	private MFDialog gotNetworkConnectionDialog = null;
	private MFDialog lostNetworkConnectionDialog = null;
	/**
	 * If the offline dialog is still showing, dismissing it is enough, so a short drop shows no
	 * online dialog; otherwise the online dialog is shown.
	 */
	@Override
	public void onGotNetworkConnection() {
		if (lostNetworkConnectionDialog != null && lostNetworkConnectionDialog.isShowing()) {
			lostNetworkConnectionDialog.dismiss();
		} else {
			showGotNetworkDialog();			
		}
	}
	
	protected void showGotNetworkDialog() {
		if(gotNetworkConnectionDialog == null) {
			gotNetworkConnectionDialog = MFDialog.showOKDialog(this,
					R.string.online_mode_dialog_title,
					R.string.online_mode_dialog_content);
		} else {
			gotNetworkConnectionDialog.show();
		}
	}
	

	@Override
	public void onLostNetworkConnection() {
		if (gotNetworkConnectionDialog != null && gotNetworkConnectionDialog.isShowing()) {
			gotNetworkConnectionDialog.dismiss();
		} else {
			showLostNetworkDialog();			
		}
	}
	
	/**
	 * Hook for subclasses; the returned dialog must already be shown, because
	 * showLostNetworkDialog only calls show() on later occasions.
	 */
	protected MFDialog getLostNetworkDialog() {
		return MFDialog.showOKDialog(this,
				R.string.offline_mode_dialog_title,
				R.string.offline_mode_dialog_content);
	}
	
	protected void showLostNetworkDialog() {
		if(lostNetworkConnectionDialog == null) {
			lostNetworkConnectionDialog = getLostNetworkDialog();
		} else {
			lostNetworkConnectionDialog.show();
		}
	}
	
	public void startActivityInNewTask(MFMenuItem itemToSelect) {
		this.startActivityInNewTask(itemToSelect, itemToSelect.activityClass, itemToSelect.extras);
	}

	public void startActivityNotInNewTask(MFMenuItem itemToSelect) {
		this.startActivityInNewTask(itemToSelect, itemToSelect.activityClass, itemToSelect.extras);
	}
	
	public void startActivityInNewTask(MFMenuItem itemToSelect, Bundle extras) {
		this.startActivityInNewTask(itemToSelect, itemToSelect.activityClass, extras);	
	}
	
	public void startActivityInNewTask(MFMenuItem itemToSelect, Class<? extends Activity> activityClass, Bundle extras) {
            		startActivityInNewTask(this, itemToSelect, activityClass, extras);
	}
	
	/**
	 * Stores the item for the next activity's onCreate and starts it with FLAG_ACTIVITY_CLEAR_TOP
	 * and EXTRA_CLEAR_OTHER_ACTIVITIES, so it broadcasts to finish the rest of its task. Null
	 * extras become an empty bundle.
	 */
	public static void startActivityInNewTask(Context context, MFMenuItem itemToSelect, Class<? extends Activity> activityClass, Bundle extras) {
    	currentMenuItem = itemToSelect;
    	Intent i = new Intent(context, activityClass);
    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	if(extras != null) {
    		i.putExtras(extras);
    	} else {
    		i.putExtras(new Bundle());
    	}
        i.putExtra(MFActivity.EXTRA_CLEAR_OTHER_ACTIVITIES, true);

        
        context.startActivity(i);
	}
	
	public void hideKeyboard() {
		InputMethodManager inputMethodManager = 
				(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// A fresh View takes its place when nothing has focus, so getWindowToken is never called
		// on null.
		View view = getCurrentFocus();
		if(view == null) {
			view = new View(this);
		}
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
