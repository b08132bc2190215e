/*
 * Sends a byte array as the body of an HTTP POST. postBlocking makes the request on the caller's
 * thread and reduces the outcome to a boolean: true only for a 2xx status, false for any other
 * status or an IOException. post runs postBlocking inside an AsyncTask and turns that boolean into
 * a callback on the main thread, skipping it when the callback is null.
 */
package com.selrolor.tools;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTools {
	private static final String LOG_TAG = "HttpTools";

	private static final int CONNECT_TIMEOUT_MILLIS = 20 * 1000;
	private static final int READ_TIMEOUT_MILLIS = 60 * 1000;

	public interface HttpPostCallback {
		void postSuccess();

		void postError();
	}

	/**
	 * Posts the data on a background thread and reports the outcome on the main thread.
	 */
	public static void post(final String url, final byte[] data, final String contentType, final HttpPostCallback callback) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return postBlocking(url, data, contentType);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (callback != null) {
					if (success)
						callback.postSuccess();
					else
						callback.postError();
				}
			}
		}.execute();
	}

	/**
	 * Posts the data as the body of an HTTP POST with the given content type.
	 * 
	 * @return true if the server answered with a 2xx status
	 */
	public static boolean postBlocking(String url, byte[] data, String contentType) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", contentType);
			// Fixed-length streaming lets the body go out without being buffered in full, so
			// exactly data.length bytes must be written below.
			connection.setFixedLengthStreamingMode(data.length);

			OutputStream out = connection.getOutputStream();
			try {
				out.write(data);
				out.flush();
			} finally {
				out.close();
			}

			// Reading the status waits for the server's answer; a 404, for example, is logged as a
			// warning and returns false.
			int status = connection.getResponseCode();
			if (status >= 200 && status < 300)
				return true;

			Log.w(LOG_TAG, String.format("POST to %s answered %d", url, status));
			return false;
		} catch (IOException e) {
			Log.e(LOG_TAG, "POST to " + url + " failed", e);
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
