package com.weltenex.webservice.json;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.stream.JsonReader;
import com.weltenex.analytics.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking JSON calls to the webservice: the request object is posted as the body of an HTTP POST
 * (Content-Type application/json) and the answer is read back as JSON. Must not be called on the main thread.
 */
public class JSONCall {
	public enum JSONCallError {
		/** The device has no network connection */
		NoNetwork,
		/** The connection failed or the server answered with an HTTP error */
		ConnectionError,
		/** The answer was not valid JSON */
		InvalidResult,
		/** The server did not answer in time */
		Timeout
	}

	public static class JSONCallException extends Exception {
		private static final long serialVersionUID = 1L;

		private final JSONCallError error;

		public JSONCallException(JSONCallError error, Throwable cause) {
			super(error.toString(), cause);
			this.error = error;
		}

		public JSONCallError getError() {
			return error;
		}
	}

	private static final String LOG_TAG = "JSONCall";

	private static final int CONNECT_TIMEOUT_MILLIS = 20 * 1000;
	private static final int READ_TIMEOUT_MILLIS = 60 * 1000;
	private static final String CHARSET = "UTF-8";

	private static ConnectivityManager connectivityManager;

	/**
	 * Must be called once (when the webservice is set up) before any call is performed.
	 */
	public static void initialize(Context context) {
		connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Posts {@code requestBody} (a JSON text) to {@code url} and returns the answer as a JSONObject.
	 */
	public static JSONObject perform(Context context, URL url, String requestBody) throws JSONCallException {
		HttpURLConnection connection = openConnection(context, url, requestBody);
		try {
			String answer = readFully(connection.getInputStream());
			return new JSONObject(answer);
		} catch (SocketTimeoutException e) {
			throw new JSONCallException(JSONCallError.Timeout, e);
		} catch (IOException e) {
			throw new JSONCallException(JSONCallError.ConnectionError, e);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "invalid answer from " + url, e);
			throw new JSONCallException(JSONCallError.InvalidResult, e);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Posts {@code request} to {@code url} and returns a reader positioned at the start of the answer, for parsing
	 * large answers while they are received. The caller must close the reader.
	 */
	public static JsonReader performStream(Context context, URL url, JSONObject request) throws JSONCallException {
		HttpURLConnection connection = openConnection(context, url, request.toString());
		try {
			return new JsonReader(new InputStreamReader(connection.getInputStream(), CHARSET));
		} catch (SocketTimeoutException e) {
			connection.disconnect();
			throw new JSONCallException(JSONCallError.Timeout, e);
		} catch (IOException e) {
			connection.disconnect();
			throw new JSONCallException(JSONCallError.ConnectionError, e);
		}
	}

	/**
	 * Checks the network, opens the connection, sends the body and waits for the status of the answer.
	 */
	private static HttpURLConnection openConnection(Context context, URL url, String requestBody) throws JSONCallException {
		if (!isConnected(context)) {
			throw new JSONCallException(JSONCallError.NoNetwork, null);
		}

		HttpURLConnection connection = null;
		try {
			byte[] body = requestBody.getBytes(CHARSET);

			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			connection.setFixedLengthStreamingMode(body.length);

			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
				out.flush();
			} finally {
				out.close();
			}

			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				Log.e(LOG_TAG, String.format("HTTP %d from %s", status, url));
				connection.disconnect();
				throw new JSONCallException(JSONCallError.ConnectionError, null);
			}

			return connection;
		} catch (SocketTimeoutException e) {
			if (connection != null)
				connection.disconnect();
			throw new JSONCallException(JSONCallError.Timeout, e);
		} catch (IOException e) {
			if (connection != null)
				connection.disconnect();
			throw new JSONCallException(JSONCallError.ConnectionError, e);
		}
	}

	private static boolean isConnected(Context context) {
		ConnectivityManager cm = connectivityManager;
		if (cm == null) {
			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	private static String readFully(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			return buffer.toString(CHARSET);
		} finally {
			in.close();
		}
	}
}
