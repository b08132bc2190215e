/*
 * Draws a competition's route on a map and moves markers along it to show progress toward the end
 * value. onCreate reloads the competition by the id stored in newInstance and builds a Route only
 * when the competition has a non-zero end value and at least two route points; otherwise mCreated
 * stays false, and the map, markers and observer are not set up. The first camera change is taken
 * as the sign that the map is laid out: onMapReady then draws the line, fits the camera and adds
 * the markers. refreshMarkers repositions them after onMapReady, on each view switch, and on each
 * change to the competition entries table while the fragment is started.
 */
package com.weltenex.modules.competition;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.database.tables.TableCompetitionEntries;
import com.weltenex.tools.MapTools;
import com.selrolor.ui.UITools;

import java.util.Iterator;

public class CompetitionViewStatusMapFragment extends SupportMapFragment {


    //===== FIELDS: =====

    //Fragment arguments:
    private static final String EXTRA_COMPETITION_ID = "competition_id";
    /**
     * Given in dp and converted to pixels with the screen density before being used as padding
     * around the route bounds.
     */
    private static final int CAMERA_PADDING_AROUND_POINTS_DP = 50;
    /**
     * Hues on the 0 to 360 scale taken by BitmapDescriptorFactory.defaultMarker.
     */
    private static final float MARKER_HUE_LEADER = 2.0F;
    private static final float MARKER_HUE_MY_TEAM = 27.0F;
    private static final float MARKER_HUE_RECOMMENDED = 197.0F;

    //Variables from fragment arguments:
    private CompetitionContent.Competition mCompetition;

    //Camera/map stuff:
    private Marker mLeadingTeamMarker, mMyTeamMarker, mRecommendedMarker;
    private MFActivity mActivity;

    private WelteNexApplication mApp;
    private Route mRoute;
    private GoogleMap mMap;
    private ContentObserver mEntriesObserver;
    /**
     * mCreated gates map setup in onActivityCreated; mMapReady keeps refreshMarkers from touching
     * markers until onMapReady has run.
     */
    private boolean mCreated = false, mMapReady = false;

    //Switch view
    int viewType = VIEW_TEAM;
    public static final int VIEW_TEAM = 1;
    public static final int VIEW_INDIVIDUAL = 2;

    //===== CONSTUCTOR: =====

    public static CompetitionViewStatusMapFragment newInstance(CompetitionContent.Competition competition) {
        CompetitionViewStatusMapFragment result = new CompetitionViewStatusMapFragment();

        //Store the ID of the competition, so it can be loaded from the DB.
        Bundle args = new Bundle();
        // Only the id goes into the arguments, so the fragment can be recreated from its bundle;
        // onCreate loads the competition again from it.
        args.putLong(EXTRA_COMPETITION_ID, competition.id);
        result.setArguments(args);

        return result;
    }

    public CompetitionViewStatusMapFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so mActivity and mApp are set by the time onCreate uses
        // them. The cast requires the host to be an MFActivity.
        mActivity = (MFActivity) activity;
        mApp = (mActivity).app;
    }

//===== VIEW INIT: =====

    public void switchView() {
        if (viewType == VIEW_TEAM) {
            viewType = VIEW_INDIVIDUAL;
        } else {
            viewType = VIEW_TEAM;
        }
        // Markers are repositioned at once; before onMapReady has run, this only flips the mode.
        refreshMarkers();
    }

    public int getViewType() {
        return viewType;
    }


