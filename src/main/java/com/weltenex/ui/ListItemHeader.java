/*
 * Wraps an inflated list header made of a title text, an empty-state text and an optional expand
 * arrow. The constructor inflates the layout without a parent, finds the child views and applies
 * the header colours; the caller adds outerLayout to its own hierarchy. enableExpandArrow shows
 * the arrow and makes a click anywhere on the header flip the expanded flag, swap the arrow image
 * and notify the listener. Until it is called, isExpanded returns false.
 */
package com.weltenex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.weltenex.R;

public class ListItemHeader {
    public final MFTextView txt;
    public final MFTextView txtEmpty;

	private final ImageView expandArrow;
	/**
	 * Changed only by enableExpandArrow and by header clicks.
	 */
	private boolean arrowExpanded;
    
    public interface ExpandArrowStateChangeListener {
    	public void expandArrowStateChanged(ListItemHeader listItemHeader, boolean expanded);
    }

	public final LinearLayout outerLayout;
	public final RelativeLayout headerLayout;
	
	public ListItemHeader(Context context) {
		outerLayout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.listitem_header, null, false);
		
		this.headerLayout = (RelativeLayout) outerLayout.findViewById(R.id.headerLayout);
        txt = (MFTextView)outerLayout.findViewById(R.id.txt);
        expandArrow = (ImageView)outerLayout.findViewById(R.id.expandArrow);
        txtEmpty = (MFTextView)outerLayout.findViewById(R.id.txtEmpty);
        
        Resources res = context.getResources();
        outerLayout.setBackgroundColor(res.getColor(R.color.challenges_header_color));
        txt.setTextColor(res.getColor(R.color.challenges_header_text_color));
	}
	
	public void enableExpandArrow(boolean startExpanded, final ExpandArrowStateChangeListener listener) {
		expandArrow.setVisibility(View.VISIBLE);
		this.arrowExpanded = startExpanded;
		// When expanded, the minimize image is shown; when collapsed, the expand image is shown.
		expandArrow.setImageResource(arrowExpanded ? R.drawable.arrow_minimize_on : R.drawable.arrow_expand_on);
		
		// This replaces any earlier click listener on outerLayout, so a second call keeps only the
		// newest listener and starting state.
		outerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag flips before the image and the listener are updated, so the listener
				// receives the new state.
				arrowExpanded = !arrowExpanded;
				expandArrow.setImageResource(arrowExpanded ? R.drawable.arrow_minimize_on : R.drawable.arrow_expand_on);
				if (listener!=null)
					listener.expandArrowStateChanged(ListItemHeader.this, arrowExpanded);
			}
		});
	}
	
	public boolean isExpanded() {
		return this.arrowExpanded;
	}

	public void setEmptyText(int string_resource) {
		txtEmpty.setText(string_resource);
	}

	public void showEmptyText(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden text takes no space.
		txtEmpty.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
