/*
 * Hosts the reminder list and the new-reminder form as two tabs, and switches back to the list
 * once the form reports a created reminder.
 */
package com.weltenex.modules.maal_og_status;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFTabActivity;

public class RemindersActivity extends MFTabActivity implements ReminderNewFragment.Callbacks
{
	//<editor-fold desc="Lifecycle">
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.maal_og_status_reminders);

		// Added first, so the list sits at tab index 0, the tab newReminderCreated selects.
		addTab(R.string.maal_og_status_reminders_tab_reminders, ReminderListFragment.class, null);
		addTab(R.string.maal_og_status_reminders_tab_new_reminder, ReminderNewFragment.class, null);
	}
	//</editor-fold>

	@Override
	public void newReminderCreated()
	{
		selectTab(0, true);
	}

    @Override
    public String getNameForStatistics() {
        return "SMS Hjælper";
    }
}
