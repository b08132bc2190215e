package com.weltenex.webservice.json;

import org.json.JSONObject;

/**
 * Callbacks of a {@link JSONTask}.
 */
public interface JSONCallbackListener {
	/** Called on the background thread: the request to post. */
	JSONObject getRequestObject(int id, Object tag);

	/** Called on the background thread with the answer; the returned object is passed to {@link #parseResult}. */
	Object parseResultOnBackgroundThread(JSONObject result, int id, Object tag);

	/** Called on the main thread after a successful call. */
	void parseResult(JSONObject result, Object processedObject, int id, Object tag);

	/** Called on the main thread when the call failed. */
	void onError(JSONCall.JSONCallError error, int id, Object tag);
}
