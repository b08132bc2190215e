/*
 * Shows a bitmap letterboxed inside the view with a crop rectangle of fixed aspect ratio over it,
 * lets the user move that rectangle with one finger or resize it with two, and cuts the selected
 * region out of the bitmap. The crop is stored in bitmap pixels (imageCropArea) and is mapped into
 * view pixels (viewCropArea) whenever the layout or the crop changes, so drawing and touch
 * handling work in view coordinates while the crop result never depends on screen size. init must
 * run before the first layout, because sizeChanged maps an imageCropArea that must already exist.
 */
package com.selrolor.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("ViewConstructor")
public class ImageCropperView extends View {

	/**
	 * Read once in init, so a new value affects only views constructed after the change.
	 */
	public static int CropFrameColor = Color.RED;

	private Bitmap bitmap;

	/**
	 * View bounds; null until the first onSizeChanged, which onDraw relies on to skip drawing
	 * before layout.
	 */
	private Rect mainArea = null;
	/**
	 * The part of the view where the bitmap is drawn, fitted to keep the bitmap's aspect ratio and
	 * centred.
	 */
	private Rect imageArea = null;
	/**
	 * Crop in bitmap pixel coordinates; this is the rectangle getCroppedImage cuts out.
	 */
	private Rect imageCropArea = null;
	private Rect viewCropArea = null;
	/**
	 * Four dimmed strips that together cover imageArea minus viewCropArea, rebuilt by
	 * refreshCropArea.
	 */
	private Rect[] outsideViewCropAreas = new Rect[4];

	private Paint paintNotSelectedForCrop;
	private Paint paint;

	private float imageAspectRatio;
	private float cropAspectRatio;

	private final ImageCropper.CropOptions options;

	private enum TouchState {
		None, Drag, Pinch
	};

	private TouchState touchState = TouchState.None;

	/**
	 * Reused output point for drag moves, so each MOVE event does not allocate one.
	 */
	private Point croppedImageCenter = new Point();

	// finger x and y coordinates
	private int x1, x2, y1, y2;

	// crop rect corners
	private int top, bottom;
	/**
	 * Crop edges in view pixels, written only by pinch moves before they are converted into
	 * imageCropArea.
	 */
	private int left, right;
	// center of the x and y coordinate of the two fingers
	private int center;
	// a pinched crop rect's half length
	private int halfLen;

	public ImageCropperView(Context context, Bitmap bitmap, ImageCropper.CropOptions options) {
		super(context);
		this.bitmap = bitmap;
		this.options = options;

		init();
	}

	private void init() {
		setInitialCroppingArea();

		paintNotSelectedForCrop = new Paint();
		paintNotSelectedForCrop.setARGB(96, 0, 0, 0);

		paint = new Paint();
		paint.setColor(CropFrameColor);
		paint.setStyle(Paint.Style.STROKE);
	}

