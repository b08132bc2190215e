/*
 * Adds a tab bar to the bottom of an existing view. attach inflates a BottomActionBar for the view
 * and wraps both in a new RelativeLayout: the bar is pinned to the bottom and the view placed
 * above it. addTabs inflates one tab per TabElement and stores the created views back into that
 * element. A click posts the element's clickAction through a shared Handler.
 */
package com.weltenex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFBottomBarActivity;

import java.util.ArrayList;
import java.util.List;

public class BottomActionBar {
	LayoutInflater inflater;
	public final LinearLayout bottomBarBox;
	
	ArrayList<MFBottomBarActivity.TabElement> tabs = new ArrayList<MFBottomBarActivity.TabElement>();
	
	/**
	 * Created without a Looper, so it binds to the constructing thread's looper; click actions run
	 * on a later pass of that loop, not inside onClick.
	 */
	Handler clickHandler = new Handler();
	
	Resources res;
	private final Context context;
	private final WelteNexApplication app;
	
	private BottomActionBar(Context context, WelteNexApplication app, ViewGroup parent,
			ArrayList<MFBottomBarActivity.TabElement> tabs) {
		this.context = context;
		this.res = context.getResources();
		this.app = app;
		this.tabs = tabs;
		
		inflater = LayoutInflater.from(context);
		
		// Inflated against parent only to resolve layout params; it is not attached, so attach can
		// add it to the wrapper instead.
		bottomBarBox = (LinearLayout) inflater.inflate(R.layout.actionbar_bottombar_box, parent, false);
		
		addTabs(tabs);
	}	
	
	public void addTabs(List<MFBottomBarActivity.TabElement> tabElements) {
		// An empty list only shows a toast, leaving the bar with no children.
		if (tabElements.size() == 0) {
			Toast.makeText(context, "Make some tabs", Toast.LENGTH_SHORT).show();
			return;
		}
		
		for (int i = 0; i < tabElements.size(); i++) {
			final MFBottomBarActivity.TabElement tabElement = tabElements.get(i);
			
			View bottomTabView = inflater.inflate(R.layout.bottom_bar_tabelement, bottomBarBox, false);
			// These views are written back so callers can reach each tab's views later.
			tabElement.rootView = bottomTabView;
			
			ImageView icon = (ImageView) bottomTabView.findViewById(R.id.icon);
			tabElement.iconView = icon;
	
			TextView title = (TextView) bottomTabView.findViewById(R.id.tab_title);
			tabElement.titleView = title;
	
			StateListDrawable off2onState = new StateListDrawable();
			off2onState.addState(new int[] { android.R.attr.state_pressed },
					res.getDrawable(tabElement.iconResSelected));
			off2onState.addState(new int[] { android.R.attr.state_focused },
					res.getDrawable(tabElement.iconResSelected));
			// The empty state set matches any state, so it must come after the pressed and focused
			// entries, since the first matching entry wins.
			off2onState.addState(new int[] {}, res.getDrawable(tabElement.iconResPassive));
	
			icon.setImageDrawable(off2onState);
	
			title.setText(tabElement.titleRes);

			bottomTabView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tab with no action ignores clicks.
					if (tabElement.clickAction != null) {
						clickHandler.post(tabElement.clickAction);
					}
				}
			});
			bottomBarBox.addView(bottomTabView);
			
			// Dividers go only between tabs: three tabs give two dividers and five children.
			if (i != tabElements.size() - 1) {
				View divider = new View(context);
				divider.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
				divider.setBackgroundColor(Color.WHITE);
				
				bottomBarBox.addView(divider);
			}
		}
	}
	
	public static ViewGroup attach(WelteNexApplication app, ViewGroup view, ArrayList<MFBottomBarActivity.TabElement> tabs) {
		ViewGroup viewParent = (ViewGroup) view.getParent();
		
		RelativeLayout layout = new RelativeLayout(view.getContext());
		layout.setLayoutParams(view.getLayoutParams());
		
		final BottomActionBar bar = new BottomActionBar(view.getContext(), app, view, tabs);
		RelativeLayout.LayoutParams bottomBarParams = new RelativeLayout.LayoutParams(
				bar.bottomBarBox.getLayoutParams());
		bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		layout.addView(bar.bottomBarBox, bottomBarParams);
		
		// A view can have only one parent, so it is detached before being added to the wrapper.
		viewParent.removeView(view);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getLayoutParams());
		// Positions the content above the sibling with id bottomBar.
		lp.addRule(RelativeLayout.ABOVE, R.id.bottomBar);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layout.addView(view, lp);
		
		// The wrapper is appended after the parent's existing children, not at the view's former
		// index.
		viewParent.addView(layout);
		
		return viewParent;
	}
}
