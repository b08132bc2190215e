/*
 * Logs in, then walks the recipe screens under Robolectric by capturing each Intent a click starts
 * and building the next activity from it, then checks list rows and tab contents. rowsOf waits
 * until the list's adapter has rows before reading them. Each clickFirstRow call in the test comes
 * after rowsOf on the same activity, because it reads the adapter's item id at position 0 and
 * would fail on an empty or absent adapter.
 */
package com.weltenex.modules.recipes;

import static com.weltenex.host.Screens.html;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The recipe screens: the category list of the Kogebog and one recipe with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class RecipeScreensTest {

	/** Waits until the list of the activity's current tab shows rows and returns their texts. */
	private static List<String> rowsOf(final Activity activity) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) activity.findViewById(R.id.list);
				// The list or its adapter can still be missing while the screen loads, so both are
				// checked for null before counting, and waitFor keeps polling until rows appear.
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		return rows((ListView) activity.findViewById(R.id.list));
	}

	/** Clicks the first row of the activity's list and returns the Intent that the click started. */
	private static Intent clickFirstRow(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// A null view is passed, and the adapter's own id for position 0 is handed over, so the
		// listener gets the same id a real tap would give; the started Intent is only recorded,
		// not run.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void categoryListOpensTheCategoryAndARecipeShowsItsTabs() throws Exception {
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		dashboard.startActivityInNewTask(MFMenuItems.RECIPES);
		// setup() takes the activity built from the captured Intent through create, start and
		// resume, so its list starts loading.
		RecipeListActivity categories = Robolectric.buildActivity(RecipeListActivity.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();
		List<String> rows = rowsOf(categories);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("Morgenmad"));

		Intent intent = clickFirstRow(categories);
		assertEquals(RecipeListActivity.class.getName(), intent.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the check rather than match.
		assertEquals(1L, intent.getLongExtra(RecipeListActivity.EXTRA_CATEGORY_ID, -1));
		RecipeListActivity category = Robolectric.buildActivity(RecipeListActivity.class, intent).setup().get();
		rows = rowsOf(category);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("Havregrød"));

		RecipeActivity recipe = start(clickFirstRow(category), RecipeActivity.class);
		assertFalse(recipe.isFinishing());
		// The details tab
		assertEquals("Havregrød", text(recipe, R.id.txtTitle));
		assertEquals("5 min", text(recipe, R.id.txtWorkTime));
		// The directions tab (the bottom bar holds tab, separator, tab, separator, tab)
		ViewGroup bottomBar = (ViewGroup) recipe.findViewById(R.id.bottomBar);
		bottomBar.getChildAt(4).performClick();
		// Idling the main looper runs the work queued by the tab click before the title and web
		// view are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(recipe.getString(R.string.recipe_screen_tab_directions), text(recipe, R.id.txtTitle));
		String html = html(recipe, R.id.webView);
		assertTrue(html, html.contains("Kog havregryn i vand i 5 minutter."));
	}
}
