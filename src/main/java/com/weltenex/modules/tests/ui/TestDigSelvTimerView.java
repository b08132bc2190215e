package com.weltenex.modules.tests.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.selrolor.audio.Tone;
import com.selrolor.ui.UITools;

/**
 * Control view that shows a timer text and a circular progress arc,
 * preceded by a 3-2-1 countdown.
 * <p>
 * The timer can be one of two types:
 * <ul>
 *   <li>
 *     count the time elapsed - the UI shows the time elapsed.
 *   </li>
 *   <li>
 *     countdown - the UI shows the remaining time.
 *   </li>
 * </ul>
 * 
 */
public class TestDigSelvTimerView extends View {
  
  //
  // public interface
  //
  public interface TimerViewListener {
    /**
     * This callback is called when the timer starts,
     * i.e. after the countdown numbers.
     */
    public void timerStarted(boolean countdown);
    
    /**
     * This callback is called when the timer stops - when
     * stop() is called or after a countdown timer is finished.
     */
    public void timerStopped(long elapsedMillis);
  }
  
  //
  // private
  //
  
  // time spent on each countdown number
  private static final int COUNTDOWN_MILLIS_ON_EACH_NUMBER = 1500;
  private static final String STRING_GO = "Go!";
  private static final int INITIAL_DELAY_BEFORE_COUNTDOWN_MILLIS = 500;
  
  // number of millisecons the timer should tick.
  private static final int COUNTDOWN_TIMER_TICK_MILLIS = 40;
  private static final int TIMER_TICK_MILLIS = 50;
  
  // sounds to play
  private Tone countdownTone = Tone.Generate(1200.0, 400);
  private Tone alertTone = Tone.Generate(1600.0, COUNTDOWN_MILLIS_ON_EACH_NUMBER);
  
  // maximum size of main circle progress bar (radius)
  // and constant, dimensions of background image
  private static final int bgClockCenterX = 320;
  private static final int bgClockCenterY = 526;
  private static final int bgClockRadius  = 121;
  private static final int bgRealWidth    = 640;
  private static final int bgRealHeight   = 831;
  
  // overall view paddings
  private static final int PROGRESS_BAR_HEIGHT_DP = 60;
  private float timerTextTopPadding;
  private float timerTextSidePadding;
  private float timerTextY;
  
  // timer details
  private boolean timerStarted;
  private boolean timerCountdown;
  private int defaultTimeSeconds;
  private long startTime;
  private TimerViewListener listener;
  
  // central-scale details - size and position text drawn
  // during countdown, several paints
  private PointF circleCenter;
  private float circleRadius;
  private RectF circleBounds;
  private Paint circlePaintRed;
  private Paint circlePaintGrey;
  private Paint circleNumberPaint;
  private Paint timerPaint;
  
  // countdown details - which number at what time,
  // we're tracking the current number to know when
  // to play the sound
  private boolean countdownStarted;
  private float[] countdownCircleNumberX;
  private float   countdownCircleNumberY;
  private int     countdownNumber;
  
  public TestDigSelvTimerView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    
    this.countdownCircleNumberX = new float[4];
    this.circlePaintRed = new Paint();
    this.circlePaintGrey = new Paint();
    this.circleNumberPaint = new Paint();
    this.timerPaint = new Paint();
    
    this.countdownNumber = -1;
    this.timerStarted = this.countdownStarted = false;
    
    this.timerTextTopPadding =
        UITools.DpToPixelsScreenSize(context, PROGRESS_BAR_HEIGHT_DP);
    
