/*
 * Keeps the text that callers set in fullText and, when drawing, shows a shortened copy ending in
 * an ellipsis if the full text needs more than maxLines lines. Changes of text, line limit, line
 * spacing or width only mark the text stale, and resetText does the work in onDraw, when the width
 * is known. programmaticChange is set around the setText call in resetText so that onTextChanged
 * does not take the shortened text as the new full text.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

/**
 * A text view that cuts multi-line text after maxLines and ends it with an ellipsis.
 */
public class MFEllipsizingTextView extends MFTextView {

	private static final String ELLIPSIS = "\u2026";

	private CharSequence fullText;
	private boolean isStale;
	private boolean programmaticChange;

	public MFEllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MFEllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MFEllipsizingTextView(Context context) {
		super(context);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (!programmaticChange) {
			fullText = text.toString();
			isStale = true;
		}
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		isStale = true;
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		isStale = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw)
			isStale = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isStale)
			resetText();
		super.onDraw(canvas);
	}

	private void resetText() {
		int maxLines = getMaxLines();
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (fullText == null || width <= 0)
			return;

		String workingText = fullText.toString();
		// Limits of zero or less and Integer.MAX_VALUE count as no limit, so the text is shown
		// uncut.
		if (maxLines > 0 && maxLines != Integer.MAX_VALUE && createLayout(workingText, width).getLineCount() > maxLines) {
			Layout layout = createLayout(workingText, width);
			// Cuts first at the end of the last allowed line, then drops whole words, or single
			// characters when no space is left, until the text plus the ellipsis fits in maxLines.
			workingText = workingText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
			while (workingText.length() > 0 && createLayout(workingText + ELLIPSIS, width).getLineCount() > maxLines) {
				int lastSpace = workingText.lastIndexOf(' ');
				workingText = (lastSpace > 0 ? workingText.substring(0, lastSpace) : workingText.substring(0, workingText.length() - 1)).trim();
			}
			workingText = workingText + ELLIPSIS;
		}

		// setText is called only when the result differs, because it starts a new layout and draw.
		if (!workingText.equals(getText().toString())) {
			programmaticChange = true;
			try {
				setText(workingText);
			} finally {
				programmaticChange = false;
			}
		}
		isStale = false;
	}

	@SuppressWarnings("deprecation")
	private Layout createLayout(String text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
	}
}
