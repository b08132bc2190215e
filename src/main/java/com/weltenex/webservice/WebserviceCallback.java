/*
 * Caller hooks for a JSON call: build the request, parse the reply in the background, then receive
 * the result or an error.
 */
package com.weltenex.webservice;

import org.json.JSONObject;

public interface WebserviceCallback {
    JSONObject getRequestObject(int id, Object tag);

    Object parseResultOnBackgroundThread(JSONObject resultObject, int id, Object tag);

    void parseResult(JSONObject resultObject, Object parsedResult, int id, Object tag);

    void onError(WebserviceCallError error, int id, Object tag);
}
