/*
 * Draws a background bitmap scaled to cover the whole view and centred, then two question-mark
 * icons placed at fixed fractions of the drawn background. Lifting a finger inside an icon opens
 * an info dialog. onDraw rebuilds both icon rectangles on every draw and onTouchEvent reads them,
 * so hit-testing always uses the positions from the latest draw.
 */
package com.weltenex.modules.maal_og_status;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.ui.dialogs.MFDialog;

public class WeightAndCmView extends View {


	/**
	 * One Paint shared by every drawBitmap call in onDraw.
	 */
	Paint mPaint = new Paint(); 
	Bitmap bg;
	Bitmap questionmark;
	Rect firstQuestionRect = new Rect();
	Rect secondQuestionRect = new Rect();
	
	public WeightAndCmView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public WeightAndCmView(Context context, AttributeSet attrs) {
		
		
		super(context, attrs);
		init(context);
	}

	public WeightAndCmView(Context context) {
		super(context);
		init(context);
		
	}
	
	/**
	 * Every constructor calls this, so both bitmaps are decoded once when the view is created, not
	 * on each draw.
	 */
	public void init(Context context) {
		
		bg = BitmapFactory.decodeResource(getResources(), R.drawable.maal_bg);
		questionmark = BitmapFactory.decodeResource(getResources(), R.drawable.icon_maal_question);
		
		
	}

	/**
	 * Only ACTION_UP opens a dialog. Returning true for every event, including ACTION_DOWN, keeps
	 * the rest of the gesture coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		if (firstQuestionRect != null && secondQuestionRect != null)
		{
				if (event.getAction() == MotionEvent.ACTION_UP) {
					
					Log.i("TOUCH_WEIGHT", "x: " + x + " y: " + y);
					Log.i("TOUCH_WEIGHT", "firstQuestionRect.left: " + firstQuestionRect.left + " firstQuestionRect.right: " + firstQuestionRect.right);
					Log.i("TOUCH_WEIGHT", "firstQuestionRect.top: " + firstQuestionRect.top + " firstQuestionRect.bottom: " + firstQuestionRect.bottom);
					
					// The first rectangle opens the hip dialog and the second opens the waist
					// dialog. Both tests run, so a point inside both rectangles opens both
					// dialogs.
					if (x >= firstQuestionRect.left &
							x <= firstQuestionRect.right &
							y >= firstQuestionRect.top &
							y <= firstQuestionRect.bottom) {
						
						// Touched the first question
						
						MFDialog.showOKDialog(WeightAndCmView.this.getContext(), R.string.maal_og_status_vaegt_og_cm_maal_dine_hofter, R.string.maal_og_status_vaegt_og_cm_maal_dine_hofter_text);
					}
					
					Log.i("TOUCH_WEIGHT", "x: " + x + " y: " + y);
					Log.i("TOUCH_WEIGHT", "secondQuestionRect.left: " + secondQuestionRect.left + " secondQuestionRect.right: " + secondQuestionRect.right);
					Log.i("TOUCH_WEIGHT", "secondQuestionRect.top: " + secondQuestionRect.top + " secondQuestionRect.bottom: " + secondQuestionRect.bottom);
					
					if (x >= secondQuestionRect.left &
							x <= secondQuestionRect.right &
							y >= secondQuestionRect.top &
							y <= secondQuestionRect.bottom) {						
						
						// Touched the second question
						
						MFDialog.showOKDialog(WeightAndCmView.this.getContext(), R.string.maal_og_status_vaegt_og_cm_maal_din_talje, R.string.maal_og_status_vaegt_og_cm_maal_din_talje_text);
					}
				}
		
			}

			return true;
		}


	@Override
	public void onDraw(Canvas canvas)
	{
		
       final int sourceWidth = bg.getWidth();
       final int sourceHeight = bg.getHeight();            

       // Compute the scaling factors to fit the new height and width, respectively.
       // To cover the final image, the final scaling will be the bigger 
       // of these two.
       final int newWidth = this.getWidth();
       final int newHeight = this.getHeight();
       final float xScale = (float) newWidth / sourceWidth;
       final float yScale = (float) newHeight / sourceHeight;
       // Taking the larger factor makes the image cover the view. Example: a 400×600 bitmap in an
       // 800×600 view gives scales 2 and 1. The image becomes 800×1200 with left 0 and top -300,
       // cropping equally above and below.
       final float scale = Math.max(xScale, yScale);

       // Now get the size of the source bitmap when scaled
       final float scaledWidth = scale * sourceWidth;
       final float scaledHeight = scale * sourceHeight;                   

       // Let's find out the upper left coordinates if the scaled bitmap
       // should be centered in the new size give by the parameters
       final float left = (newWidth - scaledWidth) / 2;
       final float top = (newHeight - scaledHeight) / 2;                   

       // The target rectangle for the new, scaled version of the source bitmap will now
       // be
       Rect targetRect = new Rect((int)left, (int)top, (int)(left + scaledWidth), (int)(top + scaledHeight));
		
		canvas.drawBitmap(bg, null, targetRect, mPaint);
		
		
		
		// Density turns the 35 dp icon size into pixels; at density 2 each icon is 70 px square.
		float scalefactor = getResources().getDisplayMetrics().density;
		
		int tempx, tempy;
		// Positions are fractions of the drawn background plus its offset, so the icons follow the
		// image however it is cropped. In the example above, the first icon sits at 800×0.78 = 624
		// across and 1200×0.5 − 300 = 300 down.
		tempx = (int)((float)targetRect.width()*0.78f + left);
		tempy = (int)((float)targetRect.height()*0.5f + top);
		
		firstQuestionRect = new Rect(tempx, tempy, tempx + (int)(35f*scalefactor), tempy + (int)(35f*scalefactor));
		
		canvas.drawBitmap(questionmark, null, firstQuestionRect, mPaint);
		
		tempx = (int)((float)targetRect.width()*0.81f + left);
		tempy = (int)((float)targetRect.height()*0.35f + top);
		
		secondQuestionRect = new Rect(tempx, tempy, tempx + (int)(35f*scalefactor), tempy + (int)(35f*scalefactor));
		
		canvas.drawBitmap(questionmark, null, secondQuestionRect, mPaint);


	}

	
}
