package com.weltenex.actionbar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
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
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableNotifications;
import com.weltenex.ui.MFTextView;
import com.selrolor.ui.UITools;

import java.util.HashSet;
import java.util.Set;

public class ActionbarLegacyNotificationHelper implements View.OnClickListener,
        MFActivity.NotificationHelper {

	private static final String FRAGMENT_TAG = "notification_dialog";

	private static final int INDICATOR_WIDTH_DP = 8;
	private int mIndicatorWidth;

	private ContentObserver mNotificationObserver;

	private ActionBar mActionBar;

	private ViewHolder holder;

	private View badgeBox;
	private TextView badgeCount;
	private ImageView badgeImg;
	private Set<Integer> mCategoriesRead;

	private final MFActivity mActivity;
	private final FragmentManager mFragmentManager;

	private DialogFragment mDialogFragment;
	private NotificationFragmentAdapter mAdapter;
	private ViewPager mViewPager;
	private int currentPage;

	private ImageView indicator;

	public ActionbarLegacyNotificationHelper(MFActivity activity, View badgeBox) {
		mCategoriesRead = new HashSet<Integer>();
		currentPage = -1;

		mActivity = activity;
		mActionBar = activity.getSupportActionBar();
		mFragmentManager = activity.getSupportFragmentManager();
		this.badgeBox = badgeBox;
		this.badgeCount = (TextView) badgeBox
				.findViewById(R.id.notificationCounterTxt);
		this.badgeImg = (ImageView) badgeBox
				.findViewById(R.id.notifications_img);
		indicator = (ImageView) badgeBox.findViewById(R.id.indicator);
		indicator.setVisibility(View.GONE);

		if (mActionBar != null) {
			init();
			refreshBadge();
		}
		initializeObserver();
	}

	private void initializeObserver() {
		mNotificationObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				refreshBadge();
			}

		};
		
		mActivity.getContentResolver().registerContentObserver(TableNotifications._CONTENT_URI, true, mNotificationObserver);
	}

	public void init() {
		mIndicatorWidth = (int) UITools.DpToPixelsScreenSize(mActivity,
				INDICATOR_WIDTH_DP);
		badgeBox.setOnClickListener(this);
	}

	public void destroy() {
    mActivity.getContentResolver().unregisterContentObserver(mNotificationObserver);
		holder = null;
		mActionBar = null;
		mDialogFragment = null;
		mViewPager = null;
	}

	public void onClick(View v) {
		if (v == badgeBox) {
			if (indicator.getVisibility() == View.GONE) {
				openDialog();
			} else {
				closeDialog();
			}
		}
	}

	private int getCategoryFromPageNumber(int pageNum) {
		return NotificationsContent.CATEGORIES[pageNum];
	}

	private String getFragmentClassFromPageNumber(int pageno) {
		return UniversalNotificationsFragment.class.getName();
	}

	private class NotificationFragmentAdapter extends
			FragmentStatePagerAdapter {

		private int mContainerId;

		private final DialogFragment mDialog;

		public NotificationFragmentAdapter(final DialogFragment dialog) {
			super(dialog.getChildFragmentManager());
			mDialog = dialog;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			mContainerId = container.getId();
			return super.instantiateItem(container, position);
		}

		@Override
		public NotificationsBaseFragment getItem(final int position) {

			// First, see if we have a tag for this fragment
			final String name = makeFragmentName(position);
			Fragment fragment = mDialog.getChildFragmentManager()
					.findFragmentByTag(name);
			if (fragment != null && fragment instanceof NotificationsBaseFragment) {
				return (NotificationsBaseFragment) fragment;
			}
			// Otherwise, just create it
			return createItem(position);
		}

		/**
		 * Create a new instance of the fragment for the given page.
		 * 
		 * @param position
		 *            the index of the fragment
		 * @return the fragment
		 */
		private NotificationsBaseFragment createItem(final int position) {
			WelteNexApplication.LogDebug(
					"NotificationFragmentAdapter.getItem(%d)", position);

			final String fragmentClass = getFragmentClassFromPageNumber(position);
			return fragmentClass != null ? (NotificationsBaseFragment) Fragment
					.instantiate(mDialog.getActivity(), fragmentClass) : null;
		}

		@Override
		public int getCount() {
			return 1;
		}

		private String makeFragmentName(final int position) {
			return "android:switcher:" + this.mContainerId + ":" + position;
		}
	}

	private void openDialog() {
		if (mDialogFragment == null || !mDialogFragment.isVisible()) {
			indicator.setVisibility(View.VISIBLE);

			mDialogFragment = new DialogFragment() {

				private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						setCurrentPage(position);
					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				};
				private boolean initialized = false;

				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					final Dialog dialog = new Dialog(getActivity(),
							getTheme());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					dialog.setCanceledOnTouchOutside(false);
					dialog.getWindow().setFlags(32, 32);
					dialog.getWindow().clearFlags(2);

					return dialog;
				}

				@Override
				public View onCreateView(LayoutInflater inflater,
						ViewGroup container, Bundle savedInstanceState) {
					mViewPager = new ViewPager(getActivity()) {
						@Override
						public int getOffscreenPageLimit() {
							return 1;
						}
					};
					mAdapter = new NotificationFragmentAdapter(this);
					mViewPager.setId(R.id.view_pager);
					mViewPager.setAdapter(mAdapter);
					mViewPager.setOnPageChangeListener(pageChangeListener);
					mViewPager.setPageMargin(100);

					return mViewPager;
				}

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!mActivity.isFinishing() && isAdded()) {
						mFragmentManager.beginTransaction().remove(this)
								.commitAllowingStateLoss();
						mDialogFragment = null;
						setCurrentPage(-1);
					}
				}

				@Override
				public void onStart() {
					super.onStart();
					if (!initialized) {
						initialized = true;

						// Set content area to white
						getDialog().getWindow().setBackgroundDrawableResource(
								R.color.white);

						// Make the dialog box as tall as the content view
						// (e.g. on phones, the content starts below the action
						// bar, not above it), adding half the actionbar height
						// when in Tab mode.
						final WindowManager.LayoutParams windowLp = getDialog()
								.getWindow().getAttributes();
						windowLp.gravity = Gravity.BOTTOM;
						windowLp.height = mActivity.findViewById(
								android.R.id.content).getHeight();
						windowLp.width = WindowManager.LayoutParams.MATCH_PARENT;

						if (mActivity.actionBarGetNavigationMode() == MFActivity.NavigationMode.Tabs) {
							windowLp.height += mActionBar.getHeight() / 2;
						}

						getDialog().getWindow().setAttributes(windowLp);

						// Set the current page back to the first
						setCurrentPage(0);
					}
				}
			};

			mDialogFragment.show(mFragmentManager, FRAGMENT_TAG);
		} else {
			if (mViewPager.getCurrentItem() == 0) {
				closeDialog();
			} else {
				mViewPager.setCurrentItem(0);
			}
		}
	}

	public void closeDialog() {
		if (mDialogFragment != null && !mActivity.isFinishing()) {

			for (Integer category : NotificationsContent.CATEGORIES) {
				((MFActivity) mActivity).app.content.notifications
						.markNotificationsAsRead(category);
			}

			badgeBox.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
			mDialogFragment.dismiss();
			mDialogFragment = null;
		}
	}

	protected void refreshBadge() {
		new QueryBuilder(TableNotifications._CONTENT_URI).whereUserId(((MFActivity) mActivity).app.getUserId_2())
			.whereColumnEquals("read", 0)
			.queryCountAsync(((MFActivity) mActivity).app, new QueryBuilder.AsyncQueryCountCallback() {
				
				@Override
				public void queryCountCompleted(int number) {
					if (number == 0) {
            badgeBox.setVisibility(View.GONE);
          } else {
          	badgeBox.setVisibility(View.VISIBLE);
          }
          badgeCount.setText(Integer.toString(number));
				}
			});
	}

	private void setBadgeForCategory(int category, int count) {
		if (holder != null) {
			MFTextView badge;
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
			default:
				badge = null;
				break;
			}

			if (badge != null) {
				badge.setVisibility(count > 0? View.VISIBLE : View.GONE);
				badge.setText(Integer.toString(count));
			}
		}
	}

	@SuppressLint("NewApi")
	private void setCurrentPage(int currentPage) {
		if (currentPage == this.currentPage) {
			return;
		}
		this.currentPage = currentPage;
	}

	/**
	 * Get the x coordinate of the center of the icon representing the specified
	 * page
	 * 
	 * @param currentPage
	 *            The index of the page whose icon X coordinate we're after.
	 * @return The center X coordinate of the icon
	 */
	private int getIconCenterX(int currentPage) {

		FrameLayout layout;
		ImageView icon;
		if (currentPage == 0) {
			layout = holder.layoutSocial;
			icon = holder.iconSocial;
		} else if (currentPage == 1) {
			layout = holder.layoutCompetition;
			icon = holder.iconCompetition;
		} else if (currentPage == 2) {
			layout = holder.layoutMessages;
			icon = holder.iconMessages;
		} else {
			return 0;
		}
		return holder.layoutNotifications.getLeft() + layout.getLeft()
				+ icon.getLeft() + icon.getWidth() / 2;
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
				LinearLayout layoutNotifications, FrameLayout layoutSocial,
				ImageView iconSocial, MFTextView badgeSocial,
				FrameLayout layoutCompetition, ImageView iconCompetition,
				MFTextView badgeCompetition, FrameLayout layoutMessages,
				ImageView iconMessages, MFTextView badgeMessages) {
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
			ImageView indicator = (ImageView) rootView
					.findViewById(R.id.indicator);
			LinearLayout layoutNotifications = (LinearLayout) rootView
					.findViewById(R.id.layoutNotifications);
			FrameLayout layoutSocial = (FrameLayout) rootView
					.findViewById(R.id.layoutSocial);
			ImageView iconSocial = (ImageView) rootView
					.findViewById(R.id.iconSocial);
			MFTextView badgeSocial = (MFTextView) rootView
					.findViewById(R.id.badgeSocial);
			FrameLayout layoutCompetition = (FrameLayout) rootView
					.findViewById(R.id.layoutCompetition);
			ImageView iconCompetition = (ImageView) rootView
					.findViewById(R.id.iconCompetition);
			MFTextView badgeCompetition = (MFTextView) rootView
					.findViewById(R.id.badgeCompetition);
			FrameLayout layoutMessages = (FrameLayout) rootView
					.findViewById(R.id.layoutMessages);
			ImageView iconMessages = (ImageView) rootView
					.findViewById(R.id.iconMessages);
			MFTextView badgeMessages = (MFTextView) rootView
					.findViewById(R.id.badgeMessages);
			return new ViewHolder(rootView, indicator, layoutNotifications,
					layoutSocial, iconSocial, badgeSocial, layoutCompetition,
					iconCompetition, badgeCompetition, layoutMessages,
					iconMessages, badgeMessages);
		}
	}
}
