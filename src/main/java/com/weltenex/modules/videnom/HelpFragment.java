/*
 * Shows a help text in a web view, with the title above it hidden when empty. Both strings come
 * from the fragment's arguments under the EXTRA_ keys.
 */
package com.weltenex.modules.videnom;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.R;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.MFWebView;

/**
 * Shows one help text (HTML) with an optional title, as handed over by {@link com.weltenex.content.HelpContent}.
 */
public class HelpFragment extends MFFragment {

	public static final String EXTRA_HELP_TEXT = "helpText";
	public static final String EXTRA_TITLE = "title";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_help_text, container, false);
		MFTextView txtTitle = (MFTextView) rootView.findViewById(R.id.txtHelpTitle);
		MFWebView webView = (MFWebView) rootView.findViewById(R.id.webHelpText);

		Bundle args = getArguments();
		String title = args != null ? args.getString(EXTRA_TITLE) : null;
		// Missing arguments are allowed: the title is then hidden and an empty body is loaded.
		String helpText = args != null ? args.getString(EXTRA_HELP_TEXT) : null;

		// Empty covers both null and "", so a blank title takes no space.
		txtTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		txtTitle.setText(title);
		webView.loadUTF8Body(helpText != null ? helpText : "");

		return rootView;
	}
}