    initializePaints();
  }
  
  private void initializePaints() {
    
    this.circlePaintRed.setARGB(128, 192, 64, 64);
    this.circlePaintGrey.setARGB(128, 0, 0, 0);
    this.circleNumberPaint.setARGB(255, 255, 255, 255);
    this.circleNumberPaint.setTypeface(Typeface.DEFAULT_BOLD);
    this.circleNumberPaint.setAntiAlias(true);
    this.timerPaint.setARGB(255, 0, 0, 0);
    this.timerPaint.setTypeface(Typeface.DEFAULT_BOLD);
    this.timerPaint.setAntiAlias(true);
    
    if (WelteNexApplication.FONT_TYPEFACE_BOLD != null) {
      this.circleNumberPaint
        .setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD);
      this.timerPaint
        .setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD);
    }
  }
  
  @Override
  public void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    
    final long now = System.currentTimeMillis();
    final long elapsed = now - startTime;
    
    // timer text - sort of a clock with milliseconds
    // which are hundredths :)
    int elapsedInUiCentiSeconds;
    if (countdownStarted) {
      elapsedInUiCentiSeconds = this.timerCountdown ? defaultTimeSeconds * 100 : 0;
    } else if (this.timerCountdown) {
      elapsedInUiCentiSeconds =
          (elapsed > this.defaultTimeSeconds * 1000)
            ? 0
            : (int)(this.defaultTimeSeconds * 1000 - elapsed)/10;
    } else {
      elapsedInUiCentiSeconds = (int)(elapsed/10);
    }
    
    final int minutes =
        elapsedInUiCentiSeconds / (60*100);
    final int seconds =
        (elapsedInUiCentiSeconds - minutes * 60 * 100) / 100;
    final int centiSeconds =
        (elapsedInUiCentiSeconds % 100);
    // no, we don't have any L10N... Sorry guys :|
    final String timerText =
       String.format("%02d : %02d : %02d", minutes, seconds, centiSeconds);
    
    canvas.drawText(timerText, this.timerTextSidePadding, this.timerTextY, this.timerPaint);
    
    // draw the arc with the remaining time - only when
    // no countdown happening
    if (!countdownStarted) {
      final float aSec = (seconds * 100 + centiSeconds) * 6 / 100;
      canvas.drawArc(circleBounds, -98.5f, aSec, true, circlePaintRed);
    }
    
    // draw the countdown
    if ((countdownNumber >= 0) && (countdownNumber <= 3)) {
      canvas.drawCircle(circleCenter.x, circleCenter.y, circleRadius, circlePaintGrey);
      if (countdownNumber == 0) {
        canvas.drawText(STRING_GO, countdownCircleNumberX[countdownNumber], countdownCircleNumberY, circleNumberPaint);
      } else if (countdownStarted) {
        canvas.drawText(Integer.toString(countdownNumber), countdownCircleNumberX[countdownNumber], countdownCircleNumberY, circleNumberPaint);
      }
    }
  }
  
  @SuppressLint("DrawAllocation")
  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
    // compute center of clock circle/progress ball in background image
    final int width = getMeasuredWidth();
    final int height = getMeasuredHeight();
    
    final float fractionCenterX =
        (float)bgClockCenterX / (float)bgRealWidth;
    final float fractionCenterY =
        (float)bgClockCenterY / (float)bgRealHeight;
    final float fractionRadius =
        (float)bgClockRadius  / (float)bgRealHeight;
    
    this.circleCenter = new PointF(width * fractionCenterX,
                                   height * fractionCenterY);
    this.circleRadius = height * fractionRadius;
    this.circleBounds = new RectF(
        circleCenter.x - circleRadius,
        circleCenter.y - circleRadius,
        circleCenter.x + circleRadius,
        circleCenter.y + circleRadius);
    
    // adjust circle number text size and its position
    // within the circle
    this.circleNumberPaint.setTextSize(
        (float)(circleRadius * 1.5));
    
    this.countdownCircleNumberY =
        this.circleCenter.y +
        this.circleNumberPaint.getTextSize() * 1.0f/3.0f;
    
    this.countdownCircleNumberX[0] =
        this.circleCenter.x -
        this.circleNumberPaint.measureText(STRING_GO) / 2.0f;
    for (int i = 1; i < 4; ++i) {
      this.countdownCircleNumberX[i] =
          this.circleCenter.x -
          this.circleNumberPaint.measureText(Integer.toString(i))/2.0f;
    }
    
    // adjust timer text size - our dumb cross-hdpi way
    this.timerTextSidePadding =
        UITools.DpToPixelsScreenSize(getContext(), 25);
    final int textWidth = (int)(width - 2 * this.timerTextSidePadding);
    this.timerPaint.setTextSize(40.0f);
    while (this.timerPaint.measureText("00 : 00 : 00") < textWidth) {
      this.timerPaint.setTextSize(this.timerPaint.getTextSize() + 5.0f);
    }
    this.timerPaint.setTextSize(this.timerPaint.getTextSize() - 5.0f);
    
    // compute true best painting position... 
    this.timerTextY = this.timerTextTopPadding + this.timerPaint.getTextSize();
  }
  
  /** Sets the alpha of the central-scale circle and numbers, bounded to [0, 1]. */
  private void setNumberAlpha(final float alpha) {
    
    final float boundedAlpha = Math.max(Math.min(1.0f, alpha), 0.0f);
    this.circlePaintGrey.setAlpha((int)(128 * boundedAlpha));
    this.circleNumberPaint.setAlpha((int)(255 * boundedAlpha));
  }
  
  //
  // public interface
  //
  /**
   * Starts the timer.
   */
  public void start(final TimerViewListener listener,
      final boolean timerCountdown, final int defaultTimeSeconds) {
    if (!this.countdownStarted) {
      this.listener = listener;
      this.timerCountdown = timerCountdown;
      this.defaultTimeSeconds = defaultTimeSeconds;
      
      // initialize - timers are correct when the main update
      // runnable is called.
      this.countdownNumber = -1;
      this.timerStarted = false;
      this.countdownStarted = true;
      
      this.handler.postDelayed(
          new Runnable() {
            public void run() {
              TestDigSelvTimerView.this.startTime = System.currentTimeMillis();
              TestDigSelvTimerView.this.updateCountdownTask.run();
            }
          },
          INITIAL_DELAY_BEFORE_COUNTDOWN_MILLIS);
    }
  }
  
  /**
   * Stops the test before time elapsed.
   */
  public void stop() {
    this.countdownStarted = false;
    this.timerStarted = false;
    invalidate();
    
    if (this.listener != null) {
      this.listener.timerStopped(System.currentTimeMillis() - this.startTime);
    }
  }
  
  /**
   * Obtains the elapsed time, in milliseconds,
   * capped at the default time.
   * 
   * This method can be called whenever necessary -
   * it is independent of animations etc.
   * 
   * */
  public long getElapsedMillis() {
    long result = System.currentTimeMillis() - this.startTime;
    if (result > this.defaultTimeSeconds * 1000) {
      result = this.defaultTimeSeconds * 1000;
    }
    return result;
  }
  
  //
  // private - update runnables
  //
  private Handler handler = new Handler();
  private Runnable updateCountdownTask = new Runnable() {
    public void run() {
      
      if (TestDigSelvTimerView.this.countdownStarted) {
        
        final long now = System.currentTimeMillis();
        final long elapsed = now - TestDigSelvTimerView.this.startTime;
        
        final long countdownTotalDuration =  COUNTDOWN_MILLIS_ON_EACH_NUMBER * 3;
        
        if (elapsed > countdownTotalDuration) {
          
          TestDigSelvTimerView.this.alertTone.play();
          TestDigSelvTimerView.this.countdownStarted = false;
          TestDigSelvTimerView.this.countdownNumber = 0;
          startTimer();
          
        } else {
          
          int oldNumber = TestDigSelvTimerView.this.countdownNumber;
          if (elapsed < COUNTDOWN_MILLIS_ON_EACH_NUMBER) {
            TestDigSelvTimerView.this.countdownNumber = 3;
          } else if (elapsed < 2 * COUNTDOWN_MILLIS_ON_EACH_NUMBER) {
            TestDigSelvTimerView.this.countdownNumber = 2;
          } else {
            TestDigSelvTimerView.this.countdownNumber = 1;
          }
          final float numberMaxAlpha = 1.5f;
          final float numberAlpha =
              (float) (
                numberMaxAlpha + 
                (-elapsed % COUNTDOWN_MILLIS_ON_EACH_NUMBER) /
                (float) COUNTDOWN_MILLIS_ON_EACH_NUMBER *
                2.0f);
          TestDigSelvTimerView.this.setNumberAlpha(numberAlpha);
          invalidate();
          
          if (oldNumber != TestDigSelvTimerView.this.countdownNumber) {
            TestDigSelvTimerView.this.countdownTone.play();
          }
          
          TestDigSelvTimerView.this.handler.postDelayed(
              this, COUNTDOWN_TIMER_TICK_MILLIS);
        }
      }
    }
  };
  
  private void startTimer() {
    this.startTime = System.currentTimeMillis();
    this.timerStarted = true;
    this.updateTimerTask.run();
    
    if (this.listener != null) {
      this.listener.timerStarted(this.timerCountdown);
    }
  }
  
  private Runnable updateTimerTask = new Runnable() {
    public void run() {
   
      if (TestDigSelvTimerView.this.timerStarted) {
        
        final long now = System.currentTimeMillis();
        final long elapsed = now - TestDigSelvTimerView.this.startTime;
        
        if ((TestDigSelvTimerView.this.timerCountdown) &&
            (elapsed >= TestDigSelvTimerView.this.defaultTimeSeconds*1000)) {
          TestDigSelvTimerView.this.alertTone.play();
          TestDigSelvTimerView.this.timerStarted = false;
          if (TestDigSelvTimerView.this.listener != null) {
            TestDigSelvTimerView.this.listener
              .timerStopped(TestDigSelvTimerView.this.defaultTimeSeconds*1000);
          }
        }
        if (TestDigSelvTimerView.this.countdownNumber == 0) {
          if (elapsed < COUNTDOWN_MILLIS_ON_EACH_NUMBER) {
            final float numberAlpha =
                (1.0f - (float)(elapsed)/(float)COUNTDOWN_MILLIS_ON_EACH_NUMBER);
            TestDigSelvTimerView.this.setNumberAlpha(numberAlpha);
          } else {
            TestDigSelvTimerView.this.countdownNumber = -1;
          }
        }
        invalidate();
        TestDigSelvTimerView.this.handler.postDelayed(this, TIMER_TICK_MILLIS);
      }
    }
  };
}
