/*
 * Checks that a setting written twice ends as one row holding the last value. Before any write,
 * the read returns the default 1. Puts of 0 and then 2 read back as 2. A count query on the
 * settings table for that key finds exactly one row.
 */
package com.weltenex.content;

import static org.junit.Assert.assertEquals;

import com.weltenex.WelteNexApplication;
import com.weltenex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ContentManager's settings, kept in the settings table through the content provider. */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

	@Test
	public void settingIsStoredOnceAndOverwritten() throws Exception {
		WelteNexApplication app = AppHost.app();
		assertEquals(1, app.content.getSettingInt("autotracker_gps_settings_integer", 1));

		app.content.putSettingInt("autotracker_gps_settings_integer", 0);
		app.content.putSettingInt("autotracker_gps_settings_integer", 2);

		assertEquals(2, app.content.getSettingInt("autotracker_gps_settings_integer", 1));
		assertEquals(1, new QueryBuilder(com.weltenex.database.tables.TableSettings._CONTENT_URI).ignoreNoIds()
				.whereColumnEquals("key", "autotracker_gps_settings_integer").queryCount(app));
	}
}
