/*
 * Draws an Android gauge view made of several layers: a scaled background image, a fill image cut
 * to a wedge whose angle follows the current value, a formatted center value with up to two label
 * lines, three legend labels and a description. onSizeChanged computes the layout rectangles and
 * scales both images. After that, the calculate helpers recompute text positions and the cut fill
 * whenever a setter changes the value, range or text, and most setters then call invalidate, so
 * onDraw only paints precomputed rectangles. Values are clamped to the min/max range and can be
 * animated over 500 ms. onMeasure keeps the gauge area at a fixed width-to-height ratio, plus room
 * for two legend rows.
 */
package com.weltenex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.dashboard_swipe.views.ArcDisplayer;
import com.weltenex.dashboard_swipe.views.ArcTextDisplayer;
import com.selrolor.tools.StringTools;
import com.selrolor.ui.UITools;
import com.nineoldandroids.animation.ValueAnimator;

public class RadialGauge extends View implements ArcDisplayer, ArcTextDisplayer
{
    /**
     * calculateCenterTextRects shrinks the center value font until the text is no wider than this
     * share of the view width; for a 500 px view that is 200 px.
     */
    private static final float MAX_CENTER_VALUE_WIDTH_FRACTION = 0.4f;
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    private static final int DEFAULT_LEGEND_TEXT_SIZE_SP = 10;
    private static final int DEFAULT_LEGEND_TEXT_PADDING_DP = 4;
    private static final int DEFAULT_CENTER_VALUE_TEXT_SIZE_SP = 26;
    private static final int DEFAULT_CENTER_LABEL_TEXT_SIZE_SP = 14;
    private static final int DEFAULT_DESCRIPTION_TEXT_SIZE_SP = 10;
    private static final int DEFAULT_LEGEND_TEXT_STYLE = Typeface.NORMAL;
    private static final int DEFAULT_CENTER_VALUE_TEXT_STYLE = Typeface.NORMAL;
    private static final int DEFAULT_CENTER_LABEL_TEXT_STYLE = Typeface.NORMAL;
    private static final int DEFAULT_DESCRIPTION_TEXT_STYLE = Typeface.NORMAL;

    private Resources mResources;
    private Paint mLegendTextPaint, mCenterValuePaint, mCenterLabelPaint, mDescriptionPaint, mBitmapPaint, mClearPaint;
    private CharSequence mLegendStart, mLegendMiddle, mLegendEnd;
    private CharSequence mCenterLabel, mCenterLabelLineTwo, mCustomCenterValue;
    private CharSequence mDescription;
    private ValueAnimator mValueAnimator;
    /**
     * Height of the gauge images: the view height minus one legend row and its padding at the top
     * and again at the bottom.
     */
    private int mGaugeHeight;
    /**
     * Background image, the fill image cut to the current value, and the uncut scaled fill that
     * every cut starts from.
     */
    private Bitmap mGaugeBackgroundBitmap, mGaugeFillBitmap, mGaugeFillBitmapFull;
    private float mMinValue = 0f;
    private float mMaxValue = 1.0f;
    /**
     * The value currently shown, in user units between mMinValue and mMaxValue; it moves frame by
     * frame while an animation runs, so it can differ from the last value passed to setValue.
     */
    private float mCurrentAnimationValue = 0.1f;
    /**
     * Reused wedge path; init gives it an inverse fill type, so filling it covers everything
     * outside the wedge.
     */
    private Path mCopyPath;
    private Rect mTotalRect, mGaugeRect, mLegendStartRect, mLegendMiddleRect, mLegendEndRect, mCenterValueRect,
            mCenterLabelRect, mCenterLabelLineTwoRect, mDescriptionRect;
    /**
     * Oval that the fill wedge's arc follows; it is anchored at the view origin rather than at
     * mGaugeCenter.
     */
    private RectF mGaugeCircleRect;
    /**
     * Apex of the fill wedge and the vertical anchor for the center value and label lines, in
     * gauge coordinates.
     */
    private Point mGaugeCenter;

