package com.weltenex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.selrolor.ui.UITools;

/**
 * Custom view for wellbeing button group.
 * 
 * Shows five numbered dots. By default a background image is drawn, taken from
 * the drawable resource supplied with the config key {@link #CONFIG_BACKGROUND_RES}.
 * Setting the config key to -1 draws gradient circles instead of the image.
 * 
 * The {@link #CONFIG_CIRCULAR_SELECTION} key determines the size of the selection
 * circle: true draws it at 80% of the dot radius, false at the full dot radius.
 * 
 */
public class WellbeingRadioGroup extends View
{
	/** Config key for the background drawable resource, -1 to draw circles instead */
	public static final String CONFIG_BACKGROUND_RES = "din_dag.wellbeing.radiogroup_background";
	
	/** Config key for the selection marker, true to shrink the selection circle to 80% of the dot radius. */
	public static final String CONFIG_CIRCULAR_SELECTION = "din_dag.wellbeing.circular_selection";
	
	/** Default dp size for the circles */
	private static final int DEFAULT_CIRCLE_SIZE_DP = 52;
	
	/** Paint used for drawing the background bitmap */
	private Paint paintBitmap = new Paint();
	
	/** Paint used for drawing unselected numbers */
	private Paint paintNumber = new Paint();
	
	/** Paint used for drawing selected numbers */
	private Paint paintNumberSelected = new Paint();
	
	/** Paint used for drawing unselected circle */
	private Paint paintCircle = new Paint();
	
	/** Paint used for drawing selected circle */
	private Paint paintCircleSelected = new Paint();
	
	/** Currently selected number */
	private int selectedNumber = -1;
	
	/** Holds the area which the bitmap occupies */
	private Rect viewArea = new Rect();
	
	/** Holds the 5 areas given by the bitmap where the dots are, used for anchoring any other drawing */
	private RectF[] selectedDotArea = new RectF[]{ new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };

	/** Origin for the number text */
	private float numberOriginY;
	
	/** Left side of the selection circle */
	private int circleLeft;
	
	/** Right side of the selection circle */
	private int circleRight;
	
	/** Current x origin of the selection circle */
	private float currentNumberOriginX = -1;
	
	/** Background bitmap to be drawn in this view */
	private Bitmap bitmapBackground;
	
	/** Animator for circle movement */
	private ValueAnimator circleAnimator = new ValueAnimator();
	
	private WellbeingRadioGroupListener listener = EMPTY_LISTENER;
	
	private double aspectRatio;
	private int defaultCircleSize;
	
	
	public WellbeingRadioGroup(Context context) {
		super(context);
		init();
	}

