package com.selrolor.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.selrolor.common.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Activity that lets the user take a picture with the camera app (or, if {@link #ALLOW_PICK_FROM_GALLERY}, choose
 * between that and picking one from the gallery) and hands the picture, scaled down to about the requested size,
 * to the callback. Start it with {@link #takePicture(Activity, int, int, int, TakePictureCallback)}.
 */
public class PictureTaker extends SherlockActivity {
	private static final String LOG_TAG = "PictureTaker";

	/** Whether the user may choose a picture from the gallery instead of taking a new one */
	public static boolean ALLOW_PICK_FROM_GALLERY = true;

	public interface TakePictureCallback {
		void pictureTaken(Bitmap bitmap);

		void userCancelled();
	}

	private static final int REQUEST_TAKE_PICTURE = 1;
	private static final int REQUEST_PICK_FROM_GALLERY = 2;
	private static final String STATE_CAMERA_IMAGE_URI = "camera_image_uri";

	private static TakePictureCallback currentCallback = null;
	private static int currentLayoutRes = -1;
	private static int currentMaxWidth = 0;
	private static int currentMaxHeight = 0;

	/** Where the camera app writes the picture (a MediaStore entry, deleted again when the picture is read) */
	private Uri mCameraImageUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// if the request is not valid, finish this activity immediately
		if (currentCallback == null || currentLayoutRes == -1) {
			finish();
			return;
		}

		getSupportActionBar().setTitle(R.string.picture_taker_dialog_title);
		setContentView(currentLayoutRes);

		if (savedInstanceState != null) {
			mCameraImageUri = savedInstanceState.getParcelable(STATE_CAMERA_IMAGE_URI);
		} else if (ALLOW_PICK_FROM_GALLERY) {
			showSourceDialog();
		} else {
			takeWithCamera();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_CAMERA_IMAGE_URI, mCameraImageUri);
	}

	private void showSourceDialog() {
		CharSequence[] items = new CharSequence[] {
				getString(R.string.picture_taker_dialog_take_new),
				getString(R.string.picture_taker_dialog_choose_from_gallery)
		};

		new AlertDialog.Builder(this)
				.setTitle(R.string.picture_taker_dialog_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							takeWithCamera();
						else
							pickFromGallery();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel();
					}
				})
				.show();
	}

	private void takeWithCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, R.string.picture_taker_no_camera_apps_installed, Toast.LENGTH_SHORT).show();
			cancel();
			return;
		}

		ContentValues values = new ContentValues(1);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		mCameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (mCameraImageUri == null) {
			Toast.makeText(this, R.string.picture_taker_unknown_error, Toast.LENGTH_SHORT).show();
			cancel();
			return;
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_TAKE_PICTURE);
	}

	private void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, getString(R.string.picture_taker_pick_from_gallery)), REQUEST_PICK_FROM_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != REQUEST_TAKE_PICTURE && requestCode != REQUEST_PICK_FROM_GALLERY)
			return;

		Uri imageUri = (requestCode == REQUEST_TAKE_PICTURE) ? mCameraImageUri : (data != null ? data.getData() : null);

		Bitmap bitmap = null;
		if (resultCode == Activity.RESULT_OK && imageUri != null)
			bitmap = decodeScaled(imageUri, currentMaxWidth, currentMaxHeight);

		if (mCameraImageUri != null) {
			getContentResolver().delete(mCameraImageUri, null, null);
			mCameraImageUri = null;
		}

		TakePictureCallback callback = currentCallback;
		clearStatics();

		if (callback != null) {
			if (bitmap != null) {
				callback.pictureTaken(bitmap);
			} else {
				if (resultCode == Activity.RESULT_OK)
					Toast.makeText(this, R.string.picture_taker_unknown_error, Toast.LENGTH_SHORT).show();
				callback.userCancelled();
			}
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		cancel();
	}

	private void cancel() {
		TakePictureCallback callback = currentCallback;
		clearStatics();
		if (callback != null)
			callback.userCancelled();
		finish();
	}

	private Bitmap decodeScaled(Uri uri, int maxWidth, int maxHeight) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, opts);
			} finally {
				in.close();
			}

			opts.inSampleSize = calculateInSampleSize(opts, maxWidth, maxHeight);
			opts.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, opts);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "cannot read picture " + uri, e);
			return null;
		}
	}

	private static void clearStatics() {
		currentCallback = null;
		currentLayoutRes = -1;
		currentMaxWidth = 0;
		currentMaxHeight = 0;
	}

	/**
	 * The largest power of two to divide the image's sides by (BitmapFactory.Options.inSampleSize) that keeps both
	 * sides at least as large as requested. {@code options} must hold the image size (decoded with inJustDecodeBounds).
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Starts the picture taker.
	 * 
	 * @param maxWidth the picture is scaled down (by powers of two) to about this width
	 * @param maxHeight and this height
	 * @param layoutRes layout shown behind the camera/gallery app
	 */
	public static void takePicture(Activity currentActivity, int maxWidth, int maxHeight, int layoutRes, TakePictureCallback callback) {
		Intent i = new Intent(currentActivity, PictureTaker.class);

		currentCallback = callback;
		currentLayoutRes = layoutRes;
		currentMaxWidth = maxWidth;
		currentMaxHeight = maxHeight;

		currentActivity.startActivity(i);
	}
}
