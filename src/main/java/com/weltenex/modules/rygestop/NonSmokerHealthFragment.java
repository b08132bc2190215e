/*
 * List fragment showing each health benefit's progress since quitting. onCreate installs an empty
 * adapter. Every onResume requests the smoking status, and the callback passes the elapsed seconds
 * and the benefit array to the adapter. getFragmentClass lets configuration substitute another
 * fragment class, and the options menu adds a help entry.
 */
package com.weltenex.modules.rygestop;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.HelpContent;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.stickyheaders.StickyListHeadersListView;
import com.selrolor.ui.UITools;

public class NonSmokerHealthFragment extends MFListFragment implements RygestopContent.RetrieveSmokingStatusCallback {
	public static final String CONFIG_CUSTOM_CLASS = "rygestop.nonsmoker_health_fragment_custom_class";

	private HealthBenefitAdapter mHealthBenefitAdapter;

	public static Class<? extends MFFragment> getFragmentClass() {
		final Object result = ApplicationConfiguration.get(NonSmokerHealthFragment.CONFIG_CUSTOM_CLASS, null);
		// Anything that is not a Class, including null, falls back to this class. The cast is
		// unchecked, so a configured class of another type is returned unchanged.
		final Class<? extends MFFragment> c = (result instanceof Class) ? (Class<? extends MFFragment>) result : NonSmokerHealthFragment.class;
		return c;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// An empty array lets the list count rows before any status arrives.
		mHealthBenefitAdapter = new HealthBenefitAdapter(activity, new RygestopContent.HealthBenefit[0]);
		this.setListAdapter(mHealthBenefitAdapter);
	}

	@Override
	public void customizeViews(StickyListHeadersListView list, TextView empty) {
		// Sizes scale with density times the screen-size factor. With density 2 and factor 1, the
		// gap is 10 px and the top padding is 5 px.
		final float density = activity.getResources().getDisplayMetrics().density * UITools.getScreenSizeFactor(activity);
		list.setDivider(null);
		list.setDividerHeight((int) (5 * density));
		list.setPadding(0, (int) (density * 2.5), 0, (int) (5 * density));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		app.content.rygestop.getSmokingStatus(activity, this);
	}
	
	@Override
	public void smokingStatusRetrieved(final RygestopContent.SmokingStatus status) {
		// A null status leaves the rows as they were.
		if (status != null) {
			final long quitStartTimestamp = (status.timestampDay != null) ? status.timestampDay : -1;
			// status 2: the user has quit smoking
			int secondsSinceQuit = (status.status == 2) ? (int) ((System.currentTimeMillis() - quitStartTimestamp) / 1000.0) : 0;
			// The time is set before the array. Each call rebinds the list, so the new rows are
			// drawn with the new time.
			mHealthBenefitAdapter.setTimeSinceSmokingQuit(secondsSinceQuit);
			mHealthBenefitAdapter.setObjects(status.healthBenefits);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.help, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = false;

		// Help is handled here, and any other item goes to the superclass.
		if (menuItem.getItemId() == R.id.help) {
			app.content.help.ShowHelpText(activity, HelpContent.HelpTextType.RygestopNonSmokerHealth);
			handled = true;
		} else
			handled = super.onOptionsItemSelected(menuItem);

		return handled;
	}
}
