package com.weltenex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.buzzingandroid.ui.ViewAspectRatioMeasurer;

/**
 * RelativeLayout subclass to be able to have cool square layouts
 *
 */
public class AspectRatioRelativeLayout extends RelativeLayout {

	private double mAspectRatio = 1;
	private ViewAspectRatioMeasurer varm = new ViewAspectRatioMeasurer(1);

	public AspectRatioRelativeLayout(Context context) {
		super(context);
	}

	public AspectRatioRelativeLayout(Context context, double aspectRatio) {
		super(context);
		setAspectRatio(aspectRatio);
	}

	public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Set the aspect ratio for this view. The aspect ratio is defined as width
	 * / height.
	 * 
	 * @param aspectRatio
	 *            The view's width / height.
	 */
	public void setAspectRatio(double aspectRatio) {
		this.mAspectRatio = aspectRatio;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		varm.measure(widthMeasureSpec, heightMeasureSpec, mAspectRatio);

		getLayoutParams().width = varm.getMeasuredWidth();
		getLayoutParams().height = varm.getMeasuredHeight();

		int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(varm.getMeasuredWidth(), MeasureSpec.AT_MOST);
		int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(varm.getMeasuredHeight(), MeasureSpec.AT_MOST);
		super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
	}

}
