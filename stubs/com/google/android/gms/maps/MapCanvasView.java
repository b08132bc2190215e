/*
 * Part of the Google Maps stand-in (com.google.android.gms.maps), which no package registry serves:
 * the view of a SupportMapFragment. It draws the GoogleMap's circles, lines and markers on a plain
 * background (there are no map tiles), turns a tap into OnMapClickListener.onMapClick and lets the user
 * drag draggable markers.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class MapCanvasView extends View {

	private static final int BACKGROUND_COLOR = 0xffe5e3df;
	private static final float PIN_RADIUS_DP = 8;
	private static final float MARKER_TOUCH_RADIUS_DP = 24;

	private final GoogleMap mMap;
	private final float mDensity;
	private final int mTouchSlop;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SparseArray<Bitmap> mIcons = new SparseArray<Bitmap>();
	private boolean mReportedFirstLayout;

	private float mDownX, mDownY;
	private boolean mMovedTooFar;
	private Marker mDraggedMarker;

	MapCanvasView(Context context, GoogleMap map) {
		super(context);
		mMap = map;
		mDensity = context.getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mMap.attachView(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		mMap.detachView(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!mReportedFirstLayout && right > left && bottom > top) {
			// the map is "loaded" once it has a size: report the initial camera
			mReportedFirstLayout = true;
			mMap.reportCameraChange();
		}
	}

	//===== projection =====

	private float screenX(LatLng point, CameraPosition camera) {
		double world = Mercator.worldSize(camera.zoom, mDensity);
		return (float) ((Mercator.x(point) - Mercator.x(camera.target)) * world + getWidth() / 2.0);
	}

	private float screenY(LatLng point, CameraPosition camera) {
		double world = Mercator.worldSize(camera.zoom, mDensity);
		return (float) ((Mercator.y(point) - Mercator.y(camera.target)) * world + getHeight() / 2.0);
	}

	private LatLng fromScreen(float x, float y) {
		CameraPosition camera = mMap.getCameraPosition();
		double world = Mercator.worldSize(camera.zoom, mDensity);
		double worldX = Mercator.x(camera.target) + (x - getWidth() / 2.0) / world;
		double worldY = Mercator.y(camera.target) + (y - getHeight() / 2.0) / world;
		return Mercator.latLng(worldX, worldY);
	}

	//===== drawing =====

	@Override
	protected void onDraw(Canvas canvas) {
		CameraPosition camera = mMap.getCameraPosition();
		canvas.drawColor(BACKGROUND_COLOR);

		for (Circle circle : mMap.circles()) {
			float cx = screenX(circle.getCenter(), camera);
			float cy = screenY(circle.getCenter(), camera);
			float radius = (float) (circle.getRadius()
					* Mercator.pixelsPerMeter(circle.getCenter().latitude, camera.zoom, mDensity));
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(circle.getFillColor());
			canvas.drawCircle(cx, cy, radius, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(circle.getStrokeWidth());
			mPaint.setColor(circle.getStrokeColor());
			canvas.drawCircle(cx, cy, radius, mPaint);
		}

		List<Polyline> polylines = new ArrayList<Polyline>(mMap.polylines());
		Collections.sort(polylines, new Comparator<Polyline>() {
			@Override
			public int compare(Polyline a, Polyline b) {
				return Float.compare(a.getZIndex(), b.getZIndex());
			}
		});
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		for (Polyline polyline : polylines) {
			List<LatLng> points = polyline.getPoints();
			if (points.size() < 2) {
				continue;
			}
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				float x = screenX(points.get(i), camera);
				float y = screenY(points.get(i), camera);
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			mPaint.setColor(polyline.getColor());
			mPaint.setStrokeWidth(polyline.getWidth());
			canvas.drawPath(path, mPaint);
		}

		mPaint.setStyle(Paint.Style.FILL);
		for (Marker marker : mMap.markers()) {
			if (!marker.isVisible()) {
				continue;
			}
			float x = screenX(marker.getPosition(), camera);
			float y = screenY(marker.getPosition(), camera);
			Bitmap icon = icon(marker.getIcon().getResourceId());
			if (icon != null) {
				// anchored at the middle of its bottom edge
				canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), mPaint);
			} else {
				float radius = PIN_RADIUS_DP * mDensity;
				mPaint.setColor(Color.HSVToColor(new float[] { marker.getIcon().getHue(), 1f, 1f }));
				canvas.drawCircle(x, y - radius, radius, mPaint);
			}
		}
	}

	private Bitmap icon(int resourceId) {
		if (resourceId == 0) {
			return null;
		}
		Bitmap icon = mIcons.get(resourceId);
		if (icon == null) {
			icon = BitmapFactory.decodeResource(getResources(), resourceId);
			mIcons.put(resourceId, icon);
		}
		return icon;
	}

	//===== touch =====

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				mMovedTooFar = false;
				mDraggedMarker = draggableMarkerAt(mDownX, mDownY);
				if (mDraggedMarker != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
					mMap.markerDragStarted(mDraggedMarker);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
					mMovedTooFar = true;
				}
				if (mDraggedMarker != null) {
					mDraggedMarker.setPosition(fromScreen(event.getX(), event.getY()));
					mMap.markerDragged(mDraggedMarker);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (mDraggedMarker != null) {
					Marker marker = mDraggedMarker;
					mDraggedMarker = null;
					mMap.markerDragEnded(marker);
				} else if (!mMovedTooFar) {
					mMap.clicked(fromScreen(event.getX(), event.getY()));
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (mDraggedMarker != null) {
					Marker marker = mDraggedMarker;
					mDraggedMarker = null;
					mMap.markerDragEnded(marker);
				}
				return true;
			default:
				return true;
		}
	}

	/** The top-most visible, draggable marker near (x, y), or null. */
	private Marker draggableMarkerAt(float x, float y) {
		CameraPosition camera = mMap.getCameraPosition();
		float reach = MARKER_TOUCH_RADIUS_DP * mDensity;
		List<Marker> markers = mMap.markers();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (!marker.isVisible() || !marker.isDraggable()) {
				continue;
			}
			float mx = screenX(marker.getPosition(), camera);
			// markers are drawn above their point: aim at the middle of the image
			float my = screenY(marker.getPosition(), camera) - reach;
			if (Math.hypot(x - mx, y - my) <= reach * 1.5) {
				return marker;
			}
		}
		return null;
	}
}
