/*
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), which no package registry serves:
 * keeps the markers, lines and circles added to it, the camera position and the listeners set on it.
 * Nothing is drawn (its SupportMapFragment's view is blank), so there are no map clicks or marker drags.
 * As with the real map, camera changes (including the first one, once the fragment's activity is
 * created) reach the OnCameraChangeListener later on the main thread.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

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

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final List<Circle> mCircles = new ArrayList<Circle>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
	private boolean mMyLocationEnabled;
	private OnCameraChangeListener mCameraChangeListener;
	private OnMapClickListener mMapClickListener;
	private OnMarkerDragListener mMarkerDragListener;

	private final MapObjectHost mHost = new MapObjectHost() {
		@Override
		public void onMapObjectRemoved(Object mapObject) {
			mMarkers.remove(mapObject);
		}
	};

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mHost);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		mCircles.add(circle);
		return circle;
	}

	/** Moves the camera at once; the listener hears of it later on the main thread. */
	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera);
		reportCameraChange();
	}

	/** The stand-in does not animate: the same as moveCamera. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** Whether the user's location may be shown; the stand-in has no location to show. */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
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

	/** Tells the OnCameraChangeListener set by then of the current camera, later on the main thread. */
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
}
