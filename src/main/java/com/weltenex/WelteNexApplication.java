package com.weltenex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.weltenex.activities.LoginActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.auth.ProfileManager;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.ContentManager;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.dashboard_swipe.ModuleIds;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dindag.kost.KostActivity;
import com.weltenex.modules.maal_og_status.MinStatusActivity;
import com.weltenex.resources.ResourceManager;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.splunk.mint.Mint;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * The application class of the WelteNex library. Creates and holds the managers every screen uses (content, profile,
 * webservice, connection, resources and analytics), and keeps the globals the app flavours (e.g. SEBApplication)
 * configure in their static initialisers.
 */
public class WelteNexApplication extends Application {

	/* Configuration keys read here */
	public static final String CONFIG_FONT_REGULAR_TTF = "app.font_regular_ttf";
	public static final String CONFIG_FONT_BOLD_TTF = "app.font_bold_ttf";
	public static final String CONFIG_CUSTOM_DASHBOARD = "app.custom_dashboard";
	public static final String CONFIG_USES_SUBPROJECTS = "app.uses_subprojects";
	public static final String CONFIG_NO_WEBSITE = "app.no_website";
	public static final String CONFIG_INFO_BUTTON_IN_BODYAGE = "bodyage.info_button";
	public static final String CONFIG_LOCALE_CHOICES = "app.locale_choices";

	private static final String LOG_TAG = "WelteNex";
	private static final String PREFERENCE_CHOSEN_LOCALE = "chosen_locale";
	private static final Locale DEFAULT_LOCALE = new Locale("da", "DK");

	/* Globals set by the app flavour */
	public static String APP_NAME = "";
	public static boolean DEBUGGING = false;
	public static boolean USE_BUGSENSE = false;

	public static Class<? extends Activity> LOGIN_ACTIVITY_CLASS = LoginActivity.class;
	public static Class<? extends Activity> LAUNCHER_ACTIVITY_CLASS = null;
	public static Class<? extends Activity> DIET_ACTIVITY_CLASS = KostActivity.class;

	/** Debug builds only: the activity the main activity jumps to on start (see MFMainActivity) */
	public static Class<? extends Activity> sCustomStartActivityClass = null;
	public static Bundle sCustomStartActivityExtras = null;

	/** The modules shown on the swipeable dashboard, in their default order (see ModuleIds) */
	public static int[] frontpageModules = new int[] {
			ModuleIds.MODULE_OVERVIEW,
			ModuleIds.MODULE_SMOKING,
			ModuleIds.MODULE_EXERCISE,
			ModuleIds.MODULE_COMPETIION,
			ModuleIds.MODULE_WELLBEING,
			ModuleIds.MODULE_DIET };

	/** The graph types of "Min status"; null means MinStatusActivity's default list */
	public static List<MinStatusActivity.GraphType> GRAPH_TYPES = null;

	public static Typeface FONT_TYPEFACE_REGULAR = null;
	public static Typeface FONT_TYPEFACE_BOLD = null;

	/** The activity currently in the foreground (set and cleared by MFActivity) */
	public static MFActivity activeActivity = null;

	private static Locale sChosenLocale = null;

	/* Managers */
	public ContentManager content;
	public ProfileManager profileManager;
	public WebserviceManager webservice;
	public ConnectionManager connectionManager;
	public ResourceManager resources;
	public FlurryHelper flurry;

	private SharedPreferences mSharedPreferences;

