/*
 * Hosts fragments as swipeable pages in a ViewPager whose pages mirror the action bar's tabs, with
 * subclasses adding, removing and replacing pages through protected and public methods. The inner
 * TabsAdapter owns one TabInfo per page and keeps that list in the same order as the action bar
 * tabs, so an index means the same page in both. It listens to both sides: a tab selection moves
 * the pager, and a page selection selects the matching tab and then calls the onTabChange hook.
 * MFViewPager adds a switch that can turn off swipe paging.
 */
package com.weltenex.activities.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.actionbarsherlock.app.ActionBar;
import com.weltenex.R;
import com.weltenex.fragments.base.MFFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public abstract class MFTabActivity extends MFActivity {

    private TabsAdapter mAdapter;
    private MFViewPager mViewPager;

    @SuppressWarnings({"RefusedBequest", "MethodWithTooManyParameters"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pager and adapter are built before super.onCreate, so they already exist when the
        // parent setup runs and when a subclass adds tabs after calling super.
        mViewPager = new MFViewPager(this);
        // FragmentPagerAdapter uses the container view's id when it names the fragments it adds,
        // so the pager needs a fixed id.
        mViewPager.setId(R.id.view_pager);
        mAdapter = new TabsAdapter(this, mViewPager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mAdapter);

        super.onCreate(savedInstanceState);

        setContentView(mViewPager);
        actionBarSetNavigationMode(NavigationMode.Tabs);
    }

    protected ActionBar.Tab addTab(CharSequence title, Class<? extends MFFragment> fragmentClass, Bundle args) {
        return mAdapter.addTab(title, fragmentClass, args);
    }

    protected ActionBar.Tab addTab(int titleRes, Class<? extends MFFragment> fragmentClass, Bundle args) {
        return mAdapter.addTab(titleRes, fragmentClass, args);
    }

    protected ActionBar.Tab addTab(CharSequence title, Class<? extends MFFragment> fragmentClass, Bundle args, int position) {
        return mAdapter.addTab(title, fragmentClass, args, position);
    }

    protected ActionBar.Tab addTab(int titleRes, Class<? extends MFFragment> fragmentClass, Bundle args, int position) {
        return mAdapter.addTab(titleRes, fragmentClass, args, position);
    }

    @SuppressWarnings("WeakerAccess")
    public MFFragment getFragment(int index) {
        // Out-of-range indexes give null. With 3 tabs, index 3 fails the upper bound of 2.
        // In-range calls go through getItem, which creates the fragment if needed and fires
        // onFragmentInstantiated.
        return index >= 0 && index <= mAdapter.getCount() - 1 ? mAdapter.getItem(index) : null;
    }

    @SuppressWarnings("unused")
    protected MFViewPager getViewPager() { return mViewPager; }

    public void removeTab(int index) {
        mAdapter.removeTab(index);
    }

    public void removeTab(MFFragment fragment) {
        int index = getFragmentPosition(fragment);
        if (index >= 0) {
            removeTab(index);
        }
    }

    public int getFragmentPosition(MFFragment fragment) {
        // The adapter matches by identity, so only fragments already created by getItem are found.
        // A miss returns POSITION_NONE (-2), which is turned into -1 below.
        int pos = mAdapter.getItemPosition(fragment);
        if (pos < 0)
            pos = -1;
        return pos;
    }

    public void replaceFragment(int index, Class<? extends MFFragment> newFragmentClass, Bundle args, CharSequence newTitle) {
        mAdapter.replaceTab(index, newTitle, newFragmentClass, args);
    }

    public void replaceFragment(int index, Class<? extends MFFragment> newFragmentClass, Bundle args, Integer newTitleResId) {
        // A null resource id becomes a null title, which leaves the tab's current text unchanged.
        String title = newTitleResId == null ? null : getString(newTitleResId);
        mAdapter.replaceTab(index, title, newFragmentClass, args);
    }

    public void replaceFragment(MFFragment fragment, Class<? extends MFFragment> newFragmentClass, Bundle args, CharSequence newTitle) {
        int index = getFragmentPosition(fragment);
        if (index >= 0) {
            mAdapter.replaceTab(index, newTitle, newFragmentClass, args);
        }
    }

    public void replaceFragment(MFFragment fragment, Class<? extends MFFragment> newFragmentClass, Bundle args, Integer newTitleResId) {
        int index = getFragmentPosition(fragment);
        if (index >= 0) {
            replaceFragment(index, newFragmentClass, args, newTitleResId);
        }
    }

    /**
     * Hook for subclasses, called after the pager settles on a page and the action bar selection
     * has been updated.
     */
    @SuppressWarnings("UnusedParameters")
    public void onTabChange(int newTab) {
    }
    /**
     * Hook for subclasses, called on every getItem call, including calls that return an
     * already-created fragment.
     */
    @SuppressWarnings({"EmptyMethod", "UnusedParameters"})
    public void onFragmentInstantiated(int position, MFFragment fragment) {
    }

    protected ActionBar.Tab getTab(int index) {
        return actionBarGetTabAt(index);
    }

    @SuppressWarnings("WeakerAccess")
    protected void selectTab(int index, boolean animated) {
        // Changing the page triggers onPageSelected, which then selects the matching action bar
        // tab.
        mViewPager.setCurrentItem(index, animated);
    }

    protected void setSwipeEnabled(boolean enabled) {
        mViewPager.setPagingEnabled(enabled);
    }

    private static class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

        private final MFTabActivity mActivity;
        private final ViewPager mPager;
        /**
         * Order matches the action bar tabs; every add, remove and replace changes both at the
         * same index.
         */
        private List<TabInfo> mTabs = new ArrayList<>();
        /**
         * Never reused, so a replaced page gets a new id. For example, tabs with ids 0 and 1 get
         * id 2 when one of them is replaced.
         */
        private long mNextItemId = 0;

        public TabsAdapter(MFTabActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mActivity = activity;
            mPager = pager;
        }

        public ActionBar.Tab addTab(CharSequence text, Class<? extends MFFragment> fragmentClass, Bundle args, int position) {
            TabInfo info = new TabInfo(fragmentClass, args);
            // FragmentPagerAdapter looks up fragments by getItemId, so a new id makes it create a
            // fresh fragment instead of reusing an old one.
            info.itemId = mNextItemId++;
            ActionBar.Tab t = mActivity.actionBarNewTab();
            t.setText(text);
            t.setTabListener(this);
            // The tag links the tab to its TabInfo, and onTabSelected uses it to find the page
            // index.
            t.setTag(info);
            mTabs.add(position, info);
            mActivity.actionBarAddTab(t, position);
            notifyDataSetChanged();
            return t;
        }

        @SuppressWarnings("unused")
        public ActionBar.Tab addTab(int textResid, Class<? extends MFFragment> fragmentClass, Bundle args, int position) {
            return addTab(mActivity.getString(textResid), fragmentClass, args, position);
        }

        public ActionBar.Tab addTab(CharSequence text, Class<? extends MFFragment> fragmentClass, Bundle args) {
            return addTab(text, fragmentClass, args, mTabs.size());
        }

        public ActionBar.Tab addTab(int textResid, Class<? extends MFFragment> fragmentClass, Bundle args) {
            return addTab(mActivity.getString(textResid), fragmentClass, args);
        }

        public void removeTab(int index) {
            mActivity.actionBarRemoveTabAt(index);
            // ArrayList.remove throws IndexOutOfBoundsException for an index outside the list.
            mTabs.remove(index);
            notifyDataSetChanged();
        }

        @Override
        public MFFragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            if (info.fragment == null) {
                info.fragment = (MFFragment) Fragment.instantiate(mActivity, info.fragmentClass.getName(), info.args);
            }
            // Runs on every call, whether the fragment was just created or taken from the cache.
            mActivity.onFragmentInstantiated(position, info.fragment);
            return info.fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < mTabs.size(); i++) {
                TabInfo info = mTabs.get(i);
                if (info.fragment == object)
                    return i;
            }

            // PagerAdapter treats POSITION_NONE as a page that is gone, so after
            // notifyDataSetChanged the pager removes it and builds a new one.
            return POSITION_NONE;
        }

        public void replaceTab(int index, CharSequence newTitle, Class<? extends MFFragment> newFragmentClass, Bundle args) {
            TabInfo info = new TabInfo(newFragmentClass, args);
            info.itemId = mNextItemId++;
            // The old TabInfo and its cached fragment are dropped. The existing action bar tab is
            // reused and only gets a new tag and, if given, new text.
            mTabs.remove(index);
            mTabs.add(index, info);

            ActionBar.Tab tab = mActivity.actionBarGetTabAt(index);
            if (tab != null) {
                tab.setTag(info);
                if (newTitle != null) {
                    tab.setText(newTitle);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            final TabInfo info = mTabs.get(position);
            return info.itemId;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @SuppressWarnings({"EmptyMethod", "UnusedParameters"})
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        @SuppressWarnings({"EmptyMethod", "UnusedParameters"})
        @Override
        public void onPageScrollStateChanged(int state) { }

        @Override
        public void onPageSelected(int position) {
            // Keeps the action bar selection in step when the user swipes.
            mActivity.actionBarSetSelectedNavigationItem(position);
            mActivity.onTabChange(position);
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ignored) {
            final TabInfo info = (TabInfo) tab.getTag();
            mActivity.app.logVerbose("MFTabActivity.TabsAdapter.onTabSelected: %s", info);

            // Matches the tag by identity. A tag that is not in the list leaves the pager
            // unchanged.
            for (int i = 0; i < mTabs.size(); i++) {
                if (mTabs.get(i) == info) {
                    mPager.setCurrentItem(i);
                }
            }
        }

        @SuppressWarnings({"EmptyMethod", "UnusedParameters"})
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @SuppressWarnings({"EmptyMethod", "UnusedParameters"})
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        private static class TabInfo {

            public final Class<? extends MFFragment> fragmentClass;
            public final Bundle args;
            /**
             * Null until getItem creates the fragment for the first time.
             */
            public MFFragment fragment = null;
            public long itemId = 0;

            public TabInfo(Class<? extends MFFragment> _fragmentClass, Bundle _args) {
                fragmentClass = _fragmentClass;
                args = _args;
            }
        }
    }

    private static class MFViewPager extends ViewPager {

        private boolean mPagingEnabled = true;

        public MFViewPager(Context context) {
            super(context);
        }

        @SuppressWarnings("RefusedBequest")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // When paging is off, both touch handlers return false without passing the event on,
            // so swipes do nothing. setCurrentItem still changes pages.
            return mPagingEnabled && super.onTouchEvent(event);
        }

        @SuppressWarnings("RefusedBequest")
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return mPagingEnabled && super.onInterceptTouchEvent(event);
        }

        public void setPagingEnabled(boolean enabled) {
            mPagingEnabled = enabled;
        }
    }

}