    private int mTextColor, mLegendTextSize, mLegendTextStyle, mLegendTextPadding;
    private int mCenterValueTextSize, mCenterValueTextStyle;
    private int mCenterLabelTextSize, mCenterLabelTextStyle;
    private int mDescriptionTextSize, mDescriptionTextStyle;
    /**
     * prepareTextPaint compares the style attribute against these two constants only; any other
     * style leaves the paint's typeface unchanged.
     */
    private static final int TEXT_STYLE_NORMAL = Typeface.NORMAL;
    private static final int TEXT_STYLE_BOLD = Typeface.BOLD;

    private DecimalFormatter mValueDecimalFormat;

    public RadialGauge(Context context)
    {
        super(context);
        // Values are formatted as whole numbers until setValueDecimals installs another pattern.
        mValueDecimalFormat = new DecimalFormatter("#");
        init(null, 0);
    }

    public RadialGauge(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mValueDecimalFormat = new DecimalFormatter("#");
        init(attrs, 0);
    }

    public RadialGauge(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mValueDecimalFormat = new DecimalFormatter("#");
        init(attrs, defStyle);
    }

    /**
     * Paints and rectangles are allocated once here and then reused by every layout and draw pass,
     * which avoids allocations in onDraw.
     */
    private void init(AttributeSet attrs, int defStyle)
    {
        mLegendTextPaint = new Paint();
        mCenterValuePaint = new Paint();
        mCenterLabelPaint = new Paint();
        mDescriptionPaint = new Paint();
        mBitmapPaint = new Paint();
        mCopyPath = new Path();
        mClearPaint = new Paint();
        mTotalRect = new Rect();
        mGaugeRect = new Rect();
        mGaugeCircleRect = new RectF();
        mGaugeCenter = new Point();
        mLegendStartRect = new Rect();
        mLegendMiddleRect = new Rect();
        mLegendEndRect = new Rect();
        mCenterValueRect = new Rect();
        mCenterLabelRect = new Rect();
        mCenterLabelLineTwoRect = new Rect();
        mDescriptionRect = new Rect();

        mResources = getResources();
        // Default text sizes scale sp by scaledDensity, and default padding scales dp by density,
        // both times the UITools screen size factor; for example, 10 sp with scaledDensity 2 and
        // factor 1 gives 20 px. Values set in XML replace these defaults.
        float textSizeFactor = UITools.getScreenSizeFactor(getContext()) * mResources.getDisplayMetrics().scaledDensity;
        float paddingFactor = UITools.getScreenSizeFactor(getContext()) * mResources.getDisplayMetrics().density;
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RadialGauge, defStyle, 0);

        mTextColor = a.getColor(R.styleable.RadialGauge_textColor, DEFAULT_TEXT_COLOR);

        mLegendTextPadding = (int) a.getDimension(R.styleable.RadialGauge_legendTextPadding, DEFAULT_LEGEND_TEXT_PADDING_DP * paddingFactor);
        mLegendTextSize = (int) a.getDimension(R.styleable.RadialGauge_legendTextSize, DEFAULT_LEGEND_TEXT_SIZE_SP * textSizeFactor);
        mLegendTextStyle = a.getInt(R.styleable.RadialGauge_legendTextStyle, DEFAULT_LEGEND_TEXT_STYLE);
        mLegendStart = a.getText(R.styleable.RadialGauge_legendStart);
        mLegendMiddle = a.getText(R.styleable.RadialGauge_legendMiddle);
        mLegendEnd = a.getText(R.styleable.RadialGauge_legendEnd);

        mCenterValueTextSize = (int) a.getDimension(R.styleable.RadialGauge_centerValueTextSize, DEFAULT_CENTER_VALUE_TEXT_SIZE_SP * textSizeFactor);
        mCenterValueTextStyle = a.getInt(R.styleable.RadialGauge_centerValueTextStyle, DEFAULT_CENTER_VALUE_TEXT_STYLE);

