/*
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), which no package registry serves:
 * keeps the markers, lines and circles added to it and the camera position, draws them in its
 * SupportMapFragment's view (without map tiles) and reports taps, marker drags and camera changes.
 * As with the real map, camera changes (including the first one, once the view has its size) reach the
 * OnCameraChangeListener later on the main thread.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjectHost;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final List<Circle> mCircles = new ArrayList<Circle>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
	private boolean mMyLocationEnabled;
	private OnCameraChangeListener mCameraChangeListener;
	private OnMapClickListener mMapClickListener;
	private OnMarkerDragListener mMarkerDragListener;
	private MapCanvasView mView;

	private final MapObjectHost mHost = new MapObjectHost() {
		@Override
		public void onMapObjectChanged() {
			redraw();
		}

		@Override
		public void onMapObjectRemoved(Object mapObject) {
			mMarkers.remove(mapObject);
			mPolylines.remove(mapObject);
			redraw();
		}
	};

	GoogleMap(Context context) {
		mContext = context;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mHost);
		mMarkers.add(marker);
		redraw();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, mHost);
		mPolylines.add(polyline);
		redraw();
		return polyline;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		mCircles.add(circle);
		redraw();
		return circle;
	}

	/** Moves the camera at once; the listener hears of it later on the main thread. */
	public void moveCamera(CameraUpdate update) {
		int width = mView != null ? mView.getWidth() : 0;
		int height = mView != null ? mView.getHeight() : 0;
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		if (width <= 0 || height <= 0) {
			// not laid out yet: assume the map fills the screen
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		mCamera = update.apply(width, height, metrics.density);
		redraw();
		reportCameraChange();
	}

	/** The stand-in does not animate: the same as moveCamera. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	/** Whether the user's location may be shown; the stand-in has no location to show. */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mMarkerDragListener = listener;
	}

	//===== for MapCanvasView =====

	void attachView(MapCanvasView view) {
		mView = view;
	}

	void detachView(MapCanvasView view) {
		if (mView == view) {
			mView = null;
		}
	}

	List<Marker> markers() {
		return mMarkers;
	}

	List<Polyline> polylines() {
		return mPolylines;
	}

	List<Circle> circles() {
		return mCircles;
	}

	void reportCameraChange() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCameraChangeListener != null) {
					mCameraChangeListener.onCameraChange(mCamera);
				}
			}
		});
	}

	void clicked(LatLng point) {
		if (mMapClickListener != null) {
			mMapClickListener.onMapClick(point);
		}
	}

	void markerDragStarted(Marker marker) {
		if (mMarkerDragListener != null) {
			mMarkerDragListener.onMarkerDragStart(marker);
		}
	}

	void markerDragged(Marker marker) {
		if (mMarkerDragListener != null) {
			mMarkerDragListener.onMarkerDrag(marker);
		}
	}

	void markerDragEnded(Marker marker) {
		if (mMarkerDragListener != null) {
			mMarkerDragListener.onMarkerDragEnd(marker);
		}
	}

	private void redraw() {
		if (mView != null) {
			mView.invalidate();
		}
	}
}
