package com.weltenex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.resources.ColorManager;
import com.selrolor.ui.UITools;

/**
 * The HorizontalPercentGauge will show an indicator of a certain percent.
 * <br><br>
 * To change the look of the HorizontalPercentGauge, you can modify the following attributes:
 * <br><br>
 * textSize, fillColorRight, fillColorLeft, noFillTextColor, fillTextColor
 * <br><br>
 * All other drawing is hardcoded.
 *
 */
public class HorizontalPercentGauge extends View {

	/* Params from Attrs.xml use */
	private int position = 0;

	/* Paint (Drawing tools) */
	private PaintDrawable paintBackground = new PaintDrawable(); // Drawing the base background:
	private Paint paintGridLine = new Paint(); // Lines in the background making the steps
	private PaintDrawable paintFilled = new PaintDrawable(); // Drawing the filled background. Color handled by shader
	private Paint paintText = new Paint(); // The percent text

	/* Shaders */
	private Shader backgroundShader;
	private Shader filledShader;

	/* Rects */
	private Rect rectFilled = new Rect();
	private Rect rectMainArea;

	private ValueAnimator percentAnimator;
	private float drawPosition = 0;

	private static final int STEP_COUNT = 4;
	private static final int ROUNDED_CORNERS_RADIUS = 10; // Radius for rounded gauge corners.
	private int textMargin;

	public HorizontalPercentGauge(Context context, AttributeSet attrs) {
		super(context, attrs);

		initializePaints();
		initializeAttributes(attrs);

		initAnimator();
	}

	private void initializeAttributes(AttributeSet attrs){
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.HorizontalPercentGauge);

		position = attributes.getInt(R.styleable.HorizontalPercentGauge_position, 30);

		paintText.setTextSize(attributes.getDimension(R.styleable.HorizontalPercentGauge_textSize, UITools.DpToPixelsScreenSize(getContext(), 22)));

		textMargin = (int)UITools.DpToPixelsScreenSize(getContext(), 10);
	}

	private void initializePaints(){
		paintBackground.setCornerRadius(ROUNDED_CORNERS_RADIUS);
		paintGridLine.setARGB(255, 192, 192, 192);
		paintFilled.setCornerRadius(ROUNDED_CORNERS_RADIUS);

		paintText.setTextSize(20);
		paintText.setTypeface(Typeface.DEFAULT_BOLD);
		paintText.setAlpha(0xFF);
		paintText.setAntiAlias(true);
		if(WelteNexApplication.FONT_TYPEFACE_REGULAR != null)
			paintText.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Drawing the base background:
		setBackgroundDrawable(paintBackground);

		// Drawing the lines:
		int stepXInterval = rectMainArea.width() / STEP_COUNT;
		for(int a = 1; a < STEP_COUNT; a++)
			canvas.drawLine(a * stepXInterval, rectMainArea.top, a * stepXInterval, rectMainArea.bottom, paintGridLine);

		// Drawing the filled part:
		paintFilled.setBounds(rectFilled);
		paintFilled.draw(canvas);

		// Draw text:
		String percentString = String.format("%d%%", (int)(drawPosition  + 0.5));

		// Will be somewhat in the center of the bar.
		float yPos = rectMainArea.top + (rectMainArea.height() / 2) + (paintText.getTextSize() / 3);

		// T 25 is ish the lowest possible where we can still fit the percent text in the bar:
		float xPos, textWidth = paintText.measureText(percentString);

		// If the value of the percent is low (<25), the position will be small and we have to put the text outside of the filled content
		if(position < 25){
			xPos = rectMainArea.right - textWidth - textMargin;
			paintText.setColor(getContext().getResources().getColor(R.color.HorizontalPercentGauge_noFillTextColor));

		}
		// If the value is high enough, we can put the text inside of the filled content:
		else{
			xPos = rectFilled.right - textWidth - textMargin;
			paintText.setColor(getContext().getResources().getColor(R.color.HorizontalPercentGauge_fillTextColor));
		}

		canvas.drawText(percentString, xPos, yPos, paintText);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		rectMainArea = new Rect(0, 0, w, h);
		rectFilled.set(rectMainArea.left, rectMainArea.top, rectMainArea.left, rectMainArea.bottom);

		// Creating shaders:
		backgroundShader = new LinearGradient(0, rectMainArea.top, 0, rectMainArea.bottom, new int[]{Color.parseColor("#E8E8E8"), Color.parseColor("#F8F8F8"), Color.parseColor("#E8E8E8")}, null, Shader.TileMode.CLAMP);
		paintBackground.getPaint().setShader(backgroundShader);

		filledShader = new LinearGradient(rectMainArea.left, 0, rectMainArea.right, 0, ColorManager.getColor(getContext(), R.color.HorizontalPercentGauge_fillColorLeft), ColorManager.getColor(getContext(), R.color.HorizontalPercentGauge_fillColorRight), Shader.TileMode.CLAMP);
		paintFilled.getPaint().setShader(filledShader);

		positionChanged();
	}


	private void initAnimator() {
		percentAnimator = new ValueAnimator();
		percentAnimator.setDuration(2000);
		percentAnimator.setInterpolator(new DecelerateInterpolator());
		percentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				drawPosition = (Float) animation.getAnimatedValue();

				rectFilled.right = (int)(rectMainArea.left + ((rectMainArea.width() * drawPosition) / 100));
				invalidate();
			}
		});
	}


	private void positionChanged() {
		if(rectMainArea != null){
			if (percentAnimator.isRunning())
				percentAnimator.cancel();
			percentAnimator.setFloatValues(drawPosition, position);
			percentAnimator.start();
		}
	}

	/**
	 * Returns the current position in percent
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * sets the current position in percent.
	 */
	public void setPosition(int position) {
		this.position = position;
		positionChanged();
	}
}
