/*
 * Walks the exercise guide from the menu down to a single guide. It waits until the guide articles
 * are in the local content table, then opens the category list, then the category Ben, then its
 * only guide, Squat. Along the way it checks each list's rows and the guide's HTML.
 */
package com.weltenex.modules.exercise;

import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.html;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableExerciseGuideArticles;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The exercise guide (Motion menu): its categories, the guides of a category and one guide, from the backend's data file
 * (stubs/com/weltenex/backend/backend-data.json, action "exerciseGuides").
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseGuideScreensTest {

	@Test
	public void menuListsTheCategoriesACategoryItsGuidesAndAGuideOpens() throws Exception {
		final MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		// The two articles must be in the local table before the menu is used, or the lists could
		// come up empty.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new QueryBuilder(TableExerciseGuideArticles._CONTENT_URI).ignoreNoIds().queryCount(dashboard) == 2;
			}
		});

		// Starts the menu entry from the dashboard; the next started intent is then launched by
		// hand.
		dashboard.startActivityInNewTask(MFMenuItems.EXERCISE_GUIDE);
		Activity categories = start(shadowOf(dashboard).getNextStartedActivity(), ExerciseGuideCategoryListActivity.class);
		ListView categoryList = shownList(categories);
		assertEquals(Arrays.asList("Ryg", "Ben"), rows(categoryList));

		click(categoryList, "Ben");
		Intent next = shadowOf(categories).getNextStartedActivity();
		// Picking Ben, the second category, must pass category id 2; the default -1 marks a
		// missing extra.
		assertEquals(2, next.getIntExtra(ExerciseGuideListActivity.EXTRA_CATEGORY_ID, -1));
		Activity guides = start(next, ExerciseGuideListActivity.class);
		ListView guideList = shownList(guides);
		assertEquals(Arrays.asList("Squat"), rows(guideList));

		click(guideList, "Squat");
		Activity guide = start(shadowOf(guides).getNextStartedActivity(), ExerciseGuideListActivity.class);
		// The video layout must be hidden for this guide.
		assertEquals(View.GONE, guide.findViewById(R.id.layoutGuideVideo).getVisibility());
		String html = html(guide, R.id.webGuide);
		// The HTML is used as the failure message, so a mismatch shows what was rendered.
		assertTrue(html, html.contains("<h1>Squat</h1><p>Bøj i knæene med ret ryg.</p>"));
	}
}
