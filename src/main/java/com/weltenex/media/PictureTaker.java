/*
 * Lets a fragment get an image, either by launching a camera app that writes into a new file on
 * external storage or by picking existing content of an image type, and reports the outcome
 * through a Callbacks listener. start shows a two-item choice dialog and launches the matching
 * activity through the fragment. The fragment must pass its onActivityResult calls to this object,
 * which recognizes its own two request codes and builds a PictureTakerResult. The pending camera
 * file and its Uri are held between those calls and can survive fragment recreation through
 * onSaveInstanceState and onRestoreInstanceState.
 */
package com.weltenex.media;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.dialogs.MFDialog;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Class that has functionality for looking for the user taking a new picture or choosing an existing one from the phone.
 * 
 * Remember to implement onActivityResult in the calling fragment and to send it the results (see sample at "public boolean onActivityResult(int requestCode,
 * int resultCode, Intent data)" ), and to hand it the fragment's saved state (onSaveInstanceState, onRestoreInstanceState), as the fragment may be
 * recreated while the camera app is open.
 */
public class PictureTaker
{
	/**
	 * Value given to onPictureTaken: the image's Uri and filesystem path, plus the temporary
	 * camera file when one was created (null for gallery picks).
	 */
	public static class PictureTakerResult
	{
		public final Uri imageUri;
		public final String imagePath;
		private final File mTemporaryFile;

		public PictureTakerResult(final Uri imageUri, final String imagePath, File temporaryFile2)
		{
			this.imageUri = imageUri;
			this.imagePath = imagePath;
			this.mTemporaryFile = temporaryFile2;
		}

		public void decodeScaledInto(ImageView imageView)
		{
			imageView.setImageBitmap(getScaledBitmap(imageView.getWidth(), imageView.getHeight()));
		}

		/**
		 * Decodes in two passes: the first reads only the bounds, and the second decodes with an
		 * integer sample size picked so neither side drops below the target. Example: a 4000x3000
		 * photo for a 1000x500 view gives min(4, 6) = 4, about 1000x750. If either target side is
		 * 0, as before layout, the factor is 1.
		 */
		private Bitmap getScaledBitmap(int targetW, int targetH)
		{
			// Get the dimensions of the bitmap
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			// Determine how much to scale down the image
			int scaleFactor = (targetW > 0 && targetH > 0) ? Math.min(photoW / targetW, photoH / targetH) : 1;

			// Decode the image file into a Bitmap
			// sized to fill the view
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
			return bitmap;
		}

		/**
		 * Does nothing for gallery results, which carry no temporary file; call it only after
		 * decoding, since imagePath names this file for camera results.
		 */
		public void cleanUp()
		{
			if (mTemporaryFile != null)
				mTemporaryFile.delete();
		}
	}

	public interface Callbacks
	{
		public void onPictureTaken(PictureTakerResult result);

		public void onPictureTakerCancelled();
	}

	private final Context mContext;
	private final MFFragment mFragment;
	private final Callbacks mListener;

	/**
	 * Request codes that let onActivityResult tell its own results from the fragment's other
	 * requests.
	 */
	private static final int REQUEST_TAKE_PICTURE_WITH_CAMERA = 0x8888;
	private static final int REQUEST_CHOOSE_IMAGE_FROM_GALLERY = 0x8889;

	/**
	 * Bundle key for the absolute path of the pending camera file.
	 */
	private static final String STATE_TEMPORARY_CAMERA_FILE = "picture_taker_temporary_camera_file";

	/**
	 * State of the camera request in flight: set in start, read and cleared in onActivityResult.
	 */
	private Uri mCurrentImageUri = null;
	private File mCurrentTemporaryCameraFile = null;

	public PictureTaker(MFFragment fragment, Callbacks listener)
	{
		mFragment = fragment;
		mContext = mFragment.getActivity();
		mListener = listener;
	}

