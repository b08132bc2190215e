/*
 * Shows a dialog that switches the topic list or the group list between the login profile's public
 * and private filter. The spinner is preselected from SocialContent's stored flag. On OK the
 * chosen flag is written back first, then passed to the optional callback.
 */
package com.weltenex.modules.social;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.ui.dialogs.MFDialog;

public class SocialTools {
	private WelteNexApplication app;
	
	public SocialTools(WelteNexApplication app) {
		this.app = app;
	}

	private void showFilterDialog(Context context, ShowFilterDialogCallback callback, boolean topic) {
		LoginProfile loginProfile = app.profileManager.getCurrentLoginProfile();
		
		// Index 0 is public and index 1 is private. The setSelection call below relies on this
		// order.
		FilterItem[] filterItems = {new FilterItem(loginProfile.forumFilterPublicName, false), new FilterItem(loginProfile.forumFilterPrivateName, true)};
		final Spinner spinnerFilter = new Spinner(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ArrayAdapter<FilterItem> adapterFilter = new ArrayAdapter<FilterItem>(context, R.layout.spinneritem_simple, R.id.txt, filterItems);
		adapterFilter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerFilter.setAdapter(adapterFilter);
		spinnerFilter.setLayoutParams(lp);
		// A stored false selects 0 and a stored true selects 1. The topic or the group flag is
		// used depending on topic.
		spinnerFilter.setSelection(topic ? (app.content.social.isTopicFilterSetToPrivate() == false ? 0 : 1) : (app.content.social.isGroupFilterSetToPrivate() == false ? 0 : 1));
		
		// Build the dialog box
		MFDialog dialog = new MFDialog(context);
		dialog.setTitle(R.string.social_debat_filter);
		dialog.setView(spinnerFilter);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The selection is read when OK is clicked, not when the dialog opens.
				boolean isPrivate = ((FilterItem)spinnerFilter.getSelectedItem()).isPrivate;
				if (topic)
					app.content.social.setTopicFilterPrivate(isPrivate);
				else
					app.content.social.setGroupFilterPrivate(isPrivate);
				
				if (callback != null)
					callback.filterSelected(isPrivate);
				
				dialog.dismiss();
			}
		});
		// Cancel has no listener, so the preference stays unchanged and the callback is not
		// called.
		dialog.setNegativeButton(R.string.cancel, null);
		
		dialog.show();
	}
	
	public void showTopicFilterDialog(Context context, ShowFilterDialogCallback callback) {
		showFilterDialog(context, callback, true);
	}
	
	public void showGroupFilterDialog(Context context, ShowFilterDialogCallback callback) {
		showFilterDialog(context, callback, false);
	}
	
	/**
	 * toString returns name, so the spinner adapter shows the profile's filter label.
	 */
	public static class FilterItem {
		public String name;
		public boolean isPrivate;
		
		public FilterItem(String name, boolean isPrivate) {
			this.name = name;
			this.isPrivate = isPrivate;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}

	public static interface ShowFilterDialogCallback {
		public void filterSelected(boolean isPrivate);
	}
}
