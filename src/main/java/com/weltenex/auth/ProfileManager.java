package com.weltenex.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.UserAccountContent.UserAccount;
import com.weltenex.providers.WelteNexContentProvider;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONStreamTask;
import com.weltenex.webservice.json.JSONTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.splunk.mint.Mint;

import org.json.JSONObject;

/**
 * Handles the profile of the currently logged in user and logging in and out. See the getCurrentLoginProfile() (or
 * getCurrentUserAccount()) for retrieving the user profile and login details.
 *
 * To use this, add a new ProfileManager to the application class and then use the login() method for logging in a user.
 *
 * The login and current user persists between sessions and the ProfileManager will automatically log in the last used
 * account, remember to validate the credentials before depending upon a logged in user, using the
 * validateCurrentUserCredentials() method.
 *
 */
public class ProfileManager {

	public static final String ACTION_LOGOUT = "com.weltenex.ACTION_LOGOUT";
	public static final String CONFIG_LOGIN_CREDENTIALS = "auth.ProfileManager.login_credentials";
	public static enum LoginCredentials {
		Email, Username, Both }
	public static LoginCredentials getLoginCredentials() {
		Object credentials = ApplicationConfiguration.get(CONFIG_LOGIN_CREDENTIALS, null);
		if(credentials == null || !(credentials instanceof LoginCredentials)) {
			credentials = LoginCredentials.Email;
		}
		return (LoginCredentials)credentials;
	}

	private final static String PREFERENCES_NAME = "profile";
	private final static String PREFERENCE_CURRENT_USER_ID = "current_user_id";
	private final static String PREFERENCE_LATEST_USER_USERNAME = "latest_user_username";
	private final static String PREFERENCE_AUTOLOGIN = "autologin";
	private final static String PREFERENCE_SHOW_NOTIFICATIONS = "notifications";

	private final WelteNexApplication app;
	private UserAccount currentUserAccount = null;
	private boolean autologinEnabled = true;

	/**
	 * Create the profile manager - preferably from MFApplication.
	 * @param app the application host
	 */
	public ProfileManager(WelteNexApplication app) {
		this.app = app;
		retrieveCurrentUser();
	}

	/**
	 * Are notifications enabled - use for determining if user wants notifications when in foreground
	 * (like sound effects when achieving badges).
	 * @param context context to find the preferences on
	 * @return true if notifications is enabled in settings
	 */
	public static boolean areNotificationsEnabled(final Context context) {
		SharedPreferences sp = getPreferences(context);
		return sp.getBoolean(PREFERENCE_SHOW_NOTIFICATIONS, true);
	}
	/**
	 * Are notifications enabled - use for determining if user wants notifications when in foreground
	 * (like sound effects when achieving badges).
	 * @return true if notifications is enabled in settings
	 */
	public boolean areNotificationsEnabled() {
		return areNotificationsEnabled(this.app);
	}
	public static void setNotificationsEnabled(final Context context, final boolean enabled) {
		SharedPreferences sp = getPreferences(context);
		sp.edit().putBoolean(PREFERENCE_SHOW_NOTIFICATIONS, enabled).commit();
	}
	public void setNotificationsEnabled(final boolean enabled) {
		setNotificationsEnabled(this.app, enabled);
	}
	/**
	 * Get the current user account
	 * @return the currently logged in users user account information, null if no user is logged in
	 */
	public UserAccount getCurrentUserAccount() {
		return currentUserAccount;
	}
	/**
	 * Get the current user login profile
	 * @return the currently logged in users user login profile, null if no user is logged in
	 */
	public LoginProfile getCurrentLoginProfile() {
		return currentUserAccount == null ? null
				: currentUserAccount.loginProfile;
	}
	/**
	 * Get the current user id
	 * @return the currently logged in users id, -1 if no user is logged in
	 */
	public long getCurrentUserId() {
		return currentUserAccount == null ? -1 : currentUserAccount.id;
	}
	/**
	 * Get the username of the current logged in user, or null if no user is logged in
	 * @return get the current logged in users username, null if no user is logged in
	 */
	public String getCurrentUsername() {
		return currentUserAccount == null ? null : currentUserAccount.username;
	}
	/**
	 * Get the username of the latest used login - will return the users last used username if no user is logged in
	 * @return get the latest used username, null if no user has ever logged in
	 */
	public String getLatestUsedUsername() {
		final SharedPreferences sp = getPreferences();
		return sp.getString(PREFERENCE_LATEST_USER_USERNAME, null);
	}
	/**
	 * Get whether the autologin is enabled. When enabled a new session always starts with a logged in user. When
	 * disabled a new session will start without a logged in user and the user will have to log in to do anything.
	 * @return is autologin enabled
	 */
	public boolean isAutologinEnabled() {
		return autologinEnabled;
	}
	/**
	 * Set autologin and store the choice in the preferences.
	 * @param autologinEnabled is autologin enabled
	 */
	public void setAutologinEnabled(boolean autologinEnabled) {
		this.autologinEnabled = autologinEnabled;
		final SharedPreferences sp = getPreferences();
		sp.edit().putBoolean(PREFERENCE_AUTOLOGIN, autologinEnabled).commit();
	}
	public boolean hasCurrentUser() {
		return currentUserAccount != null;
	}

