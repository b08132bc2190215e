/*
 * Shows a list of videos, either for one category, for a favorites view, or for every category of
 * a video type, with an optional search field that re-filters the list as the user types.
 * setCategoryId, activateSearch or activateFavorites sets the filter state (isFavoriteCategory,
 * mSearchEnabled, searchTypeId, category). Each then builds a ContentAdapter and calls
 * createAdapterFilterQueryProvider, which turns that state into a query on the videos table.
 * Search text changes refilter the adapter through that provider. Tapping a row opens
 * VideoActivity with the row's id and the fragment's rating and autoplay flags.
 */
package com.weltenex.modules.videos;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.adapters.ContentAdapter;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableVideos;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.stickyheaders.StickyListHeadersListView;
import com.weltenex.ui.ListSearchField;

public class VideoListFragment extends MFListFragment implements AdapterView.OnItemClickListener, ListSearchField.ListSearchFieldListener {
    public static final String EXTRA_CATEGORY_ID = "videoCategoryId";
    public static final String EXTRA_FAVORITE_TYPE_ID = "favoriteTypeId";
    public static final String EXTRA_SEARCH_ENABLED = "search_enabled";
    public static final String EXTRA_RATING_ENABLED = "rating_enabled";
    public static final String EXTRA_AUTOPLAY_VIDEO = "autoplay_video"; // boolean
    public static final String CONFIG_SHOW_RATINGS_ON_LIST_ITEM = "video.list.show_ratings";
    public static final String CONFIG_USE_LARGE_IMAGES_AS_THUMBS = "videos.videolist.large_images_as_thumbs";
    private boolean isFavoriteCategory = false;
    private long categoryId;
    private VideosContent.VideoCategory category;
    private VideosContent.VideoGroup group;
    private VideosContent.VideoType type;
    private ListSearchField searchField;
    private ContentAdapter adapter;
    public boolean mSearchEnabled = true;
    private boolean mRatingEnabled = true;
    private boolean mAutoplayVideo = false;
    /**
     * Type id whose categories restrict favorites and search queries; stays -1 unless the
     * favorites path of setCategoryId, activateSearch or activateFavorites assigns it.
     */
    long searchTypeId = -1;

    private static boolean showRatingsOnListItem() {
        return ApplicationConfiguration.getBoolean(CONFIG_SHOW_RATINGS_ON_LIST_ITEM, true);
    }

