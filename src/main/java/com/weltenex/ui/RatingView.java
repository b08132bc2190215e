/*
 * Creates and places a rating display whose concrete class is chosen at runtime. insertNewInto
 * reads a Factory from application configuration, with StarRatingView.FACTORY passed as the
 * fallback, builds the view and adds it to a FrameLayout; subclasses implement the rating value
 * and editability.
 */
package com.weltenex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.weltenex.config.ApplicationConfiguration;

public abstract class RatingView extends View
{
	public interface Factory { RatingView create(Context context, int viewBackgroundColor); }

	public static final String CONFIG_FACTORY = "ui.rating_view.factory";
	
	public static RatingView insertNewInto(FrameLayout container, int viewBackgroundColor)
	{
		// Any configured value that is not a Factory fails this cast with a ClassCastException.
		RatingView result = ((Factory) ApplicationConfiguration.get(CONFIG_FACTORY, StarRatingView.FACTORY)).create(container.getContext(), viewBackgroundColor);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the view fills the container's width and
		// sizes its own height.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
		container.addView(result, lp);
		return result;
	}
	
	public RatingView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	public RatingView(Context context, AttributeSet attrs) { super(context, attrs);  }
	public RatingView(Context context) { super(context); }
	
	public abstract boolean isUserChangeable();
	public abstract void setUserChangeable(boolean changeable);
	
	public abstract int getRating();
	public abstract void setRating(float rating);
}