	/**
	 * Retrieve the last logged in user from the settings.
	 * The call does not lead to any webservice calls, but will read the latest user account from the database.
	 */
	private void retrieveCurrentUser() {
		SharedPreferences sp = getPreferences();
		autologinEnabled = sp.getBoolean(PREFERENCE_AUTOLOGIN, true);
		if (currentUserAccount != null)
			currentUserAccount.loginProfile.destroy();
		currentUserAccount = null;
		if (autologinEnabled) {
			long userId = sp.getLong(PREFERENCE_CURRENT_USER_ID, -1);
			if (userId == -1)
				return;
			UserAccount account = app.content.userAccount
					.getUserAccountBlocking(app, userId);
			if (account != null) {
				if (account.id == userId) {
					setCurrentUserAccount(account);
				}
			}
		}
	}

	public interface LoginCallback {
		public void loginSuccess(UserAccount userAccount);
		public void loginError(WebserviceCallError error);
	}
	private interface InternalLoginCallback {
		public void loginSuccess(long userId, String username,
				LoginProfile loginProfile);
		public void loginError(WebserviceCallError error);
	}

	/**
	 * Validate the credentials of the current user by logging in again. If the login fails because of wrong
	 * credentials, the content of the current user account is cleared. Does nothing if no user is logged in.
	 * @param callback the callback called with the result of the login
	 */
	public void validateCurrentUserCredentials(final LoginCallback callback) {
		if (this.currentUserAccount != null) {
			login(this.currentUserAccount.username,
					this.currentUserAccount.hashedPassword, new LoginCallback() {
						@Override
						public void loginSuccess(UserAccount userAccount) {
							if (callback != null)
								callback.loginSuccess(userAccount);
						}

						@Override
						public void loginError(WebserviceCallError error) {
							if(error.getType() == WebserviceCallError.ErrorType.LoginFailed)
								clearCurrentUserAccountsContent();
							
							if (callback != null)
								callback.loginError(error);
						}
					});
		}
	}
	/**
	 * Do a login. The login is handled asynchronously.
	 * @param username the username
	 * @param hashedPassword the hashed password
	 * @param callback the callback called with the result of the login
	 */
	public void login(final String username, final String hashedPassword,
			final LoginCallback callback) {
		loginPlain(username, hashedPassword, new InternalLoginCallback() {
			@Override
			public void loginError(WebserviceCallError error) {
				if (callback != null)
					callback.loginError(error);
			}

			@Override
			public void loginSuccess(long userId, String username,
					LoginProfile loginProfile) {
				Account account = getAccount(username, hashedPassword);
				UserAccount userAccount = new UserAccount(userId, username,
						hashedPassword, account, loginProfile);
				setCurrentUserAccount(userAccount);

				// periodic sync
				Bundle params = new Bundle();
				int syncInterval = 60 * 60; // seconds
				ContentResolver.addPeriodicSync(account,
						WelteNexContentProvider.AUTHORITY, params,
						syncInterval);
				if (callback != null)
					callback.loginSuccess(userAccount);
			}

		});
	}

	private void loginPlain(final String username,
			final String hashedPassword, final InternalLoginCallback callback) {
		app.webservice.call(app, new WebserviceCallback() {

			@Override
			public JSONObject getRequestObject(int requestCode, Object customTag) {
				return JSONTask.StandardRequest("loginProfile", "username",
						username, "password", hashedPassword);
			}

			@Override
			public Object parseResultOnBackgroundThread(
					JSONObject resultObject, int requestCode, Object customTag) {
				return new LoginProfile(resultObject, hashedPassword);
			}

			@Override
			public void parseResult(JSONObject result,
					Object backgroundThreadObject, int requestCode,
					Object customTag) {

				LoginProfile loginProfile = (LoginProfile) backgroundThreadObject;

				if (callback != null)
					callback.loginSuccess(loginProfile.id, username,
							loginProfile);
			}

			@Override
			public void onError(WebserviceCallError error, int requestCode,
					Object customTag) {
				if (callback != null) {
					callback.loginError(error);
				}
			}
		});
	}