	public void start(CharSequence dialogTitle)
	{
		final int[] itemsRes = { R.string.picture_taker_dialog_take_new, R.string.picture_taker_dialog_choose_from_gallery };
		CharSequence[] items = new CharSequence[itemsRes.length];
		for (int i = 0; i < items.length; i++)
			items[i] = mContext.getString(itemsRes[i]);

		CharSequence sequence = (dialogTitle == null) ? mContext.getString(R.string.picture_taker_dialog_title) : dialogTitle;

		MFDialog.showSingleChoiceDialog(mContext, sequence, items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				// The clicked position is mapped back to its resource id, so the branch is chosen
				// by id.
				if (itemsRes[item] == R.string.picture_taker_dialog_take_new)
				{
					PackageManager packageManager = mContext.getPackageManager();

					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					List<ResolveInfo> list = packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

					if (list.size() == 0)
					{
						toast(mContext.getString(R.string.picture_taker_no_camera_apps_installed));
						return;
					}

					try
					{
						// createTempFile reserves a unique name by making an empty file, which is
						// deleted at once, leaving only the path for the camera app to write to.
						mCurrentTemporaryCameraFile = createTemporaryFile(String.format("camera_%d", new Date().getTime()), ".jpg");
						mCurrentTemporaryCameraFile.delete();
					}
					catch (IOException e)
					{
						WelteNexApplication.LogError(e, "Cannot create temporary file to take picture!");

						toast(mContext.getString(R.string.picture_taker_unknown_error));
						return;
					}

					// The camera app writes the picture to this Uri through EXTRA_OUTPUT.
					mCurrentImageUri = Uri.fromFile(mCurrentTemporaryCameraFile);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentImageUri);

					mFragment.startActivityForResult(takePictureIntent, REQUEST_TAKE_PICTURE_WITH_CAMERA);
				}
				else if (itemsRes[item] == R.string.picture_taker_dialog_choose_from_gallery)
				{
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.setType("image/*");

					mFragment.startActivityForResult(i, REQUEST_CHOOSE_IMAGE_FROM_GALLERY);
				}
			}
		});
	}

	/**
	 * Only the path is saved; onRestoreInstanceState rebuilds the Uri from it.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		if (mCurrentTemporaryCameraFile != null)
			outState.putString(STATE_TEMPORARY_CAMERA_FILE, mCurrentTemporaryCameraFile.getAbsolutePath());
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_TEMPORARY_CAMERA_FILE))
		{
			mCurrentTemporaryCameraFile = new File(savedInstanceState.getString(STATE_TEMPORARY_CAMERA_FILE));
			mCurrentImageUri = Uri.fromFile(mCurrentTemporaryCameraFile);
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		WelteNexApplication.LogDebug("Request: %d, result: %d, data: %s, extras: %s", requestCode, resultCode, data,
				data != null && data.getExtras() != null ? data.getExtras().toString() : null);

		if (requestCode != REQUEST_TAKE_PICTURE_WITH_CAMERA && requestCode != REQUEST_CHOOSE_IMAGE_FROM_GALLERY)
		{
			// Codes not issued here are left for the fragment's own handling.
			return false;
		}

		// else it is for us

		final Uri imageUri = mCurrentImageUri;
		final File temporaryFile = mCurrentTemporaryCameraFile;

		// Cleared before the result code is checked, so each launch is used up by exactly one
		// result, whatever that result is.
		mCurrentImageUri = null;
		mCurrentTemporaryCameraFile = null;

		// Non-OK results stop here and still count as handled; only RESULT_CANCELED is reported to
		// the listener.
		if (resultCode != Activity.RESULT_OK)
		{
			if (resultCode == Activity.RESULT_CANCELED)
				mListener.onPictureTakerCancelled();
			return true;
		}

		PictureTakerResult result = null;

		if (requestCode == REQUEST_TAKE_PICTURE_WITH_CAMERA)
		{
			result = new PictureTakerResult(imageUri, temporaryFile.getAbsolutePath(), temporaryFile);
		}
		else if (requestCode == REQUEST_CHOOSE_IMAGE_FROM_GALLERY)
		{
			// The picked content Uri is turned into a file path through the DATA column. If the
			// cursor has no row, no result is built and the listener is not called.
			Cursor c = mContext.getContentResolver().query(data.getData(), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (c.moveToNext())
			{
				String imagePath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));

				result = new PictureTakerResult(data.getData(), imagePath, null);
			}
			c.close();
		}

		if (result != null)
			mListener.onPictureTaken(result);
		return true;
	}

	private void toast(String message, Object... args)
	{
		Toast.makeText(mContext, String.format(message, args), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Makes ".temp" under the external storage root if it is missing, then a uniquely named file
	 * in it, with createTempFile adding characters between part and ext. If the file cannot be
	 * made, the IOException reaches start, which logs it and shows an error toast.
	 */
	private File createTemporaryFile(String part, String ext) throws IOException
	{
		File tempDir = Environment.getExternalStorageDirectory();
		tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
		if (!tempDir.exists())
		{
			tempDir.mkdir();
		}
		return File.createTempFile(part, ext, tempDir);
	}
}
