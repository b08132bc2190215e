/*
 * Draws a fixed-height horizontal bar split into equal segments, filled from the left with a
 * vertical gradient up to the current step, and animates the fill edge when the step changes.
 * onSizeChanged builds the geometry (border, inner area, segment rectangles, gradient) and onDraw
 * reuses it; until then rectMainArea is null, so drawing and animation are skipped. setCurrentStep
 * animates currentX toward the step's x, and the animator listener copies each value into
 * rectFilled.right and redraws. setStepCount rebuilds the geometry by calling onSizeChanged with
 * the current size.
 */
package com.weltenex.modules.tests.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.weltenex.R;
import com.weltenex.resources.ColorManager;
import com.selrolor.ui.UITools;

/**
 * Default Quiz progress bar.
 * <p>
 * See {@link QuizProgressBar} for more information.
 */
public class DefaultQuizProgressBar extends QuizProgressBar {
  
  //
  // public
  //
  public static final Factory FACTORY =
      new Factory() {
        // Used by QuizProgressBar.insertNewInto as the fallback when no other factory is
        // configured.
        @Override
        public QuizProgressBar create(final Context context) {
          return new DefaultQuizProgressBar(context);
        }
      };
  
  //
  // -------------------------------------------------------------------------
  // private
  // -------------------------------------------------------------------------
  //
  
  //
  // private constants
  //
  private final static int BAR_HEIGHT_DP = 16;
  private final static int BORDER_WIDTH_DP = 1;
  private final static int INNER_PADDING_DP = 2;
  
  //
  // private members - size related.
  //
  private int borderWidth;
  private Rect rectBorder;
  /**
   * Stays null until the first size change; onDraw and setCurrentStep test it to know whether
   * layout has happened.
   */
  private Rect rectMainArea;
  
  //
  // private members - fill related
  //
  private Shader filledShader;
  /**
   * Its right edge is the animated fill edge, so its width is the filled part of the bar.
   */
  private Rect rectFilled;
  
  //
  // private members - state
  //
  private int stepCount;
  private int currentStep;
  
  //
  // private members - paints and drawing
  //
  private Paint paintBorder;
  private Paint paintUnfilled;
  private Paint paintFilled;
  private Paint paintSeparator;
  private Rect currentFillRect;
  /**
   * Pixel x of the fill edge, shared between the animator and the layout code; -1 until the first
   * size change.
   */
  private int currentX;
  
  //
  // private member - steps
  //
  private Rect[] stepRects;
  
  //
  // private member - animation
  //
  private ValueAnimator animator;
  
  //
  // ctor
  //
  public DefaultQuizProgressBar(
      final Context context,
      final AttributeSet attrs,
      final int defStyle) {
    super(context, attrs, defStyle);
    
    this.paintFilled = new Paint();
    this.paintBorder = new Paint();
    this.paintUnfilled = new Paint();
    this.paintSeparator = new Paint();
    
    // Ten steps give nine segments, because step 0 is the left edge and the last step is the right
    // edge.
    this.stepCount = 10;
    this.currentStep = 0;
    this.rectBorder = new Rect();
    this.rectMainArea = null;
    this.rectFilled = new Rect();
    this.currentFillRect = new Rect();
    this.currentX = -1;
    
    // init must run first, because initializePaints uses borderWidth for the stroke widths.
    init();
    initializePaints();
    initAnimator();
  }
  
  public DefaultQuizProgressBar(
      final Context context) {
    this(context, null);
  }
  
