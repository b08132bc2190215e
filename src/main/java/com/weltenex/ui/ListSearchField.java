/*
 * A single-line search field that sits above a sticky-header list and reports trimmed query
 * changes to one listener. attachToList wraps the list, and its empty view if it has one, in a new
 * RelativeLayout with the field on top, and puts that wrapper where the list's parent held the
 * list. The static menu and back-press helpers find the field through the fixed id
 * R.id.list_search_field in the activity. show and hide toggle visibility, reset the text and
 * notify the listener directly as well as through the text watcher.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.stickyheaders.StickyListHeadersListView;
import com.selrolor.ui.UITools;

public class ListSearchField extends MFEditText {
    public interface ListSearchFieldListener {
    	public void searchFieldTextChanged(CharSequence text);
    }
    
	private ListSearchFieldListener mListener;
	/**
	 * The last trimmed query sent to the listener. It starts as "" so that an empty field does not
	 * count as a change.
	 */
	private String currentQuery = "";
	/**
	 * When true, back closes the field even when the query is empty.
	 */
	private boolean hideEmptyFieldOnBackButton = false;
	private final Drawable searchIcon;

	public ListSearchField(Context context) {
    	super(context);
    	setSingleLine(true);
    	setOnEditorActionListener(
    		    new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
				        // An editor action only hides the keyboard, and returning true consumes
				        // the action.
				        if (v != null) {
				            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				        }
						return true;
					}
		        });

    	searchIcon = context.getResources().getDrawable(R.drawable.icon_search);
    	// The search icon is placed at the start, on the left.
    	setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
    	
    	addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
		        String query = s.toString().trim();
		        // Only a change in the trimmed text is reported. Typing a trailing space changes
		        // the text but not the query, so no call is made.
		        if (!TextUtils.equals(currentQuery, query)) {
		    		currentQuery = query;
		        	if (mListener != null) {
		            	mListener.searchFieldTextChanged(query);
		        	}
		        }
			}
		});
    }
    
    public ListSearchField setHideEmptyFieldOnBackButton(boolean hide) {
    	this.hideEmptyFieldOnBackButton = hide;
    	return this;
    }

    public void show(){
    	setVisibility(View.VISIBLE);
    	// setQuery only fires the watcher if the text actually changes, so the explicit call below
    	// makes sure the listener always gets "".
    	setQuery("");
    	if (mListener != null)
        	mListener.searchFieldTextChanged("");
    }
    
    public void hide(){
    	setVisibility(View.GONE);
    	// The listener receives null here, not "", so it must handle null. The watcher still
    	// stores "" as currentQuery.
    	setQuery(null);
    	if (mListener != null)
    		mListener.searchFieldTextChanged(null);
    }
    
    public boolean isShowing(){
    	return getVisibility() == View.VISIBLE;
    }
    
    public String getQuery() {
		// This is the trimmed value kept by the watcher, not the raw text.
		return currentQuery;
	}
    
    public void setQuery(String query) {
    	setText(query);
    }

	public void setListener(ListSearchFieldListener listener){
		mListener = listener;
	}
	
	public static ListSearchField attachToList(StickyListHeadersListView list, ListSearchFieldListener listener) {
		return attachToList(list, listener, false);
	}

	public static ListSearchField attachToList(StickyListHeadersListView list, ListSearchFieldListener listener, boolean visible) {
		// The list must already be inside a ViewGroup parent.
		ViewGroup listParent = (ViewGroup) list.getParent();
		RelativeLayout layout = new RelativeLayout(list.getContext());
		// The wrapper takes over the list's layout params; the list gets new RelativeLayout params
		// below.
		layout.setLayoutParams(list.getLayoutParams());
		
		RelativeLayout.LayoutParams lp;
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ListSearchField field = new ListSearchField(list.getContext());
		// A 10 dp margin converted to pixels for this screen.
		int dp10 = (int)UITools.DpToPixelsScreenSize(list.getContext(), 10);
		lp.setMargins(dp10, dp10, dp10, dp10);
		field.setListener(listener);
		field.setVisibility(visible ? View.VISIBLE : View.GONE);
		// This fixed id is the target of the BELOW rules and the lookup used by the static
		// helpers.
		field.setId(R.id.list_search_field);
		layout.addView(field, lp);
		
		// The list is removed from its old parent first, because a view can be added to only one
		// parent.
		listParent.removeView(list);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, R.id.list_search_field);
		layout.addView(list, lp);
		
		View emptyView = list.getEmptyView();
		if (emptyView != null) {
			((ViewGroup)emptyView.getParent()).removeView(emptyView);
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, R.id.list_search_field);
			layout.addView(emptyView, lp);
		}
		
		// The wrapper is added as the last child of the list's former parent.
		listParent.addView(layout);
		return field;
	}
	
	public static void onCreateOptionsMenu(Menu menu, MFActivity activity) {
		activity.getSupportMenuInflater().inflate(R.menu.search, menu);
	}
	
	public static boolean onOptionsItemSelected(MenuItem item, MFActivity activity) {
		// Any other menu item returns false, so the caller handles it.
		if (item.getItemId() == R.id.search) {
			ListSearchField searchField = (ListSearchField) activity.findViewById(R.id.list_search_field);
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (searchField.isShowing()) {
				searchField.hide();
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			} else {
				searchField.show();
				// The field takes focus before showSoftInput, because the keyboard is shown for
				// the focused view.
				searchField.requestFocus();
				imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
			}
		} else
			return false;
		
		return true;
	}
	
	public static boolean onBackPressed(MFActivity activity) {
		ListSearchField searchField = (ListSearchField) activity.findViewById(R.id.list_search_field);
		// Back is consumed only when the field is showing and either the query is non-empty or
		// hideEmptyFieldOnBackButton is set. Otherwise it returns false and the activity handles
		// back as usual.
		if (searchField.isShowing() && (!TextUtils.isEmpty(searchField.getQuery()) || searchField.hideEmptyFieldOnBackButton)) {
			searchField.setQuery(null);
			searchField.hide();
			return true;
		} else
			return false;
	}
}