	private void setInitialCroppingArea() {
		// The largest centred crop of the requested ratio that fits the bitmap: for a 400x300
		// bitmap and a 1:1 ratio, 1.0 < 1.333, so the width becomes 300*1 = 300 and the rect is
		// (50, 0, 350, 300).
		cropAspectRatio = (float) options.aspectX / (float) options.aspectY;
		imageAspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

		int cropWidth = bitmap.getWidth();
		int cropHeight = bitmap.getHeight();

		if (cropAspectRatio > imageAspectRatio) {
			// the crop is wider than the image - the width is limiting the
			// crop, the height is derived from it
			cropHeight = (int) (bitmap.getWidth() / cropAspectRatio);
		} else if (cropAspectRatio < imageAspectRatio) {
			// the crop is taller than the image - the height is limiting the
			// crop, the width is derived from it
			cropWidth = (int) (bitmap.getHeight() * cropAspectRatio);
		}

		imageCropArea = new Rect((bitmap.getWidth() - cropWidth) / 2, (bitmap.getHeight() - cropHeight) / 2,
				(bitmap.getWidth() + cropWidth) / 2, (bitmap.getHeight() + cropHeight) / 2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		sizeChanged();
	}

	public void rotate(boolean clockwise) {
		Matrix matrix = new Matrix();
		// A 90 or 270 degree turn swaps the bitmap's width and height, so the aspect ratio, the
		// crop and the layout are all rebuilt below, and any earlier crop is discarded.
		matrix.postRotate((clockwise ? 90 : 270));
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
				.getHeight(), matrix, true);

		imageAspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

		setInitialCroppingArea();

		sizeChanged();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mainArea != null) {
			canvas.drawBitmap(bitmap, null, imageArea, null);
			for (int i = 0; i < outsideViewCropAreas.length; i++) {
				canvas.drawRect(outsideViewCropAreas[i], paintNotSelectedForCrop);
			}
			canvas.drawRect(viewCropArea, paint);
		}
	}

	/**
	 * Fits the bitmap into the view: with a 1000x500 view (ratio 2) and a 400x300 bitmap (ratio
	 * 1.333), the height limits it, so the width becomes 500*1.333 = 666 and imageArea is (167, 0,
	 * 833, 500).
	 */
	private void sizeChanged() {
		mainArea = new Rect(0, 0, getWidth(), getHeight());

		float viewAspectRatio = (float) mainArea.width() / (float) mainArea.height();

		int imageWidth = mainArea.width();
		int imageHeight = mainArea.height();

		if (imageAspectRatio > viewAspectRatio) {
			// the image is wider than the view - the width is limiting the
			// imageArea, the height is derived from it
			imageHeight = (int) (imageWidth / imageAspectRatio);
		} else if (imageAspectRatio < viewAspectRatio) {
			// the image is taller than the view - the height is limiting the
			// imageArea, the width is derived from it
			imageWidth = (int) (imageHeight * imageAspectRatio);
		}

		imageArea = new Rect(mainArea.centerX() - imageWidth / 2, mainArea.centerY()
				- imageHeight / 2, mainArea.centerX() + imageWidth / 2,
				mainArea.centerY() + imageHeight / 2);

		refreshCropArea();

		invalidate();
	}

	private void refreshCropArea() {
		if (imageCropArea != null) {

			Point upperLeftViewCropPoint = new Point();
			Point lowerRightViewCropPoint = new Point();

			imagePointToViewPoint(new Point(imageCropArea.left, imageCropArea.top),
					upperLeftViewCropPoint);

			imagePointToViewPoint(new Point(imageCropArea.right, imageCropArea.bottom),
					lowerRightViewCropPoint);

			viewCropArea = new Rect(upperLeftViewCropPoint.x,
					upperLeftViewCropPoint.y, lowerRightViewCropPoint.x,
					lowerRightViewCropPoint.y);

			// The strips form a pinwheel (top-left, left, right, bottom-right) so no two overlap;
			// an overlap would be drawn twice with the translucent paint and look darker.
			outsideViewCropAreas[0] = new Rect(imageArea.left, imageArea.top,
					viewCropArea.right, viewCropArea.top);

			outsideViewCropAreas[1] = new Rect(imageArea.left, viewCropArea.top,
					viewCropArea.left, imageArea.bottom);

			outsideViewCropAreas[2] = new Rect(viewCropArea.right, imageArea.top,
					imageArea.right, viewCropArea.bottom);

			outsideViewCropAreas[3] = new Rect(viewCropArea.left, viewCropArea.bottom,
					imageArea.right, imageArea.bottom);

			invalidate();
		}
	}

	private void imagePointToViewPoint(Point imagePoint, Point outPoint) {
		// Multiplies before dividing so integer division loses less precision: with imageArea
		// (167, 0, 833, 500) and a 400-pixel-wide bitmap, x = 50 maps to 167 + 50*666/400 = 250.
		outPoint.x = imageArea.left + imagePoint.x * imageArea.width()
				/ bitmap.getWidth();

		outPoint.y = imageArea.top + imagePoint.y * imageArea.height()
				/ bitmap.getHeight();
	}

	/**
	 * Inverse of imagePointToViewPoint; points outside imageArea give coordinates outside the
	 * bitmap, so callers clamp before or after.
	 */
	private void viewPointToImagePoint(Point viewPoint, Point outPoint) {
		outPoint.x = ((viewPoint.x - imageArea.left) * bitmap.getWidth())
				/ imageArea.width();

		outPoint.y = ((viewPoint.y - imageArea.top) * bitmap.getHeight())
				/ imageArea.height();
	}

	private void setCenterOfCroppedImage(Point imagePoint) {
		Point newCenterPoint = new Point(imagePoint);
		int cropWidth = imageCropArea.width();
		int cropHeight = imageCropArea.height();

		// Clamps the centre so the crop stays inside the bitmap; at the right or bottom edge the
		// centre is set from the crop's current edge, so the crop stays where it was on that axis
		// instead of following the finger.
		if (newCenterPoint.x - cropWidth / 2 < 0) {
			newCenterPoint.x = cropWidth / 2;
		}

		if (newCenterPoint.y - cropHeight / 2 < 0) {
			newCenterPoint.y = cropHeight / 2;
		}

		if (newCenterPoint.x + cropWidth / 2 > bitmap.getWidth()) {
			newCenterPoint.x = imageCropArea.right - cropWidth / 2;
		}

		if (newCenterPoint.y + cropHeight / 2 > bitmap.getHeight()) {
			newCenterPoint.y = imageCropArea.bottom - cropHeight / 2;
		}

		imageCropArea.left = newCenterPoint.x - cropWidth / 2;
		imageCropArea.top = newCenterPoint.y - cropHeight / 2;
		imageCropArea.right = newCenterPoint.x + cropWidth / 2;
		imageCropArea.bottom = newCenterPoint.y + cropHeight / 2;

		refreshCropArea();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean findEdgesForVertical;
		// Masking removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match for any finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchState = TouchState.Drag;
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			touchState = TouchState.None;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Requiring more than 10 pixels between the fingers avoids starting a pinch from two
			// nearly coincident points, which would collapse the crop.
			if (event.getPointerCount() == 2
					&& spaceBetweenTwoFingers(event) > 10f) {
				touchState = TouchState.Pinch;
			} else {
				touchState = TouchState.None;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// In a drag the finger position becomes the new crop centre in bitmap coordinates; the
			// size does not change.
			if (touchState == TouchState.Drag) {
				viewPointToImagePoint(new Point((int) event.getX(), (int) event.getY()),
						croppedImageCenter);

				setCenterOfCroppedImage(croppedImageCenter);
			} else if (touchState == TouchState.Pinch) {
				// grab the x and y position of the two fingers on the imageArea
				x1 = Math.max(imageArea.left, Math.min(imageArea.right, (int) event.getX(0)));
				y1 = Math.max(imageArea.top, Math.min(imageArea.bottom, (int) event.getY(0)));
				x2 = Math.max(imageArea.left, Math.min(imageArea.right, (int) event.getX(1)));
				y2 = Math.max(imageArea.top, Math.min(imageArea.bottom, (int) event.getY(1)));

				
				findEdgesForVertical = false;

				if (x1 == x2) {
					findEdgesForVertical = true;
				} else {
					float fingerLinearFactorUsed = Math.abs((float)((y1 - y2) / (x1 - x2)));
					
					if (fingerLinearFactorUsed >= cropAspectRatio) {
						findEdgesForVertical = true;
					}
				}

				// The finger spread on one axis fixes that axis, and the other axis comes from the
				// ratio: fingers at y = 100 and 300 around x = 400 with ratio 1 give halfLen 100,
				// so left = 300 and right = 500.
				if (findEdgesForVertical) {
					// scale to crop aspect ratio vertically

					// top and bottom edges are grabbed from finger y
					// positions
					top = Math.min(y1, y2);
					bottom = Math.max(y1, y2);

					// center is calculated with finger x positions
					center = x2 + (x1 - x2) / 2;

					// halfLength is calculated from height and cropAR
					halfLen = (int) ((float) (bottom - top) * cropAspectRatio) / 2;

					left = center - halfLen;
					right = center + halfLen;

					// If the derived width overflows the image, it is cut to the edge and the
					// height shrinks to match; with ratio 1, a 20-pixel overflow on the left moves
					// top down by 10 and bottom up by 10, so the crop keeps roughly its ratio.
					if (left < imageArea.left || right > imageArea.right) {
						int horizontalSpaceToBackUp = 0;
						if (left < imageArea.left) {
							horizontalSpaceToBackUp += imageArea.left - left;
							left = imageArea.left;
						}

						if (right > imageArea.right) {
							horizontalSpaceToBackUp += right - imageArea.right;
							right = imageArea.right;
						}

						int halfVerticalSpaceToBackUp = 
								(int)(((float)horizontalSpaceToBackUp / cropAspectRatio) / 2f);
						
						top += halfVerticalSpaceToBackUp;
						bottom -= halfVerticalSpaceToBackUp;
					}
				} else {
					left = Math.min(x1, x2);
					right = Math.max(x1, x2);

					// center is calculated with finger y positions
					center = y2 + (y1 - y2) / 2;

					// halfLength is calculated from width and cropAR
					halfLen = (int) ((float) (right - left) / cropAspectRatio) / 2;

					top = center - halfLen;
					bottom = center + halfLen;

					// Same correction for the other axis: a vertical overflow is cut and the width
					// shrinks by the overflow times the ratio, split evenly between left and
					// right.
					if (top < imageArea.top || bottom > imageArea.bottom) {
						int verticalSpaceToBackUp = 0;
						if (top < imageArea.top) {
							verticalSpaceToBackUp += imageArea.top - top;
							top = imageArea.top;
						}

						if (bottom > imageArea.bottom) {
							verticalSpaceToBackUp += bottom - imageArea.bottom;
							bottom = imageArea.bottom;
						}

						int halfHorizontalSpaceToBackUp = 
								(int)(((float)verticalSpaceToBackUp * cropAspectRatio) / 2f);
						
						left += halfHorizontalSpaceToBackUp;
						right -= halfHorizontalSpaceToBackUp;
					}
				}

				// convert screen x y points to image cropImage x y points
				Point ul = new Point();
				Point lr = new Point();
				viewPointToImagePoint(new Point(left, top), ul);
				viewPointToImagePoint(new Point(right, bottom), lr);

				imageCropArea.left = ul.x;
				imageCropArea.top = ul.y;
				imageCropArea.right = lr.x;
				imageCropArea.bottom = lr.y;

				refreshCropArea();
			}
			break;
		}

		// Consuming every event is what makes the view receive the MOVE and UP events that follow
		// a DOWN.
		return true;
	}

	private static float spaceBetweenTwoFingers(MotionEvent event) {
		if (event.getPointerCount() != 2) {
			return 0f;
		}

		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * The result is cut from imageCropArea in bitmap pixels, taken from the current bitmap, which
	 * is the rotated one after rotate.
	 */
	public Bitmap getCroppedImage() {

		Point viewUpperLeft = new Point(left, top);
		Point viewLowerRight = new Point(right, bottom);
		Point imageUpperLeft = new Point();
		Point imageLowerRight = new Point();
		
		viewPointToImagePoint(viewUpperLeft, imageUpperLeft);
		viewPointToImagePoint(viewLowerRight, imageLowerRight);
		
		return Bitmap.createBitmap(bitmap, imageCropArea.left, imageCropArea.top,
				imageCropArea.width(), imageCropArea.height());
	}
}