  public DefaultQuizProgressBar(
      final Context context,
      final AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  //
  // private methods
  //
  private void init() {
    this.borderWidth = (int)UITools.DpToPixelsScreenSize(getContext(), BORDER_WIDTH_DP);
  }
  
  private void initializePaints() {
    this.paintBorder.setColor(Color.BLACK);
    this.paintBorder.setStyle(Paint.Style.STROKE);
    this.paintBorder.setStrokeWidth(this.borderWidth);
    this.paintUnfilled.setARGB(255, 0xe0, 0xe0, 0xe0);
    this.paintSeparator.setARGB(255, 0xc0, 0xc0, 0xc0);
    this.paintSeparator.setStrokeWidth(this.borderWidth);
  }
  
  private void initAnimator() {
    this.animator = new ValueAnimator();
    this.animator.setDuration(200);
    this.animator.setInterpolator(new DecelerateInterpolator());
    this.animator.addUpdateListener(
        new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            // The animator was given int values, so each animated value is an Integer.
            DefaultQuizProgressBar.this.currentX =
                ((Integer)animation.getAnimatedValue()).intValue();
            DefaultQuizProgressBar.this.rectFilled.right =
                DefaultQuizProgressBar.this.currentX;
            invalidate();
          }
        });
  }
  
  //
  // protected methods
  //
  @Override
  protected void onDraw(final Canvas canvas) {
    if (this.rectMainArea != null) {
      canvas.drawRect(this.rectBorder, this.paintBorder);
      canvas.drawRect(this.rectMainArea, this.paintUnfilled);
      // With no progress the fill is zero wide and is not drawn.
      if (this.rectFilled.width() > 0) {
        canvas.drawRect(this.rectFilled, this.paintFilled);
      }
      // Separators go on the right edge of every segment but the last, so stepCount 10 gives 9
      // segments and 8 lines.
      for (int i = 0; i < this.stepCount - 2; ++i) {
        final Rect r = this.stepRects[i];
        canvas.drawLine(r.right, r.top, r.right, r.bottom, this.paintSeparator);
      }
    }
  }
  
  @Override
  protected void onSizeChanged(
      final int w,
      final int h,
      final int oldw,
      final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    final int innerPadding = (int)UITools.DpToPixelsScreenSize(getContext(), INNER_PADDING_DP);
    
    // Insetting by the border width keeps the centered stroke inside the view.
    this.rectBorder.set(
        this.borderWidth, this.borderWidth, w-this.borderWidth, h-this.borderWidth);
    this.rectMainArea = new Rect();
    this.rectMainArea.set(this.rectBorder.left+innerPadding,
                          this.rectBorder.top+innerPadding,
                          this.rectBorder.right-innerPadding,
                          this.rectBorder.bottom-innerPadding);
    
    // For example, a main area 900 px wide with stepCount 10 gives 900 / 9 = 100 px per segment.
    final double stepWidth =
        (double)this.rectMainArea.width() /
        (double)(this.stepCount - 1);
    this.stepRects = new Rect[this.stepCount-1];
    int lastRight = this.rectMainArea.left;
    for (int i = 0; i < this.stepCount - 1; ++i) {
      // Each right edge is truncated to an int; the last one is then forced to the main area's
      // right edge, so rounding never leaves a gap at the end.
      final int right = (int)(this.rectMainArea.left + stepWidth * (i+1));
      this.stepRects[i] = new Rect(lastRight, this.rectMainArea.top, right, this.rectMainArea.bottom);
      if (i == this.stepCount - 2) {
        this.stepRects[i].right = this.rectMainArea.right;
      }
      lastRight = right;
    }
    
    // The fill starts empty; it only grows again through the animator or through setStepCount.
    this.rectFilled.set(this.rectMainArea.left, this.rectMainArea.top,
      this.rectMainArea.left, this.rectMainArea.bottom);
    // Both x values are 0, so the gradient runs top to bottom across the fill height only.
    this.filledShader = new LinearGradient(0, this.rectMainArea.top,
      0, this.rectMainArea.bottom,
      ColorManager.getColor(getContext(), R.color.DefaultQuizProgressBar_fillColorTop),
      ColorManager.getColor(getContext(), R.color.DefaultQuizProgressBar_fillColorBottom),
      Shader.TileMode.CLAMP);
    this.paintFilled.setShader(this.filledShader);
    
    this.currentFillRect.set(
        this.rectMainArea.left, this.rectMainArea.top,
        this.rectMainArea.left, this.rectMainArea.bottom);
    // Places the fill edge at the current step, matching getStepX for steps above 0. This lets a
    // step set before layout take effect once the size is known.
    this.currentX = (this.currentStep == 0) ? this.rectMainArea.left : this.stepRects[this.currentStep-1].right;
  }
  
  @SuppressLint("DrawAllocation")
  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // Width is taken from the parent as given, while height is always forced to BAR_HEIGHT_DP.
    final int width = View.MeasureSpec.getSize(widthMeasureSpec);
    final int barHeight = (int)UITools.DpToPixelsScreenSize(getContext(), BAR_HEIGHT_DP);
    super.onMeasure(View.MeasureSpec.makeMeasureSpec(width,     View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(barHeight, View.MeasureSpec.EXACTLY));
  }
  
  //
  // -------------------------------------------------------------------------
  // QuizProgressBar implementation
  // -------------------------------------------------------------------------
  //
  private int getStepX(final int step) {
    // Step i maps to the left edge of segment i, and the final step maps to the right edge of the
    // last segment. With the 900 px example, step 3 is left + 300 and step 9 is the right edge.
    // Steps must lie in 0..stepCount-1.
    return (step < this.stepCount - 1) ? this.stepRects[step].left : this.stepRects[this.stepCount-2].right;
  }
  
  @Override
  public int getCurrentStep() {
    return this.currentStep;
  }

  @Override
  public void setCurrentStep(final int currentStep) {
    // Stored even before layout, so onSizeChanged can place currentX from it later.
    this.currentStep = currentStep;
    if (this.rectMainArea != null) {
      // Cancelling stops the running animation at the current position; currentX holds the last
      // animated value, so the new animation starts from where the edge is now.
      if (this.animator.isRunning()) {
        this.animator.cancel();
      }
      this.animator.setIntValues(this.currentX, this.getStepX(currentStep));
      this.animator.start();
    }
  }

  @Override
  public int getStepCount() {
    return this.stepCount;
  }

  @Override
  public void setStepCount(final int stepCount) {
    this.stepCount = stepCount;
    if (this.rectMainArea != null) {
      // Reuses the current size to rebuild the segment rectangles for the new count. This also
      // resets rectFilled to empty.
      onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
      // Restores the fill up to the recomputed currentX, so the bar does not look empty until the
      // next step change.
      this.rectFilled.right = this.currentX;
    }
    invalidate();
  }
}
