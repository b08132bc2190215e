/*
 * Draws a row of evenly spaced circles, one per page, with the circle at the active index in the
 * theme colour and the others in grey. setLength and setIndex store their value and call
 * invalidate, so onDraw repaints.
 */
package com.weltenex.introguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.R;

public class IndicatorBar extends View{
    int length;
    /**
     * The Paint is static and shared by all instances; onDraw sets its colour before drawing each
     * circle.
     */
    static Paint mPaint = new Paint();
    int activeColor,inactiveColor;

    int activeIndex = 0;

    public IndicatorBar(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        length = 5;
        init(context);
    }

    public IndicatorBar(Context context, AttributeSet attrs){
        super(context, attrs);
        length = 5;
        init(context);
    }

    public IndicatorBar(Context context){
        super(context);
        length = 5;
        init(context);
    }

    private void init(Context context){
        mPaint.setAntiAlias(true);
        activeColor = context.getResources().getColor(R.color.theme_color);
        inactiveColor = Color.parseColor("#c8c8c8");
    }

    public void setLength(int length){
        this.length = length;
        invalidate();
    }

    public void setIndex(int index){
        this.activeIndex = index;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas){
        // With no pages, nothing is drawn.
        if(length == 0)
            return;

        int cWidth = getWidth();
        int cHeight = getHeight();

        // The circle diameter equals the view height, and the first and last circles touch the
        // left and right edges. With width 200, height 20 and length 5, the step is 45 and the
        // centres fall at 10, 55, 100, 145 and 190.
        float circleRadius = cHeight / 2f;
        float cx = circleRadius;
        float cy = circleRadius;

        float jumpSize = (cWidth - 2 * circleRadius) / (length - 1);

        for(int i = 0; i < length; i++){
            if(i == activeIndex){
                mPaint.setColor(activeColor);
            }else{
                mPaint.setColor(inactiveColor);
            }
            canvas.drawCircle(cx, cy, circleRadius, mPaint);
            cx += jumpSize;

        }
    }
}
