/*
 * Dashboard page shown after a smoking-cessation course is finished: a two-page horizontal pager
 * whose pages are filled from the smoking status, with a page indicator kept in step with the
 * selection. The pager is only set up when a status is present, and only the two-argument
 * constructor supplies one. With the no-argument constructor the status stays null and the page
 * stays empty. The selected page index is static, so a newly created view reopens on the page last
 * shown by any instance.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.dashboard_swipe.views.HorizontalPageIndicatorView;
import com.weltenex.modules.rygestop.RygestopContent;

public class SmokestopAfterCompletionOverviewFragment extends ClickableDashFragment {

	HorizontalPageIndicatorView indicator; 
	ViewPager viewPager;
	/**
	 * Shared by all instances and view recreations; updated on each page selection and reapplied
	 * in setTodaysActivity.
	 */
	static int position = 0;

	public SmokestopAfterCompletionOverviewFragment(WelteNexApplication app, RygestopContent.SmokingStatus status) {
		super(app);
		this.status = status;
	}

	MFActivity rootActivity;
	RygestopContent.SmokingStatus status;

	public SmokestopAfterCompletionOverviewFragment() {
		
	}
	
	private void findViews(View rootView) {
		viewPager = (ViewPager) rootView.findViewById(R.id.dash_overview_viewpager);
		indicator = (HorizontalPageIndicatorView) rootView.findViewById(R.id.horizontal_page_indicator);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_smokestop_completed_overview, container, false);
		rootActivity = (MFActivity) getActivity();
		super.setTouchableView(outerLayout);
		findViews(outerLayout);

		// Without a status the pager gets no adapter and stays blank.
		if (status != null) {
			setTodaysActivity();
		}
		return outerLayout;
	}


	private void setTodaysActivity()
	{
		// The adapter is built with the activity as context, so its inflater uses the activity.
		viewPager.setAdapter(new OverViewPagerAdapter(rootActivity));
		viewPager.setOffscreenPageLimit(0);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int currentPosition) {
				// The indicator and the stored position both follow the selection, so a later
				// setCurrentItem can restore it.
				indicator.setActivePage(currentPosition);
				position = currentPosition;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		}); 
		// Runs after the listener is attached and restores the page from the static field, which
		// is 0 on first use.
		viewPager.setCurrentItem(position);
	}


	@Override 
	public void clickAction() {
	}

	/**
	 * Non-static inner class, so each page can read the fragment's app and status while it is
	 * built.
	 */
	public class OverViewPagerAdapter extends PagerAdapter {
		Context mContext;
		LayoutInflater inflater; 

		public OverViewPagerAdapter(Context context) {
			mContext = context; 
			inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Fixed at two pages, one per completed layout.
			return 2;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View overView;

			// Position 0 gets the first completed layout and loader, and position 1 gets the
			// second.
			switch (position) {
			  case 0:
			    overView = inflater.inflate(R.layout.dashbottom_smokestop_completed1, null);
			    SmokestopSubPageLoader1.loadSubPage(app, overView, status);
			    break;
			  case 1:
				overView = inflater.inflate(R.layout.dashbottom_smokestop_completed2, null);
				SmokestopSubPageLoader2.loadSubPage(app, overView, status);
			    break;
			  default:
				overView = inflater.inflate(R.layout.dashbottom_smokestop_completed1, null);
			    break;
			}
			((ViewPager) collection).addView(overView, 0);
			return overView;
		}

		/**
		 * Detaches the page's view when the pager drops that position.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (View) arg1;
		}
	}


}
