/*
 * A Drawable that paints a rounded label box holding one line of text, plus a triangular pointer
 * whose tip sits at a given arrow point, with the box placed above or below that point. Every
 * setter that changes the text, text size, arrow or position reruns calculateDimensions. That
 * method derives the arrow path, the box rectangle, the text origin and the drawable's own bounds
 * from the tip, and draw only paints those cached shapes. The drawable therefore owns its bounds:
 * both public setBounds overloads throw, and the calculation goes through super.setBounds.
 */
package com.selrolor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

public class HintLabelDrawable extends Drawable {
	public enum TextPosition { ABOVE, BELOW }
	
	private final Context context;
	/**
	 * Passed straight to PaintDrawable.setCornerRadius, so it is in pixels, unlike the dp-based
	 * padding.
	 */
	private static final int CORNER_RADIUS = 5; 
	private static final int TEXT_PADDING_DP = 6; // dp between text and border of box
	private Path arrowPath;
	private Paint arrowPaint;
	private PaintDrawable textBox;
	private MFTextPaint textPaint;
	private Rect textRect;
	private Point textOrigin;
	public static Typeface FONT_TYPEFACE;
	
	private TextPosition textPosition = TextPosition.BELOW;
	private int alpha = 255;
	private int backgroundColor = 0xFF808080;
	private float textSize = 20;
	private int textColor = 0xFF000000;
	private int arrowHeightDp;
	/**
	 * The pixel form of arrowHeightDp, which is also half the arrow's base width; it is 0 by
	 * default, so no arrow shows until setArrowSize is called.
	 */
	private int arrowHeight;
	private String text;
	private Point arrowPoint;
	
	public HintLabelDrawable(Context context) {
		this.context = context;
		this.arrowHeightDp = 0;
		this.arrowHeight = 0;
		this.text = "HintLabel";
		this.arrowPoint = new Point(0,0);
		textOrigin = new Point();
		arrowPaint = new Paint();
		arrowPaint.setColor(backgroundColor);
		textBox = new PaintDrawable(0x804080C0);
		textBox.getPaint().setColor(backgroundColor);
		textBox.setAlpha(255);
		textBox.setCornerRadius(CORNER_RADIUS);
		textPaint = new MFTextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        
        // Custom typeface
        if (FONT_TYPEFACE != null) {
        	textPaint.setTypeface(MFTextPaint.typefaceReg);
        }
        
        textRect = new Rect();
        calculateDimensions();
	}
	
	/**
	 * Worked case for BELOW, with tip (100,200), a 10 px arrow, 80x20 text bounds and 12 px
	 * padding: the total height is 54 and the box is 104x44 starting at x 48 with its top at 210,
	 * giving drawable bounds (48,200,152,254). ABOVE instead puts the box top at 146, with bounds
	 * (48,146,152,200) and the arrow filling 190 to 200.
	 */
	private void calculateDimensions() {
		arrowHeight = (int) UITools.DpToPixels(context, this.arrowHeightDp);
		arrowPath = new Path();
		Rect textBounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		float textPadding = UITools.DpToPixels(context, TEXT_PADDING_DP);
		// The total covers the arrow plus the box, and the box holds the measured text with
		// padding on each side; the width has no arrow part.
		int totalHeight = (int) (arrowHeight + textBounds.height() + 2*textPadding); 
		int textBoxHeight = totalHeight - arrowHeight; 
		int textBoxWidth = (int) (textBounds.width() + 2*textPadding);
		int textBoxLeft = arrowPoint.x - (textBoxWidth / 2);
		int textBoxTop = -1;
		switch (this.textPosition) {
			case ABOVE:
				textBoxTop = arrowPoint.y - totalHeight;
				arrowPath.moveTo(arrowPoint.x, arrowPoint.y);
				arrowPath.lineTo(arrowPoint.x + arrowHeight, arrowPoint.y - arrowHeight);
				arrowPath.lineTo(arrowPoint.x - arrowHeight, arrowPoint.y - arrowHeight);
				super.setBounds(textBoxLeft, textBoxTop, textBoxLeft + textBoxWidth, textBoxTop + totalHeight);
				break;
			case BELOW:
				textBoxTop = arrowPoint.y + arrowHeight;
				arrowPath.moveTo(arrowPoint.x, arrowPoint.y);
				arrowPath.lineTo(arrowPoint.x + arrowHeight, arrowPoint.y + arrowHeight);
				arrowPath.lineTo(arrowPoint.x - arrowHeight, arrowPoint.y + arrowHeight);
				super.setBounds(textBoxLeft, textBoxTop - arrowHeight, textBoxLeft + textBoxWidth, textBoxTop + textBoxHeight);
				break;
		}
		textBox.setBounds(textBoxLeft, textBoxTop, textBoxLeft + textBoxWidth, textBoxTop + textBoxHeight);
		textRect.set((int)(textBoxLeft + textPadding), (int)(textBoxTop + textPadding), (int)(textBoxLeft + textBoxWidth - textPadding), (int)(textBoxTop + textBoxHeight - textPadding));
		// Closes the triangle back at the tip for either position.
		arrowPath.lineTo(arrowPoint.x, arrowPoint.y);
		// The baseline sits half the text height below the text area's middle, which lands about
		// on that area's bottom edge. In the BELOW example that is 222 + 10 + 10 = 242.
		textOrigin.set((int) (textBoxLeft + textPadding), textRect.top + textBounds.height()/2 + textRect.height()/2);
	}
	
	public void setArrowSize(int dp) {
		arrowHeightDp = dp;
		calculateDimensions();
	}
	
	/**
	 * The caller's Point is stored without copying, so later changes to that object only take
	 * effect at the next recalculation.
	 */
	public void setArrowPoint(Point arrowPoint) {
		this.arrowPoint = arrowPoint;
		calculateDimensions();
	}
	
	public Point getArrowPoint() {
		return arrowPoint;
	}
	
	/**
	 * A color change leaves the geometry unchanged, so nothing is recalculated.
	 */
	public void setBackgroundColor(int color) {
		backgroundColor = color;
		textBox.getPaint().setColor(color);
		arrowPaint.setColor(color);
	}
	
	public void setTextSize(float textSize) {
		this.textSize = textSize;
		textPaint.setTextSize(textSize);
		calculateDimensions();
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		textPaint.setColor(textColor);
	}
	
	public void setText(String text) {
		this.text = text;
		calculateDimensions();
	}
	
	public void setTextPosition(TextPosition position) {
		textPosition = position;
		calculateDimensions();
	}
	
	/**
	 * Equals arrow height plus box height in both positions, which is 54 in the worked example.
	 */
	public int getHeight() {
		return getBounds().height();
	}
	
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// Throwing keeps the bounds tied to the arrow point; the label is moved with setArrowPoint
		// instead.
		throw new RuntimeException("Explicit calling of setBounds is not allowed");
	}
	
	@Override
	public void setBounds(Rect bounds) {
		throw new RuntimeException("Explicit calling of setBounds is not allowed");
	}

	@Override
	public void draw(Canvas canvas) {
		// The box is drawn first, then the arrow and the text on top of it.
		textBox.draw(canvas);
		canvas.drawPath(arrowPath, arrowPaint);
		canvas.drawText(text, textOrigin.x, textOrigin.y, textPaint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		textBox.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		textBox.setColorFilter(cf);
	}

}
