/*
 * Creates one AccountAuthenticator when the service starts and returns its binder to every bind,
 * so the account manager reaches that instance.
 */
package com.weltenex.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Exposes the AccountAuthenticator to the system's account manager.
 */
public class AuthenticatorService extends Service {

	private AccountAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new AccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
