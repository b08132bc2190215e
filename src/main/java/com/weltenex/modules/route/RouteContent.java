package com.weltenex.modules.route;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.database.tables.TableRoutes;

import org.json.JSONArray;
import org.json.JSONException;

public class RouteContent {

    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static final int SIGNIFICANTLY_LESS_ACCURATE_METERS = 200;

    /**
     * A route (or, with a single point, a spot) of the routes table. As an entity it is
     * identified by its remote id, which is what posts attach.
     */
    public static class Route extends EntityContent.Entity {
        public final long id;
        public final long remoteId;
        public final int partnerId;
        public final String title;
        public final String text;
        public final LatLng[] points;
        public final double length;
        public final long creatorId;
        public final long timestampCreated;
        public final int remoteState;

        public Route(long id, long remoteId, int partnerId, String title, String text, LatLng[] points, double length,
                     long creatorId, long timestampCreated, int remoteState) {
            super(EntityContent.ENTITY_CODE_ROUTE, remoteId);
            this.id = id;
            this.remoteId = remoteId;
            this.partnerId = partnerId;
            this.title = title;
            this.text = text;
            this.points = points;
            this.length = length;
            this.creatorId = creatorId;
            this.timestampCreated = timestampCreated;
            this.remoteState = remoteState;
        }

        public static Route fromCursor(Cursor cursor) {
            if (cursor.getPosition() == -1 && !cursor.moveToNext())
                return null;

            return new Route(
                    cursor.getLong(cursor.getColumnIndex(TableRoutes.ID)),
                    cursor.getLong(cursor.getColumnIndex(TableRoutes.REMOTE_ID)),
                    cursor.getInt(cursor.getColumnIndex(TableRoutes.PARTNER_ID)),
                    cursor.getString(cursor.getColumnIndex(TableRoutes.TITLE)),
                    cursor.getString(cursor.getColumnIndex(TableRoutes.TEXT)),
                    decodePoints(cursor.getString(cursor.getColumnIndex(TableRoutes.POINTS))),
                    cursor.getDouble(cursor.getColumnIndex(TableRoutes.LENGTH)),
                    cursor.getLong(cursor.getColumnIndex(TableRoutes.CREATOR_ID)),
                    cursor.getLong(cursor.getColumnIndex(TableRoutes.TIMESTAMP_CREATED)),
                    cursor.getInt(cursor.getColumnIndex(TableRoutes.REMOTE_STATE)));
        }

        /**
         * Points are stored as a JSON array of alternating latitude and longitude values.
         */
        private static LatLng[] decodePoints(String points) {
            if (points == null)
                return new LatLng[0];

            try {
                JSONArray array = new JSONArray(points);
                LatLng[] result = new LatLng[array.length() / 2];
                for (int i = 0; i < result.length; i++) {
                    result[i] = new LatLng(array.getDouble(2 * i), array.getDouble(2 * i + 1));
                }
                return result;
            } catch (JSONException e) {
                WelteNexApplication.LogError(e);
                return new LatLng[0];
            }
        }

        @Override
        public CharSequence getEntityName() {
            return title;
        }

        @Override
        public void launchAssociatedActivity(Context context, WelteNexApplication app) {
            Intent i = new Intent(context, ViewRouteActivity.class);
            i.putExtra(ViewRouteActivity.EXTRA_ROUTE_ID, id);
            context.startActivity(i);
        }
    }

    private final WelteNexApplication app;

    public RouteContent(WelteNexApplication app) {
        this.app = app;
    }

    public Route getRouteFromLocalId(long id) {
        Cursor c = new QueryBuilder(TableRoutes._CONTENT_URI)
                .select(TableRoutes._ALL_FIELDS)
                .wherePartnerId(app.getPartnerId())
                .whereId(id)
                .query(app);

        Route result = null;
        if (c.moveToNext()) {
            result = Route.fromCursor(c);
        }
        c.close();
        return result;
    }

    public Route getRouteFromRemoteId(long remoteId) {
        Cursor c = new QueryBuilder(TableRoutes._CONTENT_URI)
                .select(TableRoutes._ALL_FIELDS)
                .wherePartnerId(app.getPartnerId())
                .whereColumnEquals(TableRoutes.REMOTE_ID, remoteId)
                .query(app);

        Route result = null;
        if (c.moveToNext()) {
            result = Route.fromCursor(c);
        }
        c.close();
        return result;
    }

    /**
     * Determines whether one location reading is better than the current best location fix.
     * @param location The new location that you want to evaluate
     * @param currentBestLocation The current location fix, to which you want to compare the new one
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
        // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANTLY_LESS_ACCURATE_METERS;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * A length in metres for display: whole metres below one kilometre, kilometres with one decimal above.
     */
    public static String formatLength(Context context, double meters) {
        if (meters < 1000) {
            return context.getString(R.string.route_length_format_meters, Math.round(meters));
        } else {
            return context.getString(R.string.route_length_format_kilometers, String.format("%.1f", meters / 1000.0));
        }
    }
}
