/*
 * Draws a points pie with a blue bonus wedge placed after the normal green fill, and, once points
 * exceed one full circle, shows how much bonus was used up and any red excess beyond it.
 * setPercent converts the overall fraction and the bonus fraction into four sweep angles; onDraw
 * paints them as arcs from the top through bitmap shaders scaled to a width-sized square.
 * setPercent does not invalidate, so new angles appear only on the next draw. Bitmaps and paints
 * are static and shared by all instances.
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
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;

/**
 * The {@link ArcImageWithInFrontOvershootView} view is a simple {@link View} that shows a bitmap
 * image at a percentage
 */
public class ArcImageWithInFrontOvershootView extends View
{

	private static Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint mOvershootPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private static RectF mOval = new RectF();

	private float mAngle = 0;
	private float mBonusAngle = 0;

	private float mUsedBonusAngle = 0;
	private float mOverEatingAngle = 0;
	private float redRoundTripAngle = 0;
	float overshoot = -1;

	boolean redRoundTrip = false;

	public ArcImageWithInFrontOvershootView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public ArcImageWithInFrontOvershootView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ArcImageWithInFrontOvershootView(Context context)
	{
		super(context);
		init();
	}

	public void init()
	{
		if (pieOn == null)
		{
			pieOn = BitmapFactory.decodeResource(getResources(), R.drawable.pie_on);
			pieBonus = BitmapFactory.decodeResource(getResources(), R.drawable.pie_on_bonus);
			pieUsedBonus = BitmapFactory.decodeResource(getResources(), R.drawable.pie_on_used_bonus);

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
		Matrix m = new Matrix();
		// Drawing relies on init having decoded pieOn, pieBonus and the other static bitmaps.
		RectF src = new RectF(0, 0, pieOn.getWidth(), pieOn.getHeight());
		RectF dst = new RectF(0, 0, getWidth(), getWidth());
		fullView = new Rect(0, 0, getWidth(), getWidth());
		m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);

		/* first layer */
		Shader shader = new BitmapShader(pieOn, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(m);

		mPaint.setShader(shader);
		m.mapRect(mOval, src);

		/* second layer */
		Shader shader2 = new BitmapShader(pieBonus, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader2.setLocalMatrix(m);

		mOvershootPaint.setShader(shader2);

		canvas.drawBitmap( onLightBaground ? pieOffDark : pieOff, null, fullView, circlePaint);

		canvas.drawArc(mOval, -90, mAngle, true, mPaint);

		// The bonus wedge starts where the green fill ends; e.g. fill 0.5 and bonus 0.2 give green
		// from the top for 180 degrees, then blue for 72 degrees.
		canvas.drawArc(mOval, -90 + mAngle, mBonusAngle, true, mOvershootPaint);

		if (mUsedBonusAngle > 0)
		{
			// Once points pass one circle, mAngle is 0, so the bonus wedge restarts at the top
			// over a full green circle; used bonus and red excess are then layered over it.
			canvas.drawArc(mOval, -90, 360, true, mPaint);
			canvas.drawArc(mOval, -90 + mAngle, mBonusAngle, true, mOvershootPaint);
			Shader shader3 = new BitmapShader(pieUsedBonus, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader3.setLocalMatrix(m);
			// The shared overshoot paint is switched to other shaders here; the next onDraw resets
			// it to the bonus shader before using it.
			mOvershootPaint.setShader(shader3);
			canvas.drawArc(mOval, -90, mUsedBonusAngle, true, mOvershootPaint);
			
			Shader shader4 = new BitmapShader(pieOvershoot, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader4.setLocalMatrix(m);
			mOvershootPaint.setShader(shader4);
			// The red excess starts where the used bonus ends.
			canvas.drawArc(mOval, -90 + mUsedBonusAngle, mOverEatingAngle, true, mOvershootPaint);

		}

	}

	boolean onLightBaground = false;
	DecimalFormatter deciFormat = new  DecimalFormatter("#.#");
	Float extraPercent;

	/**
	 * 
	 * @param percent
	 *            over all percent to be filled
	 * @param extraPercent
	 *            to be filled extra not eat blue space, display with in frountBackground (bonus
	 *            points)
	 */
	public void setPercent(float percent,float extraPercent,boolean lightBackground)
	{
		
		this.onLightBaground = lightBackground;

		// Cleared on each call so values from an earlier, larger input do not linger.
		mUsedBonusAngle = 0;
		mOverEatingAngle = 0;

		
		mAngle = 360 * percent;
		mBonusAngle = 360 * extraPercent;
		// test if points exceed the regular points
		if (percent > 1)
		{
			// Beyond one circle the green fill is drawn whole in onDraw, so mAngle is zeroed to
			// make the bonus wedge start at the top.
			mAngle = 0;
			mUsedBonusAngle = 360 * (percent - 1f);
			// Example: percent 1.5 and bonus 0.25 give used 180 against bonus 90, so used is
			// capped at 90 and the excess is 90; with percent 1.1 used is 36 and no red shows.
			if (mUsedBonusAngle > mBonusAngle)
			{
				//points exceed points + bonus points
				mOverEatingAngle = mUsedBonusAngle -mBonusAngle;
				mUsedBonusAngle = mBonusAngle;
				
				if(mUsedBonusAngle > 360) mUsedBonusAngle = 360;
				if(mOverEatingAngle > 360) mOverEatingAngle = 360;
			}
		}
	}

	// FIXME Static and lazy
	private static Bitmap 
		// cool green points, bonus not used
		pieOn, 
	
		// cool red points, bonus used
		pieOvershoot,
		
		// cool blue points, bonus not used yet
		pieBonus,
		
		// cool blue points, bonus used yet
		pieUsedBonus,

		pieOff;

	private static Bitmap pieOffDark;


	private static Bitmap acceptMark;
	static Rect fullView;
	final static Paint circlePaint = new Paint();
	private static Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

}
