package com.weltenex.webservice;

/**
 * Told when webservice calls start, all finish, or fail.
 */
public interface WebserviceManagerListener {
    void onWebserviceCallActive();

    void onWebserviceCallInactive();

    void onWebserviceCallError(WebserviceCallError error);
}
