package com.weltenex.modules.tests.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weltenex.config.ApplicationConfiguration;

/**
 * Abstract class for Quiz progress bar views.
 * <p>
 * The bar shows the progress as a number of questions, with gradient
 * color filling the progress. The step can be set via {@link #setCurrentStep(int)}.
 * <p>
 * This project provides the {@link DefaultQuizProgressBar} concrete class.
 * <p>
 * Integrators can provide their own implementation, and plug it into the
 * app using the {@link #CONFIG_FACTORY} configuration setting.
 */
public abstract class QuizProgressBar extends View {
  
  //
  // public constants
  //
  public static final String CONFIG_FACTORY =
      "modules.tests.quiz_progress_bar.factory";
  
  //
  // public methods
  //
  public static QuizProgressBar insertNewInto(
      final FrameLayout container) {
    final QuizProgressBar result =
        ((Factory) ApplicationConfiguration
          .get(CONFIG_FACTORY, DefaultQuizProgressBar.FACTORY))
          .create(container.getContext());
    final FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    container.addView(result, lp);
    return result;
  }
  
  //
  // factory for QuizProgressBar
  //
  public interface Factory {
    QuizProgressBar create(final Context context);
  }
  
  public QuizProgressBar(
      final Context context,
      final AttributeSet attrs,
      final int defStyle) {
    super(context, attrs, defStyle);
  }
  
  public QuizProgressBar(
      final Context context,
      final AttributeSet attrs) {
    super(context, attrs);
  }
  
  public QuizProgressBar(
      final Context context) {
    super(context);
  }
  
  //
  // public abstract methods
  //
  public abstract int getCurrentStep();
  public abstract int getStepCount();
  public abstract void setCurrentStep(int step);
  public abstract void setStepCount(int count);
}
