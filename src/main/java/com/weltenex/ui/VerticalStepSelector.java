/*
 * A vertical slider view that splits its area into equal horizontal bands stacked from the bottom
 * up. Touch picks a step between stepMin and stepMax, and a gradient fill animates from the bottom
 * band's lower edge up to that step's line. calculateDimensions runs on size changes and whenever
 * min, max or the recommended step changes; it rebuilds the band rectangles, slider and
 * recommended bar. setStepSelected notifies the listener and starts a ValueAnimator whose updates
 * call setYPoint to move the fill top and the slider. Drawing layers the background, grid lines,
 * fill and then the two bitmaps.
 */
package com.weltenex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.weltenex.R;
import com.weltenex.resources.ColorManager;

public class VerticalStepSelector extends View
{
	
	// -------------------------------------------------------------------------
	
	private Paint paintBackground = new Paint();
	private Paint paintGridLine = new Paint();
	private PaintDrawable paintFilled = new PaintDrawable();
	private Rect rectMainArea = new Rect();
	
	private int stepMin = 0;
	private int stepMax = 8;
	/**
	 * Number of bands, equal to stepMax - stepMin; that range gives stepCount + 1 selectable
	 * values.
	 */
	private int stepCount = 8;
	/**
	 * Index 0 is the bottom band and the last index is the top band; this stays null until the
	 * first layout pass with a positive count.
	 */
	private Rect[] stepBoxes;
	private int stepPixelCount;
	
	private StepSelectedListener stepSelectedListener;

	
	// -------------------------------------------------------------------------
	
	private int stepRecommended = 4;
	private Bitmap bitmapRecommendedBar;
	private Rect rectRecommendedBar = new Rect();

	
	// -------------------------------------------------------------------------
	
	private Bitmap bitmapSlider;
	private Rect rectSlider = new Rect();
	private int fillColorLeft;
	private int fillColorRight;
	
	// Selected area
	private Rect selectedBoxes = new Rect();
	/**
	 * Kept as an absolute step value, not a band index.
	 */
	private int stepSelected = 0;

	
	// -------------------------------------------------------------------------
	
	private float dpPixelRatio = 1.0f;
	
	private int totalHeight = 1;
	private int totalWidth = 1;
	
	private Resources res;
	private Shader backgroundShader;
	private Shader filledShader;
	private ValueAnimator stepAnimator = new ValueAnimator();
	
	
	// -------------------------------------------------------------------------
	
	private int currentYPoint = -1;

	
	// -------------------------------------------------------------------------
	
	public interface StepSelectedListener
	{
		void stepSelected(VerticalStepSelector view, int step);
	}

	
	// -------------------------------------------------------------------------
	
	public VerticalStepSelector(Context context)
	{
		this(context, null, 0);
	}

	
	// -------------------------------------------------------------------------
	
