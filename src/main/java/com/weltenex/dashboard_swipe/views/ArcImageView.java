/*
 * Draws a pie chart where a clockwise arc from the top reveals a fill bitmap over a background
 * bitmap, with a red layer for values above one. setPercent turns a fraction into sweep angles and
 * invalidates; onDraw then scales the bitmaps to a width-sized square and paints the arcs through
 * bitmap shaders. By default any excess replaces the fill with a red arc, while red-roundtrip mode
 * keeps the full fill and lays the excess on top. Bitmaps, paints and the oval are static and
 * shared by every instance.
 */
package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.R;
import com.weltenex.analytics.Log;

/**
 * The {@link ArcImageView} view is a simple {@link View} that shows a bitmap
 * image at a percentage
 */
public class ArcImageView extends View implements ArcDisplayer
{

	
	/**
	 * Shared by all instances; onDraw sets its shader anew on every pass, so the arc always uses
	 * the current view's scaling.
	 */
	private static Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint mOvershootPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private static RectF mOval = new RectF();

	private float mAngle = 0;
	private float redRoundTripAngle = 0;
	/**
	 * Sweep in degrees of the red arc in default mode; values not above 0 mean no excess, and any
	 * positive value makes onDraw skip the normal fill arc.
	 */
	float overshoot = -1;

	boolean redRoundTrip = false;

	public ArcImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public ArcImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ArcImageView(Context context)
	{
		super(context);
		init();
	}

	public void init()
	{
		if (mBitmap == null)
		{
			mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pie_on);
			pieOff = BitmapFactory.decodeResource(getResources(), R.drawable.pie_off);
			pieOffDark = BitmapFactory.decodeResource(getResources(), R.drawable.pie_off_dark);
			pieOvershoot = BitmapFactory.decodeResource(getResources(), R.drawable.pie_on_red);
		}
		mTextPaint.setTextSize(48);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setColor(0xffffaa00);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setAntiAlias(true);
		circlePaint.setFilterBitmap(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			// Maps the bitmap bounds onto a square as wide as the view, so the height is ignored
			// and the pie is drawn width by width.
			Matrix m = new Matrix();
			RectF src = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			RectF dst = new RectF(0, 0, getWidth(), getWidth());
			fullView = new Rect(0, 0, getWidth(), getWidth());
			m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);

			/* first layer */
			Shader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(m);

			mPaint.setShader(shader);
			m.mapRect(mOval, src);

			/* second layer */
			Shader shader2 = new BitmapShader(pieOvershoot, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader2.setLocalMatrix(m);

			mOvershootPaint.setShader(shader2);

			canvas.drawBitmap(onLightBaground?pieOffDark:pieOff, null, fullView, circlePaint);
			
			if (redRoundTrip)
			{
				// Angles start at -90, the top, and sweep clockwise; in red-roundtrip mode the red
				// arc is painted over the fill.
				canvas.drawArc(mOval, -90, mAngle, true, mPaint);
				canvas.drawArc(mOval, -90, redRoundTripAngle, true, mOvershootPaint);
			} else
			{

				if (!(overshoot > 0)) canvas.drawArc(mOval, -90, mAngle, true, mPaint);
				
				if(overshoot > 0)
				{
					canvas.drawArc(mOval, -90, overshoot, true, mOvershootPaint);
				}

			}
		} catch (Throwable e)
		{
			// A failed draw leaves this frame without a pie; the bitmaps are reloaded only if they
			// were never set.
			Log.e("","",e);
			if (mBitmap == null)
			{
				mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pie_on);
				pieOff = BitmapFactory.decodeResource(getResources(), R.drawable.pie_off);
				pieOffDark = BitmapFactory.decodeResource(getResources(), R.drawable.pie_off_dark);
				pieOvershoot = BitmapFactory.decodeResource(getResources(), R.drawable.pie_on_red);
			}
		}

	}

	public void setRedRoundtripEnabled(boolean redRoundTrip)
	{
		this.redRoundTrip = redRoundTrip;
	}

	@Override
	public void setPercent(float percent, boolean onLightBaground)
	{
		this.onLightBaground = onLightBaground;		
		setPercent(percent);
	}

	public void setPercent(float percent)
	{
		overshoot = -1;

		if (redRoundTrip)
		{
			redRoundTripAngle = 0;
			// Example: 1.5 gives a full 360 fill and a red sweep of 180; input above 2 is capped
			// so the red sweep stays at most 360.
			mAngle = 360 * percent;

			if (percent > 1)
			{
				mAngle = 360;
				if (percent > 2) percent = 2;

				redRoundTripAngle = (percent - 1f) * 360f;
			}
			Log.i("", "Percent: " + percent + " RED ROUNDTRIP: " + redRoundTripAngle);

			invalidate();
		} else
		{

			if (percent > 1)
			{
				// Example: 1.25 gives an overshoot of 90 degrees, drawn alone in red; above 2 the
				// red arc is a full circle.
				boolean isLargerThanTwo = percent - 2 > 0;

				if (!isLargerThanTwo)
					overshoot = ((percent % 1)) * 360;
				else
				{
					overshoot = 360;
				}

				percent = 1;
			}

			mAngle = 360 * percent;

			invalidate();
		}

	}

	// FIXME Static and lazy
	private static Bitmap pieOvershoot;
	private static Bitmap pieOff;

	private static Bitmap pieOffDark;

	private static Bitmap mBitmap;
	static Rect fullView;
	final static Paint circlePaint = new Paint();
	private static Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Bitmap acceptMark;
	
	boolean onLightBaground = false;

}
