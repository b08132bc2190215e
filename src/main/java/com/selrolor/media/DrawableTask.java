/*
 * Downloads one image off the main thread and delivers it through a two-method callback.
 * doInBackground opens the URL, decodes the stream into a Drawable and closes the stream.
 * onPostExecute then runs on the main thread and picks the success or error method by whether that
 * result is null.
 */
package com.selrolor.media;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image from a URL on a background thread and hands it to the callback, as a Drawable, on the main thread.
 */
public class DrawableTask extends AsyncTask<Void, Void, Drawable> {
	private static final String LOG_TAG = "DrawableTask";

	public interface DrawableTaskCallback {
		void drawableFetched(Drawable drawable);

		void errorOnFetch();
	}

	private final String imageUrl;
	private final DrawableTaskCallback callback;

	public DrawableTask(String imageUrl, DrawableTaskCallback callback) {
		this.imageUrl = imageUrl;
		this.callback = callback;
	}

	@Override
	protected Drawable doInBackground(Void... params) {
		InputStream in = null;
		try {
			in = new URL(imageUrl).openStream();
			return Drawable.createFromStream(in, imageUrl);
		} catch (IOException e) {
			Log.e(LOG_TAG, "fetching " + imageUrl + " failed", e);
			// A null result is how a download failure reaches onPostExecute, which then calls
			// errorOnFetch instead of drawableFetched.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Drawable drawable) {
		if (drawable != null)
			callback.drawableFetched(drawable);
		else
			callback.errorOnFetch();
	}
}