	public WellbeingRadioGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WellbeingRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Initialize all the paints and default values
	 */
	private void init()
	{
		Resources res = getContext().getResources();
		int backgroundRes = ApplicationConfiguration.getInt(CONFIG_BACKGROUND_RES, R.drawable.wellbeing_radio_group);
		if (backgroundRes != -1)
		{
			bitmapBackground = BitmapFactory.decodeResource(res, backgroundRes);
			
			// Get aspect ratio of image to scale height to
			aspectRatio = (double)bitmapBackground.getWidth()/bitmapBackground.getHeight();
		}
		else
		{
			defaultCircleSize = (int)UITools.DpToPixelsScreenSize(getContext(), DEFAULT_CIRCLE_SIZE_DP);
		}
		
		paintBitmap.setAntiAlias(true);
		paintBitmap.setFilterBitmap(true);
		paintBitmap.setDither(true);
		
		paintNumber.setColor(res.getColor(R.color.din_dag_wellbeing_number_text));
		paintNumber.setTextAlign(Paint.Align.CENTER);
		paintNumber.setAntiAlias(true);

		paintNumberSelected.setColor(res.getColor(R.color.din_dag_wellbeing_number_text_selected));
		paintNumberSelected.setTextAlign(Paint.Align.CENTER);
		paintNumberSelected.setAntiAlias(true);
		
		paintCircle.setAntiAlias(true);
		paintCircleSelected.setAntiAlias(true);
		
		if (WelteNexApplication.FONT_TYPEFACE_REGULAR != null)
		{
			paintNumber.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintNumberSelected.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
		}
		
		initAnimator();
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		if (viewArea == null)
		{
			return;
		}
		
		// Use bitmap background if it exists, otherwise draw a empty circle per "dot" in the group
		if (bitmapBackground != null)
		{
			canvas.drawBitmap(bitmapBackground, null, viewArea, paintBitmap);
		}
		
		// Draw the dot circles when there is no background bitmap
		for (int i=0;i<selectedDotArea.length;i++)
		{
			if (bitmapBackground == null)
			{
				canvas.drawCircle(selectedDotArea[i].centerX(), selectedDotArea[i].centerY(), selectedDotArea[i].height()/2, paintCircle);
			}
		}
		
		// Draw the selection circle but only if it's shown
		if (currentNumberOriginX > 0)
		{
			// If config circular_selection is true -> shrink the radius by 20%
			float circleRadius = ApplicationConfiguration.getBoolean(CONFIG_CIRCULAR_SELECTION, false) ? selectedDotArea[0].height()/2*0.8f : selectedDotArea[0].height()/2; 
			canvas.drawCircle(currentNumberOriginX, selectedDotArea[0].centerY(), circleRadius, paintCircleSelected);
		}
		
		circleLeft = (int)currentNumberOriginX-(int)selectedDotArea[0].width()/2;
		circleRight = (int)currentNumberOriginX+(int)selectedDotArea[0].width()/2;
		
		// Paint all the numbers
		for (int i=0;i<selectedDotArea.length;i++)
		{
			if (selectedDotArea[i].centerX()>circleLeft && selectedDotArea[i].centerX()<circleRight)
			{
				canvas.drawText(Integer.toString(i+1), selectedDotArea[i].centerX(), numberOriginY, paintNumberSelected);
			}
			else
			{
				canvas.drawText(Integer.toString(i+1), selectedDotArea[i].centerX(), numberOriginY, paintNumber);
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// Calculate the five dots (used to properly Y position the text and circles)
		if (bitmapBackground != null)
		{
			selectedDotArea[0].set((float)(0.01721170396 * w), (float)(0.1125 * h), (float)(0.12048192771 * w), (float)(0.8625 * h)); 
			selectedDotArea[1].set((float)(0.23235800344 * w), (float)(0.1125 * h), (float)(0.33562822719 * w), (float)(0.8625 * h));
			selectedDotArea[2].set((float)(0.44750430293 * w), (float)(0.1125 * h), (float)(0.55077452668 * w), (float)(0.8625 * h));
			selectedDotArea[3].set((float)(0.66437177281 * w), (float)(0.1125 * h), (float)(0.76764199656 * w), (float)(0.8625 * h));
			selectedDotArea[4].set((float)(0.87951807229 * w), (float)(0.1125 * h), (float)(0.98278829604 * w), (float)(0.8625 * h));
		}
		else
		{
			int centerSpacing = (w-defaultCircleSize)/4;
			
			for (int i=0;i<5;i++)
			{
				selectedDotArea[i].set(centerSpacing * i, 0.1125f * defaultCircleSize, defaultCircleSize + centerSpacing * i, 0.8625f * defaultCircleSize);
			}
		}
		
		// If we have a center number, set the selection-x to the center of that dot
		if (selectedNumber>=0 && selectedNumber<selectedDotArea.length)
		{
			currentNumberOriginX = selectedDotArea[selectedNumber].centerX();
		}
		else
		{
			currentNumberOriginX = -1;
		}
		
		// Resize the view consuming the whole canvas
		viewArea.set(0, 0, w, h);
		
		// Calculate the text size for numbers as 40% of the view height
		float numberTextSize = (float)(0.4*h);
		paintNumber.setTextSize(numberTextSize);
		paintNumberSelected.setTextSize(numberTextSize);
		
		// Calculate origin for the text drawing (slightly below center)
		numberOriginY = selectedDotArea[0].centerY()+(numberTextSize/3);
		
		// Calculate gradient shaders
		Shader shader = new LinearGradient(0, selectedDotArea[0].top, 0, selectedDotArea[0].bottom, getResources().getColor(R.color.din_dag_wellbeing_number_circle_gradient_top), getResources().getColor(R.color.din_dag_wellbeing_number_circle_gradient_bottom), Shader.TileMode.CLAMP);
		paintCircle.setShader(shader);
		Shader shader1 = new LinearGradient(0, selectedDotArea[0].top, 0, selectedDotArea[0].bottom, getResources().getColor(R.color.din_dag_wellbeing_number_circle_selected_gradient_top), getResources().getColor(R.color.din_dag_wellbeing_number_circle_selected_gradient_bottom), Shader.TileMode.CLAMP);
		paintCircleSelected.setShader(shader1);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int calculatedHeight = 0;
		
		if (bitmapBackground != null)
		{
			// If bitmap we have to rescale the width- and height dimensions according to the aspectRatio
			calculatedHeight = (int)(originalWidth/aspectRatio);
		}
		else
		{
			calculatedHeight = defaultCircleSize;
		}

		super.onMeasure(MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY), (MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY)));
	}