        mCenterLabelTextSize = (int) a.getDimension(R.styleable.RadialGauge_centerLabelTextSize, DEFAULT_CENTER_LABEL_TEXT_SIZE_SP * textSizeFactor);
        mCenterLabelTextStyle = a.getInt(R.styleable.RadialGauge_centerLabelTextStyle, DEFAULT_CENTER_LABEL_TEXT_STYLE);
        mCenterLabel = a.getText(R.styleable.RadialGauge_centerLabel);
        mCenterLabelLineTwo = a.getText(R.styleable.RadialGauge_centerLabelLineTwo);
        // The two center label lines default to empty text instead of null, while the legend
        // labels and description may stay null.
        if (mCenterLabel == null)
            mCenterLabel = "";
        if (mCenterLabelLineTwo == null)
            mCenterLabelLineTwo = "";

        mDescriptionTextSize = (int) a.getDimension(R.styleable.RadialGauge_descriptionTextSize, DEFAULT_DESCRIPTION_TEXT_SIZE_SP * textSizeFactor);
        mDescriptionTextStyle = a.getInt(R.styleable.RadialGauge_descriptionTextStyle, DEFAULT_DESCRIPTION_TEXT_STYLE);
        mDescription = a.getText(R.styleable.RadialGauge_description);

        prepareTextPaint(mLegendTextPaint, mTextColor, mLegendTextStyle, mLegendTextSize);
        prepareTextPaint(mCenterValuePaint, mTextColor, mCenterValueTextStyle, mCenterValueTextSize);
        prepareTextPaint(mCenterLabelPaint, mTextColor, mCenterLabelTextStyle, mCenterLabelTextSize);
        prepareTextPaint(mDescriptionPaint, mTextColor, mDescriptionTextStyle, mDescriptionTextSize);

        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setDither(true);
        mBitmapPaint.setFilterBitmap(true);

        // Inverse winding plus the CLEAR transfer mode means that drawing mCopyPath erases every
        // pixel outside the wedge and keeps the inside.
        mCopyPath.setFillType(Path.FillType.INVERSE_WINDING);
        mClearPaint.setAntiAlias(true);
        mClearPaint.setStyle(Paint.Style.FILL);
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private void prepareTextPaint(Paint p, int textColor, int textStyle, int textSize)
    {
        p.setColor(textColor);
        p.setTextSize(textSize);
        p.setAntiAlias(true);
        // Uses the application's font when it is loaded and otherwise falls back to the platform
        // default of the same weight.
        if (textStyle == TEXT_STYLE_NORMAL)
            p.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR != null ? WelteNexApplication.FONT_TYPEFACE_REGULAR : Typeface.DEFAULT);
        else if (textStyle == TEXT_STYLE_BOLD)
            p.setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD != null ? WelteNexApplication.FONT_TYPEFACE_BOLD : Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Nothing is drawn until onSizeChanged has sized the view and built both images.
        if (mTotalRect.right == 0 || mTotalRect.bottom == 0 || mGaugeBackgroundBitmap == null || mGaugeFillBitmap == null)
            return;

        // Both images are stretched into mGaugeRect, so the fill lines up over the background, and
        // the legend rows above and below stay free for text.
        canvas.drawBitmap(mGaugeBackgroundBitmap, null, mGaugeRect, mBitmapPaint);
        canvas.drawBitmap(mGaugeFillBitmap, null, mGaugeRect, mBitmapPaint);

        // Each text is drawn with its rectangle's bottom as the baseline. Null or empty labels are
        // skipped, but a non-String CharSequence never equals "", so it is drawn even when it
        // holds no characters.
        if (mLegendStart != null && !mLegendStart.equals(""))
            canvas.drawText(mLegendStart, 0, mLegendStart.length(), mLegendStartRect.left, mLegendStartRect.bottom, mLegendTextPaint);

        if (mLegendMiddle != null && !mLegendMiddle.equals(""))
            canvas.drawText(mLegendMiddle, 0, mLegendMiddle.length(), mLegendMiddleRect.left, mLegendMiddleRect.bottom, mLegendTextPaint);

        if (mLegendEnd != null && !mLegendEnd.equals(""))
            canvas.drawText(mLegendEnd, 0, mLegendEnd.length(), mLegendEndRect.left, mLegendEndRect.bottom, mLegendTextPaint);

        if (mDescription != null && !mDescription.equals(""))
            canvas.drawText(mDescription, 0, mDescription.length(), mDescriptionRect.left, mDescriptionRect.bottom, mDescriptionPaint);