    public static boolean useLargeImagesAsThumbs() {
        return ApplicationConfiguration.getBoolean(CONFIG_USE_LARGE_IMAGES_AS_THUMBS, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setCategoryId(long categoryId, long favoriteTypeId)
    {
        this.categoryId = categoryId;
        // The id -10000 marks the favorites view; on that path the type comes from favoriteTypeId,
        // not from a real category.
        isFavoriteCategory = this.categoryId == -10000;

        if (isFavoriteCategory) {
            setEmptyViewText(R.string.videos_favoritter_empty);
            actionBarSetSubtitle(R.string.favoritter);

            searchTypeId = favoriteTypeId;
            type = app.content.videos.getVideoTypeFromId(favoriteTypeId);
            // Returning here skips the search field, adapter and click listener below, so the list
            // is left with no content.
            if (type == null) return;

            actionBarSetTitle(type.title);
        } else {
            setEmptyViewText(R.string.videos_search_empty_result);
            category = app.content.videos.getVideoCategoryFromId(categoryId);

            // An unknown category also returns before any adapter is built.
            if (category == null) {
                app.logDebug("category doesn't exist (%d) ", categoryId);
                return;
            }

            // show the group as title and the category as subtitle when the category belongs to a group
            group = app.content.videos.getVideoGroupFromId(category.groupId);
            if (group != null) {
                actionBarSetTitle(group.title);
                actionBarSetSubtitle(category.title);
            } else {
                actionBarSetTitle(category.title);
            }
        }

        if (mSearchEnabled) {
            searchField = ListSearchField.attachToList(getList(), this);
        }

        adapter = new ContentAdapter(getActivity(), app, 5, 0, 1, 2);

        // The config default is false, so frame 3 is used unless the setting is turned on.
        if (useLargeImagesAsThumbs()) {
            adapter.addIconFrame(4);
        } else {
            adapter.addIconFrame(3);
        }
        // Ratings show only when both this fragment's flag and the config value allow them; the
        // config defaults to true.
        this.adapter.setRatingVisible(mRatingEnabled && showRatingsOnListItem());

        // This must run after the adapter field is assigned, because it sets the provider on that
        // adapter and starts its first query.
        createAdapterFilterQueryProvider();
        getList().setAdapter(adapter);
        getList().setOnItemClickListener(this);
    }

    @Override
    public void customizeViews(StickyListHeadersListView list, TextView empty) {
        if (mSearchEnabled) {
            searchField = ListSearchField.attachToList(list, this, true);
        }
    }

    /**
     * Setting mSearchEnabled makes the query use the last branch of
     * createAdapterFilterQueryProvider, which matches all categories of typeId, unless
     * isFavoriteCategory is already true.
     */
    public void activateSearch(long typeId) {
        searchTypeId = typeId;

        mSearchEnabled = true;
        if (mSearchEnabled) {
            searchField = ListSearchField.attachToList(getList(), this);
        }

        adapter = new ContentAdapter(getActivity(), app, 5, 0, 1, 2);

        if (useLargeImagesAsThumbs()) {
            adapter.addIconFrame(4);
        } else {
            adapter.addIconFrame(3);
        }
        this.adapter.setRatingVisible(mRatingEnabled && showRatingsOnListItem());

        createAdapterFilterQueryProvider();
        getList().setAdapter(adapter);
        getList().setOnItemClickListener(this);
    }

    /**
     * No search field is attached here; the query takes the favorites branch for typeId's
     * categories.
     */
    public void activateFavorites(long typeId) {
        searchTypeId = typeId;
        isFavoriteCategory = true;

        adapter = new ContentAdapter(getActivity(), app, 5, 0, 1, 2);

        if (useLargeImagesAsThumbs()) {
            adapter.addIconFrame(4);
        } else {
            adapter.addIconFrame(3);
        }
        this.adapter.setRatingVisible(mRatingEnabled && showRatingsOnListItem());

        createAdapterFilterQueryProvider();
        getList().setAdapter(adapter);
        getList().setOnItemClickListener(this);
    }


    private boolean isMadbioGroup() {
        // True only when setCategoryId resolved a group whose typeId is 1.
        return group != null && group.typeId == 1L;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(getActivity(), VideoActivity.class);
        // The id is the row's _id column from the query, passed on as the video to open.
        i.putExtra("videoId", id);
        i.putExtra("rating_and_favorite_enabled", mRatingEnabled);
        i.putExtra(EXTRA_AUTOPLAY_VIDEO, mAutoplayVideo);
        startActivity(i);
    }

    @Override
    public void searchFieldTextChanged(CharSequence newText) {
        // The favorites message replaces the search message only while the query text is empty; it
        // reads searchField, so a search field must be attached.
        setEmptyViewText(R.string.videos_search_empty_result);
        if(this.isFavoriteCategory && TextUtils.isEmpty(searchField.getQuery())){
            setEmptyViewText(R.string.videos_favoritter_empty);
        }

        // The filter reruns the query from createAdapterFilterQueryProvider with the new text
        // matched against title.
        adapter.getFilter().filter(newText);
    }

    private void createAdapterFilterQueryProvider() {
        QueryBuilder qb = new QueryBuilder(TableVideos._CONTENT_URI)
                .select("_id", "title", "rating", "thumb_url", "image_url")
                .wherePartnerId(app.getPartnerId())
                .setSearchColumns("title")
                .orderBy("title");
        // Favorites take precedence over both search branches. Because mSearchEnabled starts true,
        // a plain category from setCategoryId reaches the last branch with whatever searchTypeId
        // holds, -1 unless set earlier. The middle branch needs category to have been resolved by
        // setCategoryId.
        if (isFavoriteCategory) {
            qb.whereColumnValueInSet("category_id", app.content.videos.getCategoryIdsForType(searchTypeId));
            qb.whereFavorite(5, app.getUserId_2());
        } else if (!mSearchEnabled) {
            qb.whereColumnEquals("category_id", category.id);
        }
        else if (mSearchEnabled) {
            qb.whereColumnValueInSet("category_id", app.content.videos.getCategoryIdsForType(searchTypeId));
        }
        adapter.setFilterQueryProvider(qb.createSearchFilterQueryProvider(getActivity()));
        // Filtering with null runs the first query, so the list fills before any text is typed.
        adapter.getFilter().filter(null);
    }
}
