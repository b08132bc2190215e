/*
 * Hosts the old dashboard: it may replace the legacy action bar title with a logo, finds the
 * dashboard list fragment and installs a settings fragment as the right-hand menu. When the order
 * of dashboard items changes, dashboardItemOrderChanged notifies both fragments so they stay in
 * step.
 */
package com.weltenex.modules.dashboard.old;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.weltenex.R;
import com.weltenex.activities.base.MFMainActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.resources.ConfigurationManager;

public class OldDashboardActivity extends MFMainActivity implements OldDashboardFragment.Callbacks, OldDashboardSettingsFragment.Callbacks {
	public static final String CONFIG_HEADER_LOGO = "dashboard.header_logo";
	
	private OldDashboardFragment mFragment;
	private OldDashboardSettingsFragment mSettingsFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.activity_old_dashboard);
		
		if(mUsingLegacyActionBar) {
			// Custom action bar
			int headerLogoRes = ApplicationConfiguration.getInt(CONFIG_HEADER_LOGO, 0);
			// A bitmap from the app resources wins over the configured resource id. An id of 0
			// means no logo is configured, and with neither the default title stays.
			Bitmap headerLogoBitmap = ConfigurationManager.hasMenuSlideLogo ? app.resources.getBitmap("menu_slide_logo.png") : null;
	
			if(headerLogoBitmap != null || headerLogoRes != 0) {
				View v = getLayoutInflater().inflate(R.layout.old_dashboard_logo_header, null);			
				
				ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			    
				ImageView logo = (ImageView)v.findViewById(R.id.headerLogo);
				if(headerLogoBitmap != null) {
					logo.setImageBitmap(headerLogoBitmap);
				} else if(headerLogoRes != 0) {
					logo.setImageResource(headerLogoRes);
				}
				
				// The title is hidden so the centred, full-size logo view takes its place.
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setCustomView(v, lp);
			}
		}
		
		mFragment = (OldDashboardFragment)getSupportFragmentManager().findFragmentByTag("dashboard");
		mSettingsFragment = (OldDashboardSettingsFragment)setRightMenuFragment(OldDashboardSettingsFragment.class, null);
	}


	@Override
	public void dashboardItemOrderChanged() {
		// Both fragments are assigned in onCreate and must exist by the time the order changes.
		mFragment.notifyItemOrderChanged();
		mSettingsFragment.notifyDashboardOrderChanged();
	}


	@Override
	public String getNameForStatistics() {
		return "Dashboard";
	}

	@Override
	public void onBackPressed() {
		// While the phone is locked to the app, back presses are swallowed so the dashboard cannot
		// be left.
		if(!ApplicationConfiguration.LOCK_PHONE_TO_APP)
			super.onBackPressed();
	}
}
