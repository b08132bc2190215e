package com.selrolor.ui.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;

import com.selrolor.common.R;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Displays a line graph chart in the view bounds. */
public class LineChartView extends AbstractChartView {

    /** The paint object used for drawing points. */
    private Paint paintPoint;
    /** The paint object used for drawing the connecting line. */
    private Paint paintLine;
    /** The radius of the drawn point. */
    private float pointRadius;

    /** Tracks the points already drawn for a given X axis value so points are
     * not obscured when the actual value overlaps.
     */
    private Map<Integer, List<Float>> pointsDrawn
                      = new HashMap<Integer, List<Float>>();

    /** The graph data to display (or not to display). */
    private GraphData data = new GraphData();

    public LineChartView(Context context) {
        super(context);
        init();
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs, defStyle);
    }

    /** Adds a set of values to the graph.
     * @param series the series to add
     */
    public void addDataSeries(DataSeries series) {
        data.series.add(series);
        legendItems.add(new LegendItem(series.color, series.legendLabel));
        calculateInnerMeasurements();
        invalidate();
    }

    /** Clears all data. */
    public void clearDataSeries() {
        data.series.clear();
        legendItems.clear();
        invalidate();
    }

    /** Sets all data, overwriting any existing data.
     * @param data the values to set
     */
    public void setGraphData(GraphData data) {
        this.data = data;

        v("setGraphDataLine(%d series)", data.series.size());

        legendItems.clear();
        for (DataSeries series : data.series) {
            legendItems.add(new LegendItem(series.color, series.legendLabel));
        }

        calculateInnerMeasurements();
        invalidate();
    }

    /** Gets the data currently displayed in the graph view.
     * @return the data
     */
    public GraphData getGraphData() {
        return data;
    }

    /** Initialize the view with given attributes.
     * @param attrs the attributes to set
     * @param defStyle the default style
     */
    private void initAttrs(AttributeSet attrs, int defStyle) {
        init();

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.LineChartview, defStyle, 0);

        pointRadius = a.getDimension(
                R.styleable.LineChartview_pointSize,
                pointRadius);

        paintLine.setStrokeWidth(
                a.getDimension(
                R.styleable.LineChartview_lineWidth,
                paintLine.getStrokeWidth()));

        a.recycle();
    }

    /** Initialize the view. */
    private void init() {
        pointRadius = dpToPx(4.0f);

        paintPoint = new Paint();
        paintPoint.setAntiAlias(true);

        paintLine = new Paint();
        paintLine.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        pointsDrawn.clear();
        for (DataSeries series : data.series) {
            paintPoint.setColor(series.color);
            paintLine.setColor(series.color);

            Point last = null;
            float lastYVal = 0;

            for (GraphPoint point : series.points) {
                //Draw current point
                Point point2 = getPoint(point.x, point.y);
                float yVal = point2.y;

                //If this value is already drawn, try to prevent obscuring of the current
                //drawn point
                if (!pointsDrawn.containsKey(point2.x)) {
                    pointsDrawn.put(point2.x, new LinkedList<Float>());
                }

                List<Float> pointsWithSameXValue = pointsDrawn.get(point2.x);

                while (pointsWithSameXValue.contains(yVal)) {
                    yVal += pointRadius;
                }

                pointsWithSameXValue.add(yVal);

                canvas.drawCircle(
                        point2.x,
                        yVal,
                        pointRadius,
                        paintPoint);

                //Draw line to last point
                if (last != null) {
                    canvas.drawLine(
                            point2.x,
                            yVal,
                            last.x,
                            lastYVal,
                            paintLine);
                }

                last = point2;
                lastYVal = yVal;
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
                for (GraphPoint point : series.points) {
                    points.add(point);
                }
            }
        }

        return points;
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
        /** The series of values to graph (each will be represented with its own
         * line). */
        public final List<DataSeries> series = new LinkedList<DataSeries>();
    }

    /** A series of data to represent in the graph. */
    public static class DataSeries {
        /** The points of the line graph. */
        public final List<GraphPoint> points;

        /** The color of the line and points. */
        public final int color;

        /** The data series legend label. */
        public final String legendLabel;

        /** Constructor
         * @param color the color of the line and points
         * @param legendLabel the label to insert/associate with the data
         * @param points the line graph points
         */
        public DataSeries(int color, String legendLabel, List<GraphPoint> points) {
            this.color = color;
            this.legendLabel = legendLabel;
            this.points = points;
            sort();
        }

        /** Constructor
         * @param color the color of the line and points
         * @param legendLabel the label to insert/associate with the data
         * @param points the line graph points
         */
        public DataSeries(int color, String legendLabel, GraphPoint... points) {
            this.color = color;
            this.legendLabel = legendLabel;
            this.points = new LinkedList<GraphPoint>();

            for (GraphPoint p : points) {
                this.points.add(p);
            }
            sort();
        }

        /** Adds a set of points to the line. */
        public void addPoints(Collection<GraphPoint> points) {
            this.points.addAll(points);
            sort();
        }

        /** Sorts the points by their natural order. */
        private void sort() {
            Collections.sort(points);
        }
    }
}