//===== LIFECYCLE: =====

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long competitionId = getArguments().getLong(EXTRA_COMPETITION_ID, -1L);
        mCompetition =
                mApp.content.competition.getCompetitionFromId(mActivity, competitionId);
        // Each early return below leaves mCreated false and mEntriesObserver null, so no map,
        // markers or observer are set up. A missing or zero end value is rejected because
        // refreshMarkers divides every score by valueEnd.
        if (mCompetition == null) {
            //Competition wasn't found
            mApp.logError("CompetitionViewStatusMapFragment: No competition with id %d", competitionId);
            return;
        } else if (mCompetition.valueEnd == null || mCompetition.valueEnd == 0.0) {
            //There is a valid competition but competition has no end value
            mApp.logError("CompetitionViewStatusMapFragment: Competition %d valueEnd null or zero", mCompetition.id);
            return;
        }

        //There is a valid competition
        CompetitionContent.Competition.RoutePoint[] routePoints = mCompetition.getRoutePoints();
        if (routePoints.length < 2) {
            //There is a valid competition and end value but less than two route points - can't draw route
            mApp.logError("CompetitionViewStatusMapFragment: Competition %d has less than two route points", mCompetition.id);
            return;
        }

        //There is a end value, and at least two route points
        mRoute = Route.create(routePoints);
        mCreated = true;

        // The Handler binds to the thread running onCreate, so onChange, and with it
        // refreshMarkers, runs on that thread.
        mEntriesObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                refreshMarkers();
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mCreated) {
            // getMap can return null when the map is unavailable; then nothing is drawn and
            // refreshMarkers stays inert.
            mMap = getMap();
            if (mMap != null) {
                // Fitting the camera to bounds with padding needs the map's laid-out size, so
                // drawing waits for the first camera change. The listener is cleared afterwards so
                // onMapReady runs once.
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // Map is done loading:
                        onMapReady();
                        mMap.setOnCameraChangeListener(null); // Register me no more
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //The observer only exists if the competition could be shown:
        if (mEntriesObserver != null) {
            // Passing true also delivers changes to URIs beneath the entries table URI. The
            // registration lasts until onStop.
            mActivity.getContentResolver().registerContentObserver(TableCompetitionEntries._CONTENT_URI, true, mEntriesObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mEntriesObserver == null) {
            return;
        }
        try {
            mActivity.getContentResolver().unregisterContentObserver(mEntriesObserver);
        } catch (IllegalStateException ex) {
            //The ContentObserver wasn't registered; ignore it to avoid further exceptions.
        }
    }

//===== MAP: =====

    private void onMapReady() {

        // mRoute is non-null whenever mCreated was set, since Route.create only returns null for
        // fewer than two points, which onCreate already rejected.
        if (mRoute != null) {
            // Set before the markers are created; that is harmless because the refreshMarkers call
            // at the end of this method comes after every marker has been added.
            mMapReady = true;
            //We can now draw the route on the map:
            mMap.addPolyline(new PolylineOptions()
                    .color(getResources().getColor(R.color.competition_view_status_map_route_line))
                    .addAll(mRoute.points()));

            //Fit the camera around the route:
            LatLngBounds.Builder llbBuilder = new LatLngBounds.Builder();
            for (LatLng point : mRoute.points()) {
                llbBuilder.include(point);
            }
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    llbBuilder.build(),
                    (int) UITools.DpToPixelsScreenSize(mActivity, CAMERA_PADDING_AROUND_POINTS_DP)));

            // Every marker starts at the route's first point and is moved by the refreshMarkers
            // call at the end of this method.
            LatLng initialMarkerPos = mRoute.segments[0].start;

            //Add marker for leading team:
            mLeadingTeamMarker = mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.defaultMarker(MARKER_HUE_LEADER)) //Red
                    .position(initialMarkerPos)); //Start position - we'll update this later

            // The team is read again here. The team and recommended markers exist only if it is
            // non-null, and refreshMarkers checks the team again before touching them.
            CompetitionContent.CompetitionTeamWithScores myTeam = mCompetition.getMyTeam(mApp);
            if (myTeam != null) {
                //Only add current team/recommended marker if user is on a team:
                mRecommendedMarker = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.defaultMarker(MARKER_HUE_RECOMMENDED)) //Cyan
                        .position(initialMarkerPos)); //Start position - we'll update this later

                mMyTeamMarker = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.defaultMarker(MARKER_HUE_MY_TEAM)) //Orange
                        .position(initialMarkerPos)); //Start position - we'll update this later
            }
            refreshMarkers();
        }
    }

    private void refreshMarkers() {
        if (mMapReady && mRoute != null) {
            // A marker's position is a score divided by valueEnd, taken as a fraction of the
            // route. With valueEnd 200 and a leading score of 50, the marker sits a quarter of the
            // way along. Scores above valueEnd are clamped to the end point.
            if (viewType == VIEW_TEAM) {
                double leadingTeamValue = mCompetition.getLeadingTeamCurrentScore(mApp);
                // A negative score skips the update and leaves the leader marker where it was.
                if (leadingTeamValue >= 0) {
                    mLeadingTeamMarker.setPosition(mRoute.getPositionForPercent(leadingTeamValue / mCompetition.valueEnd));
                }
                CompetitionContent.CompetitionTeamWithScores myTeam = mCompetition.getMyTeam(mApp);

                if (myTeam != null) {
                    mMyTeamMarker.setPosition(mRoute.getPositionForPercent(myTeam.averageScore / mCompetition.valueEnd));
                    // The recommended value depends on the team's member count passed here, and it
                    // is computed the same way in both modes.
                    mRecommendedMarker.setPosition(mRoute.getPositionForPercent(mCompetition.getCurrentRecommendedValue(myTeam.memberCount) / mCompetition.valueEnd));
                }
            } else {
                // Individual mode reuses the same three markers: the leader marker shows the top
                // member score, and the own-team marker shows the user's own score.
                double leadingPersonValue = mApp.content.competition.getLeadingMemberScore(mCompetition.id);
                if (leadingPersonValue >= 0) {
                    mLeadingTeamMarker.setPosition(mRoute.getPositionForPercent(leadingPersonValue / mCompetition.valueEnd));
                }
                CompetitionContent.CompetitionTeamWithScores myTeam = mCompetition.getMyTeam(mApp);
                if (myTeam != null) {

                    mMyTeamMarker.setPosition(mRoute.getPositionForPercent(mApp.content.competition.getYourScore(mCompetition.id) / mCompetition.valueEnd));
                    mRecommendedMarker.setPosition(mRoute.getPositionForPercent(mCompetition.getCurrentRecommendedValue(myTeam.memberCount) / mCompetition.valueEnd));
                }
            }
        }
    }

    static class Route {
        /**
         * Holds n-1 segments for n route points, in route order.
         */
        public final Segment[] segments;

        public static Route create(CompetitionContent.Competition.RoutePoint[] points) {
            if (points.length < 2) return null; //Should never happen - we check this earlier.
            return new Route(points);
        }

        public Iterable<LatLng> points() {
            return new LatLngIterable();
        }

        /**
         * Maps a fraction of the total route length to a point. Example: points A, B and C with
         * segments of 300 and 100 metres give start fractions 0.0 and 0.75. A target of 0.875 is
         * not below 0.75, so the last segment is chosen with the range 0.75 to 1.0; that gives 0.5
         * within it, which is the midpoint of B and C.
         */
        public LatLng getPositionForPercent(double percentOfRoute) {
            if (percentOfRoute > 1.0) {
                percentOfRoute = 1.0;
            } else if (percentOfRoute < 0.0) {
                percentOfRoute = 0.0;
            }

            double segmentPercent;
            Segment currentSegment = null;
            double segmentPercentStart = 0.0, segmentPercentEnd = 0.0;
            for (int i = 0; i < segments.length; i++) {
                currentSegment = segments[i];
                boolean atLastSegment = (i == segments.length - 1);
                // Picks the first segment whose successor starts beyond the target. A target
                // exactly at a successor's start falls into the successor.
                if (atLastSegment || percentOfRoute < segments[i + 1].startPercentOfRoute) {
                    segmentPercentStart = currentSegment.startPercentOfRoute;
                    //If this is the last segment, use 1.0 as endPercent (and avoid array out of bounds exception)
                    segmentPercentEnd = atLastSegment ? 1.0 : segments[i + 1].startPercentOfRoute;
                    break;
                }
            }

            // The position within the chosen segment, from 0 at its start to 1 at its end.
            segmentPercent = (percentOfRoute - segmentPercentStart) / (segmentPercentEnd - segmentPercentStart);

            double latStart = currentSegment.start.latitude;
            double longStart = currentSegment.start.longitude;
            double latEnd = currentSegment.end.latitude;
            double longEnd = currentSegment.end.longitude;

            double latRange = latEnd - latStart;
            double longRange = longEnd - longStart;

            // Latitude and longitude are interpolated linearly, so the point lies on the straight
            // line drawn between the two route points.
            double newLat = latStart + (latRange * segmentPercent);
            double newLong = longStart + (longRange * segmentPercent);

            return new LatLng(newLat, newLong);
        }

        private Route(CompetitionContent.Competition.RoutePoint[] points) {


            this.segments = new Segment[points.length - 1];

            for (int i = 0; i < points.length - 1; i++) {
                segments[i] = new Segment(points[i].getLatLng(), points[i + 1].getLatLng());
            }

            // Fractions can be assigned only after every segment exists, because they depend on
            // the total distance.
            assignSegmentPercents();
        }


        private double getTotalDistance() {
            double result = 0.0;
            for (Segment s : this.segments) {
                result += s.distanceMeters;
            }
            return result;
        }

        private void assignSegmentPercents() {
            double totalDistance = getTotalDistance();
            double distTraversed = 0.0;
            for (Segment s : this.segments) {
                // Each segment's start fraction is the distance covered before it divided by the
                // total, so the first segment starts at 0.
                s.startPercentOfRoute = distTraversed / totalDistance;
                distTraversed += s.distanceMeters;
            }
        }

        class LatLngIterable implements Iterable<LatLng> {
            private LatLngIterable() {
            }

            @Override
            public Iterator<LatLng> iterator() {
                return new Iterator<LatLng>() {
                    private int mIteratorIndex = 0;

                    @Override
                    public boolean hasNext() {
                        // Yields segments.length + 1 points: each segment's start, then the last
                        // segment's end. This reproduces the route points in their original order.
                        return mIteratorIndex <= segments.length;
                    }

                    @Override
                    public LatLng next() {
                        LatLng result;
                        if (mIteratorIndex < segments.length) {
                            result = segments[mIteratorIndex++].start;
                        } else {
                            mIteratorIndex++;
                            //Return the end position of the very last segment:
                            result = segments[segments.length - 1].end;
                        }
                        return result;
                    }

                    @Override
                    public void remove() {
                        throw new IllegalArgumentException("Remove not supported");
                    }
                };
            }
        }


        static class Segment {
            public final LatLng start;
            public final LatLng end;
            public final double distanceMeters;
            /**
             * Not final because assignSegmentPercents fills it in after all segments have been
             * built.
             */
            public double startPercentOfRoute;


            public Segment(LatLng start, LatLng end) {
                this.start = start;
                this.end = end;
                // The distance is computed once here and then summed by getTotalDistance.
                distanceMeters = MapTools.calculateLengthBetweenTwoPoints(start, end);
            }
        }
    }
}
