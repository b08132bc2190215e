/*
 * Tracks whether the device has an active network and notifies registered listeners when that
 * changes. The constructor registers a connectivity broadcast receiver and then records the
 * current state in mIsConnected. Each broadcast compares its no-connectivity flag with that field,
 * fires a lost or got callback on a change, and stores the new state. isConnected asks the system
 * directly instead of reading the field.
 */
package com.weltenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Manager til at detektere om der er en netvaerksforbindelse eller ej.
 */
public class ConnectionManager {
    private final WelteNexApplication app;
    private boolean mIsConnected = false;

    /**
     * Constructor instantierer og registerer broadcast receiver.
     *
     * @param app applikationen
     */
    public ConnectionManager(WelteNexApplication app) {
        this.app = app;
        registerBroadcastReceiver();
        determineConnectionState(app);
    }

    /**
     * Bestemmer netvaerksstatus for given context.
     *
     * @param context konteksten
     */
    private void determineConnectionState(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Any active network counts as connected, so a null result is the only disconnected case.
        mIsConnected = (networkInfo != null);
    }

    /**
     * Returnerer om applikationskonteksten er forbundet til et netvaerk.
     *
     * @return true hvis der er en forbindelse, ellers false.
     */
    public boolean isConnected() {
        ConnectivityManager connManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null;
    }

    private void lostNetworkConnection() {
        app.logInfo("ConnectionManager.lostNetworkConnection()");
        // Listeners are called in HashSet iteration order, not in the order they were added.
        for (ConnectionListener listener : listeners) {
            listener.onLostNetworkConnection();
        }
    }

    private void gotNetworkConnection() {
        app.logInfo("ConnectionManager.gotNetworkConnection()");
        for (ConnectionListener listener : listeners) {
            listener.onGotNetworkConnection();
        }
    }

    private void registerBroadcastReceiver() {
        // Instantiere broadcast receiver.
        BroadcastReceiver networkChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without this extra defaults to false and is treated as connected.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                if (noConnectivity && mIsConnected) {
                    lostNetworkConnection();
                } else if (!noConnectivity && !mIsConnected) {
                    gotNetworkConnection();
                }

                mIsConnected = !noConnectivity;
            }
        };
        // Registrere broadcast receiveren.
        app.registerReceiver(networkChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public interface ConnectionListener {
        void onLostNetworkConnection();
        void onGotNetworkConnection();
    }

    /**
     * A HashSet holds each listener once, so adding it twice still means one callback. The field
     * initializer runs before the constructor body, so the set exists before the receiver is
     * registered.
     */
    private Set<ConnectionListener> listeners = new HashSet<ConnectionListener>();

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }
}
