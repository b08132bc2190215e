package com.weltenex.modules.social;

import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.html;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.text;
import static com.weltenex.host.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The news and the team's gallery (Socialt menu), with the news and pictures of the backend's data file
 * (stubs/com/weltenex/backend/backend-data.json, actions "getNews" and "listGallery").
 */
@RunWith(RobolectricTestRunner.class)
public class NewsGalleryScreensTest {

	@Rule
	public final TestRule host = AppHost.settling();

	/** The news list shows the backend's news, newest first; a row opens the piece's text. */
	@Test
	public void newsListsTheNewsNewestFirstAndARowOpensItsText() throws Exception {
		NewsActivity news = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.SOCIAL_NEWS);
		ListView list = shownList(news.getWindow().getDecorView(), "Firmaløbet nærmer sig");
		assertEquals(Arrays.asList("Firmaløbet nærmer sig", "Velkommen til SEB Sundhed"), rows(list));

		click(list, "Firmaløbet nærmer sig");
		final NewsActivity piece = start(shadowOf(news).getNextStartedActivity(), NewsActivity.class);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(piece, R.id.txtTitle).length() > 0;
			}
		});
		assertEquals("Firmaløbet nærmer sig", text(piece, R.id.txtTitle));
		String html = html(piece, R.id.webviewContent);
		assertTrue(html, html.contains("Tilmeld dig firmaløbet den 20. maj hos dit hold."));
	}

	/**
	 * The gallery shows the pictures of the user's team; a picture picked from the phone's gallery is kept, uploaded by the
	 * upload sync that Android runs after the change and listed from the backend, which shows it.
	 */
	@Test
	public void galleryShowsTheTeamsPicturesAndAPickedPictureIsUploadedAndListed() throws Exception {
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		GalleryActivity gallery = startFromMenu(dashboard, MFMenuItems.SOCIAL_GALLERY);
		// the fragment's view, in the support library's wrapper
		ViewGroup shown = (ViewGroup) gallery.getSupportFragmentManager().findFragmentByTag(GalleryFragment.class.getName()).getView();
		final GridView grid = (GridView) shown.getChildAt(0);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return titles(grid).contains("Hold Nord på tur");
			}
		});
		assertFalse(titles(grid).contains("Hold Syd i mål"));
		final int before = grid.getAdapter().getCount();

		// the picked picture, as the phone's media store holds it: an entry whose file the test fills
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
		Uri picked = gallery.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor media = gallery.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		media.moveToFirst();
		File file = new File(media.getString(0));
		media.close();
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		assertTrue(shadowOf(gallery).clickMenuItem(R.id.add));
		click(shownList(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Vælg fra galleri"), "Vælg fra galleri");
		Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == before + 1;
			}
		});

		AppHost.requestUploadSync();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return newest(grid).imageUrl.startsWith("http://127.0.0.1:");
			}
		});
		assertEquals(before + 1, grid.getAdapter().getCount());
		Bitmap uploaded = BitmapFactory.decodeStream(new URL(newest(grid).imageUrl).openStream());
		assertEquals(64, uploaded.getWidth());
		assertEquals(48, uploaded.getHeight());
	}

	/** A picture taken with the camera app is kept, also when the gallery screen was recreated while the camera app was open. */
	@Test
	public void aPictureTakenWhileTheScreenWasRecreatedIsKept() throws Exception {
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		dashboard.startActivityInNewTask(MFMenuItems.SOCIAL_GALLERY);
		ActivityController<GalleryActivity> screen = Robolectric.buildActivity(GalleryActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		final int before = grid(screen.get()).getAdapter().getCount();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Camera";
		shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Android 11 on hands an older app's camera file to the media scanner, which Robolectric's media store lacks; before it, the camera app gets the file
		dashboard.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.R;
		assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.add));
		String takeNew = dashboard.getString(R.string.picture_taker_dialog_take_new);
		click(shownList(ShadowDialog.getLatestDialog().getWindow().getDecorView(), takeNew), takeNew);
		ShadowActivity.IntentForResult shot = shadowOf(screen.get()).getNextStartedActivityForResult();
		FileOutputStream out = new FileOutputStream(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		screen.recreate();
		shadowOf(screen.get()).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
		final GridView grid = grid(screen.get());
		AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == before + 1);
	}

	/** The gallery screen's grid, once it shows the team's pictures. */
	private static GridView grid(GalleryActivity gallery) throws Exception {
		final GridView grid = (GridView) ((ViewGroup) gallery.getSupportFragmentManager().findFragmentByTag(GalleryFragment.class.getName()).getView()).getChildAt(0);
		AppHost.waitFor(() -> titles(grid).contains("Hold Nord på tur"));
		return grid;
	}

	/** The shown titles of the pictures. */
	private static List<String> titles(GridView grid) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
			titles.add(texts(grid.getAdapter().getView(i, null, grid)));
		return titles;
	}

	private static SocialContent.GalleryImage newest(GridView grid) {
		return (SocialContent.GalleryImage) grid.getAdapter().getItem(0);
	}
}
