/*
 * Wraps a view in a FrameLayout and lays strips with side-specific shadow drawables over it, on
 * whichever sides were requested. The original view becomes the frame's first child, so the caller
 * must put the returned view into the hierarchy instead of the original. The passed view must have
 * no parent yet, because FrameLayout.addView rejects a child that already has one.
 */
package com.weltenex.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.weltenex.R;

/**
 * Helper for wrapping a view in a frame with shadows on any of its sides.
 */
public class ShadowHelper {

	/**
	 * Each size argument is a dimension resource id, and 0 means no shadow on that side; for
	 * example, nonzero left and bottom ids give a frame holding the view plus two strips.
	 */
	public static View applyShadow(View view, int sizeResLeft, int sizeResTop,
			int sizeResRight, int sizeResBottom) {
		if (sizeResLeft != 0 || sizeResTop != 0 || sizeResRight != 0
				|| sizeResBottom != 0) {

			Context context = view.getContext();
			FrameLayout frame = new FrameLayout(context);
			// The view is added first so that the shadow strips, added later, are drawn on top of
			// its edges.
			frame.addView(view);

			if (sizeResLeft != 0) {
				int size = view.getResources().getDimensionPixelSize(
						sizeResLeft);
				View shadowLeft = new View(context);
				shadowLeft.setBackgroundResource(R.drawable.shadow_left);
				// A left or right strip spans the full frame height, and its width is the resolved
				// dimension in pixels.
				frame.addView(shadowLeft, new FrameLayout.LayoutParams(size,
						LayoutParams.MATCH_PARENT, Gravity.LEFT));
			}

			if (sizeResRight != 0) {
				int size = view.getResources().getDimensionPixelSize(
						sizeResRight);
				View shadowRight = new View(context);
				shadowRight.setBackgroundResource(R.drawable.shadow_right);
				frame.addView(shadowRight, new FrameLayout.LayoutParams(size,
						LayoutParams.MATCH_PARENT, Gravity.RIGHT));
			}

			if (sizeResTop != 0) {
				int size = view.getResources().getDimensionPixelSize(sizeResTop);
				View shadowTop = new View(context);
				shadowTop.setBackgroundResource(R.drawable.shadow_top);
				// A top or bottom strip spans the full frame width, and the dimension sets its
				// height.
				frame.addView(shadowTop, new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, size, Gravity.TOP));
			}

			if (sizeResBottom != 0) {
				int size = view.getResources().getDimensionPixelSize(
						sizeResBottom);
				View shadowBottom = new View(context);
				shadowBottom.setBackgroundResource(R.drawable.shadow_bottom);
				frame.addView(shadowBottom, new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, size, Gravity.BOTTOM));
			}

			return frame;
		}

		// When all four ids are 0, no frame is created and the caller gets back the same view.
		return view;
	}

}
