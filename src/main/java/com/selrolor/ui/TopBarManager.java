/*
 * Wraps the top-bar views of an activity's current layout: a back button, an extra button, a title
 * and an info icon. The constructor looks the views up once, so the layout holding those ids must
 * already be set on the activity, and it then shows the back button wired to onBackPressed. The
 * extra button and the info icon keep the layout's state until they are enabled, and their clicks
 * go through listener fields read at click time.
 */
package com.selrolor.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrolor.common.R;

public class TopBarManager {
	private final Activity activity;
	private Button back_button, extra_button;
	private ImageView icon_info;
	private TextView title;
	private View.OnClickListener iconInfoClickListener;
	private View.OnClickListener extraButtonClickListener;

	public TopBarManager(Activity activity) {
		this.activity = activity;
		initializeTopBar();
		setBackButtonEnabled(true);
	}
	
	private void initializeTopBar() {
		// The back button starts with the menu string, which setBackButtonText can replace.
		back_button = (Button) activity.findViewById(R.id.topbar_back_button);
		back_button.setText(R.string.menu);
		extra_button = (Button) activity.findViewById(R.id.topbar_extra_button);
		
		title = (TextView) activity.findViewById(R.id.topbar_title);
		icon_info = (ImageView) activity.findViewById(R.id.topbar_icon_info);
	}
	
	/**
	 * Disabling also clears the listener and uses GONE, so the bar's layout closes the gap.
	 */
	public void setBackButtonEnabled(boolean enabled) {
		if (enabled) {
			back_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.onBackPressed();
				}
			});
			back_button.setVisibility(View.VISIBLE);
		} else {
			back_button.setOnClickListener(null);
			back_button.setVisibility(View.GONE);
		}
	}

	public void setBackButtonText(int resId) {
		back_button.setText(resId);
	}

	public void setBackButtonText(String text) {
		back_button.setText(text);
	}

	public void setExtraButtonEnabled(boolean enabled) {
		if (enabled) {
			// extraButtonClickListener is read at click time, so the listener may be set before or
			// after enabling; with none set, the click is ignored.
			extra_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (extraButtonClickListener != null) {
						extraButtonClickListener.onClick(extra_button);
					}
				}
			});
			extra_button.setVisibility(View.VISIBLE);
		} else {
			extra_button.setOnClickListener(null);
			extra_button.setVisibility(View.GONE);
		}
	}

	public void setExtraButtonText(int resId) {
		extra_button.setText(resId);
	}

	public void setExtraButtonText(String text) {
		extra_button.setText(text);
	}

	public void setTitle(int resId) {
		title.setText(resId);
	}
	
	public void setTitle(String text) {
		title.setText(text);
	}
	
	/**
	 * Click listener for the info icon (only used when show info icon is enabled)
	 */
	public void setInfoIconClickListener(View.OnClickListener listener) {
		iconInfoClickListener = listener;
	}

	public void setExtraButtonClickListener(View.OnClickListener listener) {
		extraButtonClickListener = listener;
	}

	public void setInfoIconEnabled(boolean enabled) {
		if (enabled) {
			// Uses the same click-time lookup as the extra button, so setInfoIconClickListener
			// takes effect even after enabling.
			icon_info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (iconInfoClickListener != null) {
						iconInfoClickListener.onClick(icon_info);
					}
				}
			});
			icon_info.setVisibility(View.VISIBLE);
		} else {
			icon_info.setOnClickListener(null);
			icon_info.setVisibility(View.GONE);
		}
	}
}
