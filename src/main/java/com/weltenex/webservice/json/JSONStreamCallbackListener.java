package com.weltenex.webservice.json;

import com.google.gson.stream.JsonReader;

import org.json.JSONObject;

/**
 * Callbacks of a {@link JSONStreamTask}.
 */
public interface JSONStreamCallbackListener {
	/** Called on the background thread: the request to post. */
	JSONObject getRequestObject(int id, Object tag);

	/** Called on the background thread with a reader on the answer; the returned object is passed to {@link #parseResult}. */
	Object parseResultOnBackgroundThread(JsonReader reader, int id, Object tag);

	/** Called on the main thread after a successful call. */
	void parseResult(Object parsedResult, int id, Object tag);

	/** Called on the main thread when the call failed. */
	void onError(JSONCall.JSONCallError error, int id, Object tag);
}
