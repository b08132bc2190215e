package com.weltenex.modules.videos;

import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.VideoPlayerActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.appdata.VideosSynchronizer;
import com.weltenex.database.tables.TableStaticContentTimestamps;
import com.weltenex.database.tables.TableVideoGroups;
import com.weltenex.host.AppHost;
import com.weltenex.host.Screens;
import com.weltenex.login.LoginTest;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The video screens (Madbio and Genoptræning menu items, the Kost hub's video category, one video and its player) show
 * the videos of the backend's data file (stubs/com/weltenex/backend/backend-data.json, action "videos").
 */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

	@Rule
	public final TestRule host = AppHost.settling();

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

	/**
	 * The Genoptræning type has two groups: they are listed in their order, without the Madbio group; a group lists its
	 * categories, a category its videos, and a tap on an opened video plays its url.
	 */
	@Test
	public void genoptraeningListsItsGroupsAndAGroupOpensItsVideos() throws Exception {
		MFActivity videos = startFromMenu(MFMenuItems.GENOPTRAENING);
		ListView groups = shownList(videos);
		assertEquals(Arrays.asList("Ryg og nakke", "Knæ og hofte"), rows(groups));

		click(groups, "Ryg og nakke");
		ListView categories = shownList(videos.getWindow().getDecorView(), "Lænd");
		assertEquals(Arrays.asList("Nakke Øvelser der løsner nakken.", "Lænd Øvelser der styrker lænden."), rows(categories));

		click(categories, "Nakke");
		ListView videoList = shownList(videos.getWindow().getDecorView(), "Skulderløft");
		assertEquals(Arrays.asList("Nakkerulninger", "Skulderløft"), rows(videoList));

		click(videoList, "Nakkerulninger");
		Activity video = start(shadowOf(videos).getNextStartedActivity(), VideoActivity.class);
		assertEquals("To minutter ved skrivebordet", text(video, R.id.txtVideoCaption).trim());
		video.findViewById(R.id.layoutVideo).performClick();
		Intent player = shadowOf(video).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("https://video.example.com/genoptraening/nakkerulninger.mp4", player.getStringExtra(VideoPlayerActivity.EXTRA_VIDEO_URL));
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
		Activity video = start(shadowOf(list).getNextStartedActivity(), VideoActivity.class);
		assertEquals("Smoothie med bær", text(video, R.id.txtVideoTitle));
		assertEquals("Klar på to minutter", text(video, R.id.txtVideoCaption).trim());
		assertEquals("Blend bær, banan og yoghurt.", text(video, R.id.txtVideoText).trim());
	}

	/** A group that the server no longer lists leaves the Genoptræning list when the videos, a week old, are synchronized again. */
	@Test
	public void aGroupTheServerNoLongerListsLeavesTheListAtTheNextSync() throws Exception {
		MFActivity dashboard = loginWithVideos();
		WelteNexApplication app = dashboard.app;
		ContentValues removed = new ContentValues();
		removed.put("_id", 9);
		removed.put("partner_id", app.getPartnerId());
		removed.put("type_id", 2);
		removed.put("title", "Skulder");
		removed.put("web_url", "");
		removed.put("order_by", 3);
		removed.put("timestamp_modified", 0);
		app.getContentResolver().insert(TableVideoGroups._CONTENT_URI, removed);
		app.getContentResolver().delete(TableStaticContentTimestamps._CONTENT_URI, "content_id = ?", new String[] { VideosSynchronizer.CONTENT_ID });
		final boolean[] synced = { false };
		app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
			public void syncDoneOrErrorMessage(String errorMessage) {
				synced[0] = true;
			}
		}, new VideosSynchronizer(app));
		AppHost.waitFor(() -> synced[0]);
		assertEquals(Arrays.asList("Ryg og nakke", "Knæ og hofte"), rows(shownList(Screens.<MFActivity> startFromMenu(dashboard, MFMenuItems.GENOPTRAENING))));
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

	/** Logs in with the videos, chooses the menu item on the dashboard and starts the activity it asked for. */
	private static MFActivity startFromMenu(MFMenuItem item) throws Exception {
		return Screens.startFromMenu(loginWithVideos(), item);
	}
}
