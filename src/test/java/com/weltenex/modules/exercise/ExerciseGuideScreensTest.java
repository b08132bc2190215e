package com.weltenex.modules.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableExerciseGuideArticles;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new QueryBuilder(TableExerciseGuideArticles._CONTENT_URI).ignoreNoIds().queryCount(dashboard) == 2;
			}
		});

		dashboard.startActivityInNewTask(MFMenuItems.EXERCISE_GUIDE);
		Activity categories = start(shadowOf(dashboard).getNextStartedActivity(), ExerciseGuideCategoryListActivity.class);
		ListView categoryList = shownList(categories);
		assertEquals(Arrays.asList("Ryg", "Ben"), rows(categoryList));

		click(categoryList, "Ben");
		Intent next = shadowOf(categories).getNextStartedActivity();
		assertEquals(2, next.getIntExtra(ExerciseGuideListActivity.EXTRA_CATEGORY_ID, -1));
		Activity guides = start(next, ExerciseGuideListActivity.class);
		ListView guideList = shownList(guides);
		assertEquals(Arrays.asList("Squat"), rows(guideList));

		click(guideList, "Squat");
		Activity guide = start(shadowOf(guides).getNextStartedActivity(), ExerciseGuideListActivity.class);
		assertEquals(View.GONE, guide.findViewById(R.id.layoutGuideVideo).getVisibility());
		String html = shadowOf((WebView) guide.findViewById(R.id.webGuide)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h1>Squat</h1><p>Bøj i knæene med ret ryg.</p>"));
	}

	private static Activity start(Intent intent, Class<? extends Activity> expected) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Waits until the screen shows a list with rows, and returns it. */
	private static ListView shownList(final Activity activity) throws Exception {
		final ListView[] found = new ListView[1];
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = findList(activity.getWindow().getDecorView());
				return found[0] != null && found[0].getAdapter() != null && rows(found[0]).size() > 0;
			}
		});
		return found[0];
	}

	private static ListView findList(View view) {
		if (!view.isShown())
			return null;
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	/** The shown texts of each row (list header views left out), joined by spaces. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(list.getAdapter().getView(i, null, list), row);
			rows.add(row.toString().trim());
		}
		return rows;
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append(' ');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** Clicks the row that shows the text, as a tap on it does. */
	private static void click(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(text)) {
				int position = i + list.getHeaderViewsCount();
				list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
				return;
			}
		throw new AssertionError("no row " + text + " in " + rows);
	}
}
