/*
 * Downloads per-account resource files into the account's resources folder during sync: a settings
 * JSON, a configuration JSON, a density-specific drawable and dashboard images. Push and pull do
 * nothing, so all the work happens in pullAfterBulk. That method first normalises the shared
 * baseUrl field, which downloadFile and downloadDrawable read, so it must be set before either
 * runs. Two staleness stamps, each with a one-week window, decide which groups are fetched.
 * downloadFile builds the URL, and downloadFileFromUrl streams the response into a local file.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.resources.ResourceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class ResourceSynchronizer extends AbstractSynchronizer {

	public static final String CONTENT_ID = "project_resources";
	public static final String CONTENT_SETTINGS_ID = "project_resources_settings";
	/**
	 * 60 * 60 * 24 * 7 = 604800 seconds, one week.
	 */
	private static final int SECONDS_BEFORE_STALE = 60 * 60 * 24 * 7;

	public ResourceSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Nothing to do here
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {

	}

	@Override
	public void pullAfterBulk(SyncResult syncResult) throws RemoteException {

		// A null base URL skips every download and leaves both stamps unchanged.
		baseUrl = getUserAccount().loginProfile.resourcesBaseUrl;

		if (baseUrl == null) {
			return;
		}

		if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
			baseUrl = "http://" + baseUrl;
		}

		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}

		// this check and download if needed the settings file 
		Log.i("SETTINGS_JSON: checking");
		// Errors from reading or parsing the settings are logged and do not block the stamp. The
		// stamp is set whenever the download itself returned true.
		if (getHelper().staticContentIsOlderThan(CONTENT_SETTINGS_ID, SECONDS_BEFORE_STALE)) {
			boolean downloaded = false;
			try {
				downloaded = downloadFile(ResourceManager.SETTINGS_JSON_FILENAME, ResourceManager.SETTINGS_JSON_FILENAME);
				JSONObject settingsObj = ResourceManager.readJsonFile(this.getContext(), this.getUserAccount().partnerId, ResourceManager.SETTINGS_JSON_FILENAME);
				if (settingsObj != null && settingsObj.names() != null) {
					this.extractSettings(settingsObj);
				}
			} catch (Exception e) {
				Log.e("", "", e);
			}
			if (downloaded) {
				getHelper().setStaticContentLastUpdatedNow(CONTENT_SETTINGS_ID);
			}
		}

		// Both the week-old stamp and subproject use are required. The &= makes the stamp depend
		// on both files, while the logo's outcome never affects it.
		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE) && WelteNexApplication.usesSubprojects()) {
			boolean downloaded = downloadFile(ResourceManager.CONFIGURATION_JSON_FILENAME, ResourceManager.CONFIGURATION_JSON_FILENAME);
			downloaded &= downloadFile(ResourceManager.SETTINGS_JSON_FILENAME, ResourceManager.SETTINGS_JSON_FILENAME);
			JSONObject config = ResourceManager.readJsonFile(this.getContext(), this.getUserAccount().partnerId, ResourceManager.CONFIGURATION_JSON_FILENAME);
			// The logo is fetched only when the configuration explicitly sets has_menu_slide_logo
			// to true. A missing or unreadable configuration skips it.
			if (config != null && config.optBoolean("has_menu_slide_logo", false)) {
				downloadDrawable("menu_slide_logo.png", "menu_slide_logo.png");
			}

			if (downloaded) {
				getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
			}
		}
	}

	private void extractSettings(JSONObject settings) {
		try {
			JSONObject dashboardSettings = settings.optJSONObject("dashboard");

			if (dashboardSettings == null) {
				Log.i("", "SETTINGS_JSON: NULL DASHBOARD");

			} else {
				Log.i("", "SETTINGS_JSON: DOWNLOADING IMAGES");
				// getJSONObject throws when "items" is absent, and the catch below then skips all
				// images.
				JSONObject dashboardItemRescourceSettings = dashboardSettings.getJSONObject("items");
				downloadDashboardImg(dashboardItemRescourceSettings, "overview", "DASHBOARD_IMG_OVERVIEW");
				downloadDashboardImg(dashboardItemRescourceSettings, "competition", "DASHBOARD_IMG_COMPETITION");
				downloadDashboardImg(dashboardItemRescourceSettings, "food", "DASHBOARD_IMG_DIET");
				downloadDashboardImg(dashboardItemRescourceSettings, "activities", "DASHBOARD_IMG_EXERCISE");
				downloadDashboardImg(dashboardItemRescourceSettings, "smoking", "DASHBOARD_IMG_SMOKESTOP");
				downloadDashboardImg(dashboardItemRescourceSettings, "wellbeing", "DASHBOARD_IMG_WELLBEING");
				Log.i("", "SETTINGS_JSON: DOWNLOADED IMAGES");
			}
		} catch (Exception e) {
			Log.e("", "", e);
		}
	}

	/**
	 * Image URLs are absolute and do not use baseUrl. A missing category key throws inside this
	 * method's own catch, so the remaining categories are still attempted.
	 */
	public void downloadDashboardImg(JSONObject dashboardItemRescourceSettings, String key, String dashboardImgName) {
		try {
			JSONObject category = dashboardItemRescourceSettings.getJSONObject(key);
			String url = category.optString("image_url");
			if (!TextUtils.isEmpty(url)) {
				downloadFileFromUrl(dashboardImgName, new URL(url));
			} else {
				Log.i("", "SETTINGS_JSON: DOWNLOADED IMAGE NOT: " + url);
			}
			Log.i("", "SETTINGS_JSON: DOWNLOADED IMAGE ATTEMTED: " + url);
		} catch (Throwable t) {
			Log.e("", "", t);
		}
	}

	private String decideDensity() {

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

		String d;

		// 120 and 160 dpi map to mdpi, and 213 and 240 to hdpi. 320 and every other value, such as
		// 480, map to xhdpi.
		switch (dm.densityDpi) {
		case 160:
		case 120:
			d = "mdpi";
			break;

		case 240:
		case 213:
			d = "hdpi";
			break;

		case 320:
		default:
			d = "xhdpi";
			break;
		}

		return d;

	}

	private void downloadDrawable(String remote, String target) {
		String density = decideDensity();
		// At 240 dpi, menu_slide_logo.png is requested as drawable-hdpi/menu_slide_logo.png under
		// baseUrl.
		String relativeUrl = String.format("drawable-%s", density);

		downloadFile(String.format("%s/%s", relativeUrl, remote), target);
	}

	/**
	 * Returns true once downloadFileFromUrl returns without throwing, including when the server
	 * answered with a non-OK status.
	 */
	private boolean downloadFile(String remote, String target) {
		try {

			URL url = new URL(String.format("%s%s", baseUrl, remote));
			downloadFileFromUrl(target, url);
			return true;

		} catch (MalformedURLException e) {
			Log.e("", "SETTINGS_JSON", e);
			// Malformed URLs and I/O failures are counted in the sync's stats. Other exceptions
			// are only logged.
			syncResult.stats.numParseExceptions++;
		} catch (IOException e) {
			Log.e("", "SETTINGS_JSON", e);
			syncResult.stats.numIoExceptions++;
		} catch (Exception e) {
			Log.e("", "SETTINGS_JSON", e);
		}
		return false;
	}

	private void downloadFileFromUrl(String target, URL url) throws Exception {
		try {
			int count;
			// The file is named by target inside the partner's resources folder. An existing file
			// is overwritten only on a 200 response.
			final File file = new File(ResourceManager.getResourcesFolder(getContext(), getUserAccount().partnerId), target);
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			Log.i("", "SETTINGS_JSON: url" + " " + url.toString());

			connection.connect();

			// Any other status leaves the local file untouched and returns normally.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				final InputStream input = new BufferedInputStream(connection.getInputStream());
				final FileOutputStream fs = new FileOutputStream(file);
				final byte data[] = new byte[1024];

				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((count = input.read(data)) != -1) {
					fs.write(data, 0, count);
				}

				fs.flush();
				fs.close();
				input.close();

				// Stamp the local file with the server's time
				file.setLastModified(Math.max(connection.getDate(), connection.getLastModified()));

				Log.i("SETTINGS_JSON: downloaded file" + " " + url.toString());
			} else {
				Log.i("SETTINGS_JSON: downloaded NOT" + " " + connection.getResponseMessage());
			}

			connection.disconnect();
		} catch (Exception ex) {
			Log.e("", "", ex);
			// The exception is rethrown after logging so downloadFile can classify it for the
			// stats.
			throw ex;
		}
	}

	/**
	 * Holds the normalised URL, always ending in "/", for the current pullAfterBulk run.
	 */
	private String baseUrl;

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Resources;
	}

}
