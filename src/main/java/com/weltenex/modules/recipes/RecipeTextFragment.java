/*
 * Shows a title in a text view and an HTML body in a web view, both read from a Bundle.
 * onCreateView inflates the layout, binds the two views through findViews, then fills them from
 * the fragment's arguments; setArguments fills the same views when they already exist.
 */
package com.weltenex.modules.recipes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.R;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.MFWebView;

public class RecipeTextFragment extends MFFragment {

	public final static String EXTRA_TITLE = "title";
	public final static String EXTRA_HTML_CONTENT = "html_content";

	private View mRootView;

	private MFTextView txtTitle;
	private MFWebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_recipe_info, container,
				false);
		findViews(mRootView);

		// With no arguments the views keep their layout content; a missing key gives an empty
		// string instead of null.
		if (getArguments() != null) {
			String title = getArguments().containsKey(EXTRA_TITLE) ? getArguments()
					.getString(EXTRA_TITLE) : "";
			String htmlContent = getArguments().containsKey(EXTRA_HTML_CONTENT) ? getArguments()
					.getString(EXTRA_HTML_CONTENT) : "";
			
			txtTitle.setText(title);
			webView.loadUTF8Body(htmlContent);
		}

		return mRootView;
	}
	
	@Override
	public void setArguments(Bundle arguments) {
		// Before onCreateView runs, the view fields are null, so the Bundle is not displayed here.
		if (arguments != null && txtTitle != null && webView != null) {
			String title = arguments.containsKey(EXTRA_TITLE) ? arguments
					.getString(EXTRA_TITLE) : "";
			String htmlContent = arguments.containsKey(EXTRA_HTML_CONTENT) ? arguments
					.getString(EXTRA_HTML_CONTENT) : "";
			
			txtTitle.setText(title);
			webView.loadUTF8Body(htmlContent);
		}
	}

	/**
	 * The casts assume the layout's txtTitle and webView ids hold these view types.
	 */
	private void findViews(View rootView) {
		txtTitle = (MFTextView) rootView.findViewById(R.id.txtTitle);
		webView = (MFWebView) rootView.findViewById(R.id.webView);
	}
}