	public static long getCurrentUserId(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, 0);
		return sp.getLong(PREFERENCE_CURRENT_USER_ID, -1);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, 0);
	}

	private SharedPreferences getPreferences() {
		return getPreferences(this.app);
	}

	private void setCurrentUserAccount(final UserAccount userAccount) {
		SharedPreferences.Editor sp = getPreferences().edit();
		sp.putLong(PREFERENCE_CURRENT_USER_ID, userAccount.id);
		sp.putString(PREFERENCE_LATEST_USER_USERNAME, userAccount.username);
		sp.commit();
		
		app.content.userAccount.storeUserAccount(app, userAccount);
		app.content.users.saveLoginProfileAsRegularUser(app, userAccount.loginProfile);

		if (currentUserAccount != null)
			currentUserAccount.loginProfile.destroy();
		currentUserAccount = userAccount;

		// Make sure the login details gets passed to the webservice calls
		JSONTask.setLoginDetails(userAccount.username,
				userAccount.hashedPassword);
		JSONStreamTask.setLoginDetails(userAccount.username,
				userAccount.hashedPassword);
		// "Initialize" the logged in user
		userAccount.loginProfile.initialize(this.app);
		if(app.resources != null) {
			app.resources.reload();
		}
		userAccount.account = getAccount(userAccount.username,
				userAccount.hashedPassword);
		
		app.flurry.userLogin(userAccount.loginProfile);
		
		if(WelteNexApplication.USE_BUGSENSE) {
			Mint.addExtraData("username", userAccount.username);
		}
	}

	public boolean isCurrentUserUsingEmailAsCredentials() {
		return this.currentUserAccount == null
				|| this.currentUserAccount.username == null
				|| this.currentUserAccount.username.contains("@");
	}

	/**
	 * Update the data on the current login profile and in the user account database. Use this if a login profile has
	 * been loaded with more information than the login profile in the user account database currently has.
	 * 
	 * @param newLoginProfile the updated login profile of the current user
	 */
	public void updateCurrentLoginProfile(final LoginProfile newLoginProfile) {
		String username = null;
		switch(getLoginCredentials()) {
		case Email:
			username = newLoginProfile.email;
			break;
		case Username:
			username = newLoginProfile.username;
			break;
		case Both:
			if(isCurrentUserUsingEmailAsCredentials()) {
				username = newLoginProfile.email;
			} else {
				username = newLoginProfile.username;
			}
			break;
		}
		UserAccount ua = new UserAccount(currentUserAccount.id, username, newLoginProfile.hashedPassword,
				currentUserAccount.account, newLoginProfile);
		setCurrentUserAccount(ua);
	}
	/**
	 * Log the user out - clear the stored login, the database, the resources and the image caches.
	 */
	public void clearCurrentUserAccountsContent() {
		final SharedPreferences.Editor sp = getPreferences().edit();
		sp.remove(PREFERENCE_CURRENT_USER_ID);
		sp.commit();
		JSONTask.setLoginDetails(null, null);
		JSONStreamTask.setLoginDetails(null, null);

		if (currentUserAccount != null && currentUserAccount.loginProfile != null)
			currentUserAccount.loginProfile.destroy();
		currentUserAccount = null;
		
		app.logDebug("Settings: clearing database");
		app.content.clearDatabase();
		app.logDebug("Settings: clearing resources");
		app.resources.clearResources();
		app.logDebug("Settings: clearing dics");
		ImageLoader.getInstance().clearDiscCache();
		app.logDebug("Settings: clearing mem");
		ImageLoader.getInstance().clearMemoryCache();
		app.logDebug("Settings: clearing done");
		
		if(WelteNexApplication.USE_BUGSENSE) {
			Mint.removeExtraData("username");
		}
	}
	private Account getAccount(final String username,
			final String hashedPassword) {
		Account ac = null;
		final String accountType = AccountAuthenticator.ACCOUNT_TYPE;
		AccountManager am = AccountManager.get(this.app);

		Account[] accounts = am.getAccountsByType(accountType);
		for (Account a : accounts) {
			if (a.name.equals(username)) {
				ac = a;
				break;
			}
		}
		if (ac == null) {
			ac = new Account(username, accountType);
			ContentResolver.setSyncAutomatically(ac,
					WelteNexContentProvider.AUTHORITY, true);
			ContentResolver.setIsSyncable(ac,
					WelteNexContentProvider.AUTHORITY, 1);
			am.addAccountExplicitly(ac, hashedPassword, null);
		}
		return ac;
	}
}
