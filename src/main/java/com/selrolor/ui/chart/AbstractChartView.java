package com.selrolor.ui.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.selrolor.common.R;
import com.selrolor.ui.MFTextPaint;
import com.selrolor.ui.UITools;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractChartView extends View
{
    /*
      This stuff controls the way the chart looks.
     */
    
    /**
     * All text within the graph UI should be this color.
     */
    public static int TEXT_COLOR = Color.BLACK;
    
    /**
     * The Typeface of the axis label text, or null for the default.
     */
    public static Typeface FONT_TYPEFACE = null;
    
    /**
     * The minimum width of the graph in DP.  The graph area will resize to be at
     * least this wide.
     */
    private static final int MINIMUM_WIDTH_DP = 150;
    
    /**
     * Distance in DP from the left border of the graph area to the left side of the
     * axis label images or labels.  This determines how wide the Y-axis labels
     * column is.
     */
    private static final int PADDING_LEFT_Y_AXIS_DP = 60;

    /**
     * Distance in DP from the bottom border of the graph area to bottom of the
     * axis label images or labels.  This is where the X axis labels are drawn.
     */
    private static final int PADDING_BOTTOM_X_AXIS_DP = 30;
    
    /**
     * Space in DP that is above the main graph area. This is where the legend is
     * drawn.
     */
    private static final int PADDING_GRAPH_TOP_DP = 50;
    
    /**
     * Distance in DP between the left and right side of the outer graph area and
     * the left and right side of the inner graph area.
     */
    private static final int PADDING_GRAPH_X_AXIS_DP = 20;

    /**
     * Space in DP between the bottom of the legend area and the top of the inner
     * graph area.
     */
    private static final int PADDING_LEGEND_BOTTOM_DP = 5;
    
    /**
     * The text size of the legend text items.
     */
    private static final int LEGEND_TEXT_SIZE_DP = 12;
    
    /**
     * Space in DP between a legend color box and its text.
     */
    private static final int PADDING_LEGEND_TEXT_BOX_DP = 5;
    
    /**
     * Distance in DP from the horizontal center of the legend area to the color
     * boxes of the right column of legend items.
     */
    private static final int LEGEND_CENTER_PADDING_DP = 15;
    
    /**
     * Padding in DP that separates a Y axis label from the tick mark area next
     * to the graph.
     */
    private static final int PADDING_AXIS_LABEL_DP = 5;

    /**
     * Width of the tick mark on the X axis in DP.
     */
    private static final int AXIS_LABEL_POINT_LENGTH_DP = 5;
    
    /**
     * Width and height of the axis label images, if used.
     */
    private static final int Y_AXIS_LABEL_IMAGE_SIZE_DP = 25;
    
    /*************************************************************
     * DONE WITH APPEARANCE VARIABLES
     *************************************************************/
    
    // Various Android properties
    protected Resources resources;
    private DisplayMetrics displayMetrics;
    private int widthMeasureSpec;
    private int heightMeasureSpec;
    
    /**
     * The area of the canvas that the view uses.  Already accounts for the padding.
     */
    private Rect mainArea;
    
    /**
     * Rectangle of the graph, excluding the Y axis label column on the left and
     * the X axis padding at the bottom.
     */
    private Rect outerGraphArea;
    
    /**
     * Rectangle area inside of border.
     */
    protected Rect innerGraphArea;
    
    /**
     * Rectangle area where the legend is drawn.
     */
    private Rect legendArea;

    private Paint paintBackground;
    private Paint paintXAxisLabel;
    private Paint paintYAxisLabel;
    private Paint paintAxisLine;
    private Paint paintYAxisGrid;
    MFTextPaint paintLegendLabel;
    private Paint paintLegendColor;
    private Paint paintLegendColorBorder;
    
    // Used for calculating the X axis information.
    private Float xAxisStepWidthUser;
    private float xAxisStepWidth;
    private Integer xAxisMinimumUser;
    private int xAxisMinimum;
    private Integer xAxisMaximumUser;
    private int xAxisMaximum;
    private int xAxisSpan;
    private AxisLabel[] xAxisLabels;
    
    // Used for calculating the Y axis information.
    private Float yAxisMinimumUser;
    private float yAxisMinimum;
    private Float yAxisMaximumUser;
    private float yAxisMaximum;
    private float yAxisSpan;
    private Integer yAxisStepCountUser;
    private int yAxisStepCount;
    private AxisLabel[] yAxisLabels;
    
    // Adds one to the X axis maximum value.  This allows extra room on the X axis.
    private boolean addOneToXAxisMax = false;
    
    // Measurement variables derived from density independent pixels.
    private int paddingLeftYAxis = 0;
    private int paddingBottomXAxis = 0;
    private int paddingGraphTop = 0;
    private int paddingGraphXAxis = 0;
    private int paddingAxisLabel = 0;
    private int paddingLegendBottom = 0;
    private int paddingLegendTextBox = 0;
    private int axisLabelPointLength = 0;
    private int yAxisLabelImageSize = 0;
    private int legendCenterPadding = 0;
    
    // List of user specified labels on the Y axis.
    private List<AxisLabel> yAxisLabelsUser = new LinkedList<AxisLabel>();
    
    private String testString = "";
    private String testString2 = "";
    private String testString3 = "";
    
    // Items to display in the legend.
    protected List<LegendItem> legendItems = new LinkedList<LegendItem>();

    public AbstractChartView(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        
        initAttrs(attrs, 0);
    }

    public AbstractChartView(Context ctx, AttributeSet attrs, int defStyle)
    {
        super(ctx, attrs, defStyle);
        
        initAttrs(attrs, defStyle);
    }
    
    private void initAttrs(AttributeSet attrs, int defStyle)
    {
        init();
        
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.AbstractChartView, defStyle, 0);
        
        paintYAxisLabel.setTextSize(a.getDimension(
                R.styleable.AbstractChartView_yAxisTextSize,
                paintYAxisLabel.getTextSize()));
        paintXAxisLabel.setTextSize(a.getDimension(
                R.styleable.AbstractChartView_xAxisTextSize,
                paintXAxisLabel.getTextSize()));
        
        xAxisStepWidthUser = a.hasValue(R.styleable.AbstractChartView_xAxisStepWidth) ?
        a.getDimension(R.styleable.AbstractChartView_xAxisStepWidth, -1f) :
        null;
        
        paintAxisLine.setStrokeWidth(a.getDimension(
                R.styleable.AbstractChartView_axisLineWidth,
                paintAxisLine.getStrokeWidth()));
        paintYAxisGrid.setStrokeWidth(a.getDimension(
                R.styleable.AbstractChartView_gridLineWidth,
                paintYAxisGrid.getStrokeWidth()));
        
        paddingBottomXAxis = (int)a.getDimension(
                R.styleable.AbstractChartView_xAxisBottomPadding,
                paddingBottomXAxis);
        
        a.recycle();
    }
    
    public AbstractChartView(Context ctx)
    {
        super(ctx);
        
        init();
    }
    
    private void init()
    {
        this.resources = getContext().getResources();
        this.displayMetrics = resources.getDisplayMetrics();
        
        setMinimumWidth(dpToPx(MINIMUM_WIDTH_DP));
        initPaints();
        
        // Set all the centrally stored measurements.
        this.paddingLeftYAxis = dpToPx(PADDING_LEFT_Y_AXIS_DP);
        this.paddingBottomXAxis = dpToPx(PADDING_BOTTOM_X_AXIS_DP);
        this.paddingGraphTop = dpToPx(PADDING_GRAPH_TOP_DP);
        this.paddingGraphXAxis = dpToPx(PADDING_GRAPH_X_AXIS_DP);
        this.paddingAxisLabel = dpToPx(PADDING_AXIS_LABEL_DP);
        this.paddingLegendBottom = dpToPx(PADDING_LEGEND_BOTTOM_DP);
        this.axisLabelPointLength = dpToPx(AXIS_LABEL_POINT_LENGTH_DP);
        this.paddingLegendTextBox = dpToPx(PADDING_LEGEND_TEXT_BOX_DP);
        this.yAxisLabelImageSize = dpToPx(Y_AXIS_LABEL_IMAGE_SIZE_DP);
        this.legendCenterPadding = dpToPx(LEGEND_CENTER_PADDING_DP);
        
        calculateMeasurements();
    }

    private void initPaints()
    {
        paintAxisLine = new Paint();
        paintAxisLine.setARGB(255, 0, 0, 0);
        paintAxisLine.setAntiAlias(true);
        
        paintXAxisLabel = new Paint();
        paintXAxisLabel.setARGB(255, 0, 0, 0);
        paintXAxisLabel.setColor(TEXT_COLOR);
        paintXAxisLabel.setAntiAlias(true);
        
        paintYAxisLabel = new Paint();
        paintYAxisLabel.setARGB(255, 0, 0, 0);
        paintYAxisLabel.setColor(TEXT_COLOR);
        paintYAxisLabel.setAntiAlias(true);
        
        paintBackground = new Paint();
        paintBackground.setARGB(255, 0, 0, 0);
        paintBackground.setAlpha(0);
        
        paintYAxisGrid = new Paint();
        paintYAxisGrid.setARGB(64, 0, 0, 0);
        paintYAxisGrid.setAntiAlias(true);
        
        paintLegendLabel = new MFTextPaint();
        paintLegendLabel.setARGB(255, 0, 0, 0);
        paintLegendLabel.setTextSize(dpToPx(LEGEND_TEXT_SIZE_DP));
        paintLegendLabel.setColor(TEXT_COLOR);
        paintLegendLabel.setAntiAlias(true);
        
        paintLegendColor = new Paint();
        paintLegendColor.setStyle(Paint.Style.FILL);
        
        paintLegendColorBorder = new Paint();
        paintLegendColorBorder.setARGB(255, 0, 0, 0);
        paintLegendColorBorder.setStyle(Paint.Style.STROKE);
        paintLegendColorBorder.setStrokeWidth(0);
        
        if(FONT_TYPEFACE != null)
        {
            paintXAxisLabel.setTypeface(FONT_TYPEFACE);
            paintYAxisLabel.setTypeface(FONT_TYPEFACE);
        }
    }
    
    protected void addOneToXAxisMax(boolean addOneToXAxisMax)
    {
        this.addOneToXAxisMax = addOneToXAxisMax;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        drawYAxisLabels(canvas);
        
        canvas.drawRect(outerGraphArea, paintBackground);
        
        canvas.drawLine(outerGraphArea.left,
        		outerGraphArea.bottom,
        		outerGraphArea.right,
        		outerGraphArea.bottom,
        		paintAxisLine);
        
        for(AxisLabel label : xAxisLabels)
        {
            canvas.drawLine(label.position, innerGraphArea.bottom,
                    label.position, innerGraphArea.bottom + axisLabelPointLength,
                    paintAxisLine);
        }
        
        canvas.drawText(testString, 10, 250, paintAxisLine);
        canvas.drawText(testString2, 10, 275, paintAxisLine);
        canvas.drawText(testString3, 10, 300, paintAxisLine);
        
        drawLegend(canvas);
    }
    
    private void drawYAxisLabels(Canvas canvas)
    {
        for(AxisLabel label : yAxisLabels)
        {
            if(label.label != null)
            {
                // Draw text label
                float labelLeft = outerGraphArea.left - axisLabelPointLength -
                        paddingAxisLabel - paintYAxisLabel.measureText(label.label);
                
                canvas.drawText(label.label, labelLeft,
                        label.position + (paintYAxisLabel.getTextSize() / 3),
                        paintYAxisLabel);
            }
            else if(label.labelImage != null)
            {
                // Draw Image
                float imageRight = outerGraphArea.left - axisLabelPointLength -
                        paddingAxisLabel;
                
                Rect imageRect = new Rect(
                        (int)(imageRight - yAxisLabelImageSize),
                        (int)(label.position - (yAxisLabelImageSize / 2)),
                        (int)(imageRight),
                        (int)(label.position + (yAxisLabelImageSize / 2)));
                
                canvas.drawBitmap(label.labelImage, null, imageRect, null);
            }
            
            paintYAxisGrid.setStrokeWidth(0f);
            paintYAxisGrid.setStyle(Paint.Style.STROKE);
            paintYAxisGrid.setPathEffect(
                new DashPathEffect(new float[]{20, 10, 20, 10}, 0));
            paintYAxisGrid.setColor(Color.parseColor("#25000000"));
            
            Path path = new Path();
            path.moveTo(outerGraphArea.left, label.position);
            path.lineTo(outerGraphArea.right, label.position);
            
            canvas.drawPath(path, paintYAxisGrid);
        }
    }
    
    /**
     * Draws the legend at the top of the graph area, allowing the graph to show
     * up to 4 different data series.
     * 
     * Items (by list position, starting at 1) are placed as:
     *    2       1
     *    4       3
     * 
     * @param canvas The Canvas to draw on.
     */
    private void drawLegend(Canvas canvas)
    {
        int maxLeftTextWidth = 0;
        int maxRightTextWidth = 0;
        if(legendItems.size() >= 2)
        {
            maxLeftTextWidth = (int)paintLegendLabel.measureText(legendItems.get(1).label);
            maxRightTextWidth = (int)paintLegendLabel.measureText(legendItems.get(0).label);
        }
        if(legendItems.size() >= 3)
            maxRightTextWidth = Math.max(maxRightTextWidth,
                    (int)paintLegendLabel.measureText(legendItems.get(2).label));
        if(legendItems.size() == 4)
            maxLeftTextWidth = Math.max(maxLeftTextWidth,
                    (int)paintLegendLabel.measureText(legendItems.get(3).label));
        int maxTextWidth = maxLeftTextWidth + maxRightTextWidth;
        
        int centerYTop = legendArea.centerY() - (legendArea.height() / 4);
        int centerYBottom = legendArea.centerY() + (legendArea.height() / 4);
        
        int textSize = (int)paintLegendLabel.getTextSize();
        int legendWidth = textSize + textSize + maxTextWidth + paddingLegendTextBox + paddingLegendTextBox +
                legendCenterPadding;
        int legendLeft = legendArea.centerX() - (legendWidth / 2);
        
        for(int i = 0; i < 4 && i < legendItems.size(); i++)
        {
            boolean right = (i % 2 == 0);
            boolean top = (i < 2);
            
            LegendItem item = legendItems.get(i);
            
            int textX, textY;
            Rect box;
            if(legendItems.size() == 1)
            {
                // Center it
                textX = (int)(legendArea.centerX() - (paintLegendLabel.measureText(item.label) / 2));
                textY = centerYTop - paintLegendLabel.getFontMetricsInt().ascent / 2;
                box = new Rect(textX - paddingLegendTextBox - textSize,
                        textY - textSize,
                        textX - paddingLegendTextBox,
                        textY);
            }
            else if(right)
            {
                textY = (top ? centerYTop : centerYBottom) -
                        (paintLegendLabel.getFontMetricsInt().ascent / 2);
                box = new Rect(legendArea.centerX() + legendCenterPadding,
                        textY - textSize,
                        legendArea.centerX() + legendCenterPadding + textSize,
                        textY);
                textX = box.right + paddingLegendTextBox;
            }
            else
            {
                textY = (top ? centerYTop : centerYBottom) -
                        (paintLegendLabel.getFontMetricsInt().ascent / 2);
                box = new Rect(legendLeft,
                        textY - textSize,
                        legendLeft + textSize,
                        textY);
                textX = box.right + paddingLegendTextBox;
            }
            
            canvas.drawText(item.label,
                    textX,
                    textY - 2,
                    paintLegendLabel);
            
            paintLegendColor.setColor(item.color);
            canvas.drawRect(box, paintLegendColor);
            canvas.drawRect(box, paintLegendColorBorder);
        }
    }
    
    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        calculateMeasurements();
    }
    
    /**
     * Call this when any properties of the graph change, and the inner and outer
     * measurements need to be updated.
     */
    public void calculateMeasurements()
    {
        calculateOuterMeasurements();
        calculateInnerMeasurements();
        invalidate();
    }
    
    /**
     * Calculates sizes measured against the view canvas.
     * 
     * Meaning, MainArea is the area of the view itself, and OuterGraphArea uses
     * padding against the MainArea.
     */
    private void calculateOuterMeasurements()
    {
        mainArea = new Rect(
                getPaddingLeft(),
                getPaddingTop(),
                getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        
        outerGraphArea = new Rect(
                mainArea.left + paddingLeftYAxis,
                mainArea.top,
                mainArea.right,
                mainArea.bottom - paddingBottomXAxis - axisLabelPointLength);
    }
    
    /**
     * Calculates inner measurements against outer measurements.
     * 
     * Also re-calculates the X and Y axis properties and labels.
     */
    public void calculateInnerMeasurements()
    {
        innerGraphArea = new Rect(
                outerGraphArea.left + paddingGraphXAxis,
                outerGraphArea.top + paddingGraphTop,
                outerGraphArea.right - paddingGraphXAxis,
                outerGraphArea.bottom);
        
        legendArea = new Rect(
                outerGraphArea.left,
                outerGraphArea.top,
                outerGraphArea.right,
                innerGraphArea.top - paddingLegendBottom);
        
        decideXAxisProperties();
        decideYAxisProperties();
        
        invalidate();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;
        
        int height = MeasureSpec.getSize(this.heightMeasureSpec);
        int width = MeasureSpec.getSize(this.widthMeasureSpec);
        
        if(xAxisStepWidthUser != null)
        {
            // If we're allowed to resize our width, do so.
            width = (int)(xAxisStepWidthUser * xAxisSpan);
        }
        
        // Use minimum dimensions.
        width = Math.max(width, getSuggestedMinimumWidth());
        
        setMeasuredDimension(width, height);
    }
    
    /**
     * Requests a new layout pass, so that the required width/height is
     * re-calculated.
     */
    private void reMeasure()
    {
        requestLayout();
    }
    
    abstract public Collection<GraphPoint> getGraphPoints();
    
    /**
     * Finds the minimum and maximum Y values of the graph points, or (0, 0) if
     * there are no points.
     */
    private Pair<Float, Float> findYValueExtremes()
    {
        float minimum = Float.MAX_VALUE;
        float maximum = -Float.MAX_VALUE;
        
        for(GraphPoint point : getGraphPoints())
        {
            minimum = Math.min(minimum, point.y);
            maximum = Math.max(maximum, point.y);
        }
        
        if(
                maximum == -Float.MAX_VALUE &&
                minimum == Float.MAX_VALUE)
        {
            return new Pair<Float, Float>(0F, 0F);
        }

        return new Pair<Float, Float>(minimum, maximum);
    }
    
    private Pair<Integer, Integer> findXValueExtremes()
    {
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        
        for(GraphPoint point : getGraphPoints())
        {
            minimum = Math.min(minimum, point.x);
            maximum = Math.max(maximum, point.x);
        }
        
        if(
                maximum == Integer.MIN_VALUE &&
                minimum == Integer.MAX_VALUE)
        {
            return new Pair<Integer, Integer>(0, 0);
        }

        return new Pair<Integer, Integer>(minimum, maximum);
    }
    
    @SuppressLint("FloatMath")
    private void decideYAxisProperties()
    {
        Pair<Float, Float> yValueExtremes = findYValueExtremes();
        
        yAxisMinimum = yAxisMinimumUser == null ?
                (float)Math.floor(yValueExtremes.first - .01) :
                    yAxisMinimumUser;
        
        yAxisMaximum = yAxisMaximumUser == null ?
                (float)Math.ceil(yValueExtremes.second + .01) :
                    yAxisMaximumUser;
                
        yAxisSpan = yAxisMaximum - yAxisMinimum;
        
        yAxisStepCount = yAxisStepCountUser == null ?
                (int)Math.min(8, yAxisSpan + 1) :
                    yAxisStepCountUser;
        
        int labelCount = yAxisStepCount;
        
        // (numberOfPoints - 1) gives us the total number the distances between labels
        float stepValue = yAxisSpan / (labelCount - 1);
        
        if(yAxisLabelsUser.isEmpty())
        {
            yAxisLabels = new AxisLabel[labelCount];
            
            for(int i = 0; i < labelCount; i++)
            {
                yAxisLabels[i] = new AxisLabel(getYAxisCoordinate((i * stepValue) + yAxisMinimum),
                        deciFormat.format((i * stepValue) + yAxisMinimum));
            }
        }
        else
        {
            yAxisLabels = new AxisLabel[yAxisLabelsUser.size()];
            
            int i = 0;
            for(AxisLabel label : yAxisLabelsUser)
            {
                AxisLabel newLabel = label.clone();
                newLabel.position = getYAxisCoordinate(label.position);
                yAxisLabels[i++] = newLabel;
            }
        }
    }
    
    private void decideXAxisProperties()
    {
        Pair<Integer, Integer> xValueExtremes = findXValueExtremes();
        
        xAxisMinimum = xAxisMinimumUser == null ?
                xValueExtremes.first :
                    xAxisMinimumUser;
        
        xAxisMaximum = xAxisMaximumUser == null ?
                xValueExtremes.second :
                    xAxisMaximumUser;
        
        xAxisSpan = (int)(xAxisMaximum - xAxisMinimum);
        
        if(addOneToXAxisMax)
        {
            xAxisMaximum++;
        }
        
        xAxisLabels = new AxisLabel[xAxisSpan + 1];
        for(int i = 0; i <= xAxisSpan; i++)
        {
            xAxisLabels[i] = new AxisLabel(getXAxisCoordinate(xAxisMinimum + i));
        }
    }
    
    /**
     * Used to convert Y axis value into a Y coordinate within the canvas.
     * 
     * Meaning, the Y axis minimum maps to the bottom of the inner graph area,
     * and the Y axis maximum maps to its top.
     * 
     * @param yValue The value to fit against the graph's Y-axis properties.
     * @return The Y coordinate within the graph that given value maps to.
     */
    protected int getYAxisCoordinate(float yValue)
    {
        float zeroAlignedYValue = yValue - yAxisMinimum;
        float ratioOfMaximum = zeroAlignedYValue / (yAxisMaximum - yAxisMinimum);
        
        int graphHeight = innerGraphArea.bottom - innerGraphArea.top;
        float pixelCoordinate =  graphHeight * (1 - ratioOfMaximum) + innerGraphArea.top;
        
        return (int)pixelCoordinate;
    }

    /**
     * Used to convert an X axis value into an X coordinate within the canvas.
     * 
     * In other words, the X axis minimum maps to the left side of the inner
     * graph area, and the X axis maximum maps to its right side.
     * 
     * @param xValue Value of the X coordinate along the X axis.
     * @return The X coordinate of the given X axis value.
     */
    protected int getXAxisCoordinate(float xValue)
    {
        float zeroAlignedYValue = xValue - xAxisMinimum;
        float ratioOfMaximum = zeroAlignedYValue / (xAxisMaximum - xAxisMinimum);
        
        float pixelCoordinate = innerGraphArea.width() * ratioOfMaximum + innerGraphArea.left;
        
        return (int)pixelCoordinate;
    }
    
    /**
     * Converts the point into a Point object (int graph x/y values instead of
     * floats) using the Y and X axis coordinate algorithms.
     * 
     * @see getYAxisCoordinate
     * @see getXAxisCoordinate
     * 
     * @param x X axis value of the point
     * @param y Y axis value of the point
     * @return A new Point object that represents the given point values on the
     * canvas.
     */
    protected Point getPoint(int x, float y)
    {
        return new Point(getXAxisCoordinate(x), getYAxisCoordinate(y));
    }
    
    /**
     * Converts the dp value into pixels, using the screen's DPI value, otherwise
     * known as android's DisplayMetrics.
     * @param dp Density-independent Pixel value to convert
     * @return The pixel value of the size, using the screen's DPI value.
     */
    protected float dpToPx(float dp)
    {
        return UITools.DpToPixelsScreenSize(getContext(), (int)dp);
    }
    
    protected int dpToPx(int dp)
    {
        return (int)UITools.DpToPixelsScreenSize(getContext(), dp);
    }
    
    /** PUBLIC METHODS **/
    
    public float getXAxisTextSize()
    {
        return paintXAxisLabel.getTextSize();
    }
    
    public void setXAxisTextSize(float textSize)
    {
        paintXAxisLabel.setTextSize(textSize);
    }
    
    public float getYAxisTextSize()
    {
        return paintYAxisLabel.getTextSize();
    }
    
    public void setYAxisTextSize(float textSize)
    {
        paintYAxisLabel.setTextSize(textSize);
    }
    
    public float getXAxisStepWidth()
    {
        return xAxisStepWidth;
    }
    
    /**
     * Sets the width that should be used to calculate the total width required be
     * the component.  This method will resize the control's width according to
     * the X axis span.
     * 
     * @param stepWidth Pixel width of each step on the X-axis.  null will let
     * the view use the width it is measured with.
     */
    public void setXAxisStepWidth(Float stepWidth)
    {
        xAxisStepWidthUser = stepWidth;
        reMeasure();
    }
    
    public Integer getXAxisMinimum()
    {
        return xAxisMinimum;
    }

    public void setXAxisMinimum(Integer xAxisMinimum)
    {
        this.xAxisMinimumUser = xAxisMinimum;
        calculateInnerMeasurements();
    }

    public Integer getXAxisMaximum()
    {
        return xAxisMaximum;
    }
    
    public void setXAxisMaximum(Integer xAxisMaximum)
    {
        this.xAxisMaximumUser = xAxisMaximum;
        calculateInnerMeasurements();
    }
    
    public float getYAxisMinimum()
    {
        return yAxisMinimum;
    }
    
    /** 
     * @param yAxisMinimum Minimum Y value to show on the Y-axis.   null will allow
     * the view to automatically determine the Y-axis placement.
     */
    public void setYAxisMinimum(Float yAxisMinimum)
    {
        this.yAxisMinimumUser = yAxisMinimum;
        calculateInnerMeasurements();
    }
    
    public float getYAxisMaximum()
    {
        return yAxisMaximum;
    }
    
    /**
     * @param yAxisMaximum Maximum Y value to show on the Y-axis. null will allow
     * the view to automatically determine the Y-axis placement.
     */
    public void setYAxisMaximum(Float yAxisMaximum)
    {
        this.yAxisMaximumUser = yAxisMaximum;
        calculateInnerMeasurements();
    }
    
    public float getYAxixStepCount()
    {
        return yAxisStepCount;
    }
    
    /**
     * @param yAxixStepCount The number of ticks on the Y-axis. null will allow
     * the view to automatically determine the Y-axis placement.
     */
    public void setYAxisStepCount(Integer yAxixStepCount)
    {
        this.yAxisStepCountUser = yAxixStepCount;
        calculateInnerMeasurements();
    }
    
    /**
     * Adds a user-defined Y axis label, whose position is a Y axis value.  While
     * any user-defined labels exist, automatic label placement is not used.
     */
    public void addYAxisLabel(AxisLabel label)
    {
        yAxisLabelsUser.add(label);
        calculateInnerMeasurements();
    }
    
    /**
     * This will clear out all user-defined axis labels and their positions, enabling
     * the automatic placement feature again. 
     */
    public void clearYAxisLabels()
    {
        yAxisLabelsUser.clear();
        calculateInnerMeasurements();
    }
    
/** HELPER OBJECTS **/
    
    public static class GraphPoint implements Comparable<GraphPoint>
    {
        public final int x;
        public final float y;
        
        public GraphPoint(int x, float y)
        {
            this.x = x;
            this.y = y;
        }

        @Override
        public int compareTo(GraphPoint another)
        {
            return x == another.x ? Float.compare(y, another.y) : x - another.x;
        }
        
        @Override
        public String toString()
        {
            return String.format("GraphPoint(%d, %.2f)", x, y);
        }
    }
    
    /**
     * Represents a piece of text or an image that can be shown on the Y axis,
     * and its location on the Y axis and matching position on the graph.
     */
    public static class AxisLabel
    {
        /**
         * Y axis coordinate of the label.
         */
        public float position;
        
        /**
         * Label text to be shown.  null if we want to show an image.
         */
        public String label;
        
        /**
         * A label image to be shown.  null if we want to show text.
         */
        public Bitmap labelImage;
        
        /**
         * Sets the position and the label of the Y axis label.  Other
         * attributes will be initialized to null.
         * @param position Y axis coordinate of the label/image.
         * @param label Label text to display for this Y-axis coordinate
         */
        public AxisLabel(float position, String label)
        {
            this.position = position;
            this.label = label;
            this.labelImage = null;
        }
        
        /**
         * Sets the position and the label image of the Y axis label.  Other
         * attributes will be initialized to null.
         * @param position Y axis coordinate of the label/image.
         * @param labelImage Image to display for this Y-axis coordinate
         */
        public AxisLabel(float position, Bitmap labelImage)
        {
            this.position = position;
            this.label = null;
            this.labelImage = labelImage;
        }
        
        /**
         * Sets the position.  Other attributes will be initialized to null.
         * @param position Y axis coordinate of the label/image.
         */
        public AxisLabel(float position)
        {
            this.position = position;
            this.label = null;
            this.labelImage = null;
        }
        
        @Override
        protected AxisLabel clone()
        {
        	AxisLabel label = new AxisLabel(position);
        	label.label = this.label;
        	label.labelImage = this.labelImage;
        	
        	return label;
        }
    }
    
    protected static class LegendItem
    {
        public final int color;
        public final String label;
        
        public LegendItem(int color, String label)
        {
            this.color = color;
            this.label = label;
        }
    }
    
    static final DecimalFormat deciFormat = new DecimalFormat("#.#");

    protected void v(String message, Object ... formatArgs)
    {
    	Log.v("AbstractChartView", String.format(message, formatArgs));
    }
}
