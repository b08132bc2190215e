/*
 * Manages the current user's favourites, stored as rows of entity code and entity id in the
 * favourites table. FavoriteContent adds, removes and checks single favourites and lists favourite
 * ids per entity code. FavoriteCursorLoader wraps a CursorLoader so that a query on an entity URI
 * is narrowed to the ids currently favourited. Every read here skips rows whose remote state is 4,
 * and removal uses that state to hide rows it does not delete.
 */
package com.weltenex.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.CursorLoader;

import com.weltenex.WelteNexApplication;
import com.weltenex.database.tables.TableFavorites;
import com.selrolor.tools.DateTools;
import com.selrolor.tools.StringTools;

import java.util.HashSet;
import java.util.Set;

public class FavoriteContent {
    /**
     * Keeps entityIds in step with the favourites table and rewrites the selection to filter by
     * them; the caller's own selection is stored separately so it can be reapplied after each
     * refresh.
     */
    public static class FavoriteCursorLoader extends CursorLoader {
        private final WelteNexApplication app;
        private String userSelection;
        private final int entityCode;
        private long[] entityIds = new long[0];

        private final ContentObserver favoritesObserver;

        public FavoriteCursorLoader(Context context, WelteNexApplication app, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);

            this.app = app;
            this.entityCode = app.content.entities.getEntityCodeForUri(uri);
            // A URI that maps to no entity code cannot be matched to favourite rows, which are
            // keyed by entity code, so construction fails at once.
            if (this.entityCode == 0) {
                throw new IllegalArgumentException(String.format("Uri has no entityCode (%s)", uri.toString()));
            }

            this.userSelection = selection;
            // The first refresh runs in the constructor, so the selection already carries the id
            // filter before the first load.
            refreshEntityIds();

            // The handler on the main looper delivers change callbacks on the main thread; each
            // change re-reads the ids and resets the selection.
            this.favoritesObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    refreshEntityIds();
                }
            };
        }

        @Override
        public void setSelection(String ownSelection) {
            // Example: with entityIds {3, 7} and ownSelection "type = 1", the selection becomes
            // "(type = 1) AND _id IN (3,7)"; with a null ownSelection it is just "_id IN (3,7)".
            // onContentChanged then asks the loader to reload with it.
            super.setSelection(ownSelection == null ? String.format("%s IN (%s)", "_id", StringTools.Join(entityIds, ",")) : String.format("(%s) AND %s IN (%s)", ownSelection, "_id", StringTools.Join(entityIds, ",")));
            onContentChanged();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();

            // The observer also covers descendant URIs, and it is registered only while the loader
            // is started; onStopLoading removes it so a stopped loader does not refresh.
            getContext().getContentResolver().registerContentObserver(TableFavorites._CONTENT_URI, true, this.favoritesObserver);
        }

        @Override
        protected void onStopLoading() {
            super.onStopLoading();

            getContext().getContentResolver().unregisterContentObserver(this.favoritesObserver);
        }

        final void refreshEntityIds() {
            QueryBuilder queryBuilder = new QueryBuilder(TableFavorites._CONTENT_URI)
                    .select("entity_id")
                    .whereUserId(app.getUserId_2())
                    .whereColumnEquals("entity_code", this.entityCode)
                    .whereRemoteStateNotEquals(4);

            Cursor cursor = queryBuilder.query(getContext());

            // The array is rebuilt from the cursor count on each refresh, so ids from an earlier
            // refresh never remain.
            this.entityIds = new long[cursor.getCount()];

            int n = 0;
            while (cursor.moveToNext()) {
                this.entityIds[n++] = cursor.getLong(0);
            }
            cursor.close();
            setSelection(this.userSelection);
        }
    }


    private final WelteNexApplication app;

    public FavoriteContent(WelteNexApplication app) {
        this.app = app;
    }

    public CursorLoader getCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new FavoriteCursorLoader(context, app, uri, projection, selection, selectionArgs, sortOrder);
    }

    public boolean isEntityFavorite(Context context, int entityCode, long entityId) {
        Cursor cursor = new QueryBuilder(TableFavorites._CONTENT_URI)
                .whereUserId(app.getUserId_2())
                .whereRemoteStateNotEquals(4)
                .whereColumnEquals("entity_code", entityCode)
                .whereColumnEquals("entity_id", entityId)
                .select("_id")
                .query(context);

        // Any matching row counts, so duplicate rows still give true.
        boolean isFavorite = cursor.getCount() > 0;
        cursor.close();
        return isFavorite;
    }

    public void addFavorite(Context context, int entityCode, long entityId) {
        final long now = DateTools.nowCopenhagen().getMillis();

        // Capacity 6 covers the five keys set here plus timestamp_created, which is added before
        // an insert.
        ContentValues values = new ContentValues(6);
        values.put("user_id", app.getUserId_2());
        values.put("entity_code", entityCode);
        values.put("entity_id", entityId);
        values.put("timestamp_modified", now);
        values.put("remote_state", 0);

        // A favourite removed earlier but kept in remote state 4 is revived in place with state 0
        // and a new modified time. Only when no such row exists is a new row inserted, with remote
        // state 1 and a creation time.
        QueryBuilder queryBuilder = new QueryBuilder(TableFavorites._CONTENT_URI)
                .whereUserId(app.getUserId_2())
                .whereRemoteStateEquals(4)
                .whereColumnEquals("entity_code", entityCode)
                .whereColumnEquals("entity_id", entityId);

        int numRowsUpdated = queryBuilder.update(context, values);
        if (numRowsUpdated <= 0) {
            values.put("timestamp_created", now);
            values.put("remote_state", 1);

            context.getContentResolver().insert(TableFavorites._CONTENT_URI, values);
        }
    }

    public void removeFavorite(Context context, int entityCode, long entityId) {
        QueryBuilder queryBuilder = new QueryBuilder(TableFavorites._CONTENT_URI)
                .whereUserId(app.getUserId_2())
                .whereRemoteStateEquals(1)
                .whereColumnEquals("entity_code", entityCode)
                .whereColumnEquals("entity_id", entityId);

        // Rows still in remote state 1 are deleted outright. If none were deleted, the matching
        // rows are kept and set to remote state 4, which every read in this class skips.
        int numRowsDeleted = queryBuilder.delete(context);
        if (numRowsDeleted <= 0) {
            ContentValues values = new ContentValues(1);
            values.put("remote_state", 4);

            queryBuilder.whereRemoteStateEquals(null).update(context, values);
        }
    }

    public Set<Long> getSetOfFavoriteIds(Context context, int entityCode) {
        QueryBuilder queryBuilder = new QueryBuilder(TableFavorites._CONTENT_URI)
                .whereUserId(app.getUserId_2())
                .whereRemoteStateNotEquals(4)
                .whereColumnEquals("entity_code", entityCode)
                .select("entity_id");

        Cursor cursor = queryBuilder.query(context);

        // The set removes duplicate entity ids.
        Set<Long> favoriteIds = new HashSet<Long>();
        while (cursor.moveToNext()) {
            favoriteIds.add(cursor.getLong(0));
        }
        cursor.close();
        return favoriteIds;
    }

}
