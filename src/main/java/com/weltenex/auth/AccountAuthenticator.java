/*
 * Answers the system account manager for the app's account type. Adding an account returns an
 * intent to the login activity that carries the response object, so that screen can complete the
 * request. Editing properties, auth tokens, token labels and updating credentials are refused with
 * UnsupportedOperationException, confirmCredentials returns null, and hasFeatures reports false
 * for any features asked about.
 */
package com.weltenex.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weltenex.WelteNexApplication;

/**
 * The authenticator of the app's accounts. The accounts exist for the sync adapter: ProfileManager adds one
 * (name = username, password = hashed password) when a user logs in. Adding an account from the system settings
 * opens the login screen; the app uses no auth tokens.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

	/**
	 * The account type this authenticator serves; accounts the app creates carry this type.
	 */
	public static final String ACCOUNT_TYPE = "com.weltenex.seb.account";

	private final Context mContext;

	public AccountAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) throws NetworkErrorException {
		// The login activity class is taken from WelteNexApplication, not fixed here.
		Intent intent = new Intent(mContext, WelteNexApplication.LOGIN_ACTIVITY_CLASS);
		// The response travels with the intent so the login activity can report the new account
		// back to the account manager.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
			throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
			throws NetworkErrorException {
		Bundle result = new Bundle();
		// Reports the features as absent, whatever list is passed in.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		throw new UnsupportedOperationException();
	}
}
