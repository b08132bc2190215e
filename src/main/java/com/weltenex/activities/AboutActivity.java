package com.weltenex.activities;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.ui.MFTextView;

/**
 * Shows the name and version of the app. Started from the login screen (no user logged in) and from the side menu.
 */
public class AboutActivity extends MFActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The side menu only makes sense when somebody is logged in
		setActivityRequiresLogin(((WelteNexApplication) getApplication()).profileManager.hasCurrentUser());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_app);

		actionBarSetTitle(R.string.about_app_title);

		((MFTextView) findViewById(R.id.txtAboutAppName)).setText(WelteNexApplication.APP_NAME);
		((MFTextView) findViewById(R.id.txtAboutAppVersion)).setText(getString(R.string.about_app_version_format, getVersionName()));
	}

	private String getVersionName() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return packageInfo.versionName != null ? packageInfo.versionName : String.valueOf(packageInfo.versionCode);
		} catch (Exception e) {
			app.logError(e);
			return "";
		}
	}

	@Override
	public String getNameForStatistics() {
		return "Om appen";
	}
}