	@Override
	public void onCreate() {
		super.onCreate();

		APP_NAME = getApplicationInfo().loadLabel(getPackageManager()).toString();
		if (LAUNCHER_ACTIVITY_CLASS == null) {
			LAUNCHER_ACTIVITY_CLASS = LOGIN_ACTIVITY_CLASS;
		}

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sChosenLocale = parseLocale(mSharedPreferences.getString(PREFERENCE_CHOSEN_LOCALE, null));

		WebserviceManager.initializeJSONTask(this);

		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.build())
				.build());

		FONT_TYPEFACE_REGULAR = loadFontFromAssets(this, ApplicationConfiguration.getString(CONFIG_FONT_REGULAR_TTF, null));
		FONT_TYPEFACE_BOLD = loadFontFromAssets(this, ApplicationConfiguration.getString(CONFIG_FONT_BOLD_TTF, null));

		// The profile manager logs the stored user in on creation, which needs content, flurry and the webservice
		flurry = new FlurryHelper(this);
		connectionManager = new ConnectionManager(this);
		webservice = new WebserviceManager(this);
		content = new ContentManager(this);
		content.init();
		profileManager = new ProfileManager(this);
		resources = new ResourceManager(this);
		if (profileManager.hasCurrentUser()) {
			resources.reload();
		}
	}

	/**
	 * Load a font from the assets.
	 * @return the typeface, or null if no path is given or the asset does not exist
	 */
	private static Typeface loadFontFromAssets(Context context, String assetPath) {
		if (assetPath == null) {
			return null;
		}
		try {
			InputStream in = context.getAssets().open(assetPath);
			in.close();
		} catch (IOException e) {
			LogInfo("Font %s not found in assets", assetPath);
			return null;
		}
		return Typeface.createFromAsset(context.getAssets(), assetPath);
	}

	/***************************************************************************
	 * Logging (String.format style)
	 **************************************************************************/

	private static String format(String message, Object... args) {
		if (message == null) {
			return "";
		}
		return (args == null || args.length == 0) ? message : String.format(message, args);
	}

	public static void LogVerbose(String message, Object... args) {
		if (DEBUGGING) {
			android.util.Log.v(LOG_TAG, format(message, args));
		}
	}

	public static void LogDebug(String message, Object... args) {
		if (DEBUGGING) {
			android.util.Log.d(LOG_TAG, format(message, args));
		}
	}

	public static void LogInfo(String message, Object... args) {
		android.util.Log.i(LOG_TAG, format(message, args));
	}

	public static void LogWarn(String message, Object... args) {
		android.util.Log.w(LOG_TAG, format(message, args));
	}

	public static void LogError(String message, Object... args) {
		android.util.Log.e(LOG_TAG, format(message, args));
	}

	public static void LogError(Throwable t) {
		android.util.Log.e(LOG_TAG, t == null ? "" : String.valueOf(t.getMessage()), t);
	}

	public static void LogError(Throwable t, String message, Object... args) {
		android.util.Log.e(LOG_TAG, format(message, args), t);
	}

	public void logVerbose(String message, Object... args) {
		LogVerbose(message, args);
	}

	public void logDebug(String message, Object... args) {
		LogDebug(message, args);
	}

	public void logInfo(String message, Object... args) {
		LogInfo(message, args);
	}

	public void logWarn(String message, Object... args) {
		LogWarn(message, args);
	}

	public void logError(String message, Object... args) {
		LogError(message, args);
	}

	public void logError(Throwable t) {
		LogError(t);
	}

	public void logError(Throwable t, String message, Object... args) {
		LogError(t, message, args);
	}

	/**
	 * Log an error that should not happen and report it to the crash reporting (when enabled).
	 */
	public static void reportError(Throwable t) {
		LogError(t);
		if (USE_BUGSENSE && t instanceof Exception) {
			Mint.logException((Exception) t);
		}
	}

	/***************************************************************************
	 * Locale
	 **************************************************************************/

	/**
	 * @return the language the user has chosen, null if none has been chosen
	 */
	public static Locale getChosenLocale() {
		return sChosenLocale;
	}

	/**
	 * @return the locale to format dates and numbers with: the chosen one, else Danish
	 */
	public static Locale getLocale() {
		return sChosenLocale != null ? sChosenLocale : DEFAULT_LOCALE;
	}

	/**
	 * Choose a language: store it and apply it to the application's resources.
	 */
	public void updateLocale(Locale locale) {
		if (locale == null) {
			return;
		}
		sChosenLocale = locale;
		sharedPreferences().edit().putString(PREFERENCE_CHOSEN_LOCALE, locale.toString()).commit();

		Locale.setDefault(locale);
		Resources res = getResources();
		Configuration conf = new Configuration(res.getConfiguration());
		conf.locale = locale;
		res.updateConfiguration(conf, res.getDisplayMetrics());
		logDebug("Locale updated to %s", locale);
	}

	private static Locale parseLocale(String localeString) {
		if (localeString == null || localeString.length() == 0) {
			return null;
		}
		String[] parts = localeString.split("_");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	/**
	 * @return the languages the user can choose between (configuration "app.locale_choices", a Locale[])
	 */
	public LocaleAnswer[] getLocaleChoices() {
		Object configured = ApplicationConfiguration.get(CONFIG_LOCALE_CHOICES, null);
		Locale[] locales = configured instanceof Locale[]
				? (Locale[]) configured
				: new Locale[] { DEFAULT_LOCALE, Locale.UK };
		LocaleAnswer[] answers = new LocaleAnswer[locales.length];
		for (int i = 0; i < locales.length; i++) {
			answers[i] = new LocaleAnswer(locales[i]);
		}
		return answers;
	}

	public static class LocaleAnswer {
		public final Locale locale;

		public LocaleAnswer(Locale locale) {
			this.locale = locale;
		}

		@Override
		public String toString() {
			String name = locale.getDisplayLanguage(locale);
			if (name.length() == 0) {
				return locale.toString();
			}
			return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
		}
	}

	/***************************************************************************
	 * The current login
	 **************************************************************************/

	private LoginProfile currentLoginProfile() {
		return profileManager == null ? null : profileManager.getCurrentLoginProfile();
	}

	/**
	 * @return the id of the logged in user's login profile, -1 if no user is logged in
	 */
	public long getUserId_2() {
		LoginProfile profile = currentLoginProfile();
		return profile == null ? -1 : profile.id;
	}

	public int getPartnerId() {
		LoginProfile profile = currentLoginProfile();
		return profile == null ? -1 : profile.partner.id;
	}

	public long getTeamId() {
		LoginProfile profile = currentLoginProfile();
		return profile == null ? -1 : profile.teamId;
	}

	public long getTeamGroupId() {
		LoginProfile profile = currentLoginProfile();
		return profile == null ? -1 : profile.teamGroupId;
	}

	public boolean isPrivatePartner() {
		LoginProfile profile = currentLoginProfile();
		return profile != null && profile.isPrivatePartner();
	}

	public boolean hasColleagues() {
		LoginProfile profile = currentLoginProfile();
		return profile != null && profile.hasColleagues();
	}

	/***************************************************************************
	 * Synchronisation
	 **************************************************************************/

	/**
	 * Run the given synchronizers in the background (a push and pull through one bulk request).
	 * Does nothing when no user is logged in.
	 */
	public void startSyncTask(AsyncSyncTask.SyncDoneListener listener, AbstractSynchronizer... synchronizers) {
		if (!profileManager.hasCurrentUser()) {
			logDebug("startSyncTask: no user logged in");
			return;
		}
		new AsyncSyncTask(this, listener, synchronizers).execute();
	}

	/***************************************************************************
	 * Errors
	 **************************************************************************/

	public String getErrorString(Context context, WebserviceCallError error) {
		switch (error.getType()) {
		case NoNetwork:
		case ConnectionError:
		case Timeout:
			return context.getString(R.string.connection_error_nonetwork);
		case LoginFailed:
			return context.getString(R.string.login_wrong_email_or_password);
		case RemoteError:
			return error.getErrorMessage();
		default:
			return context.getString(R.string.error_unknown);
		}
	}

	/**
	 * Tell the user about a failed webservice call: a dialog on an activity, otherwise a toast.
	 */
	public void informUserOfError(Context context, WebserviceCallError error) {
		String message = getErrorString(context, error);
		logWarn("Webservice error: %s", error.getErrorMessage());
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			MFDialog.showOKDialog(context, message);
		} else {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	/***************************************************************************
	 * Login / logout
	 **************************************************************************/

	/**
	 * Start the login screen as a new task, clearing all other screens.
	 */
	public static void sendUserToLoginScreen(Context context) {
		Intent i = new Intent(context, LOGIN_ACTIVITY_CLASS);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(i);
	}

	/**
	 * Log the current user out: clear the stored login and content, close the screens that require a login and
	 * show the login screen.
	 */
	public void userLogout() {
		logInfo("Logging out user %d", getUserId_2());
		profileManager.clearCurrentUserAccountsContent();
		sendBroadcast(new Intent(ProfileManager.ACTION_LOGOUT));
		sendUserToLoginScreen(this);
	}

	/***************************************************************************
	 * Configuration
	 **************************************************************************/

	/**
	 * @return the dashboard activity: configuration "app.custom_dashboard", else the old dashboard
	 */
	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> getDashboardActivityClass() {
		Object dashboard = ApplicationConfiguration.get(CONFIG_CUSTOM_DASHBOARD, null);
		if (dashboard instanceof Class && Activity.class.isAssignableFrom((Class<?>) dashboard)) {
			return (Class<? extends Activity>) dashboard;
		}
		return OldDashboardActivity.class;
	}

	/**
	 * @return whether the partner's menu and resources come from the downloaded sub project configuration
	 */
	public static boolean usesSubprojects() {
		return ApplicationConfiguration.getBoolean(CONFIG_USES_SUBPROJECTS, false);
	}

	/**
	 * @return whether the body age start screen shows its info button
	 */
	public static boolean infoButtonInBodyAge() {
		return ApplicationConfiguration.getBoolean(CONFIG_INFO_BUTTON_IN_BODYAGE, false);
	}

	/**
	 * @return true when the app has no website to send the user to (content only found there is hidden)
	 */
	public static boolean noWebsite() {
		return ApplicationConfiguration.getBoolean(CONFIG_NO_WEBSITE, false);
	}

	/**
	 * @return whether the automatic activity tracking is switched on (only apps with the auto tracker have it)
	 */
	public boolean isAutoTrackerActive() {
		return false;
	}

	public SharedPreferences sharedPreferences() {
		if (mSharedPreferences == null) {
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return mSharedPreferences;
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
}
