package com.weltenex.actionbar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableNotifications;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.AndroidTools;
import com.selrolor.ui.UITools;

import java.util.HashSet;
import java.util.Set;

public class ActionbarNotificationHelper implements View.OnClickListener, MFActivity.NotificationHelper {

    private static final String FRAGMENT_TAG = "notification_dialog";
    private static final int INDICATOR_WIDTH_DP = 8;

    private final MFActivity mActivity;
    private final FragmentManager mFragmentManager;

    private ActionBar mActionBar;
    private ViewHolder holder;

    private DialogFragment mDialogFragment;
    private ViewPager mViewPager;
    private NotificationFragmentAdapter mAdapter;
    private ContentObserver mNotificationObserver;

    /** Categories shown while the dialog was open; they are marked as read when the dialog closes. */
    private Set<Integer> mCategoriesRead = new HashSet<Integer>();

    private int currentPage = -1;
    private int mIndicatorWidth;

    public ActionbarNotificationHelper(MFActivity activity) {
        mActivity = activity;
        mActionBar = mActivity.getSupportActionBar();
        mFragmentManager = activity.getSupportFragmentManager();

        if (mActionBar != null) {
            init();
            refreshBadges();
        }

        initializeObserver();
    }

    private void initializeObserver() {
        mNotificationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                refreshBadges();
            }
        };

        mActivity.getContentResolver().registerContentObserver(
                TableNotifications._CONTENT_URI, true, mNotificationObserver);
    }

    public void init() {
        mIndicatorWidth = (int) UITools.DpToPixelsScreenSize(mActivity, INDICATOR_WIDTH_DP);

        holder = ViewHolder.create((FrameLayout) LayoutInflater.from(mActionBar.getThemedContext())
                .inflate(R.layout.fragment_actionbar_notifications, null));

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(holder.rootView, lp);

        holder.layoutSocial.setOnClickListener(this);
        holder.layoutCompetition.setOnClickListener(this);
        holder.layoutMessages.setOnClickListener(this);
    }

    @Override
    public void destroy() {
        mActivity.getContentResolver().unregisterContentObserver(mNotificationObserver);

        holder = null;
        mActionBar = null;
        mDialogFragment = null;
        mViewPager = null;
    }

    @Override
    public void onClick(View v) {
        if (v == holder.layoutSocial) {
            openDialog(0);
        } else if (v == holder.layoutCompetition) {
            openDialog(1);
        } else if (v == holder.layoutMessages) {
            openDialog(2);
        }
    }

    private int getCategoryFromPageNumber(int page) {
        return NotificationsContent.CATEGORIES[page];
    }

    private String getFragmentClassFromPageNumber(int page) {
        String name = null;

        switch (getCategoryFromPageNumber(page)) {
            case 1:
                name = SocialNotificationsFragment.class.getName();
                break;
            case 2:
                name = CompetitionNotificationsFragment.class.getName();
                break;
            case 3:
                name = MessageNotificationsFragment.class.getName();
                break;
        }

        return name;
    }

    private void openDialog(final int page) {

        try { // cancel any outstanding notifications
            NotificationManager nMgr = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancelAll();
        } catch (Exception e) {
            Log.e("", "", e);
        }

        if (mDialogFragment == null || !mDialogFragment.isVisible()) {
            // Create and show the dialog.
            mDialogFragment = new DialogFragment() {

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    Dialog dialog = new Dialog(getActivity(), getTheme());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    return dialog;
                }

                @Override
                public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                    mViewPager = new ViewPager(getActivity()) {

                        @Override
                        public int getOffscreenPageLimit() {
                            return NotificationsContent.CATEGORIES.length;
                        }
                    };
                    mAdapter = new NotificationFragmentAdapter(this);

                    mViewPager.setId(R.id.view_pager);
                    mViewPager.setAdapter(mAdapter);
                    mViewPager.setCurrentItem(page);
                    mViewPager.setOnPageChangeListener(pageChangeListener);

                    return mViewPager;
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!mActivity.isFinishing() && isAdded()) {
                        mFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
                        mDialogFragment = null;
                        setCurrentPage(-1);
                    }
                }

                // Size and position the dialog window once, when it is first shown
                boolean initialized = false;

                @Override
                public void onStart() {
                    super.onStart();

                    if (!initialized) {
                        initialized = true;
                        getDialog().getWindow().setBackgroundDrawableResource(R.color.white);

                        WindowManager.LayoutParams windowLp = getDialog().getWindow().getAttributes();
                        windowLp.gravity = Gravity.BOTTOM;
                        windowLp.height = mActivity.findViewById(android.R.id.content).getHeight();
                        windowLp.width = WindowManager.LayoutParams.MATCH_PARENT;

                        if (mActivity.actionBarGetNavigationMode() == MFActivity.NavigationMode.Tabs)
                            windowLp.height += mActionBar.getHeight() / 2;

                        getDialog().getWindow().setAttributes(windowLp);

                        setCurrentPage(page);
                    }
                }

                private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        setCurrentPage(position);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { /* ignore */ }

                    @Override
                    public void onPageScrollStateChanged(int state) { /* ignore */ }
                };
            };

            mDialogFragment.show(mFragmentManager, FRAGMENT_TAG);

        } else { // dialog is open
            if (page == mViewPager.getCurrentItem()) {
                closeDialog();
            } else {
                mViewPager.setCurrentItem(page);
            }
        }
    }

    @Override
    public void closeDialog() {
        try {
            if (mDialogFragment != null && !mActivity.isFinishing()) {
                mDialogFragment.dismiss();
                mDialogFragment = null;
            }
        } catch (Exception e) {
            Log.e("", "W0t? Should not happen", e);
        }
    }

    protected void refreshBadges() {
        for (final int category : NotificationsContent.CATEGORIES) {
            new QueryBuilder(TableNotifications._CONTENT_URI)
                .whereUserId(((MFActivity)mActivity).app.getUserId_2())
                .whereColumnEquals("category", category)
                .whereColumnEquals("read", 0)
                .queryCountAsync(((MFActivity)mActivity).app, new QueryBuilder.AsyncQueryCountCallback() {

                @Override
                public void queryCountCompleted(int count) {
                    setBadgeForCategory(category, count);
                }

            });
        }
    }

    private void setBadgeForCategory(final int category, int count) {

        if (holder == null) {
            return;
        }

        MFTextView badge = null;

        switch (category) {
            case 1:
                badge = holder.badgeSocial;
                break;
            case 2:
                badge = holder.badgeCompetition;
                break;
            case 3:
                badge = holder.badgeMessages;
                break;
        }

        if (badge != null) {
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            badge.setText(Integer.toString(count));
        }

    }

    @SuppressLint("NewApi")
    private void setCurrentPage(int page) {
        if (page == currentPage) {
            return;
        }

        holder.iconSocial.setImageResource(AndroidTools.resolveAttribute(
                mActivity, page == 0 ? R.attr.actionBarNotificationIconSocialActive : R.attr.actionBarNotificationIconSocialInactive));
        holder.iconCompetition.setImageResource(AndroidTools.resolveAttribute(
                mActivity, page == 1 ? R.attr.actionBarNotificationIconCompetitionActive : R.attr.actionBarNotificationIconCompetitionInactive));
        holder.iconMessages.setImageResource(AndroidTools.resolveAttribute(
                mActivity, page == 2 ? R.attr.actionBarNotificationIconMessagesActive : R.attr.actionBarNotificationIconMessagesInactive));

        if (page < 0 || page > 2) {
            holder.indicator.setVisibility(View.GONE);

            for (Integer category : mCategoriesRead) {
                ((MFActivity)mActivity).app.content.notifications.markNotificationsAsRead(category);
            }

            mCategoriesRead.clear();

        } else {
            int newX = getIconCenterX(page) - mIndicatorWidth / 2;

            if (Build.VERSION.SDK_INT < 11) {
                ((ViewGroup.MarginLayoutParams) holder.indicator.getLayoutParams()).leftMargin = newX;
                holder.indicator.setVisibility(View.VISIBLE);
            } else if (currentPage >= 0 && currentPage <= 2) {
                ObjectAnimator.ofFloat(holder.indicator, "translationX", newX).start();
            } else {
                holder.indicator.setTranslationX(newX);
                holder.indicator.setVisibility(View.VISIBLE);
            }

            int category = getCategoryFromPageNumber(page);
            mCategoriesRead.add(category);
            setBadgeForCategory(category, 0);
        }

        currentPage = page;
    }

    private int getIconCenterX(int page) {
        FrameLayout layout;
        ImageView icon;

        if (page == 0) {
            layout = holder.layoutSocial;
            icon = holder.iconSocial;
        } else if (page == 1) {
            layout = holder.layoutCompetition;
            icon = holder.iconCompetition;
        } else if (page == 2) {
            layout = holder.layoutMessages;
            icon = holder.iconMessages;
        } else {
            return 0;
        }

        return holder.layoutNotifications.getLeft()
                + layout.getLeft()
                + icon.getLeft()
                + icon.getWidth() / 2;
    }

    private class NotificationFragmentAdapter extends FragmentStatePagerAdapter {

        private final DialogFragment mDialog;
        private int mContainerId;

        public NotificationFragmentAdapter(DialogFragment dialog) {
            super(dialog.getChildFragmentManager());
            mDialog = dialog;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            mContainerId = container.getId();
            return super.instantiateItem(container, position);
        }

        @Override
        public NotificationsBaseFragment getItem(int position) {

            final String name = makeFragmentName(position);

            Fragment fragment = mDialog.getChildFragmentManager().findFragmentByTag(name);

            if (fragment != null && fragment instanceof NotificationsBaseFragment) {
                fragment = (NotificationsBaseFragment) fragment;
            } else {
                fragment = createItem(position);
            }

            return (NotificationsBaseFragment) fragment;
        }

        private NotificationsBaseFragment createItem(int position) {
            WelteNexApplication.LogDebug("NotificationFragmentAdapter.getItem(%d)", position);
            final String fragmentClass = getFragmentClassFromPageNumber(position);
            return fragmentClass != null ? (NotificationsBaseFragment)Fragment.instantiate(mDialog.getActivity(), fragmentClass) : null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        private String makeFragmentName(int index) {
            return "android:switcher:" + mContainerId + ":" + index;
        }
    }

    private static class ViewHolder {
        public final FrameLayout rootView;
        public final ImageView indicator;
        public final LinearLayout layoutNotifications;
        public final FrameLayout layoutSocial;
        public final ImageView iconSocial;
        public final MFTextView badgeSocial;
        public final FrameLayout layoutCompetition;
        public final ImageView iconCompetition;
        public final MFTextView badgeCompetition;
        public final FrameLayout layoutMessages;
        public final ImageView iconMessages;
        public final MFTextView badgeMessages;

        private ViewHolder(FrameLayout rootView, ImageView indicator,
                LinearLayout layoutNotifications,
                FrameLayout layoutSocial, ImageView iconSocial, MFTextView badgeSocial,
                FrameLayout layoutCompetition, ImageView iconCompetition, MFTextView badgeCompetition,
                FrameLayout layoutMessages, ImageView iconMessages, MFTextView badgeMessages
        ) {
            this.rootView = rootView;
            this.indicator = indicator;
            this.layoutNotifications = layoutNotifications;
            this.layoutSocial = layoutSocial;
            this.iconSocial = iconSocial;
            this.badgeSocial = badgeSocial;
            this.layoutCompetition = layoutCompetition;
            this.iconCompetition = iconCompetition;
            this.badgeCompetition = badgeCompetition;
            this.layoutMessages = layoutMessages;
            this.iconMessages = iconMessages;
            this.badgeMessages = badgeMessages;
        }

        public static ViewHolder create(FrameLayout rootView) {

            final ImageView indicator = (ImageView) rootView.findViewById(R.id.indicator);
            final LinearLayout layoutNotifications = (LinearLayout) rootView.findViewById(R.id.layoutNotifications);

            final FrameLayout layoutSocial = (FrameLayout) rootView.findViewById(R.id.layoutSocial);
            final ImageView iconSocial = (ImageView) rootView.findViewById(R.id.iconSocial);
            final MFTextView badgeSocial = (MFTextView) rootView.findViewById(R.id.badgeSocial);

            final FrameLayout layoutCompetition = (FrameLayout) rootView.findViewById(R.id.layoutCompetition);
            final ImageView iconCompetition = (ImageView) rootView.findViewById(R.id.iconCompetition);
            final MFTextView badgeCompetition = (MFTextView) rootView.findViewById(R.id.badgeCompetition);

            final FrameLayout layoutMessages = (FrameLayout) rootView.findViewById(R.id.layoutMessages);
            final ImageView iconMessages = (ImageView) rootView.findViewById(R.id.iconMessages);
            final MFTextView badgeMessages = (MFTextView) rootView.findViewById(R.id.badgeMessages);

            return new ViewHolder(rootView, indicator, layoutNotifications,
                    layoutSocial, iconSocial, badgeSocial,
                    layoutCompetition, iconCompetition, badgeCompetition,
                    layoutMessages, iconMessages, badgeMessages);
        }
    }

}
