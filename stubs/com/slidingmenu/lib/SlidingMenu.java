/*
 * Stand-in for SlidingMenu (com.slidingmenu.lib), which no package registry serves: a container that
 * holds a menu view (and optionally a secondary menu on the right) behind the content view, and
 * slides the content aside to show a menu, by call (showMenu/showSecondaryMenu/showContent/toggle)
 * or by a horizontal drag. Only the members the project calls are present.
 */
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	/** Only the left menu can be shown. */
	public static final int LEFT = 0;
	/** A left menu and a secondary menu on the right. */
	public static final int LEFT_RIGHT = 2;

	/** The menu can be dragged open from a margin at the edge of the content. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** The menu cannot be dragged open from the content. */
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		/** The (left) menu starts to open. */
		void onOpen();
	}

	public interface OnCloseListener {
		/** A menu starts to close. */
		void onClose();
	}

	public interface OnClosedListener {
		/** A menu has closed and the content is fully shown again. */
		void onClosed();
	}

	private static final int STATE_CONTENT = 0;
	private static final int STATE_MENU = 1;
	private static final int STATE_SECONDARY = 2;

	private static final int ANIMATION_DURATION_MILLIS = 250;
	private static final int TOUCH_MARGIN_DP = 48;
	private static final float FADE_DEGREE = 0.33f;

	private final FrameLayout mMenuFrame;
	private final FrameLayout mSecondaryFrame;
	private final FrameLayout mContentFrame;

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mSlidingEnabled = true;
	private int mBehindOffset;
	private float mBehindScrollScale = 0.33f;
	private Drawable mShadow;
	private Drawable mSecondaryShadow;
	private int mShadowWidth;
	private boolean mFadeEnabled = true;
	private final Paint mFadePaint = new Paint();

	private OnOpenListener mOpenListener;
	private OnCloseListener mCloseListener;
	private OnClosedListener mClosedListener;

	/** Current horizontal offset of the content: > 0 shows the menu, < 0 the secondary menu. */
	private float mOffset;
	private int mState = STATE_CONTENT;
	private boolean mClosedPending;
	private ValueAnimator mAnimator;

	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mTouchMargin;
	private float mDownX, mDownY;
	private float mDragStartOffset;
	private boolean mTouchCandidate;
	private boolean mDragging;
	private VelocityTracker mVelocityTracker;

	public SlidingMenu(Context context) {
		super(context);
		mMenuFrame = new FrameLayout(context);
		mSecondaryFrame = new FrameLayout(context);
		mContentFrame = new FrameLayout(context);
		mMenuFrame.setVisibility(View.INVISIBLE);
		mSecondaryFrame.setVisibility(View.INVISIBLE);
		// The content covers the menus behind it, so it needs the window's (opaque) background
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		mContentFrame.setBackgroundDrawable(a.getDrawable(0));
		a.recycle();
		addView(mMenuFrame);
		addView(mSecondaryFrame);
		addView(mContentFrame);

		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		mMinFlingVelocity = conf.getScaledMinimumFlingVelocity();
		mTouchMargin = (int) (TOUCH_MARGIN_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		mFadePaint.setColor(Color.BLACK);
		setWillNotDraw(false);
	}

	//===== Views =====

	/** Puts view in front as the content (replacing any earlier content). */
	public void setContent(View view, ViewGroup.LayoutParams params) {
		mContentFrame.removeAllViews();
		if (params == null) {
			mContentFrame.addView(view);
		} else {
			mContentFrame.addView(view, params);
		}
	}

	/** Inflates a layout as the menu behind the content. */
	public void setMenu(int layoutRes) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutRes, mMenuFrame, false));
	}

	/** Puts view behind the content as the (left) menu. */
	public void setMenu(View view) {
		mMenuFrame.removeAllViews();
		mMenuFrame.addView(view);
	}

	/** Inflates a layout as the secondary (right) menu. */
	public void setSecondaryMenu(int layoutRes) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutRes, mSecondaryFrame, false));
	}

	/** Puts view behind the content as the secondary (right) menu; null removes it. */
	public void setSecondaryMenu(View view) {
		if (view == null && mState == STATE_SECONDARY) {
			showContent(false);
		}
		mSecondaryFrame.removeAllViews();
		if (view != null) {
			mSecondaryFrame.addView(view);
		}
	}

	//===== Settings =====

	/** LEFT or LEFT_RIGHT. */
	public void setMode(int mode) {
		if (mode != LEFT && mode != LEFT_RIGHT) {
			throw new IllegalArgumentException("Unknown SlidingMenu mode " + mode);
		}
		mMode = mode;
		if (mode == LEFT && mState == STATE_SECONDARY) {
			showContent(false);
		}
	}

	/** TOUCHMODE_MARGIN or TOUCHMODE_NONE. */
	public void setTouchModeAbove(int touchMode) {
		if (touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_NONE) {
			throw new IllegalArgumentException("Unknown SlidingMenu touch mode " + touchMode);
		}
		mTouchModeAbove = touchMode;
	}

	/** Whether the user may drag the menus open and closed. */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	/** How much of the content stays visible when a menu is open, as a dimension resource. */
	public void setBehindOffsetRes(int dimenRes) {
		mBehindOffset = getResources().getDimensionPixelSize(dimenRes);
		requestLayout();
	}

	/** How far the menu moves along with the content: 0 = it stays put, 1 = it moves as fast as the content. */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		applyOffset();
	}

	/** Shadow drawn at the left edge of the content while the menu shows. */
	public void setShadowDrawable(int drawableRes) {
		mShadow = getResources().getDrawable(drawableRes);
		invalidate();
	}

	/** Shadow drawn at the right edge of the content while the secondary menu shows. */
	public void setSecondaryShadowDrawable(int drawableRes) {
		mSecondaryShadow = getResources().getDrawable(drawableRes);
		invalidate();
	}

	public void setShadowWidthRes(int dimenRes) {
		mShadowWidth = getResources().getDimensionPixelSize(dimenRes);
		invalidate();
	}

	/** Whether a menu is darkened while it is only partly open. */
	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
		invalidate();
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	//===== Showing and hiding =====

	public void showMenu(boolean animate) {
		switchTo(STATE_MENU, animate);
	}

	public void showSecondaryMenu() {
		showSecondaryMenu(true);
	}

	public void showSecondaryMenu(boolean animate) {
		if (mMode == LEFT_RIGHT && mSecondaryFrame.getChildCount() > 0) {
			switchTo(STATE_SECONDARY, animate);
		}
	}

	public void showContent(boolean animate) {
		switchTo(STATE_CONTENT, animate);
	}

	/** Shows the menu if the content shows, otherwise the content. */
	public void toggle(boolean animate) {
		if (isMenuShowing()) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	/** Whether a menu (left or secondary) is open. */
	public boolean isMenuShowing() {
		return mState != STATE_CONTENT;
	}

	private void switchTo(int state, boolean animate) {
		int oldState = mState;
		mState = state;
		if (state != oldState) {
			if (state == STATE_MENU && mOpenListener != null) {
				mOpenListener.onOpen();
			}
			if (oldState != STATE_CONTENT && mCloseListener != null) {
				mCloseListener.onClose();
			}
			if (state == STATE_CONTENT) {
				mClosedPending = true;
			}
		}
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		float target = targetOffset(state);
		if (animate && getWidth() > 0 && target != mOffset) {
			final ValueAnimator animator = ValueAnimator.ofFloat(mOffset, target);
			animator.setDuration(ANIMATION_DURATION_MILLIS);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					setOffset((Float) animation.getAnimatedValue());
				}
			});
			animator.addListener(new AnimatorListenerAdapter() {
				private boolean mCancelled;

				@Override
				public void onAnimationCancel(Animator animation) {
					mCancelled = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (!mCancelled && mAnimator == animator) {
						mAnimator = null;
						settled();
					}
				}
			});
			mAnimator = animator;
			animator.start();
		} else {
			setOffset(target);
			settled();
		}
	}

	private void settled() {
		if (mState == STATE_CONTENT && mClosedPending) {
			mClosedPending = false;
			if (mClosedListener != null) {
				mClosedListener.onClosed();
			}
		}
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private boolean hasSecondary() {
		return mMode == LEFT_RIGHT && mSecondaryFrame.getChildCount() > 0;
	}

	private float targetOffset(int state) {
		if (state == STATE_MENU) {
			return menuWidth();
		} else if (state == STATE_SECONDARY) {
			return -menuWidth();
		}
		return 0;
	}

	private void setOffset(float offset) {
		mOffset = offset;
		applyOffset();
	}

	private void applyOffset() {
		int menuWidth = menuWidth();
		mContentFrame.setTranslationX(mOffset);
		mMenuFrame.setVisibility(mOffset > 0 ? View.VISIBLE : View.INVISIBLE);
		mSecondaryFrame.setVisibility(mOffset < 0 ? View.VISIBLE : View.INVISIBLE);
		mMenuFrame.setTranslationX(mOffset > 0 ? (mOffset - menuWidth) * mBehindScrollScale : 0);
		mSecondaryFrame.setTranslationX(mOffset < 0 ? (mOffset + menuWidth) * mBehindScrollScale : 0);
		invalidate();
	}

	//===== Layout and drawing =====

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = Math.max(0, width - mBehindOffset);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mContentFrame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		mMenuFrame.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), heightSpec);
		mSecondaryFrame.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = Math.max(0, width - mBehindOffset);
		mContentFrame.layout(0, 0, width, height);
		mMenuFrame.layout(0, 0, menuWidth, height);
		mSecondaryFrame.layout(width - menuWidth, 0, width, height);
		if (mAnimator == null && !mDragging) {
			// The size (or behind offset) may have changed: keep an open menu fully open
			setOffset(targetOffset(mState));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int menuWidth = menuWidth();
		if (mOffset > 0) {
			int edge = (int) mOffset;
			if (mFadeEnabled && menuWidth > 0) {
				mFadePaint.setAlpha((int) (FADE_DEGREE * 255 * (1 - mOffset / menuWidth)));
				canvas.drawRect(0, 0, edge, height, mFadePaint);
			}
			if (mShadow != null && mShadowWidth > 0) {
				mShadow.setBounds(edge - mShadowWidth, 0, edge, height);
				mShadow.draw(canvas);
			}
		} else if (mOffset < 0) {
			int edge = width + (int) mOffset;
			if (mFadeEnabled && menuWidth > 0) {
				mFadePaint.setAlpha((int) (FADE_DEGREE * 255 * (1 + mOffset / menuWidth)));
				canvas.drawRect(edge, 0, width, height, mFadePaint);
			}
			if (mSecondaryShadow != null && mShadowWidth > 0) {
				mSecondaryShadow.setBounds(edge, 0, edge + mShadowWidth, height);
				mSecondaryShadow.draw(canvas);
			}
		}
	}

	//===== Touch =====

	/** Whether x lies on the part of the content that stays visible beside an open menu. */
	private boolean isOnContent(float x) {
		if (mOffset > 0) {
			return x >= mOffset;
		} else if (mOffset < 0) {
			return x <= getWidth() + mOffset;
		}
		return true;
	}

	private boolean mayStartTouch(float x) {
		if (mState != STATE_CONTENT || mOffset != 0) {
			return isOnContent(x);
		}
		if (!mSlidingEnabled || mTouchModeAbove != TOUCHMODE_MARGIN) {
			return false;
		}
		return (mMenuFrame.getChildCount() > 0 && x < mTouchMargin)
				|| (hasSecondary() && x > getWidth() - mTouchMargin);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				// Touches on the content beside an open menu belong to the menu (tap closes, drag slides)
				return mTouchCandidate && mState != STATE_CONTENT;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev);
				if (mTouchCandidate && !mDragging && isHorizontalDrag(ev)) {
					beginDrag();
				}
				return mDragging;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mDragging) {
					endDrag();
				}
				return mDragging;
			default:
				return mDragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				return mTouchCandidate;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev);
				if (mTouchCandidate && !mDragging && isHorizontalDrag(ev)) {
					beginDrag();
				}
				if (mDragging) {
					float min = hasSecondary() ? -menuWidth() : 0;
					float max = mMenuFrame.getChildCount() > 0 ? menuWidth() : 0;
					setOffset(Math.max(min, Math.min(max, mDragStartOffset + ev.getX() - mDownX)));
				}
				return true;
			case MotionEvent.ACTION_UP:
				trackVelocity(ev);
				if (mDragging) {
					settleAfterDrag();
				} else if (mTouchCandidate && mState != STATE_CONTENT && isOnContent(ev.getX())) {
					showContent(true);
				}
				endDrag();
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					switchTo(mState, true);
				}
				endDrag();
				return true;
			default:
				return mTouchCandidate;
		}
	}

	private void startTouch(MotionEvent ev) {
		endDrag();
		mDownX = ev.getX();
		mDownY = ev.getY();
		mTouchCandidate = mayStartTouch(mDownX);
		trackVelocity(ev);
	}

	private boolean isHorizontalDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		return mSlidingEnabled && dx > mTouchSlop && dx > dy;
	}

	private void beginDrag() {
		mDragging = true;
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		mDragStartOffset = mOffset;
		getParent().requestDisallowInterceptTouchEvent(true);
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void settleAfterDrag() {
		mVelocityTracker.computeCurrentVelocity(1000);
		float velocity = mVelocityTracker.getXVelocity();
		float half = menuWidth() / 2f;
		int target;
		if (mOffset > 0) {
			boolean open = velocity > mMinFlingVelocity || (velocity > -mMinFlingVelocity && mOffset > half);
			target = open ? STATE_MENU : STATE_CONTENT;
		} else if (mOffset < 0) {
			boolean open = velocity < -mMinFlingVelocity || (velocity < mMinFlingVelocity && -mOffset > half);
			target = open ? STATE_SECONDARY : STATE_CONTENT;
		} else {
			target = STATE_CONTENT;
		}
		mDragging = false;
		switchTo(target, true);
	}

	private void endDrag() {
		mDragging = false;
		mTouchCandidate = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
