package com.weltenex.seb.modules.tests.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.weltenex.WelteNexApplication;
import com.weltenex.modules.tests.ui.QuizProgressBar;
import com.weltenex.seb.R;
import com.weltenex.seb.SEBApplication;
import com.selrolor.ui.UITools;

public class SEBQuizProgressBar extends QuizProgressBar {
	/* maximum width of a bitmap in dp */
	private static final int MAX_BITMAP_WIDTH_DP = 30;
	public static final Factory FACTORY = new Factory() {

		@Override
		public QuizProgressBar create(Context context) {
			SEBApplication.LogInfo("Creating SEB PROGRSES BAR");
			return new SEBQuizProgressBar(context);
		}
	};

	private Resources res;
	/* bitmaps for different circles */
	private Bitmap bitmapDotPrevious, bitmapDotCurrent, bitmapDotNext;
	private int stepCount = 10;
	private int currentStep = 0;
	/* paints for different number-text's */
	private Paint paintNumberPrevious = new Paint(), paintNumberCurrent = new Paint(),
			paintNumberNext = new Paint(), paintBitmap = new Paint();
	/* bitmap heights and the padding between the bitmaps */
	private int bitmapNextPreviousHeight, bitmapCurrentHeight, innerPadding;
	/* bitmapBoxWidth is the space available for a bitmap, bitmapWidth is bitmapBoxWidth
	 * limited to bitmapMaxWidth
	 */
	private int bitmapBoxWidth, bitmapWidth, bitmapMaxWidth;
	/* rects where bitmaps are drawn */
	private Rect rectsPreviousNext[], rectsCurrent[];
	/* Y-coordiante where the text should be drawn */
	private float numberOriginY;

	public SEBQuizProgressBar(Context context) {
		super(context);
		init();
	}

	public SEBQuizProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SEBQuizProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		/* get the resources to acquire the needed values */
		res = getContext().getResources();
		/* get the inner padding */
		innerPadding = res.getDimensionPixelSize(R.dimen.tests_quiz_progress_inner_padding);
		/* calculate the maximal width */
		bitmapMaxWidth = (int) UITools.DpToPixelsScreenSize(getContext(), MAX_BITMAP_WIDTH_DP);
		initializeBitmaps();
		initializePaints();
	}

	private void initializeBitmaps() {
		bitmapDotPrevious = BitmapFactory.decodeResource(res, R.drawable.tests_quiz_progress_dot_previous);
		bitmapDotCurrent = BitmapFactory.decodeResource(res, R.drawable.tests_quiz_progress_dot_current);
		bitmapDotNext = BitmapFactory.decodeResource(res, R.drawable.tests_quiz_progress_dot_next);
	}

	private void initializePaints() {
		/* paint for lastly completed x-quiz */
		paintNumberPrevious.setColor(res.getColor(R.color.tests_quiz_progress_text_previous));
		paintNumberPrevious.setTextAlign(Paint.Align.CENTER);
		paintNumberPrevious.setAntiAlias(true);
		/* paint for current x-quiz */
		paintNumberCurrent.setColor(res.getColor(R.color.tests_quiz_progress_text_current));
		paintNumberCurrent.setTextAlign(Paint.Align.CENTER);
		paintNumberCurrent.setAntiAlias(true);
		/* paint for next x-quiz */
		paintNumberNext.setColor(res.getColor(R.color.tests_quiz_progress_text_next));
		paintNumberNext.setTextAlign(Paint.Align.CENTER);
		paintNumberNext.setAntiAlias(true);
		if (WelteNexApplication.FONT_TYPEFACE_REGULAR != null) {
			paintNumberPrevious.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintNumberCurrent.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
			paintNumberNext.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
		}
		paintBitmap.setAntiAlias(true);
		paintBitmap.setFilterBitmap(true);
		paintBitmap.setDither(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < stepCount; i++) {
			Bitmap bitmap;
			Rect bitmapRect;
			Paint numberPaint;
			if (i < currentStep) {
				bitmap = bitmapDotPrevious;
				bitmapRect = rectsPreviousNext[i];
				numberPaint = paintNumberPrevious;
			} else if (i == currentStep) {
				bitmap = bitmapDotCurrent;
				bitmapRect = rectsCurrent[i];
				numberPaint = paintNumberCurrent;
			} else {
				bitmap = bitmapDotNext;
				bitmapRect = rectsPreviousNext[i];
				numberPaint = paintNumberNext;
			}
			canvas.drawBitmap(bitmap, null, bitmapRect, paintBitmap);
			canvas.drawText(Integer.toString(i + 1), bitmapRect.centerX(), numberOriginY, numberPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		bitmapBoxWidth = (originalWidth - (stepCount - 1) * innerPadding) / stepCount;
		bitmapWidth = Math.min(bitmapBoxWidth, bitmapMaxWidth);
		/* set the height */
		bitmapNextPreviousHeight = bitmapWidth;
		/* scale height for current step, same as the bitmaps */
		bitmapCurrentHeight = bitmapWidth * 61 / 48;
		/* evaluate correct text size and than set it*/
		float numberTextSize = bitmapNextPreviousHeight * 28f / 48f;
		paintNumberPrevious.setTextSize(numberTextSize);
		paintNumberCurrent.setTextSize(numberTextSize);
		paintNumberNext.setTextSize(numberTextSize);
		/* evaluate rects */
		calculateRects();
		/* evaluate correct position for text drawing, first (previous and next) always shorter than for current */
		numberOriginY = rectsPreviousNext[0].centerY() + numberTextSize / 3;
		super.onMeasure(MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(bitmapCurrentHeight, MeasureSpec.EXACTLY));
	}

	private void calculateRects() {
		rectsPreviousNext = new Rect[stepCount];
		rectsCurrent = new Rect[stepCount];
		/* to calculate the padding added on left/ right side */
		int centerBitmapPadding = (bitmapBoxWidth - bitmapWidth) / 2;
		for (int i = 0; i < stepCount; i++) {
			rectsPreviousNext[i] = new Rect((bitmapBoxWidth + innerPadding) * i + centerBitmapPadding, 0, bitmapBoxWidth
					* (i + 1) + innerPadding * i - centerBitmapPadding, bitmapNextPreviousHeight);
			rectsCurrent[i] = new Rect((bitmapBoxWidth + innerPadding) * i + centerBitmapPadding, 0, bitmapBoxWidth
					* (i + 1) + innerPadding * i - centerBitmapPadding, bitmapCurrentHeight);
		}
	}

	@Override
	public int getCurrentStep() {
		return currentStep;
	}

	@Override
	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
		invalidate();
	}

	@Override
	public int getStepCount() {
		return stepCount;
	}

	@Override
	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
		requestLayout();
		invalidate();
	}
}
