/*
 * Shows the videos of one type in three bottom-bar tabs: a drill-down tab (groups, then
 * categories, then videos), favorites and search. onCreate reads the type id from the launching
 * intent and builds the tabs. Each tab pairs a fragment with a Runnable click action, and both are
 * handed to the base class through addTabs and selectTab. As the user drills in, the first tab's
 * fragment and click action are replaced in place. onBackPressed undoes those replacements one
 * level at a time before falling back to the default back handling.
 */
package com.weltenex.modules.videos;

import android.os.Bundle;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.activities.base.MFBottomBarActivity;
import com.weltenex.adapters.ContentAdapter;
import com.weltenex.adapters.IconTextAdapter;
import com.weltenex.ui.ListSearchField;

import java.util.ArrayList;

public class VideosBottomBarActivity extends MFBottomBarActivity {

    private static final int LOADER_GROUPS = 0;
    /**
     * Required intent extra; onCreate finishes the activity when it is absent.
     */
    public static final String EXTRA_VIDEO_TYPE_ID = "videoTypeId";
    private ListSearchField searchField;
    private ContentAdapter searchAdapter;
    private IconTextAdapter groupAdapter;
    private VideosContent.VideoType type;
    /**
     * The fragments are created once per activity instance and swapped in and out of the first tab
     * instead of being recreated.
     */
    VideoGroupListFragment videoGroupsFragment = new VideoGroupListFragment();
    VideoCategoryListFragment videoCategoryListFragment = new VideoCategoryListFragment();
    VideoListFragment videoListFragment = new VideoListFragment();
    /**
     * Favorites and search each get their own VideoListFragment instance, separate from the
     * drill-down list.
     */
    VideoListFragment videoListFavsFragment = new VideoListFragment();
    VideoListFragment videoListSearchFragment = new VideoListFragment();
    /**
     * Captured by every click action and listener below, so it must be set before any tab is
     * selected.
     */
    private long typeId;
    /**
     * Index 0 is always the drill-down tab; onBackPressed and the listeners address it by that
     * position.
     */
    ArrayList<TabElement> tabs = new ArrayList<TabElement>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The early return keeps addTabs from running, so no tabs exist once finish has been
        // called.
        if (!getIntent().hasExtra(EXTRA_VIDEO_TYPE_ID))
        {
            app.logDebug("no args (%s)", getIntent().getExtras());
            Toast.makeText(this, "no args (%s)", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        else
        {
            typeId = getIntent().getLongExtra(EXTRA_VIDEO_TYPE_ID, -1);

            // Only the drill-down and favorites lists get search switched off; the search tab's
            // fragment is left as it is.
            videoListFragment.mSearchEnabled = false;
            videoListFavsFragment.mSearchEnabled = false;

            final TabElement groupList = new TabElement();
            groupList.titleRes = R.string.kategorier;
            groupList.fragment = videoGroupsFragment;
            groupList.iconResPassive = R.drawable.botnav_categories_off;
            groupList.iconResSelected = R.drawable.botnav_categories_on;
            // Each selection of this tab re-registers the group listener for the current typeId.
            groupList.clickAction = new Runnable() { public void run() {
                setupVideoGroupsFragment(groupList);
            }};
            tabs.add(groupList);

            final TabElement favsList = new TabElement();
            favsList.titleRes = R.string.favoritter;
            favsList.fragment = videoListFavsFragment;
            favsList.iconResPassive = R.drawable.botnav_favorite_off;
            favsList.iconResSelected = R.drawable.botnav_favorite_on;
            favsList.clickAction = new Runnable() { public void run() {
                videoListFavsFragment.activateFavorites(typeId);
            }};
            tabs.add(favsList);

            final TabElement searchList = new TabElement();
            searchList.titleRes = R.string.s_g;
            searchList.fragment = videoListSearchFragment;
            searchList.iconResPassive = R.drawable.botnav_search_off;
            searchList.iconResSelected = R.drawable.botnav_search_on;
            searchList.clickAction = new Runnable() { public void run() {
                videoListSearchFragment.activateSearch(typeId);
            }};
            tabs.add(searchList);

            addTabs(tabs);
        }
    }

    @Override
    public void onBackPressed() {

        // The first tab is active when activeModuleTitleRes matches its title. Example: groups,
        // then categories, then videos; the first back press returns to categories, and the second
        // returns to groups. If the type has only one group, the second back press falls through
        // to super.
        if (activeModuleTitleRes == tabs.get(0).titleRes
                && tabs.get(0).fragment.equals(videoListFragment)) {
            tabs.get(0).fragment = videoCategoryListFragment;
            tabs.get(0).clickAction = new Runnable() {
                public void run() {
                    // Reloads the categories of the group the category fragment last held. The
                    // listener copies the one in setupVideoGroupsFragment, so a category click
                    // drills down to the video list again.
                    videoCategoryListFragment.setGroupId(videoCategoryListFragment.getGroupId(),
                            new VideoGroupListFragment.VideoListListener() {
                                @Override
                                public void onVideoGroupClick(final long catId) {
                                    tabs.get(0).fragment = videoListFragment;
                                    tabs.get(0).clickAction = new Runnable() {
                                        public void run() {
                                            videoListFragment.setCategoryId(catId,-1);
                                        }
                                    };
                                    selectTab(tabs, tabs.get(0));
                                }

                                @Override
                                public void thereIsOnlyOneGroup(long groupId) {

                                }

                                @Override
                                public void setAnalyticsEventParams(Object... params) {

                                }
                            });
                }
            };
            // Reselecting the tab makes the swapped-in fragment and click action take effect.
            selectTab(tabs, tabs.get(0));
        } else
            if (activeModuleTitleRes == tabs.get(0).titleRes
                    && tabs.get(0).fragment.equals(videoCategoryListFragment)
                    && !videoGroupsFragment.isthereOnlyOneGroupToThisType(typeId)) {
            // Restores the original group list and its setup action, as onCreate first configured
            // them.
            tabs.get(0).fragment = videoGroupsFragment;
            tabs.get(0).clickAction = new Runnable() {
                public void run() {
                    setupVideoGroupsFragment(tabs.get(0));
                }
            };
            selectTab(tabs, tabs.get(0));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public String getNameForStatistics() {
        // Fixed label reported for this screen, whatever the video type.
        return "Videoer: Vis type";
    }

    /**
     * Installs the listener that turns a group choice into the category level of the given tab.
     * Callers pass the first tab.
     */
    private void setupVideoGroupsFragment(final TabElement groupList) {

        videoGroupsFragment.setTypeId(typeId, new VideoGroupListFragment.VideoListListener() {
            @Override
            public void onVideoGroupClick(long groupId) {
                // A user's group click goes down the same path as the single-group case, so both
                // lead to that group's category list.
                thereIsOnlyOneGroup(groupId);
            }

            @Override
            public void thereIsOnlyOneGroup(final long groupId) {
                // Mutates the shared TabElement, so onBackPressed can later see which level is
                // showing by comparing its fragment.
                groupList.fragment = videoCategoryListFragment;
                groupList.clickAction = new Runnable() {
                    public void run() {
                        videoCategoryListFragment.setGroupId(groupId,
                                new VideoGroupListFragment.VideoListListener() {
                                    @Override
                                    public void onVideoGroupClick(final long catId) {
                                        // A category click moves the same tab one level deeper, to
                                        // the video list for catId.
                                        groupList.fragment = videoListFragment;
                                        groupList.clickAction = new Runnable() {
                                            public void run() {
                                                videoListFragment.setCategoryId(catId,-1);
                                            }
                                        };
                                        selectTab(tabs, groupList);
                                    }

                                    @Override
                                    public void thereIsOnlyOneGroup(long groupId) {

                                    }

                                    @Override
                                    public void setAnalyticsEventParams(Object... params) {

                                    }
                                });
                    }
                };
                // Shows the category level right away instead of waiting for the user to reselect
                // the tab.
                selectTab(tabs, groupList);
            }

            @Override
            public void setAnalyticsEventParams(Object... params) {

            }
        });
    }

}