        // The center value is drawn without an emptiness check because it is either the custom
        // text or the formatted number.
        CharSequence centerValue = getCurrentValueAsString();
        canvas.drawText(centerValue, 0, centerValue.length(), mCenterValueRect.left, mCenterValueRect.bottom, mCenterValuePaint);

        if (mCenterLabel != null && !mCenterLabel.equals(""))
            canvas.drawText(mCenterLabel, 0, mCenterLabel.length(), mCenterLabelRect.left, mCenterLabelRect.bottom, mCenterLabelPaint);
        if (mCenterLabelLineTwo != null && !mCenterLabelLineTwo.equals(""))
            canvas.drawText(mCenterLabelLineTwo, 0, mCenterLabelLineTwo.length(), mCenterLabelLineTwoRect.left, mCenterLabelLineTwoRect.bottom, mCenterLabelPaint);

    }

    /**
     * Maps the shown value onto 0..1; with min 0, max 200 and value 50 it returns 0.25. If min
     * equals max, float division yields NaN or infinity instead of throwing.
     */
    private float getCurrentAnimationValueAsFraction()
    {
        return (mCurrentAnimationValue - mMinValue) / (mMaxValue - mMinValue);
    }

    public void setValue(float value, boolean animated)
    {
        // Clamps into the range; with min 0 and max 100, an input of 130 becomes 100.
        float newValue = Math.max(mMinValue, Math.min(mMaxValue, value));

        if (animated)
        {
            // The animation starts from the value currently shown, so a new call made
            // mid-animation continues from wherever the previous one had reached.
            mValueAnimator = ValueAnimator.ofFloat(mCurrentAnimationValue, newValue);
            mValueAnimator.setDuration(500);
            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // Update the current value
                    mCurrentAnimationValue = (Float) animation.getAnimatedValue();
                    // Update CenterValue Rect
                    calculateCenterTextRects();
                    // Update gauge
                    calculateFillBitmap();
                    invalidate();
                }
            });
            mValueAnimator.start();
        }
        else
        {
            // Update the current value
            mCurrentAnimationValue = newValue;
            // Update CenterValue Rect
            calculateCenterTextRects();
            // Update gauge
            calculateFillBitmap();
            invalidate();
        }
    }

    public void setMinValue(float minValue)
    {
        // The current value is not re-clamped to the new range; only the fill is recut. The center
        // text is not re-measured.
        mMinValue = minValue;
        calculateFillBitmap();
        invalidate();
    }

    public void setMaxValue(float maxValue)
    {
        mMaxValue = maxValue;
        calculateFillBitmap();
        invalidate();
    }

    public void setCenterLabel(CharSequence label)
    {
        // A null label is accepted; onDraw skips it, and calculateCenterTextRects leaves the old
        // rectangle in place.
        mCenterLabel = label;
        calculateCenterTextRects();
        invalidate();
    }

    public void setCenterLabelLineTwo(CharSequence label)
    {
        mCenterLabelLineTwo = label;
        calculateCenterTextRects();
        invalidate();
    }

    public void setCenterLabel(int stringRes)
    {
        setCenterLabel(getContext().getText(stringRes));
    }

    public void setCenterLabelLineTwo(int stringRes)
    {
        setCenterLabelLineTwo(getContext().getText(stringRes));
    }

    public void setCustomCenterValue(CharSequence value)
    {
        // Non-null text replaces the formatted number in the center, and null switches back to the
        // number.
        mCustomCenterValue = value;
        calculateCenterTextRects();
        invalidate();
    }

    public void setCustomCenterValue(int stringRes)
    {
        setCustomCenterValue(getContext().getText(stringRes));
    }

    public void setDescription(CharSequence description)
    {
        mDescription = description;
        // The description's rectangle is computed together with the legend rectangles, so those
        // are the ones recomputed.
        calculateLegendRects();
        invalidate();
    }

    public void setDescription(int stringRes)
    {
        setDescription(getContext().getText(stringRes));
    }

    /**
     * Passing null for a label hides it; the layout keeps that label's previous rectangle.
     */
    public void setLegendLabels(CharSequence start, CharSequence middle, CharSequence end) {
        mLegendStart = start;
        mLegendMiddle = middle;
        mLegendEnd = end;
        calculateLegendRects();
        invalidate();
    }

    public void setLegendLabels(int stringResStart, int stringResMiddle, int stringResEnd) {
        setLegendLabels(
                getContext().getText(stringResStart),
                getContext().getText(stringResMiddle),
                getContext().getText(stringResEnd)
        );
    }

    private void calculateFillBitmap()
    {
        // Before the first layout there are no images or geometry to cut, so the call does
        // nothing; onSizeChanged repeats it later.
        if (getWidth() == 0 || getHeight() == 0)
            return;

        // Modify fill bitmap based on gauge value

        if (mGaugeFillBitmap != null)
            mGaugeFillBitmap.recycle();

        // Each call starts from mGaugeFillBitmapFull rather than the previous cut, so lowering the
        // value brings back fill that an earlier, larger cut had kept hidden.
        mGaugeFillBitmap = Bitmap.createBitmap(mGaugeFillBitmapFull);

        Canvas bitmapCanvas = new Canvas(mGaugeFillBitmap);

        // Clear everything outside the arc swept for the current value
        mCopyPath.reset();
        mCopyPath.moveTo(mGaugeCenter.x, mGaugeCenter.y);

        float fractionVal = getCurrentAnimationValueAsFraction();
        // Values within 0.1 % of the minimum get a negative fraction, so the sweep becomes 31.5
        // degrees instead of 45 and less of the fill survives.
        if (fractionVal < 0.001)
            fractionVal = -0.05f;
        // Android angles start at 3 o'clock and grow clockwise on screen, so the arc starts
        // straight down. A fraction of 0 sweeps 45 degrees, 0.5 sweeps 180 degrees and ends at the
        // top, and 1 sweeps 315 degrees and ends at 45 degrees.
        mCopyPath.arcTo(mGaugeCircleRect, 90, 270 * fractionVal + 45);

        // Returning to the center closes a pie-shaped wedge; because of the inverse fill type, the
        // draw below clears everything outside it.
        mCopyPath.lineTo(mGaugeCenter.x, mGaugeCenter.y);
        mCopyPath.close();
        bitmapCanvas.drawPath(mCopyPath, mClearPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Size changes OR is set just after creation/before first DRAW
        if (w == 0 || h == 0)
            return;

        // With h 300, legend text 30 and padding 10, the gauge is 220 px tall and mGaugeRect spans
        // y 40 to 260.
        mGaugeHeight = h - (mLegendTextSize + mLegendTextPadding) * 2;
        mTotalRect.set(0, 0, w, h);
        mGaugeRect.set(0, mLegendTextSize + mLegendTextPadding, w, mTotalRect.bottom - mLegendTextSize - mLegendTextPadding);

        // The arc's oval is a square with the larger gauge side, grown 20 px on each side.
        int circleDiameter = Math.max(mGaugeRect.width(), mGaugeRect.height());
        float padding = 20f;
        mGaugeCircleRect.set(-padding, -padding, circleDiameter + (int) padding, circleDiameter + (int) padding);

        // Gauge center as fractions of the gauge size
        mGaugeCenter.set(
                (int) (0.506976744186 * mGaugeRect.width()),
                (int) (0.58064516129 * mGaugeRect.height())
        );

        // The text rectangles depend on mGaugeRect and mGaugeCenter, so they must be computed
        // after both are set.
        calculateLegendRects();
        calculateCenterTextRects();

        Bitmap gaugeBackgroundBitmapOriginal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.radial_gauge_background);
        if (mGaugeBackgroundBitmap != null)
            mGaugeBackgroundBitmap.recycle();
        // The old scaled image is released before it is replaced, and the full-size decoded
        // resource is released as soon as the scaled copy exists.
        mGaugeBackgroundBitmap = Bitmap.createScaledBitmap(gaugeBackgroundBitmapOriginal, w, mGaugeHeight, true);
        gaugeBackgroundBitmapOriginal.recycle();

        Bitmap gaugeFillBitmapOriginal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.radial_gauge_fill);    // Cut to the current value in calculateFillBitmap
        if (mGaugeFillBitmapFull != null)
            mGaugeFillBitmapFull.recycle();
        mGaugeFillBitmapFull = Bitmap.createScaledBitmap(gaugeFillBitmapOriginal, w, mGaugeHeight, true);
        gaugeFillBitmapOriginal.recycle();

        // The cut fill needs the freshly scaled full fill, the center and the oval, so it comes
        // last.
        calculateFillBitmap();

        invalidate();
    }

    public void setValueDecimals(int decimals)
    {
        // Zero decimals gives the pattern "#". Otherwise "#." is followed by
        // StringTools.repeat("#", decimals). Nothing is re-measured or invalidated here, so the
        // new format appears on the next value or text update.
        if (decimals == 0)
            mValueDecimalFormat = new DecimalFormatter("#");
        else
            mValueDecimalFormat = new DecimalFormatter(String.format("#.%s", StringTools.repeat("#", decimals)));
    }

    private CharSequence getCurrentValueAsString()
    {
        return mCustomCenterValue != null ? mCustomCenterValue : mValueDecimalFormat.format(mCurrentAnimationValue);
    }

    private void calculateCenterTextRects()
    {
        if (getWidth() == 0 || getHeight() == 0)
            return;

        int w = getWidth();

        // Adjust center value size to fit specified fractional width.
        int maxCenterValueWidth = (int) (w * MAX_CENTER_VALUE_WIDTH_FRACTION);
        int textWidth, top;

        // Descend until text fits needed width
        CharSequence text = getCurrentValueAsString();
        // Starting one above the configured size means the first measurement runs at the
        // configured size itself; the size then drops by 1 px per pass until the text fits. Every
        // call restarts at the configured size, so shorter text can grow back.
        float currentTextSize = (float) mCenterValueTextSize + 1;
        do {
            --currentTextSize;
            mCenterValuePaint.setTextSize(currentTextSize);
            textWidth = (int) mCenterValuePaint.measureText(text, 0, text.length());
        } while (textWidth > (int) maxCenterValueWidth);

        // Placement uses the configured size, not the shrunk one. With the center at y 150 and
        // size 26, the value box spans y 142 to 168, and 168 is the baseline.
        top = (int) (mGaugeCenter.y - 0.3*mCenterValueTextSize);
        mCenterValueRect.set(w / 2 - textWidth / 2, top, w / 2 + textWidth / 2, mCenterValueTextSize + top);

        if (mCenterLabel != null)
        {
            // getTextBounds returns bounds relative to the baseline, so offsetTo moves the box to
            // its final spot. With the center at 150 and value size 26, the top lands at 173.
            mCenterLabelPaint.getTextBounds(mCenterLabel.toString(), 0, mCenterLabel.length(), mCenterLabelRect);
            textWidth = mCenterLabelRect.width();
            top = (int) (mGaugeCenter.y + 0.9*mCenterValueTextSize);
            mCenterLabelRect.offsetTo(w / 2 - textWidth / 2, top);
        }

        if (mCenterLabelLineTwo != null)
        {
            mCenterLabelPaint.getTextBounds(mCenterLabelLineTwo.toString(), 0, mCenterLabelLineTwo.length(), mCenterLabelLineTwoRect);
            textWidth = mCenterLabelLineTwoRect.width();
            // The second line sits below the first line's box with a gap of 0.2 label sizes, so it
            // must be computed after the first. If the first label is null, an earlier box is
            // used.
            top = (int) (mCenterLabelRect.bottom + 0.2 * mCenterLabelTextSize);
            mCenterLabelLineTwoRect.offsetTo(w / 2 - textWidth / 2, top);
        }
    }

    private void calculateLegendRects()
    {
        if (getWidth() == 0 || getHeight() == 0)
            return;

        int w = getWidth();
        int h = getHeight();
        int textWidth;

        if (mLegendStart != null)
        {
            textWidth = (int) mLegendTextPaint.measureText(mLegendStart, 0, mLegendStart.length());
            // The start label sits at the bottom left, the end label at the bottom right and the
            // middle label centered in the top row, each one legend text size tall.
            mLegendStartRect.set(0, h - mLegendTextSize, textWidth, h);
        }

        if (mLegendMiddle != null)
        {
            textWidth = (int) mLegendTextPaint.measureText(mLegendMiddle, 0, mLegendMiddle.length());
            mLegendMiddleRect.set(w / 2 - textWidth / 2, 0, w / 2 + textWidth / 2, mLegendTextSize);
        }

        if (mLegendEnd != null)
        {
            textWidth = (int) mLegendTextPaint.measureText(mLegendEnd, 0, mLegendEnd.length());
            mLegendEndRect.set(w - textWidth, h - mLegendTextSize, w, h);
        }

        if (mDescription != null)
        {
            textWidth = (int) mDescriptionPaint.measureText(mDescription, 0, mDescription.length());
            // The description overlaps the bottom of the gauge; with the gauge bottom at 260 and
            // size 10, it spans y 252 to 262.
            int top = (int) (mGaugeRect.bottom - 0.8*mDescriptionTextSize);
            mDescriptionRect.set(w / 2 - textWidth / 2, top, w / 2 + textWidth / 2, mDescriptionTextSize + top);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize;
        // An unspecified dimension is treated as unbounded.
        if (widthMode == MeasureSpec.UNSPECIFIED)
            widthSize = Integer.MAX_VALUE;
        else
            widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize;
        if (heightMode == MeasureSpec.UNSPECIFIED)
            heightSize = Integer.MAX_VALUE;
        else
            heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The gauge area's width divided by its height; the two legend rows in totalHeightNeeded
        // are added on top of the height.
        double ratio = 1.155913948494;
        int actualWidth, actualHeight;
        int totalHeightNeeded = mLegendTextSize * 2 + mLegendTextPadding * 2;

        if (heightMode == MeasureSpec.EXACTLY && widthMode == MeasureSpec.EXACTLY)
        {
            // Use exactly the prescribed dimensions
            actualWidth = widthSize;
            actualHeight = heightSize;
        }
        else if (heightMode == MeasureSpec.EXACTLY)
        {
            // Since height is specified we must fit and derive width from it
            actualHeight = heightSize - totalHeightNeeded;
            // With height exactly 300, a 30 px legend row and 10 px padding, 80 px is reserved.
            // The width becomes min(available width, 220 * ratio) = 254, and the height becomes
            // 254 / ratio + 80 = 299.
            actualWidth = (int)Math.min(widthSize, actualHeight * ratio);
            actualHeight = (int)(actualWidth/ratio + totalHeightNeeded);
        }
        else if (widthMode == MeasureSpec.EXACTLY)
        {
            // Since width is specified derive height from it
            actualHeight = (int)Math.min(heightSize - totalHeightNeeded, widthSize / ratio);
            actualHeight += totalHeightNeeded;
            actualWidth = (int) (ratio * (actualHeight - totalHeightNeeded));
        }
        else
        {
            // Neither dimension is exact
            if (widthSize > ratio * (heightSize - totalHeightNeeded))
            {
                // Use max height, as width is more affordable
                actualHeight = heightSize;
                actualWidth = (int) (ratio * (actualHeight - totalHeightNeeded));
            }
            else
            {
                // Use max width, as height is more affordable
                actualWidth = widthSize;
                actualHeight = (int) (actualWidth / ratio);
                actualHeight += totalHeightNeeded;
            }
        }

        setMeasuredDimension(actualWidth, actualHeight);
    }

	@Override
	public void setDarkText(boolean useDarkText, boolean immediate) {
		// this gauge does not currently support dark text
	}

	@Override
	public void drawCoolFireball(boolean drawFireball, boolean immediate) {
		// this gauge does not currently support fireball
	}

	@Override
	public void setDisplayedData(String newData, String unitOfMeasure) {
		// The data string replaces the formatted center value, and the unit is shown as the
		// description.
		setCustomCenterValue(newData);
        setDescription(unitOfMeasure);
	}

	@Override
	public void setPercent(float newPercent, boolean immediate) {
        // The range is reset to 0..1 and the value is set without animation, whatever immediate
        // says. Each of the three calls recuts the fill.
        setMinValue(0);
        setMaxValue(1);
		setValue(newPercent, false);
	}
}
