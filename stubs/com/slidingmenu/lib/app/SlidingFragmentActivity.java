/*
 * Stand-in for SlidingMenu's SlidingFragmentActivity (com.slidingmenu.lib.app), which no package registry
 * serves: an ActionBarSherlock fragment activity whose window content is a SlidingMenu. The views given to
 * setContentView become the sliding content; the view given to setBehindContentView is the menu behind it.
 * Only the members the project calls are present.
 */
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;
	/** Whether the SlidingMenu has been made the window's content. */
	private boolean mSlidingMenuAttached;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
		}
		return mSlidingMenu;
	}

	/** Inflates a layout as the menu behind the content. */
	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(layoutResID);
	}

	/** Sets view as the menu behind the content. */
	public void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
	}

	/** Opens the menu if the content shows, otherwise shows the content. */
	public void toggle() {
		getSlidingMenu().toggle(true);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflate into a holder so the root's layout params (and <merge> roots) are kept
		FrameLayout holder = new FrameLayout(this);
		getLayoutInflater().inflate(layoutResID, holder, true);
		if (holder.getChildCount() == 1) {
			View view = holder.getChildAt(0);
			holder.removeView(view);
			setContentView(view, view.getLayoutParams());
		} else {
			setContentView(holder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		attachSlidingMenu();
		getSlidingMenu().setContent(view, params);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// An activity that only set a menu still gets the SlidingMenu into its window
		attachSlidingMenu();
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Also finds the views of the menu, which are not in the window until the SlidingMenu is attached.
	 */
	@Override
	public View findViewById(int id) {
		View view = super.findViewById(id);
		if (view == null && mSlidingMenu != null && !mSlidingMenuAttached) {
			view = mSlidingMenu.findViewById(id);
		}
		return view;
	}

	private void attachSlidingMenu() {
		if (!mSlidingMenuAttached) {
			mSlidingMenuAttached = true;
			super.setContentView(getSlidingMenu(),
					new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
}
