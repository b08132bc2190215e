/*
 * Shows a two-page swipeable dashboard overview. onCreateView inflates the layout, looks up the
 * pager and page indicator, then setTodaysActivity attaches an adapter that builds each page and
 * hands it to a sub-page loader along with the application object. A page change listener moves
 * the indicator and stores the page in a static field, so a new instance reopens on the page last
 * shown.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.annotation.SuppressLint;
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

@SuppressLint("ValidFragment")
public class OverviewFragment extends ClickableDashFragment{
	
	MFActivity rootActivity;
	
	ViewPager viewPager;
	HorizontalPageIndicatorView indicator;
	
	/**
	 * Static, so the selected page outlives this instance and is shared by every instance;
	 * setTodaysActivity restores it.
	 */
	static int position = 0;
		
	private void findViews(View rootView){
		viewPager = (ViewPager) rootView.findViewById(R.id.dash_overview_viewpager);
		indicator = (HorizontalPageIndicatorView) rootView.findViewById(R.id.horizontal_page_indicator);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try{
			// Fallback for when the no-argument constructor could not reach the activity; the
			// adapter's pages read app, so it must be set before the pager is filled.
			if(app == null) app = (WelteNexApplication) getActivity().getApplication();
		} catch (Exception e){}

		
		outerLayout = (ViewGroup)
                inflater.inflate(R.layout.fragment_dash_overview, container, false);
		rootActivity = (MFActivity) getActivity();

		setTouchableView(outerLayout);
		findViews(outerLayout);
		
		setTodaysActivity();
		return outerLayout;
	}
	
	
	public OverviewFragment(WelteNexApplication app){
		super(app);
	}
	
	public OverviewFragment(){
		try{
			// Before the fragment is attached, getActivity() returns null, so this normally throws
			// and is swallowed, leaving app for onCreateView to set.
			app = (WelteNexApplication) getActivity().getApplication();
		} catch (Exception e){}
	}
	
	private void setTodaysActivity(){
		viewPager.setAdapter(new OverViewPagerAdapter(rootActivity));
		
		// ViewPager raises limits below 1 to its default of 1, so neighbouring pages are still
		// built.
		viewPager.setOffscreenPageLimit(0);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				indicator.setActivePage(position);
				OverviewFragment.position = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		viewPager.setCurrentItem(position);
	}

	@Override
	public void clickAction() {
	}
	
	public class OverViewPagerAdapter extends PagerAdapter
	{
		Context mContext;
        LayoutInflater inflater;
		
		public OverViewPagerAdapter(Context context)  {
			mContext = context;
            inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the inflated view itself, as returned by instantiateItem.
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View overView;
		
			// Pages 0 and 1 each get their own layout and loader; with getCount at 2, the default
			// branch only inflates layout one and loads no data.
			switch (position) {
			case 0:	
				overView = inflater.inflate(R.layout.dashbottom_overview1, null);
				OverviewSubPageLoader1.loadSubPage(app, overView);				
				break;
				
			case 1:
				overView = inflater.inflate(R.layout.dashbottom_overview2, null);
				OverviewSubPageLoader2.loadSubPage(app, overView);
				break;
			default:
				overView = inflater.inflate(R.layout.dashbottom_overview1, null);
			}

			((ViewPager) collection).addView(overView, 0);
			return overView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
	
}
