/*
 * Caches drawables in memory by URL and loads missing ones through a DrawableTask, reporting to an
 * optional callback. fetchDrawableIntoImageView registers a callback per view so that only the
 * latest request for a view sets its image.
 */
package com.selrolor.media;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class DrawableManager {
	public interface FetchDrawableCallback {
		public void onDrawableFetched(Drawable drawable);

		public void onDrawableFetchError();
	}

	/**
	 * Maps each view to the callback of its most recent request. The entry is removed once that
	 * request has set the image.
	 */
	private Map<ImageView, FetchDrawableCallback> imageViewCallbacks = new HashMap<ImageView, DrawableManager.FetchDrawableCallback>();

	private HashMap<String, Drawable> drawableMap = new HashMap<String, Drawable>();

	public void fetchDrawable(final String imageUrl, final FetchDrawableCallback callback) {
		// On a cache hit the callback runs at once, before fetchDrawable returns. Only successful
		// loads are stored, so a failed URL is tried again. Two requests for the same uncached URL
		// each start their own task.
		if (drawableMap.containsKey(imageUrl)) {
			if (callback != null) {
				callback.onDrawableFetched(drawableMap.get(imageUrl));
			}
		} else {
			new DrawableTask(imageUrl, new DrawableTask.DrawableTaskCallback() {
				
				@Override
				public void errorOnFetch() {
					if (callback != null) {
						callback.onDrawableFetchError();
					}
				}
				
				@Override
				public void drawableFetched(Drawable drawable) {
					drawableMap.put(imageUrl, drawable);
					if (callback != null) {
						callback.onDrawableFetched(drawable);
					}
				}
			})
					.execute();
		}
	}

	public void fetchDrawableIntoImageView(final String imageUrl, final ImageView imageView) {
		FetchDrawableCallback callback = new FetchDrawableCallback() {

			@Override
			public void onDrawableFetched(Drawable drawable) {
				// only apply if no newer request replaced this one for the view
				if (imageViewCallbacks.get(imageView) == this) {
					imageView.setImageDrawable(drawable);
					imageViewCallbacks.remove(imageView);
				}
			}

			@Override
			public void onDrawableFetchError() {
				
			}
		};

		// The callback is registered before fetching because on a cache hit it runs inside
		// fetchDrawable, and its identity check would fail if the entry were not there yet.
		imageViewCallbacks.put(imageView, callback);
		fetchDrawable(imageUrl, callback);
	}
}
