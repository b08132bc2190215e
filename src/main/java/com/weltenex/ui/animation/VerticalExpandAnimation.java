package com.weltenex.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.WeakHashMap;

/**
 * An animation that expands a view vertically from height 0 to its full height,
 * or collapses it from its full height to 0. When a collapse is finished, the
 * view's visibility is set to GONE. A VerticalExpandAnimationListener is also
 * accepted, and a callback is invoked for every update of the animation.
 * 
 * You also have the helper methods prepareView(View, boolean), which measures
 * the view height and initially sets the visibility.
 * 
 * The expand and collapse methods resolve the two most commonly desired
 * animations using the measured height.
 * 
 * As with any other animation - starting an animation is just a matter of
 * calling View.startAnimation().
 * 
 */
public class VerticalExpandAnimation extends Animation implements Animation.AnimationListener 
{
	private View view = null;
	private boolean show = false;
	private int fullHeight = -1;
	private VerticalExpandAnimationListener listener;
	
	/** Standard duration in millis (when using helper methods) */
	public static final int DURATION_MILLIS = 500;
	
    /**
     * Measured view heights, stored by prepareView(View, boolean) so the
     * helper methods know the full height of a view.
     */
    private static WeakHashMap<View, Integer> measuredViewHeights = new WeakHashMap<View, Integer>();
    
	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public boolean isShow() {
		return show;
	}
	
	public void setShow(boolean show) {
		this.show = show;
	}

	public int getFullHeight() {
		return fullHeight;
	}

	public void setFullHeight(int fullHeight) {
		this.fullHeight = fullHeight;
	}
	
	public VerticalExpandAnimationListener getListener()
	{
		return listener;
	}
	
	public void setListener(VerticalExpandAnimationListener listener)
	{
		this.listener = listener;
	}
	
	public VerticalExpandAnimation(View view, boolean show, int fullHeight) 
	{
		this.view = view;
		this.show = show;
		this.fullHeight = fullHeight;
		init();
	}

	private void init() 
	{
		setDuration(DURATION_MILLIS);
		setAnimationListener(this);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{
		if (view == null) 
		{
			throw new IllegalStateException("setView(View) must be called before starting the animation");
		}
		
		if(fullHeight == -1) 
		{
			throw new IllegalStateException("setFullHeight(int) must be called with a non-negative number before starting the animation");
		}

		// Determine which height to use based on the direction to launch (==
		// revealing view)
		int newHeight;
		if (show)
		{
			newHeight = (int) (fullHeight * interpolatedTime);
		} 
		else
		{
			newHeight = (int) (fullHeight * (1 - interpolatedTime));
		}
		
		view.getLayoutParams().height = newHeight;
		view.requestLayout();
		
		// Call listener if not null
		if (listener!=null)
		{
			listener.animating();
		}
	}

	@Override
	public boolean willChangeBounds() {
		// Will change bounds always
		return true;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		if (show)
		{
			// If showing view, we need to set visibility to VISIBLE and
			// measured
			// height to 0 BEFORE we start animating (given this is being
			// executed
			// on the UI thread).
			view.getLayoutParams().height = 0;
			view.requestLayout();
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		if (!show)
		{
			// When hiding a view, we want to set the visibility to GONE and not
			// kept around in the state where it's invisible and requiring UI
			// space
			view.requestLayout();
			view.setVisibility(View.GONE);
		}
		
		// Notify the listener in both directions
		if (listener!=null)
		{
			listener.animationEnd();
		}
	}
	
	/**
	 * Sets up a view (measures the _once_ given height) and prepares the visibility
	 * of the view. Note that this is used together with expand and collapse to ensure
	 * a smooth animation.
	 * 
	 * @param view View to setup (will occupy space)
	 * @param startExpanded If true, the view will be visible, otherwise the view will not occupy any UI space
	 */
	public static void prepareView(View view, boolean startExpanded)
	{
		view.measure(0, 0);
		measuredViewHeights.put(view, view.getMeasuredHeight());
		view.setVisibility(startExpanded ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Expands a view - an IMPORTANT aspect of the logic here is that the view's
	 * height has been measured at least _ONCE_. If it has not been measured, the
	 * call will silently finish with no action. Use prepareView(View, boolean) to setup
	 * the view for this call.
	 * 
	 * @param view View to expand and animate showing
	 */
    public static void expand(View view) 
    {
    	if (measuredViewHeights.containsKey(view))
    	{
	        VerticalExpandAnimation anim = new VerticalExpandAnimation(view, true, measuredViewHeights.get(view));
	        anim.setDuration(DURATION_MILLIS);
	        view.startAnimation(anim);
    	} 
    }
    
	/**
	 * Collapse's a view - same functionality as expand(View), except that it
	 * starts out with visible height.
	 * 
	 * @param view View to collapse and animate hiding
	 */
    public static void collapse(View view) 
    {
    	if (measuredViewHeights.containsKey(view))
    	{
			VerticalExpandAnimation anim = new VerticalExpandAnimation(view, false, measuredViewHeights.get(view));
			anim.setDuration(DURATION_MILLIS);
			view.startAnimation(anim);
    	}
    }
    
    public interface VerticalExpandAnimationListener
    {
    	/**
    	 * Invoked on every update of the animation.
    	 */
    	void animating();
    	
    	/**
    	 * Invoked when the animation ends.
    	 */
    	void animationEnd();
    }
}
