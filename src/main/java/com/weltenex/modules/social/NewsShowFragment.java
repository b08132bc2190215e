/*
 * Shows one news piece: onCreate asks the social content for it by the id in the fragment
 * arguments and passes itself as the callback. onNewsPieceRetrieved stores the piece and fills in
 * the title, date, body web view and optional image. The views are found in onCreateView, so they
 * must exist before the piece arrives. A help item in the options menu opens a help text.
 */
package com.weltenex.modules.social;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.content.HelpContent;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFImageView;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.MFWebView;
import com.selrolor.tools.DateTools;
import com.nostra13.universalimageloader.core.ImageLoader;

public class NewsShowFragment extends MFFragment implements SocialContent.GetNewsPieceCallback {
	
	public static final String ARGUMENT_NEWS_PIECE_ID = "news_piece_id";
	
	private SocialContent.NewsPiece mNewsPiece;

	private MFImageView imgImage;
	private MFTextView txtTitle;
	private MFTextView txtDate;
	private MFWebView webviewContent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without an id nothing is requested and the options menu is not enabled, so the screen
		// stays empty and shows no help item.
		if (getArguments() == null || !getArguments().containsKey(ARGUMENT_NEWS_PIECE_ID)) {
			app.logError("No news piece id provided");
			return;
		}
		
		app.content.social.getNewsPieceFromId(activity, getArguments().getLong(ARGUMENT_NEWS_PIECE_ID), this);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_news_show, container, false);
		findViews(rootView);
		
		return rootView;
	}
	
	@Override
	public void onNewsPieceRetrieved(SocialContent.NewsPiece news) {
		mNewsPiece = news;
		
		updateViews();
	}
	
	private void updateViews() {
		txtTitle.setText(mNewsPiece.title);
		// The timestamp is in milliseconds and is shown as day-month-year, then hours and minutes
		// on a 24-hour clock.
		txtDate.setText(DateTools.millisCopenhagen(mNewsPiece.timestampAdded).toString("dd-MM-yyyy HH:mm"));
		// The HTML body is used when present; if html is null or empty, the plain text is loaded
		// instead.
		webviewContent.loadUTF8Body(TextUtils.isEmpty(mNewsPiece.html)?mNewsPiece.text:mNewsPiece.html);
		
		// A null imageUrl sets the image to GONE, so it takes no space in the layout.
		if (mNewsPiece.imageUrl != null){
			imgImage.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(mNewsPiece.imageUrl, imgImage);
		}
		else
			imgImage.setVisibility(View.GONE);
	}
	
	
	@Override
	public void onNewsPieceError() {
		app.logError("onNewsPieceError");
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.help, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.help) {
			app.content.help.ShowHelpText(activity, HelpContent.HelpTextType.WelteNexTextViewController);
			// Returning true marks the help item as handled; any other item goes to the base
			// class.
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	private void findViews(View rootView) {
		imgImage = (MFImageView) rootView.findViewById(R.id.imgImage);
		txtTitle = (MFTextView) rootView.findViewById(R.id.txtTitle);
		txtDate = (MFTextView) rootView.findViewById(R.id.txtDate);
		webviewContent = (MFWebView) rootView.findViewById(R.id.webviewContent);
	}
	
	
}