	/**
	 * Finds the closest dot selected and returns the index of the dot found.
	 * 
	 * @param x Touch coordinate x
	 * @return Index of the target dot with a span of 0 up to 4.
	 */
	private int findClosestNumber(int x)
	{
		int minDistance = Integer.MAX_VALUE;
		int closestNumber = 0;
		
		for (int i=0;i<selectedDotArea.length;i++)
		{
			int distance = Math.abs(x-(int)selectedDotArea[i].centerX());
			if (distance<minDistance)
			{
				minDistance = distance;
				closestNumber = i;
			}
		}
		
		return closestNumber;
	}
	
	/**
	 * Initializes the circle animator
	 */
	private void initAnimator()
	{
		circleAnimator.setDuration(250);
		circleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation) 
			{
				Float animationValue = (Float)animation.getAnimatedValue(); 
				currentNumberOriginX = animationValue;
				invalidate();
			}
		});
	}
	
	/**
	 * Sets the selected number to index supplied.
	 * @param index Index of the number to select, Note: range between 0 up to 4
	 */
	public void setSelectedNumber(int index)
	{
		if (index>=0 && index<=4)
		{
			// Valid range
		}
		else if (index!=-1)
		{
			// Invalid range - anything except -1 will be fixed to -1,
			// which removes the selection
			index=-1;
		}
		
		// Only if the current index is different than new index
		if (selectedNumber!=index)
		{
			int oldIndex = selectedNumber;
			
			selectedNumber = index;
			
			if (oldIndex==-1)
			{
				currentNumberOriginX = selectedDotArea[index].centerX();
				invalidate();
			}
			else if (index==-1)
			{
				currentNumberOriginX = -1;
				invalidate();
			}
			else
			{
				// Cancels any old animations to prevent values from jumping around
				if (circleAnimator.isRunning())
				{
					circleAnimator.cancel();
				}
				
				// Animate from any stray currentNumberOriginX (probably different from selectedDotArea[oldIndex])
				circleAnimator.setFloatValues(currentNumberOriginX, selectedDotArea[index].centerX());
				circleAnimator.start();
			}
		}
	}
	
	public int getSelectedNumber()
	{
		return selectedNumber;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
    {
        switch (event.getActionMasked()) 
        {
            case MotionEvent.ACTION_DOWN:
            	return true;
            case MotionEvent.ACTION_UP:
            	int target = findClosestNumber((int)event.getX());
            	setSelectedNumber(target);
            	
            	listener.wellbeingSelectionChanged(this, target);
            	return true;
            default:
            	return super.onTouchEvent(event);
        }     
    }

	public interface WellbeingRadioGroupListener
	{
		/**
		 * @param group This radio group
		 * @param index Selected index ranging from 0 up to 4
		 */
		void wellbeingSelectionChanged(WellbeingRadioGroup group, int index);
	}
	
	/**
	 * Sets a listener to the radio group, this listener will receive all state changes of the radio group
	 * 
	 * @param listener Listener to the radio group selection changes
	 */
	public void setOnValueChangedListener(WellbeingRadioGroupListener listener)
	{
		if (listener == null)
		{
			this.listener = EMPTY_LISTENER;
		}
		else
		{
			this.listener = listener;
		}
	}
	
	private static final WellbeingRadioGroupListener EMPTY_LISTENER = new WellbeingRadioGroupListener()
	{
		@Override
		public void wellbeingSelectionChanged(WellbeingRadioGroup group, int index) {}
	};
}
