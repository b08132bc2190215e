/*
 * Streaming version of WebserviceCallback: the background parse reads a JsonReader instead of a
 * JSONObject, and parseResult gets only the parsed value.
 */
package com.weltenex.webservice;

import com.google.gson.stream.JsonReader;

import org.json.JSONObject;

public interface WebserviceStreamCallback {
    JSONObject getRequestObject(int id, Object tag);

    Object parseResultOnBackgroundThread(JsonReader reader, int id, Object tag);

    void parseResult(Object parsedResult, int id, Object tag);

    void onError(WebserviceCallError error, int id, Object tag);
}
