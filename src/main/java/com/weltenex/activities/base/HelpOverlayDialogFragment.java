/*
 * Shows help content in an overlay dialog that spans the full width and sits between configurable
 * top and bottom margins over the host activity's content area. Subclasses supply the content view
 * and may override the margin hooks. onAttach keeps the host, and onCreateDialog builds an
 * untitled window with its own translucent backdrop. onStart then sizes and places that window
 * from the host content height.
 */
package com.weltenex.activities.base;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.selrolor.ui.UITools;

public abstract class HelpOverlayDialogFragment extends DialogFragment {

	private MFActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must be an MFActivity, or this cast throws ClassCastException; onStart reads
		// the host's content view height through this field.
		mActivity = (MFActivity) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Dimming is turned off and replaced by the window's own background, black with alpha
		// 0xD0, so only the area the window covers is darkened.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xD0000000));

		return dialog;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout dialogLayout = new RelativeLayout(inflater.getContext());
		dialogLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The subclass view is wrapped in a RelativeLayout that fills the dialog, and this method
		// is final so every overlay keeps that wrapper.
		dialogLayout.addView(onCreateOverlayContentView(inflater, container));
		return dialogLayout;
	}

	@Override
	public void onStart() {
		super.onStart();

		int topMarginPx = (int) UITools.DpToPixelsScreenSize(getActivity(),
				getMarginTopDp());
		int bottomMarginPx = (int) UITools.DpToPixelsScreenSize(getActivity(),
				getMarginBottomDp());

		WindowManager.LayoutParams windowParams = getDialog().getWindow()
				.getAttributes();
		windowParams.gravity = Gravity.BOTTOM;
		// Example: a content height of 1000 px with margins of 50 px top and 100 px bottom gives
		// an 850 px window. With BOTTOM gravity, y lifts it 100 px off the bottom, so it spans 50
		// to 900 px from the top.
		windowParams.height = mActivity.findViewById(android.R.id.content)
				.getHeight() - topMarginPx - bottomMarginPx;
		windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		windowParams.y = bottomMarginPx;
		getDialog().getWindow().setAttributes(windowParams);
	}

	/**
	 * These hooks are read in onStart, and zero margins make the overlay cover the whole content
	 * height.
	 */
	public int getMarginTopDp() {
		return 0;
	}

	public int getMarginBottomDp() {
		return 0;
	}

	protected abstract View onCreateOverlayContentView(LayoutInflater inflater,
			ViewGroup dialogLayout);

}
