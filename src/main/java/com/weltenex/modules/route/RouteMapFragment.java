/*
 * Lets the user view a route on a map and, when editable, build it by tapping: each tap appends a
 * point, dragging a marker replaces that point, and popPoint removes the last one. The ordered
 * points live in mPoints, and the polyline always mirrors that list. One flag marker shows the
 * first point, another flag shows the last, and plain markers in mMarkers stand for the points in
 * between. The host activity must implement Callbacks: mapReady fires once after the first camera
 * change, and routeChanged fires after edits. Map objects exist only after onActivityCreated, and
 * only when the maps initializer succeeded.
 */
package com.weltenex.modules.route;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.tools.MapTools;
import com.selrolor.ui.UITools;

import java.util.ArrayList;
import java.util.List;

public class RouteMapFragment extends SupportMapFragment
                              implements GoogleMap.OnMarkerDragListener
                                        ,GoogleMap.OnMapClickListener {

    /**
     * Key read from ApplicationConfiguration; any value stored under it must be a LatLngBounds,
     * because getDefaultLatLngBounds casts it without checking.
     */
    public static final String CONFIG_INITIAL_LATLNG_BOUNDS = "route.mapfragment.initial_latlng_bounds";
    private static final int STANDARD_ZOOM_FACTOR = 15;
    private static final int CAMERA_INITIAL_PADDING_DP = 20;
    /**
     * Padding for camera fits in setPoints, 20 + 30 = 50 dp, which is converted to pixels where it
     * is used.
     */
    private static final int CAMERA_AUTO_MOVE_PADDING_DP = CAMERA_INITIAL_PADDING_DP + 30;
    private static final int LINE_WIDTH_DP = 4;
    private static final int COLOR_LINE = 0xff3c3c3c;
    private static final int ROUTE_Z_INDEX = 500;
    private GoogleMap mMap;
    /**
     * Set when MapsInitializer throws; while true, the options, map, line and markers are never
     * created and stay null.
     */
    private boolean mGooglePlayServicesNotAvailable = false;

    public interface Callbacks {
        void routeChanged();
        void mapReady();
    }

    private MarkerOptions mPointMarkerOptions;
    private MarkerOptions mStartMarkerOptions;
    private MarkerOptions mEndMarkerOptions;
    private PolylineOptions mLineOptions;

    private Polyline mLine;
    private Marker mStartMarker, mEndMarker;

    private Callbacks mListener;
    private boolean mEditable = false;
    private LocationManager mLocationManager;
    private float mLineWidth;

    /**
     * Route points in order; mMarkers keeps one marker per point strictly between the first and
     * the last, so mMarkers.get(i) sits at mPoints.get(i + 1).
     */
    private List<LatLng> mPoints = new ArrayList<LatLng>();
    private List<Marker> mMarkers = new ArrayList<Marker>();

    /**
     * Uses the configured initial bounds when present, otherwise a fixed box built from two corner
     * points.
     */
    private static LatLngBounds getDefaultLatLngBounds() {
        Object o = ApplicationConfiguration.get(
                CONFIG_INITIAL_LATLNG_BOUNDS,
                null
        );
        if (o != null) {
            return (LatLngBounds)o;
        }
        else {
            return new LatLngBounds.Builder()
                    .include(new LatLng(57.780376, 8.074951))
                    .include(new LatLng(54.527457, 15.260010))
                    .build();
        }
    }

    public RouteMapFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement Callbacks.
        mListener = (Callbacks) activity;  // Callback if route points have been changed because of marker drag or click.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Load provider if needed. Some devices do not have Google Play installed, hence the try-catch.
            MapsInitializer.initialize(getActivity());
        }
        catch (Exception e) {
            mGooglePlayServicesNotAvailable = true;
        }

        mLineWidth = UITools.DpToPixelsScreenSize(getActivity(), LINE_WIDTH_DP);

        // Init options structures for drawing in map
        if (!mGooglePlayServicesNotAvailable) {
            mStartMarkerOptions = new MarkerOptions()
                    .title(getString(R.string.route_start_point_title))
                    .snippet(getString(R.string.route_start_point_snippet))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_flag));
            mEndMarkerOptions = new MarkerOptions()
                    .title(getString(R.string.route_end_point_title))
                    .snippet(getString(R.string.route_end_point_snippet))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_flag));
            mPointMarkerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
            mLineOptions = new PolylineOptions()
                    .color(COLOR_LINE)
                    .width(mLineWidth)
                    .zIndex(ROUTE_Z_INDEX);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!mGooglePlayServicesNotAvailable) {
            // Link listeners etc.
            mMap = getMap();
            mMap.setOnMapClickListener(this);
            mMap.setOnMarkerDragListener(this);
            mMap.setMyLocationEnabled(true);

            // Create polyline and markers that will be used later.
            mLine = mMap.addPolyline(mLineOptions);
            // Start and end markers are made once, hidden at (0,0), and from then on only moved,
            // shown or hidden. Their draggable state takes the current mEditable because
            // setEditable may already have run.
            mStartMarker = mMap.addMarker(mStartMarkerOptions.visible(false).position(new LatLng(0, 0)).draggable(mEditable));
            mEndMarker = mMap.addMarker(mEndMarkerOptions.visible(false).position(new LatLng(0, 0)).draggable(mEditable));

            // On the first camera change, focus the map on the default bounds and report it ready.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Waiting for the first camera change means the map has been laid out, which
                    // newLatLngBounds without explicit view dimensions requires.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                            getDefaultLatLngBounds(),
                            CAMERA_INITIAL_PADDING_DP
                    ));
                    mListener.mapReady();
                    // Unregistering makes this run once, so later user pans never snap back to the
                    // default bounds.
                    mMap.setOnCameraChangeListener(null);
                }
            });
        }
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it updates the shared options used for
     * future plain markers and, once map objects exist, every existing marker.
     */
    public void setEditable(boolean editable) {
        if (mEditable != editable) {
            mEditable = editable;
    
            if (!mGooglePlayServicesNotAvailable) {
                // Flip 'draggable' property for new markers that will be made.
                mPointMarkerOptions.draggable(editable);
                // A null start marker means onActivityCreated has not run yet; start and end
                // markers are created together, so this check covers both.
                if (mStartMarker != null) {
                    mStartMarker.setDraggable(editable);
                    mEndMarker.setDraggable(editable);
                    for (Marker m : mMarkers) {
                        m.setDraggable(editable);
                    }
                }
            }            
        }
    }

    public LatLng[] getPoints() {
        // Returns a new array, so resizing it does not alter the route.
        return mPoints.toArray(new LatLng[mPoints.size()]);
    }

    /**
     * Replaces the whole route and rebuilds every marker. Bounds are gathered only when moveCamera
     * is set and there are at least two points. With one point the camera zooms to level 15 on it,
     * and with none the camera stays. routeChanged fires even for an empty array.
     */
    public void setPoints(LatLng[] points, boolean moveCamera) {
        mPoints.clear();
        LatLngBounds.Builder llbb = new LatLngBounds.Builder();
        for( LatLng p : points ) {
            mPoints.add(p);
            if (moveCamera && points.length > 1) {
                llbb.include(p);
            }
        }
        redrawRoute();
        if (moveCamera) {
            if (points.length > 1) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(llbb.build(), (int) UITools.DpToPixelsScreenSize(getActivity(), CAMERA_AUTO_MOVE_PADDING_DP)));
            }
            else if (points.length == 1) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points[0], STANDARD_ZOOM_FACTOR));
            }
        }
        mListener.routeChanged();
    }

    public int getPointCount() {
        return mPoints.size();
    }

    /**
     * Sums the distances between consecutive points: for points A, B, C the result is d(A,B) +
     * d(B,C). Fewer than two points give 0.
     */
    public double getRouteLengthMeters() {
        if (mPoints.size() < 2)
            return 0;

        double result = 0;
        LatLng lastPoint = null;
        for (LatLng point : mPoints) {
            if (lastPoint != null) {
                result +=  MapTools.calculateLengthBetweenTwoPoints(lastPoint, point);
            }
            lastPoint = point;
        }
        return result;
    }

    /**
     * With no points the start flag appears, and with one point the end flag appears. From the
     * third point on, the end flag moves to the new point and a plain marker is placed where the
     * old last point was. That old point is still at size - 1 because the add happens afterwards.
     * Example: with [A, B], appending C moves the end flag to C and adds a plain marker at B.
     */
    public void appendPoint(LatLng point) {
        if (mPoints.size() == 0) {
            mStartMarker.setVisible(true);
            mStartMarker.setPosition(point);
        }
        else if (mPoints.size() == 1) {
            mEndMarker.setVisible(true);
            mEndMarker.setPosition(point);
        }
        else {
            mEndMarker.setPosition(point);
            mMarkers.add( mMap.addMarker(mPointMarkerOptions.position(mPoints.get(mPoints.size() - 1))) );
        }
        mPoints.add(point);
        mLine.setPoints(mPoints);
        mListener.routeChanged();
    }

    /**
     * Undoes appendPoint and returns null on an empty route. Example: from [A, B, C] the end flag
     * moves back to B, the last plain marker (at B) is removed, and C is returned.
     */
    public LatLng popPoint() {
        int pointCount = mPoints.size();
        if (pointCount == 0)
            return null;

        LatLng removePoint = mPoints.get(pointCount - 1);

        if (pointCount == 1) {
            mStartMarker.setVisible(false);
        }
        else if (pointCount == 2) {
            mEndMarker.setVisible(false);
        }
        else {
            LatLng newEndPoint = mPoints.get(pointCount - 2);
            Marker oldPointMarker = mMarkers.get(mMarkers.size() - 1);
            mEndMarker.setPosition(newEndPoint);
            oldPointMarker.remove();
            mMarkers.remove(oldPointMarker);
        }
        mPoints.remove(removePoint);
        mLine.setPoints(mPoints);
        mListener.routeChanged();
        return removePoint;
    }

    /**
     * Leaves the camera unchanged when no last known location is available.
     */
    public void moveToMyLocation() {
        LatLng myLocationLatLng = getMyLocationLatLng();
        if (myLocationLatLng != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    myLocationLatLng,
                    STANDARD_ZOOM_FACTOR
            ));
        }
    }

    private Location getMyLocation() {
        // The LocationManager is fetched lazily on first use and cached.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
        // An empty Criteria with enabledOnly set to false lets any provider be chosen, so the last
        // known location may be null.
        String provider = mLocationManager.getBestProvider(new Criteria(), false);
        return mLocationManager.getLastKnownLocation(provider);
    }

    private LatLng getMyLocationLatLng() {
        Location loc = getMyLocation(); 
        return
                (loc == null) ? null : new LatLng(loc.getLatitude(), loc.getLongitude());
    }

    /**
     * Rebuilds from mPoints: both flags are hidden, then index 0 shows the start flag, the last
     * index shows the end flag, and the rest get new plain markers. A single point shows only the
     * start flag, because index 0 is tested first.
     */
    private void redrawRoute() {
        // Remove all markers and polyline. They will be remade from the points list. Beginning, middle and end marker options will be used.
        for (Marker oldMarker : mMarkers) {
            oldMarker.remove();
        }
        mMarkers.clear();
        mStartMarker.setVisible(false);
        mEndMarker.setVisible(false);
        int index = 0;
        for (LatLng point : mPoints) {
            if (index == 0) {
                mStartMarker.setVisible(true);
                mStartMarker.setPosition(point);
            }
            else if (index == mPoints.size() - 1) {
                mEndMarker.setVisible(true);
                mEndMarker.setPosition(point);
            }
            else {
                mMarkers.add(mMap.addMarker(mPointMarkerOptions.position(point)));
            }
            index++;
        }
        // Update polyline to connect with new points
        mLine.setPoints(mPoints);
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Maps the dragged marker back to its point: the start flag is 0, the end flag is size - 1,
     * and plain marker i is point i + 1. The point is replaced in place, so the order is kept.
     * Example: the second plain marker, index 1, updates mPoints[2].
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        int listIndex;
        if (marker.equals(mStartMarker)) {
            listIndex = 0;
        }
        else if (marker.equals(mEndMarker)) {
            listIndex = mPoints.size() - 1;
        }
        else {
            listIndex = mMarkers.indexOf(marker) + 1;
        }

        mPoints.remove(listIndex);
        mPoints.add(listIndex, marker.getPosition());

        // Update polyline to connect with new points
        mLine.setPoints(mPoints);
        mListener.routeChanged();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMapClick(LatLng point) {
        // Taps add points only in editable mode; otherwise the map ignores them.
        if (mEditable) {
            appendPoint(point);
        }
    }
}
