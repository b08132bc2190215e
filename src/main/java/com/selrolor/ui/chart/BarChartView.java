package com.selrolor.ui.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.selrolor.common.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** A bar graph view to display charts within the
 * view bounds.
 */
public class BarChartView extends AbstractChartView {

    /** The default padding between inner bars, in dp. */
    public static final int INNER_BAR_PADDING_DP = 0;

    /** The padding between a bar group (one value within a data set). */
    public static final int BAR_GROUP_PADDING_DP = 0;

    /** The drawable that creates the bar shape and renders the fill color. */
    private GradientDrawable drawableBar;

    /** The graph data to display (or not to display). */
    private GraphData data = new GraphData();
    /** The padding between inner bars within a group (0 is abutting fully). */
    private int innerBarPadding = INNER_BAR_PADDING_DP;
    /** The padding between a bar group (one value within a data set). */
    private int barGroupPaddingHalf = BAR_GROUP_PADDING_DP / 2;

    /** Constructor
     * @param context the context
     */
    public BarChartView(Context context) {
        super(context);
        init();
    }

    /** Constructor
     * @param context the context
     * @param attrs the attribute set from XML
     */
    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    /** Constructor
     * @param context the context
     * @param attrs the attribute set from XML
     * @param defStyle the default style
     */
    public BarChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs, defStyle);
    }

    /** Adds an entry into the chart legend.
     * @param color the color of the legend item
     * @param label the label to add
     */
    public void addLegendItem(int color, String label) {
        legendItems.add(new LegendItem(color, label));

        invalidate();
    }

    /** Clears all legend entries. */
    public void clearLegend() {
        legendItems.clear();

        invalidate();
    }

    /** Adds a set of values to the graph.
     * @param series the series to add
     */
    public void addDataSeries(DataSeries series) {
        data.series.add(series);
        calculateInnerMeasurements();
        invalidate();
    }

    /** Clears all data. */
    public void clearDataSeries() {
        data.series.clear();
        calculateInnerMeasurements();
        invalidate();
    }

    /** Sets all data, overwriting any existing data.
     * @param data the values to set
     */
    public void setGraphData(GraphData data) {
        this.data = data;
        calculateInnerMeasurements();
        invalidate();
    }

    /** Gets the data currently displayed in the graph view.
     * @return the data
     */
    public GraphData getGraphData() {
        return data;
    }

    /** Adds a bar to the first data series, creating that series if none exists.
     * @param x the X axis point in (0,1,2...) coordinates
     * @param y the Y axis value
     * @param color the color of the bar
     */
    public void addBar(int x, float y, int color) {
        if (data.series.isEmpty()) {
            data.series.add(new DataSeries(new HashMap<Integer, Bar>()));
        }
        data.series.get(0).bars.put(x, new Bar(y, color));
    }

    /** Initialize the view with given attributes.
     * @param attrs the attributes to set
     * @param defStyle the default style
     */
    private void initAttrs(AttributeSet attrs, int defStyle) {
        init();

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.LineChartview, defStyle, 0);

        a.recycle();
    }

    /** Initialize the view. */
    private void init() {
        addOneToXAxisMax(true);

        innerBarPadding = dpToPx(INNER_BAR_PADDING_DP);
        barGroupPaddingHalf = dpToPx(BAR_GROUP_PADDING_DP) / 2;

        drawableBar = (GradientDrawable)getContext().getResources().getDrawable(R.drawable.chart_bar);
    }

    /** Gets a rectangle for a bar at a given point, for a given
     * graph series.
     * @param x the X axis point in (0,1,2...) coordinates
     * @param y the Y axis value
     * @param place the bar series number to place it at
     * @return the bounds of the bar
     */
    private Rect getBarRect(int x, float y, int place) {
        //Calculate how much space the bar should take and add padding
        int xLeft = getXAxisCoordinate(x) + barGroupPaddingHalf;
        int xRight = getXAxisCoordinate(x + 1) - barGroupPaddingHalf + innerBarPadding;
        int xWidth = xRight - xLeft;

        //Evenly space out the bars (data series, not groups) across the total allowed space
        int barWidth = (int)((float)xWidth / data.series.size());

        //Shrink the left and right by 8% to act as separators
        int leftX = (int)(xLeft + place * barWidth + barWidth * 0.08f);
        int rightX = (int) (xLeft + (place + 1) * barWidth - innerBarPadding - barWidth * 0.08f);

        Rect rect = new Rect(
                leftX,
                getYAxisCoordinate(y),
                rightX,
                innerGraphArea.bottom);

        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (data != null) {
            int place = 0;
            for (DataSeries series : data.series) {
                for (Map.Entry<Integer, Bar> bar : series.bars.entrySet()) {
                    Bar indBar = bar.getValue();
                    Rect rcIndivBar = getBarRect(bar.getKey(), indBar.y, place);

                    drawableBar.setColor(indBar.color);
                    drawableBar.setBounds(rcIndivBar);
                    drawableBar.draw(canvas);
                }

                place++;
            }
        }
    }

    @Override
    public Collection<GraphPoint> getGraphPoints() {
        if (this.isInEditMode()) {
            return testPoints();
        }

        List<GraphPoint> points = new LinkedList<GraphPoint>();

        if (data != null) {
            for (DataSeries series : data.series) {
                for (Map.Entry<Integer, Bar> point : series.bars.entrySet()) {
                    points.add(new GraphPoint(point.getKey(), point.getValue().y));
                }
            }
        }

        return points;
    }

    /** @return the padding between inner bars within a group (0 is abutting fully) */
    public int getInnerBarPadding() {
        return innerBarPadding;
    }

    /** @param innerBarPadding the padding between inner bars within a group (0 is abutting fully) */
    public void setInnerBarPadding(int innerBarPadding) {
        this.innerBarPadding = innerBarPadding;
    }

    /** @return the padding between a bar group (one value within a data set) */
    public int getBarGroupPadding() {
        return barGroupPaddingHalf * 2;
    }

    /** @param barGroupPadding the padding between a bar group (one value within a data set) */
    public void setBarGroupPadding(int barGroupPadding) {
        this.barGroupPaddingHalf = barGroupPadding / 2;
    }

    private Collection<GraphPoint> testPoints() {
        List<GraphPoint> result = new LinkedList<GraphPoint>();
        result.add(new GraphPoint(0, 1));
        result.add(new GraphPoint(1, 2));
        result.add(new GraphPoint(2, 1));
        result.add(new GraphPoint(3, 4));
        return result;
    }

    /** An object holding the data to graph. */
    public static class GraphData {
        /** The series of values to graph (each will be a group within each
         * X axis item). */
        public final List<DataSeries> series = new LinkedList<DataSeries>();
    }

    /** An object holding a single bar of the graph. */
    private static class Bar {
        /** Y axis value */
        public final float y;
        /** The color for the bar */
        public final int color;

        /** Constructor
         * @param y Y axis value
         * @param color The color for the bar
         */
        public Bar(float y, int color) {
            this.y = y;
            this.color = color;
        }
    }

    /** A series of data to represent in the graph. */
    public static class DataSeries {
        /** The bars for each point in the series. */
        public final Map<Integer, Bar> bars;

        /** Constructor */
        public DataSeries() {
            this.bars = new HashMap<Integer, Bar>();
        }

        /** Constructor
         * @param bars the bars to set
         */
        public DataSeries(Map<Integer, Bar> bars) {
            this.bars = bars;
        }

        /** Constructor
         * @param color the color for all bars
         * @param bars the bar points to add
         */
        public DataSeries(int color, GraphPoint... bars) {
            this.bars = new HashMap<Integer, Bar>();

            for (GraphPoint p : bars) {
                this.bars.put(p.x, new Bar(p.y, color));
            }
        }

        /** Adds a point to this series.
         * @param x the X axis point in (0,1,2...) coordinates
         * @param y the Y axis value
         * @param color the color of the bar
         */
        public void addPoint(int x, float y, int color) {
            this.bars.put(x, new Bar(y, color));
        }

        /** Adds multiple points to this series.
         * @param points the points to add
         * @param color the color of each bar
         */
        public void addPoints(Iterable<GraphPoint> points, int color) {
            for (GraphPoint p : points) {
                this.bars.put(p.x, new Bar(p.y, color));
            }
        }
    }
}
