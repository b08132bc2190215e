/*
 * Lists routes, or single-point spots, loaded through a cursor loader and sorted by closeness to
 * the user when a position is known, otherwise newest first. onCreate reads the arguments, seeds a
 * last-known location, starts the loader and binds the adapter. Between onStart and onStop the
 * fragment receives GPS and network location fixes. Each better fix is stored, given to the
 * adapter and restarts the loader, which rebuilds the query with the new ordering. Clicked rows
 * are resolved to a route and passed to the host activity, which must implement Callbacks.
 */
package com.weltenex.modules.route;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.entities.RouteAdapter;
import com.weltenex.database.tables.TableRoutes;
import com.weltenex.fragments.base.MFListFragment;

public class RouteListFragment extends MFListFragment implements LoaderManager.LoaderCallbacks<Cursor>
                                                               , LocationListener
                                                               , AdapterView.OnItemClickListener {

    public static final String EXTRA_SHOW_SPOTS = "show_spots";
    public static final String EXTRA_ONLY_SHOW_MY_ROUTES = "only_show_my_routes";

    public interface Callbacks {
        void onRouteClicked(RouteContent.Route route);
    }

    private Callbacks mListener = null;
    private boolean mOnlyShowMyRoutes = false;
    private boolean mShowSpots = false;

    private RouteAdapter mAdapter;
    private LocationManager mLocationManager;
    private Location mMyLocation = null;


    public RouteListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement Callbacks.
        mListener = (Callbacks) activity;  // Callback if route is clicked.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, or without a key, the field initialiser's false is kept.
        mOnlyShowMyRoutes = (getArguments() != null) ?
                getArguments().getBoolean(EXTRA_ONLY_SHOW_MY_ROUTES, mOnlyShowMyRoutes) :
                mOnlyShowMyRoutes;

        mShowSpots = (getArguments() != null) ?
                getArguments().getBoolean(EXTRA_SHOW_SPOTS, mShowSpots) :
                mShowSpots;

        // Get the user's current location, if it's available.
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly set to false, the chosen provider may be disabled, so the last known
        // location can be null; the query then falls back to newest-first ordering.
        mMyLocation = mLocationManager.getLastKnownLocation(mLocationManager.getBestProvider(new Criteria(), false));

        // The loader id is this instance's hash code, so restartLoader in onLocationChanged
        // targets the same loader.
        activity.getSupportLoaderManager().initLoader(hashCode(), null, this);

        // Set up adapter.
        mAdapter = new RouteAdapter(getActivity());
        mAdapter.setMyLocation(mMyLocation);
        setListAdapter(mAdapter);
        setEmptyViewText(mShowSpots ?
                R.string.route_list_spots_empty :
                R.string.route_list_routes_empty);
        setOnItemClickListener(this);
     }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is the row id the adapter reports for the clicked item; a lookup that finds no
        // route is ignored.
        RouteContent.Route r = this.app.content.route.getRouteFromLocalId(id);
        if (r != null) {
            mListener.onRouteClicked(r);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Kick off the location update cycle.
        try {
            // Asks for fixes at most once per second (1000 ms) with no minimum distance (0 m).
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (IllegalArgumentException e) {
            // A missing GPS provider is tolerated; any other error is rethrown.
            if (!e.getMessage().contains(String.format("requested provider %s doesn't exis", LocationManager.GPS_PROVIDER))) {
                throw e;
            }
        }
        try {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
        } catch (IllegalArgumentException e) {
            // A missing network-based provider is tolerated; any other error is rethrown.
            if (!e.getMessage().contains(String.format("requested provider %s doesn't exis", LocationManager.NETWORK_PROVIDER))) {
                throw e;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop notifications from location manager as it's unnecessary to use battery power to keep screen updated.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only a fix that RouteContent.isBetterLocation prefers over the current one replaces it,
        // so weaker fixes leave the list as it is.
        if (RouteContent.isBetterLocation(location, mMyLocation)) {

            mMyLocation = location;
            mAdapter.setMyLocation(location);
            // Restarting calls onCreateLoader again, which rebuilds the ordering from the new
            // mMyLocation.
            activity.getSupportLoaderManager().restartLoader(hashCode(), null, this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Returns no loader while the fragment is detached, since the loader needs a Context.
        if (getActivity() == null)
            return null;

        QueryBuilder qb = new QueryBuilder(TableRoutes._CONTENT_URI)
                .select(TableRoutes._ALL_FIELDS)
                .wherePartnerId(this.app.getPartnerId());

        // Order routes by squared distance from the user to the route's start point.
        if (mMyLocation != null) {
            String myLat = Double.toString(mMyLocation.getLatitude());
            String myLon = Double.toString(mMyLocation.getLongitude());
            // Sums squared latitude and longitude differences in degrees, with no scaling. For
            // example, the user at (10, 20) and a start at (11, 22) gives 1 + 4 = 5, so that row
            // sorts after a start at (10.5, 20.5), which gives 0.5.
            qb.orderBy(String.format("((%s-%s)*(%s-%s))+((%s-%s)*(%s-%s))",
                    "start_latitude", myLat, "start_latitude", myLat,
                    "start_longitude", myLon, "start_longitude", myLon));
        }
        else {
            qb.orderBy(String.format("%s DESC", "timestamp_created"));
        }

        if (mOnlyShowMyRoutes) {
            qb.whereColumnEquals("creator_id", this.app.getUserId_2());
        }

        // A spot is a row with exactly one point; any row with more points is treated as a route.
        if (mShowSpots) {
            qb.whereColumnEquals("point_count", 1);
        }
        else {
            qb.whereColumnGreaterThan("point_count", 1);
        }

        return qb.createCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Passing the new cursor to the adapter refreshes the list with the reordered rows.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor stops the adapter from reading a cursor the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }

}
