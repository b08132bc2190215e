package com.weltenex.modules.videos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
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
 * The video screens (Madbio and Genoptræning menu items, the Kost hub's video category, one video) show the videos
 * of the backend's data file (stubs/com/weltenex/backend/backend-data.json, action "videos").
 */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

	/** The Madbio type has one group: its categories are listed, a category lists its videos, a video opens. */
	@Test
	public void madbioListsTheCategoriesOfItsOnlyGroupAndACategoryItsVideos() throws Exception {
		MFActivity videos = startFromMenu(MFMenuItems.MADBIO);
		final ListView categories = shownList(videos);
		assertEquals(Arrays.asList("Morgenmad Idéer til morgenmad.", "Aftensmad Idéer til aftensmad."), rows(categories));

		click(categories, "Aftensmad");
		final ListView videoList = shownList(videos);
		assertEquals(Arrays.asList("Grøntsagslasagne"), rows(videoList));

		click(videoList, "Grøntsagslasagne");
		Intent next = shadowOf(videos).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getLongExtra(VideoActivity.EXTRA_VIDEO_ID, -1));
	}

	/** The Genoptræning type has two groups: they are listed in their order, without the Madbio group. */
	@Test
	public void genoptraeningListsItsGroups() throws Exception {
		MFActivity videos = startFromMenu(MFMenuItems.GENOPTRAENING);
		assertEquals(Arrays.asList("Ryg og nakke", "Knæ og hofte"), rows(shownList(videos)));
	}

	/** The Kost hub opens a video category in VideoListActivity; a row opens the video with its caption and text. */
	@Test
	public void videoListActivityShowsTheVideosOfTheCategoryAndOpensOne() throws Exception {
		MFActivity dashboard = loginWithVideos();
		Intent intent = new Intent(dashboard, VideoListActivity.class);
		intent.putExtra("videoCategoryId", 1L);
		Activity list = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
		ListView videoList = shownList(list);
		assertEquals(Arrays.asList("Havregrød på 5 minutter", "Smoothie med bær"), rows(videoList));

		click(videoList, "Smoothie med bær");
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
		Activity video = Robolectric.buildActivity(VideoActivity.class, next).setup().get();
		assertEquals("Smoothie med bær", ((TextView) video.findViewById(R.id.txtVideoTitle)).getText().toString());
		assertEquals("Klar på to minutter", ((TextView) video.findViewById(R.id.txtVideoCaption)).getText().toString().trim());
		assertEquals("Blend bær, banan og yoghurt.", ((TextView) video.findViewById(R.id.txtVideoText)).getText().toString().trim());
	}

	/** Logs in and lets the sync bring the videos of the data file. */
	private static MFActivity loginWithVideos() throws Exception {
		final MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		final WelteNexApplication app = dashboard.app;
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.content.videos.getVideoFromId(3) != null;
			}
		});
		return dashboard;
	}

	/** Chooses the menu item on the dashboard as the sliding menu does and starts the activity it asked for. */
	private static MFActivity startFromMenu(MFMenuItem item) throws Exception {
		MFActivity dashboard = loginWithVideos();
		dashboard.startActivityInNewTask(item);
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(item.activityClass.getName(), intent.getComponent().getClassName());
		return (MFActivity) Robolectric.buildActivity(item.activityClass, intent).setup().get();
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
	private static void click(ListView list, String text) throws Exception {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(text)) {
				int position = i + list.getHeaderViewsCount();
				list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
				AppHost.waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return true;
					}
				});
				return;
			}
		throw new AssertionError("no row " + text + " in " + rows);
	}
}
