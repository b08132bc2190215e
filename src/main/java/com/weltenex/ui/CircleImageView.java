/*
 * Draws the image as a circle. Setting a drawable, resource or bitmap runs updateBitmap, which
 * turns the drawable into a bitmap and wraps it in a clamped BitmapShader on bitmapPaint;
 * updateShaderMatrix then scales and centers that shader to cover the padded content area.
 * onSizeChanged recomputes the matrix because the scale depends on the view size. onDraw paints a
 * circle as wide as the smaller content side with that shader, and uses normal ImageView drawing
 * when there is no bitmap.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that draws its image center-cropped and clipped to a circle.
 */
public class CircleImageView extends ImageView {

	/**
	 * Anti-aliased so the circle edge is smooth; its shader is the current BitmapShader, or null
	 * when there is no bitmap.
	 */
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	private Bitmap bitmap;
	private BitmapShader shader;

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateBitmap();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateBitmap();
	}

	public CircleImageView(Context context) {
		super(context);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateBitmap();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		updateBitmap();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		updateBitmap();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateShaderMatrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (shader == null) {
			super.onDraw(canvas);
			return;
		}
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
				Math.min(width, height) / 2f, bitmapPaint);
	}

	private void updateBitmap() {
		// bitmapPaint is still null when ImageView's constructor sets the drawable from the layout
		if (bitmapPaint == null)
			return;
		// A BitmapDrawable's own bitmap is used as is; any other drawable is rendered into a new
		// bitmap at its intrinsic size.
		bitmap = getBitmapFromDrawable(getDrawable());
		if (bitmap == null) {
			shader = null;
			bitmapPaint.setShader(null);
		} else {
			shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			bitmapPaint.setShader(shader);
			updateShaderMatrix();
		}
		invalidate();
	}

	private void updateShaderMatrix() {
		if (shader == null)
			return;
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The larger ratio makes the bitmap cover the whole area: a 100x50 bitmap in a 200x200
		// area gives scale 4, drawn 400x200 and shifted 100 px left to center it.
		float scale = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight());
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f,
				getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f);
		shader.setLocalMatrix(shaderMatrix);
	}

	private static Bitmap getBitmapFromDrawable(Drawable drawable) {
		if (drawable == null)
			return null;
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Drawables without an intrinsic size give no bitmap, so the view falls back to normal
		// drawing.
		if (width <= 0 || height <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
