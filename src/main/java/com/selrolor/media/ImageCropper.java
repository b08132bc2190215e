/*
 * Shows a crop screen for a bitmap and returns the result through a caller's callback. cropImage
 * stores the bitmap, layout, options and callback in static fields and starts this activity, and
 * onCreate reads them back, since none of them travel in the Intent. Crop or Cancel reports to the
 * callback and then resets the statics. The back key reports a cancel but leaves them set.
 */
package com.selrolor.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.selrolor.common.R;

public class ImageCropper extends SherlockActivity implements View.OnClickListener {

	/**
	 * Read in onCreate, so set it before cropImage starts the activity. The fullscreen flag is
	 * applied before setContentView.
	 */
	public static boolean START_IN_FULLSCREEN = false;

	private static CropImageCallback currentCallback = null;
	private static int currentLayoutRes = -1;
	private static CropOptions currentOptions = null;
	private static Bitmap currentBitmap = null;

	public static class CropOptions {
		public int aspectX = 1;
		public int aspectY = 1;
	}

	public interface CropImageCallback {
		void imageCropped(Bitmap bitmap);

		void userCancelled();
	}

	private FrameLayout cropFrame;

	private Button btnOK;
	private Button btnCancel;

	private ImageCropperView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// if the crop request is not valid, finish this activity immediately
		if (currentBitmap == null || currentCallback == null || currentLayoutRes == -1 || currentOptions == null) {
			finish();
		} else {
			if (START_IN_FULLSCREEN) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			getSupportActionBar().setTitle(R.string.image_cropper_title);

			// The layout must contain cropFrame, btnOK and btnCancel. initializeViews looks them
			// up by these ids and adds a new ImageCropperView, built from the stored bitmap and
			// options, to cropFrame.
			setContentView(currentLayoutRes);
			initializeViews();
		}
	}

	private void initializeViews() {
		cropFrame = (FrameLayout) findViewById(R.id.cropFrame);

		btnOK = (Button) findViewById(R.id.btnOK);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		btnOK.setText(R.string.image_cropper_crop_image);
		btnCancel.setText(R.string.image_cropper_cancel);

		cropView = new ImageCropperView(this, currentBitmap, currentOptions);

		cropFrame.addView(cropView);
	}

	@Override
	public void onClick(View v) {
		if (v == btnOK) {
			// The callback has to run before clearStatics, which sets it to null.
			if (currentCallback != null) {
				currentCallback.imageCropped(cropView.getCroppedImage());
			}

			clearStatics();
			finish();
		} else if (v == btnCancel) {
			if (currentCallback != null) {
				currentCallback.userCancelled();
			}

			clearStatics();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (currentCallback != null) {
			currentCallback.userCancelled();
		}
	}

	private void clearStatics() {
		currentBitmap = null;
		currentCallback = null;
		currentLayoutRes = -1;
		currentOptions = null;
	}

	public static void cropImage(Activity currentActivity, Bitmap bitmap, int layoutRes, CropOptions options, CropImageCallback callback) {
		// A null options argument gives the default 1:1 aspect ratio.
		if (options == null) {
			options = new CropOptions();
		}

		Intent i = new Intent(currentActivity, ImageCropper.class);

		// These must be set before startActivity, because onCreate finishes at once if any of them
		// is null or the layout is -1.
		currentBitmap = bitmap;
		currentLayoutRes = layoutRes;
		currentOptions = options;
		currentCallback = callback;

		currentActivity.startActivity(i);
	}
}