	public VerticalStepSelector(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	
	// -------------------------------------------------------------------------
	
	public VerticalStepSelector(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		res = context.getResources();
		init();
	}

	
	// -------------------------------------------------------------------------
	
	private void init()
	{
		fillColorLeft = ColorManager.getColor(getContext(), R.color.VerticalStepSelector_fillColorTop);
		fillColorRight = ColorManager.getColor(getContext(), R.color.VerticalStepSelector_fillColorBottom);
		
		paintGridLine.setARGB(255, 192, 192, 192);
		
		bitmapRecommendedBar = BitmapFactory.decodeResource(res, R.drawable.vertical_step_selector_bar_recommended);
		bitmapSlider = BitmapFactory.decodeResource(res, R.drawable.vertical_step_selector_slider);
		
		initAnimator();
	}

	
	// -------------------------------------------------------------------------
	
	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawRect(rectMainArea, paintBackground);
		
		// Grid
		for (int i = 0; i < getStepCount(); i++)
		{
			Rect box = stepBoxes[i];
			// One grid line along the top edge of each band.
			canvas.drawLine(box.left, box.top, box.right, box.top, paintGridLine);
		}

		// Filled area
		if (selectedBoxes.height() > 0)
		{
			paintFilled.setBounds(selectedBoxes);
			paintFilled.draw(canvas);
		}

		// Bitmaps are skipped in the layout editor's preview.
		if (!isInEditMode())
		{
			// "Recommended" bar.
			canvas.drawBitmap(bitmapRecommendedBar, null, rectRecommendedBar, null);
		}
		
		if (!isInEditMode())
		{
			canvas.drawBitmap(bitmapSlider, null, rectSlider, null);
		}
}

	
	// -------------------------------------------------------------------------
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		calculateDimensions();
	}
	
	private void calculateDimensions()
	{
		totalHeight = getMeasuredHeight();
		totalWidth = getMeasuredWidth();

		// Scale pixel calculations according to display density (default = mdpi).
		dpPixelRatio = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics());
		
		// Define main area.
		rectMainArea = new Rect((int)(8 * dpPixelRatio), 0, (int)(totalWidth - 8 * dpPixelRatio), (int)(totalHeight - 6 * dpPixelRatio));  // Extra 6
		// Space left above the top band, so the uppermost boundary line and the slider are not
		// drawn against the edge.
		int topRemainderHeight = (int)(10 * dpPixelRatio);
		
		backgroundShader = new LinearGradient(rectMainArea.left, 0, rectMainArea.right, 0, new int[] { Color.parseColor("#E8E8E8"), Color.parseColor("#F8F8F8"), Color.parseColor("#E8E8E8") }, null, Shader.TileMode.CLAMP);
		paintBackground.setShader(backgroundShader);
		
		if (getStepCount() <= 0)
		{
			return;
		}
		
		// Calculate heights of each step.
		stepPixelCount = (rectMainArea.height() - topRemainderHeight) / getStepCount();
		
		// Create step boxes.
		stepBoxes = new Rect[getStepCount()];
		for (int i = 0; i < getStepCount(); i++)
		{
			// Loop index 0 fills the last slot, so bands are stored bottom-up while being laid out
			// top-down.
			stepBoxes[getStepCount() - i - 1] = new Rect(
				rectMainArea.left,
				stepPixelCount * i + topRemainderHeight,
				rectMainArea.right,
				stepPixelCount * (i + 1) + topRemainderHeight
			);
		}
		
		// Slider
		selectedBoxes.set(stepBoxes[0].left, stepBoxes[0].bottom, stepBoxes[0].right, stepBoxes[0].bottom);
		rectSlider = new Rect(selectedBoxes);
		
		// Recommended bar.
		int centerYRecommendedBar = 0;
		// stepRecommended is used directly as a band index; values at or past the count place the
		// bar at the top boundary.
		if (getStepRecommended() >= getStepCount())
		{
			centerYRecommendedBar = topRemainderHeight;
		}
		else
		{
			centerYRecommendedBar = stepBoxes[getStepRecommended()].bottom;
		}
		
		// The bar image is stretched to 10dp tall, centred on the chosen boundary, and runs to the
		// view's full right edge.
		rectRecommendedBar = new Rect(
			rectMainArea.left,
			(int)(centerYRecommendedBar - 5 * dpPixelRatio),
			totalWidth,
			(int)(centerYRecommendedBar + 5 * dpPixelRatio)
		);

		// Snaps the fill to the lowest step, then animates back up to the current selection and
		// notifies the listener again.
		setYPoint(getYPointForStep(stepMin));
		setStepSelected(stepSelected);
	}
	
	
	// -------------------------------------------------------------------------
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		{
			setStepSelected(getBoxWithBottomClosestTo((int)event.getY()) + stepMin);
		}
			
		// Consuming every event keeps ACTION_MOVE events coming after ACTION_DOWN.
		return true;
	}
	
	/**
	 * Returns a boundary index from 0 to stepCount. The extra index stepCount uses the main area's
	 * top. Because ties pass the <= test, the later (higher) index wins.
	 */
	public int getBoxWithBottomClosestTo(int y)
	{
		int step = -1;
		int shortestDistance = Integer.MAX_VALUE;

		for (int i = 0; i < getStepCount() + 1; i++)
		{
			int stepY = 0;
			
			if (i == getStepCount())
			{
				stepY = rectMainArea.top;
			}
			else
			{
				stepY = stepBoxes[i].bottom;
			}
			
			int distance = Math.abs(y - stepY);
			
			int min = Math.min(shortestDistance, distance);
			if (min == distance)
			{
				shortestDistance = distance;
				step = i;
			}
		}
		
		return step;
	}

	
	// -------------------------------------------------------------------------
	
	private void initAnimator()
	{
		// Each selection change glides the fill top over 250ms, slowing toward the target.
		stepAnimator.setDuration(250);
		stepAnimator.setInterpolator(new DecelerateInterpolator());
		stepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override public void onAnimationUpdate(ValueAnimator animation)
			{
				setYPoint((Integer)animation.getAnimatedValue());
				invalidate();
			}
		});
	}
	
	
	// -------------------------------------------------------------------------
	
	public int getStepCount()
	{
		return stepCount;
	}
	
	/**
	 * Called by the min and max setters, so the count always follows their difference.
	 */
	private void setStepCount(int stepCount)
	{
		this.stepCount = stepCount;
		calculateDimensions();
		
		invalidate();
	}
	
	
	// -------------------------------------------------------------------------
	
	public int getStepMin()
	{
		return stepMin;
	}
	
	public void setStepMin(int stepMin)
	{
		this.stepMin = stepMin;
		setStepCount(stepMax - stepMin);
	}
	
	
	// -------------------------------------------------------------------------
	
	public int getStepMax()
	{
		return stepMax;
	}
	
	public void setStepMax(int stepMax)
	{
		this.stepMax = stepMax;
		setStepCount(stepMax - stepMin);
	}
	
	
	// -------------------------------------------------------------------------
	
	public int getStepSelected()
	{
		return stepSelected;
	}
	
	public void setStepSelected(int stepSelected)
	{
		// Out-of-range values are ignored silently: no listener call and no animation.
		if (stepSelected >= this.stepMin && stepSelected <= this.stepMax)
		{
			this.stepSelected = stepSelected;
			
			if (stepSelectedListener != null)
			{
				stepSelectedListener.stepSelected(this, stepSelected);
			}
			
			// Before layout there are no bands to animate to, but the listener has already been
			// told.
			if (stepBoxes != null)
			{
				if (stepAnimator.isRunning())
				{
					// Cancelling first lets a new touch retarget the animation from wherever the
					// fill top currently is.
					stepAnimator.cancel();
				}
				
				stepAnimator.setIntValues(selectedBoxes.top, getYPointForStep(stepSelected));
				stepAnimator.start();
				
				invalidate();
			}
		}
	}
	
	private int getYPointForStep(int step)
	{
		int index = step - stepMin;
		// Index stepCount maps to the top of the top band. Every other index maps to the bottom of
		// its band, so stepMin sits at the bottom edge.
		return index == getStepCount() ? stepBoxes[stepBoxes.length - 1].top : stepBoxes[index].bottom;
	}
	
	
	// -------------------------------------------------------------------------

	public void setYPoint(int y)
	{
		if (currentYPoint != y)
		{
			selectedBoxes.top = y;
			// The slider image is 12dp tall and centred on the fill's top edge.
			rectSlider.top = (int)(y - 6 * dpPixelRatio);
			rectSlider.bottom = (int)(y + 6 * dpPixelRatio);
			
			// The gradient is rebuilt so its colours span exactly the current fill height.
			filledShader = new LinearGradient(0, y, 0, selectedBoxes.bottom, fillColorLeft, fillColorRight, Shader.TileMode.CLAMP);
			paintFilled.getPaint().setShader(filledShader);
		}
	}


	// -------------------------------------------------------------------------

	public int getStepRecommended()
	{
		return stepRecommended;
	}

	public void setStepRecommended(int stepRecommended)
	{
		this.stepRecommended = stepRecommended;
		// Moving the bar relayouts everything, which also resets and re-animates the fill.
		calculateDimensions();
		invalidate();
	}
	
	
	// -------------------------------------------------------------------------

	public void setStepSelectedListener(StepSelectedListener stepSelectedListener)
	{
		this.stepSelectedListener = stepSelectedListener;
	}

}
