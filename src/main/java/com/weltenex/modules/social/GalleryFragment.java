/*
 * Shows the team's gallery pictures in a grid and lets the user add one with the camera or the
 * phone's gallery. The grid is filled by galleryRetrieved, the callback of getGallery. getGallery
 * is asked once when the view is built and again whenever the content observer sees a change under
 * the gallery table's URI. The observer is registered in onCreate, where a gallery sync also
 * starts, and it is unregistered in onDestroy. The "add" item starts pictureTaker, whose result
 * comes back through onActivityResult to onPictureTaken, which queues the picture for upload.
 */
package com.weltenex.modules.social;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.content.HelpContent;
import com.weltenex.content.sync.userdata.GallerySynchronizer;
import com.weltenex.database.tables.TableGalleryImages;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.media.PictureTaker;

/**
 * The pictures of the user's team. "Add" takes a picture with {@link PictureTaker} and queues it for the gallery sync's
 * upload; the pictures are shown again whenever the gallery changes.
 */
public class GalleryFragment extends MFFragment implements SocialContent.GetGalleryCallback, PictureTaker.Callbacks {

	/**
	 * Assigned in onCreateView; each galleryRetrieved call replaces its adapter.
	 */
	private GridView grid;
	private PictureTaker pictureTaker;

	/**
	 * The Handler is bound to the looper of the thread that builds the fragment, so onChange runs
	 * there and asks for the whole gallery again whether or not selfChange is set.
	 */
	private final ContentObserver galleryObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			app.content.social.getGallery(activity, GalleryFragment.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Restored right after it is built, so a capture still open when the screen was recreated
		// is finished by the new instance's onActivityResult.
		pictureTaker = new PictureTaker(this, this);
		pictureTaker.onRestoreInstanceState(savedInstanceState);
		// With notifyForDescendants set to true, changes to URIs below the table's URI also reach
		// the observer.
		activity.getContentResolver().registerContentObserver(TableGalleryImages._CONTENT_URI, true, galleryObserver);
		// Starts a gallery sync on every creation, after the observer is registered.
		app.startSyncTask(null, new GallerySynchronizer(app));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		grid = (GridView) inflater.inflate(R.layout.fragment_gallery, container, false);
		// The answer arrives in galleryRetrieved, which needs the grid assigned above.
		app.content.social.getGallery(activity, this);
		return grid;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate.
		pictureTaker.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Unregistered before super, matching the registration in onCreate.
		activity.getContentResolver().unregisterContentObserver(galleryObserver);
		super.onDestroy();
	}

	@Override
	public void galleryRetrieved(SocialContent.GalleryImage[] images) {
		// A new adapter for every answer, so the grid always shows the latest array as a whole.
		grid.setAdapter(new RemoteImageAdapter(activity, images));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to super only when pictureTaker reports that it did not handle it.
		if (!pictureTaker.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPictureTaken(PictureTaker.PictureTakerResult result) {
		// The file is decoded before cleanUp runs on the next line, so the picture is read before
		// result.cleanUp() is called.
		app.content.social.queueGalleryPictureForUpload(activity, "", BitmapFactory.decodeFile(result.imagePath), null);
		result.cleanUp();
	}

	/**
	 * Cancelling leaves the grid unchanged.
	 */
	@Override
	public void onPictureTakerCancelled() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both menus are inflated, giving the add and help items that onOptionsItemSelected
		// handles.
		inflater.inflate(R.menu.menu_add, menu);
		inflater.inflate(R.menu.help, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.add) {
			pictureTaker.start(null);
			return true;
		}
		if (menuItem.getItemId() == R.id.help) {
			app.content.help.ShowHelpText(activity, HelpContent.HelpTextType.GalleryViewController);
			return true;
		}
		// Any other item is left to the base class.
		return super.onOptionsItemSelected(menuItem);
	}
}
