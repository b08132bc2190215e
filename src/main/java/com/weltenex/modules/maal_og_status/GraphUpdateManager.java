/*
 * Turns the current user's stored measurements, wellbeing answers, food-day totals and
 * activity-day bonus blocks into either a line chart or a bar chart for one chosen graph type and
 * time period. The single static entry point first hides and resets both chart views. One switch
 * case per graph type then builds a QueryBuilder query, walks the cursor and maps each row's day
 * timestamp to an x coordinate through the time period. Each case also fixes the y-axis range and
 * step count, adds a legend for the bar charts, and raises a flag naming the chart to fill. After
 * the switch the cursor is closed, the chosen chart gets its data and an x axis spanning the
 * period, and a no-data dialog appears when no series holds a point.
 */
package com.weltenex.modules.maal_og_status;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.weltenex.database.tables.TableMeasurements;
import com.weltenex.database.tables.TableWellbeings;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;
import com.selrolor.ui.chart.AbstractChartView;
import com.selrolor.ui.chart.AbstractChartView.GraphPoint;
import com.selrolor.ui.chart.BarChartView;
import com.selrolor.ui.chart.LineChartView;
import com.selrolor.ui.chart.LineChartView.DataSeries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jsc.util.Scale;

import org.joda.time.DateMidnight;

/**
 * Fills the line and bar charts of the status screen with data for the
 * selected graph type and time period.
 */
public class GraphUpdateManager {

	// Configuration key for the legends of the bonus point graph
	public static final String GRAPH_YOUR_FIELDS_LEGENDS = "GraphUpdateManager.GRAPH_YOUR_FIELDS_LEGENDS";

	/**
	 * Updates the view to showing data from a measurementType.
	 */
	public static void updateGraphFromMeasurementType(Resources res,
			MFTextView txtGraphType, MinStatusActivity.GraphType currentGraphType,
			LineChartView lineChart, BarChartView barChart,
			WelteNexApplication app, MinStatusActivity.TimePeriod currentTimePeriod,
			int colorFieldsAbove, int colorFieldsBelow,
			int colorFieldsAverage, int colorFieldsGood, int colorCigarettes,
			int colorExerciseAverage, int colorExerciseBelow,
			int colorExerciseGood, LoginProfile loginProfile,
			int[] legendColors, Context context) {
		// Both charts start hidden. Only the chart whose flag a case raises is made visible again
		// after the switch, so a chart from the previous graph type never stays on screen.
		txtGraphType.setText(currentGraphType.resId);
		lineChart.setVisibility(View.GONE);
		barChart.setVisibility(View.GONE);

		// Local objects for line and bar chart
		LineChartView.GraphData lineGraphData = null;
		BarChartView.GraphData barGraphData = null;
		// Index into legendColors for the single-series cases. It is zero on every call, so each
		// of those cases draws its line in legendColors[0].
		int currentColor = 0;

		// The two chart flags decide which chart is filled after the switch. hasFirstDayOfPeriod
		// ends the look-back loops of the measurement cases once a row at or before the period
		// start has been plotted.
		boolean chartTypeLine = false, chartTypeBar = false, hasFirstDayOfPeriod = false;
		// Running extremes used by the cases that scale their axis from the data. Several line
		// cases reset minDouble to Double.MAX_VALUE so that the first row always lowers it.
		int maxInt = 0, minInt = 0;
		double maxDouble = 0, minDouble = 0;

		// Make sure the chart is ready for new stuff.
		lineChart.clearDataSeries();
		lineChart.clearYAxisLabels();
		// Nulling the limits and step count removes whatever an earlier graph type set. No range
		// from the previous chart therefore carries over into this one.
		lineChart.setYAxisMinimum(null);
		lineChart.setYAxisMaximum(null);
		lineChart.setYAxisStepCount(null);
		barChart.clearDataSeries();
		barChart.clearYAxisLabels();
		barChart.clearLegend();
		barChart.setYAxisMinimum(null);
		barChart.setYAxisMaximum(null);
		barChart.setYAxisStepCount(null);

		// Keep a reference to the cursor, in order to close it later.
		Cursor cursor = null;

		// Each case fills either lineGraphData or barGraphData and raises the matching flag. A
		// flag raised without its data object would make the series loop after the switch fail on
		// null.
		switch (currentGraphType) {
		case WaistAndHip:
			// With no rows, minDouble stays at Double.MAX_VALUE and maxDouble at 0. The padding
			// below then gives min = 0 - 5 = -5, which is clamped to 0.
			minDouble = Double.MAX_VALUE;
			
			lineGraphData = new LineChartView.GraphData();
			// One point list per measurement type, keyed by the type id read from column 1.
			Map<Integer, List<GraphPoint>> values = new HashMap<Integer, List<AbstractChartView.GraphPoint>>(); 

			// Waist and hip measurement types
			final int[] waistAndHipIDs = { 1, 2 };

			// Fetch all points from the database.
			cursor = new QueryBuilder(
					TableMeasurements._CONTENT_URI)
					.select("timestamp_day",
							"measurement_type",
							"value")
					.whereUserId(app.getUserId_2())
					.whereColumnValueInSet(
							"measurement_type",
							waistAndHipIDs)
					.whereColumnLessThanEquals(
							"timestamp_day",
							currentTimePeriod.getEndtime().getMillis())
					.orderBy(String.format("%s DESC",
							"timestamp_day"))
					.query(app);
			
			// The query has only an upper time bound and returns rows newest first, so the loop
			// walks backwards through history. A type in this set has already received its point
			// on the start date, and all its older rows are skipped.
			Set<Integer> measurementTypesFetchedBeforeOrFirstDay = new HashSet<Integer>();
			while (cursor.moveToNext()) {
				DateMidnight timestamp = DateTools
						.midnightMillisCopenhagen(cursor.getLong(0));
				int value_id = cursor.getInt(1);
				
				// Skip measurement types that already have a value at or
				// before the first day of the period.
				if(measurementTypesFetchedBeforeOrFirstDay.contains(value_id)) {
					continue;
				}
				
				// If this value is fetched at or before the first day of the
				// period, then force the timestamp to be the first day
				// of the period and mark this measurement type as ignored for
				// further fetches.
				if (!timestamp.isAfter(currentTimePeriod.getStarttime())) {
					measurementTypesFetchedBeforeOrFirstDay.add(value_id);
					// Moving the newest value at or before the start onto the start date makes
					// each line begin at the left edge, even when the last measurement predates
					// the period.
					timestamp = currentTimePeriod.getStarttime();
				}
				
				float value = cursor
						.getFloat(2);
				
				if (!values.containsKey(value_id)) {
					values.put(value_id, new LinkedList<AbstractChartView.GraphPoint>());
				}
				
				// Keeps the maximum at 10 or more whenever a row exists, so small values still get
				// a top of at least 10 before padding.
				maxDouble = Math.max(value, Math.max(maxDouble, 10));
				minDouble = Math.min(value, minDouble);
				
				List<GraphPoint> pointList = values.get(value_id);
				GraphPoint point = new GraphPoint(
						currentTimePeriod.getXCoordinateForTimestamp(timestamp),
						value);
				pointList.add(point);
				
				// If we've reached the first day or earlier, then no need to 
				// continue fetching
				if(measurementTypesFetchedBeforeOrFirstDay.contains(1) && 
						measurementTypesFetchedBeforeOrFirstDay.contains(2)) {
					break;
				}
			}
			
			// Add all the different subgraphs for the Waist and Hip lines
			for(int value_id : values.keySet()) {
				// Only ids 1 and 2 are queried. Any other id would keep this fallback label and
				// legendColors[2], so legendColors needs at least three entries here.
				String label = "Ukendt";
				int color = legendColors[2];
				
				switch (value_id) {
				case 1:
					label = app.getString(R.string.maal_og_status_min_status_talje);
					color = legendColors[1];
					break;
 
				case 2:
					label = app.getString(R.string.maal_og_status_min_status_hofte);
					color = legendColors[0];
					break;
				}
				
				List<GraphPoint> points = values.get(value_id);
				DataSeries lineDataSeries = new DataSeries(color, label, new LinkedList<AbstractChartView.GraphPoint>());
				lineDataSeries.addPoints(points);
				lineGraphData.series.add(lineDataSeries);
			}
			
			// Set min and max on Y axis
			lineChart.setYAxisStepCount(10 + 1);
			// A flat or narrow range is widened to 5 below the maximum, and the result is then
			// clamped at zero. For example, values 80 and 82 give min 77 and max 82, while a
			// single value of 3 gives -2, which becomes 0.
			if (minDouble == maxDouble || maxDouble - minDouble < 5) {
				minDouble = maxDouble - 5;
			}
			if (minDouble <= 0) {
				minDouble = 0;
			}
			
			// The first and last tick values that Scale chooses for min to max + 1 replace the raw
			// extremes, so the axis ends fall on tick marks.
			Scale tickmarkScalerWaistAndHip = new Scale(minDouble, maxDouble + 1, 10, true);
			maxDouble = tickmarkScalerWaistAndHip.getLastTickValue();
			minDouble = tickmarkScalerWaistAndHip.getFirstTickValue();
			lineChart.setYAxisMinimum(minDouble < 0 ? 0 : (float) minDouble);
			// Unlike the BMI and Weight cases, this top is raised 5 above the last tick.
			lineChart.setYAxisMaximum((float) maxDouble + 5);

			chartTypeLine = true;
			break;
		case BMI:
			minDouble = Double.MAX_VALUE;
			lineGraphData = new LineChartView.GraphData();
			List<GraphPoint> pointList = new LinkedList<AbstractChartView.GraphPoint>();

			cursor = new QueryBuilder(
					TableMeasurements._CONTENT_URI)
					.select("timestamp_day",
							"measurement_type",
							"value")
					.whereUserId(app.getUserId_2())
					.whereColumnEquals(
							"measurement_type",
							3)
					.whereColumnLessThanEquals(
							"timestamp_day",
							currentTimePeriod.getEndtime().getMillis())
					.orderBy(String.format("%s DESC",
							"timestamp_day"))
					.query(app);
			
			// The duplicate guard uses the raw stored millisecond timestamp. When two rows share
			// one timestamp, only the first row returned is plotted.
			Set<Long> timestamps = new HashSet<Long>();
			while (cursor.moveToNext()) {
				long timestamp_millis = cursor.getLong(0);
				DateMidnight timestamp = DateTools
						.midnightMillisCopenhagen(timestamp_millis);

				// Same look-back rule as the waist and hip case, but with one flag for the single
				// series. The loop breaks right after that start-date point is added.
				if (!timestamp.isAfter(currentTimePeriod.getStarttime())) {
					hasFirstDayOfPeriod = true;
					timestamp = currentTimePeriod.getStarttime();
				}

				if (timestamps.contains(timestamp_millis))
					continue;
				timestamps.add(timestamp_millis);

				// BMI is derived from the same measurement type 3 rows that the Weight case plots:
				// value × 10000 / height / height. For example, 80 with loginProfile.height 180
				// gives 80 × 10000 / 180 / 180 ≈ 24.7.
				float value = (float) (cursor
						.getDouble(2)
						* 10000
						/ loginProfile.height
						/ loginProfile.height);

				maxDouble = Math.max(value, maxDouble);
				minDouble = Math.min(value, minDouble);

				GraphPoint point = new GraphPoint(
						currentTimePeriod.getXCoordinateForTimestamp(timestamp),
						value);
				pointList.add(point);

				// If we have already found the first day, we don't have to look further
				if (hasFirstDayOfPeriod)
					break;
			}

			DataSeries lineDataSeries = new DataSeries(
					legendColors[currentColor++],
					app.getString(R.string.maal_og_status_min_status_bmi),
					new LinkedList<AbstractChartView.GraphPoint>());
			lineDataSeries.addPoints(pointList);
			lineGraphData.series.add(lineDataSeries);
			lineChart.setYAxisStepCount(10 + 1);
			if (minDouble == maxDouble || maxDouble - minDouble < 5) {
				minDouble = maxDouble - 5;
			}
			if (minDouble <= 0) {
				minDouble = 0;
			}
			
			// Get reasonable tickmarks on the Y-axis from the Scale class of the
			// jsc library (10 steps), and set the maxY and minY accordingly.
			Scale tickmarkScaler = new Scale(minDouble, maxDouble + 1, 10, true);
			maxDouble = tickmarkScaler.getLastTickValue();
			minDouble = tickmarkScaler.getFirstTickValue();
			lineChart.setYAxisMinimum(minDouble < 0 ? 0 : (float) minDouble);
			// Here the top stops at the last tick, with no extra headroom.
			lineChart.setYAxisMaximum((float) maxDouble);
			chartTypeLine = true;
			break;
		case Weight:
			minDouble = Double.MAX_VALUE;
			lineGraphData = new LineChartView.GraphData();
			pointList = new LinkedList<AbstractChartView.GraphPoint>();

			cursor = new QueryBuilder(
					TableMeasurements._CONTENT_URI)
					.select("timestamp_day",
							"value")
					.whereUserId(app.getUserId_2())
					.whereColumnEquals(
							"measurement_type",
							3)
					.whereColumnLessThanEquals(
							"timestamp_day",
							currentTimePeriod.getEndtime().getMillis())
					.orderBy(String.format("%s DESC",
							"timestamp_day"))
					.query(app);

			timestamps = new HashSet<Long>();

			while (cursor.moveToNext()) {
				long timestamp_millis = cursor.getLong(0);

				DateMidnight timestamp = DateTools
						.midnightMillisCopenhagen(timestamp_millis);
				if (!timestamp.isAfter(currentTimePeriod.getStarttime())) {
					hasFirstDayOfPeriod = true;
					timestamp = currentTimePeriod.getStarttime();
				}

				if (timestamps.contains(timestamp_millis))
					continue;
				timestamps.add(timestamp_millis);
				// Weight is plotted as stored, with no conversion.
				float value = cursor.getFloat(1);

				maxDouble = Math.max(value, maxDouble);
				minDouble = Math.min(value, minDouble);

				GraphPoint point = new GraphPoint(
						currentTimePeriod.getXCoordinateForTimestamp(timestamp),
						value);
				pointList.add(point);

				if (hasFirstDayOfPeriod)
					break;
			}

			// Hvis datasættet er tomt, så ingen poster blandt data.
			if (pointList.size() == 0) {
				// With no rows, a fixed 60 to 100 frame replaces the untouched extremes. Its
				// spread of 40 passes the padding and clamp unchanged, so Scale receives 60 to
				// 101.
				maxDouble = 100;
				minDouble = 60;
			}

			if (minDouble == maxDouble || maxDouble - minDouble < 5) {
				minDouble = maxDouble - 5;
			}

			if (minDouble <= 0) {
				minDouble = 0;
			}

			Scale tickmarkScalerWeight = new Scale(minDouble, maxDouble + 1, 10, true);
			maxDouble = tickmarkScalerWeight.getLastTickValue();
			minDouble = tickmarkScalerWeight.getFirstTickValue();
			
			lineChart.setYAxisStepCount(10 + 1);
			int centerValue = (int) (maxDouble - (maxDouble - minDouble) / 2.0);
			lineChart.setYAxisMinimum(minDouble < 0 ? 0 : (float) minDouble);
			lineChart.setYAxisMaximum((float) maxDouble);

			lineDataSeries = new DataSeries(legendColors[currentColor++],
					app.getString(R.string.maal_og_status_min_status_vaegt),
					new LinkedList<AbstractChartView.GraphPoint>());
			lineDataSeries.addPoints(pointList);
			lineGraphData.series.add(lineDataSeries);
			chartTypeLine = true;
			break;
		case Sleep:
			// Sleep draws the entries returned by getSleepWellbeingDetails, and their value ids
			// form the IN set of the query.
			LoginProfile.WellbeingDetails[] details = loginProfile.getSleepWellbeingDetails();
			List<GraphPoint> points = new LinkedList<AbstractChartView.GraphPoint>();
			lineGraphData = new LineChartView.GraphData();
			
			Map<Integer, List<GraphPoint>> valuePoints = new HashMap<Integer, List<AbstractChartView.GraphPoint>>();
			
			int[] valueIDs = new int[details.length];
			for(int i=0; i<valueIDs.length; i++) {
				valueIDs[i] = details[i].valueId;
			}
			
			// Fetch all points from the database.			
			cursor = new QueryBuilder(
					TableWellbeings._CONTENT_URI)
					.select("timestamp_day",
							"value_id",
							"value")
					.whereUserId(app.getUserId_2())
					.whereColumnValueInSet("value_id", valueIDs)
					.whereColumnGreaterThanEquals(
							"timestamp_day",
							currentTimePeriod.getStarttime().getMillis())
					.whereColumnLessThanEquals(
							"timestamp_day",
							currentTimePeriod.getEndtime().getMillis())
					.query(app);
			
			// Loop through all points and insert them into their respective 
			// line graphs based on their value id.
			while(cursor.moveToNext()) {
				// These rows are bounded by both the period start and end, so nothing is carried
				// onto the start date. Each line begins at its first answer inside the period.
				DateMidnight timestamp = DateTools
						.midnightMillisCopenhagen(cursor.getLong(0));
				int value_id = cursor.getInt(1);
				
				// The value column is read as an int and widened to float for the point.
				float value = cursor.getInt(2);
				
				if(!valuePoints.containsKey(value_id)) {
					valuePoints.put(value_id, new LinkedList<GraphPoint>());
				}
				
				List<GraphPoint> pointList2 = valuePoints.get(value_id);
				GraphPoint point = new GraphPoint(
						currentTimePeriod.getXCoordinateForTimestamp(timestamp),
						value);
				pointList2.add(point);
			}
			
			// Add the line graphs from the different value IDs to our chart view
			for(int value_id : SLEEP_WELLBEING_VALUE_IDS) {
				List<GraphPoint> points2 = valuePoints.get(value_id);
				if(points2 != null) {
					LoginProfile.WellbeingDetails detail = null;
					for(LoginProfile.WellbeingDetails d : details) {
						if(d.valueId == value_id) {
							detail = d;
							break;
						}
					}
					
					if(detail != null) {
						// Find line color based on value id
						int color = legendColors[0];
						// Ids 25, 26, 27 and 28 map to legendColors 1, 0, 3 and 2, so legendColors
						// needs at least four entries.
						switch(value_id) {
						case 25:
							color = legendColors[1];
							break;
						case 26:
							color = legendColors[0];
							break;
						case 27:
							color = legendColors[3];
						    break;
						case 28:
							color = legendColors[2];
							break;
						}
						
						lineDataSeries = new DataSeries(color, detail.label, new LinkedList<GraphPoint>());
						lineDataSeries.addPoints(points2);
						lineGraphData.series.add(lineDataSeries);
					}
				}
			}
			
			// Find min and max on Y axis
			lineChart.setYAxisStepCount(5 + 1);
			// Answers are drawn on a fixed 0 to 5 axis with six labels, one per whole value,
			// whatever the data holds.
			lineChart.setYAxisMinimum(0f);
			lineChart.setYAxisMaximum(5f);
			
			chartTypeLine = true;
			break;
		case Wellbeing:
			// Same flow as the Sleep case, but with the entries from getWellbeingDetails and the
			// draw order of WELLBEING_VALUE_IDS.
			details = loginProfile.getWellbeingDetails();
			points = new LinkedList<AbstractChartView.GraphPoint>();
			lineGraphData = new LineChartView.GraphData();
			
			valuePoints = new HashMap<Integer, List<AbstractChartView.GraphPoint>>();
			
			valueIDs = new int[details.length];
			for(int i=0; i<valueIDs.length; i++) {
				valueIDs[i] = details[i].valueId;
			}
			
			// Fetch all points from the database.			
			cursor = new QueryBuilder(
					TableWellbeings._CONTENT_URI)
					.select("timestamp_day",
							"value_id",
							"value")
					.whereUserId(app.getUserId_2())
					.whereColumnValueInSet("value_id", valueIDs)
					.whereColumnGreaterThanEquals(
							"timestamp_day",
							currentTimePeriod.getStarttime().getMillis())
					.whereColumnLessThanEquals(
							"timestamp_day",
							currentTimePeriod.getEndtime().getMillis())
					.query(app);
			
			// Loop through all points and insert them into their respective 
			// line graphs based on their value id.
			while(cursor.moveToNext()) {
				DateMidnight timestamp = DateTools
						.midnightMillisCopenhagen(cursor.getLong(0));
				int value_id = cursor.getInt(1);
				
				float value = cursor.getInt(2);
				
				if(!valuePoints.containsKey(value_id)) {
					valuePoints.put(value_id, new LinkedList<GraphPoint>());
				}
				
				List<GraphPoint> pointList2 = valuePoints.get(value_id);
				GraphPoint point = new GraphPoint(
						currentTimePeriod.getXCoordinateForTimestamp(timestamp),
						value);
				pointList2.add(point);
			}
			
			// Add the line graphs from the different value IDs to our chart view
			for(int value_id : WELLBEING_VALUE_IDS) {
				List<GraphPoint> points2 = valuePoints.get(value_id);
				if(points2 != null) {
					LoginProfile.WellbeingDetails detail = null;
					for(LoginProfile.WellbeingDetails d : details) {
						if(d.valueId == value_id) {
							detail = d;
							break;
						}
					}
					
					if(detail != null) {
						// Find line color based on value id
						int color = legendColors[0];
						// Colors by id: 1 gets legendColors[1], 2 gets [0], 3 and 16 get [2], and
						// 5 gets [3].
						switch(value_id) {
						case 1:
						case 21:
							color = legendColors[1];
							break;
						case 2:
						case 22:
							color = legendColors[0];
							break;
						case 3:
						case 16:
						case 24:
							color = legendColors[2];
							break;
						case 5:
						case 23:
						    color = legendColors[3];
						    break;
						}
						
						lineDataSeries = new DataSeries(color, detail.label, new LinkedList<GraphPoint>());
						lineDataSeries.addPoints(points2);
						lineGraphData.series.add(lineDataSeries);
					}
				}
			}
			
			// Find min and max on Y axis
			lineChart.setYAxisStepCount(5 + 1);
			lineChart.setYAxisMinimum(0f);
			lineChart.setYAxisMaximum(5f);
			
			chartTypeLine = true;
			break;
		case Smoking:
			points = new LinkedList<AbstractChartView.GraphPoint>();
			// Starting at 10 keeps the axis at least 0 to 10, even for an empty period or small
			// counts.
			maxInt = 10;
			cursor = new QueryBuilder(
					TableWellbeings._CONTENT_URI)
					.select("timestamp_day",
							"value")
					.whereUserId(app.getUserId_2())
					.whereColumnEquals("value_id",
							11)
					.whereColumnGreaterThanEquals(
							"timestamp_day",
							currentTimePeriod.getStarttime().getMillis())
					.whereColumnLessThanEquals(
							"timestamp_day",
							currentTimePeriod.getEndtime().getMillis())
					.query(app);

			while (cursor.moveToNext()) {
				DateMidnight timestamp = DateTools
						.midnightMillisCopenhagen(cursor.getLong(0));
				// Counts are read as whole numbers from the rows with value_id 11 inside the
				// period.
				float value = cursor.getInt(1);
				GraphPoint point = new GraphPoint(
						currentTimePeriod.getXCoordinateForTimestamp(timestamp),
						value);
				maxInt = (int) Math.max(value, maxInt);
				points.add(point);
			}
			lineDataSeries = new DataSeries(colorCigarettes,
					app.getString(R.string.status_graph_type_cigarettes), points);

			lineGraphData = new LineChartView.GraphData();

			lineChart.setYAxisStepCount(10 + 1);
			lineChart.setYAxisMinimum(0f);
			// The top is the largest count rounded up to a multiple of 10. A maximum of 23 gives
			// ceil(2.3) × 10 = 30, and anything up to 10 gives 10.
			lineChart.setYAxisMaximum((float) Math.ceil(maxInt / 10f) * 10.0f);
			lineGraphData.series.add(lineDataSeries);
			chartTypeLine = true;
			break;

		case Kondital:
			minDouble = Double.MAX_VALUE;
			lineGraphData = new LineChartView.GraphData();
			pointList = new LinkedList<AbstractChartView.GraphPoint>();

			cursor = new QueryBuilder(
					TableMeasurements._CONTENT_URI)
					.select("timestamp_day",
							"value")
					.whereUserId(app.getUserId_2())
					.whereColumnEquals(
							"measurement_type",
							11)
					.whereColumnLessThanEquals(
							"timestamp_day",
							currentTimePeriod.getEndtime().getMillis())
					.orderBy(String.format("%s DESC",
							"timestamp_day"))
					.query(app);

			timestamps = new HashSet<Long>();

			while (cursor.moveToNext()) {
				long timestamp_millis = cursor.getLong(0);
				DateMidnight timestamp = DateTools
						.midnightMillisCopenhagen(timestamp_millis);
				if (!timestamp.isAfter(currentTimePeriod.getStarttime())) {
					hasFirstDayOfPeriod = true;
					timestamp = currentTimePeriod.getStarttime();
				}

				if (timestamps.contains(timestamp_millis))
					continue;
				timestamps.add(timestamp_millis);
				float value = cursor.getFloat(1);

				maxDouble = Math.max(value, maxDouble);
				minDouble = Math.min(value, minDouble);

				GraphPoint point = new GraphPoint(
						currentTimePeriod.getXCoordinateForTimestamp(timestamp),
						value);
				pointList.add(point);

				if (hasFirstDayOfPeriod)
					break;
			}

			// Hvis datasættet er tomt, så ingen poster blandt data.
			if (pointList.size() == 0) {
				// With no rows, the frame 20 to 60 is used. Its spread of 40 selects the ±25
				// branch below, giving 15 to 65 around a centre of 40.
				maxDouble = 60;
				minDouble = 20;
			}

			lineChart.setYAxisStepCount(10 + 1);

			// The axis is centred on the midpoint of the data, truncated to an int. A spread up to
			// 18 gets ±10, a spread up to 45 gets ±25, and anything wider uses a fixed 0 to 200.
			// For values 30 and 45, the spread of 15 gives centre (int) 37.5 = 37, so the axis
			// runs 27 to 47. A single value v gives v ± 10.
			double difference = maxDouble - minDouble;
			centerValue = (int) (maxDouble - difference / 2.0);
			if (difference <= 18) {
				lineChart.setYAxisMinimum(centerValue - 10f);
				lineChart.setYAxisMaximum(centerValue + 10f);
			} else if (difference <= 45) {
				lineChart.setYAxisMinimum(centerValue - 25f);
				lineChart.setYAxisMaximum(centerValue + 25f);
			} else {
				lineChart.setYAxisMinimum(0f);
				lineChart.setYAxisMaximum(200f);
			}

			lineDataSeries = new DataSeries(legendColors[currentColor++],
					app.getString(R.string.maal_og_status_min_status_kondital),
					new LinkedList<AbstractChartView.GraphPoint>());
			lineDataSeries.addPoints(pointList);
			lineGraphData.series.add(lineDataSeries);
			chartTypeLine = true;
			break;

		case FatPercent:
			minDouble = Double.MAX_VALUE;
			lineGraphData = new LineChartView.GraphData();
			pointList = new LinkedList<AbstractChartView.GraphPoint>();

			cursor = new QueryBuilder(
					TableMeasurements._CONTENT_URI)
					.select("timestamp_day",
							"value")
					.whereUserId(app.getUserId_2())
					.whereColumnEquals(
							"measurement_type",
							8)
					.whereColumnLessThanEquals(
							"timestamp_day",
							currentTimePeriod.getEndtime().getMillis())
					.orderBy(String.format("%s DESC",
							"timestamp_day"))
					.query(app);

			timestamps = new HashSet<Long>();

			while (cursor.moveToNext()) {
				long timestamp_millis = cursor.getLong(0);
				DateMidnight timestamp = DateTools
						.midnightMillisCopenhagen(timestamp_millis);
				if (!timestamp.isAfter(currentTimePeriod.getStarttime())) {
					hasFirstDayOfPeriod = true;
					timestamp = currentTimePeriod.getStarttime();
				}

				if (timestamps.contains(timestamp_millis))
					continue;
				timestamps.add(timestamp_millis);
				float value = cursor.getFloat(1);

				maxDouble = Math.max(value, maxDouble);
				minDouble = Math.min(value, minDouble);

				GraphPoint point = new GraphPoint(
						currentTimePeriod.getXCoordinateForTimestamp(timestamp),
						value);
				pointList.add(point);

				if (hasFirstDayOfPeriod)
					break;

			}

			// Hvis datasættet er tomt, så ingen poster blandt data.
			if (pointList.size() == 0) {
				// With no rows, 15 to 35 gives a spread of 20 and a centre of 25. The ±25 branch
				// then shows 0 to 50.
				maxDouble = 35;
				minDouble = 15;
			}

			lineChart.setYAxisStepCount(10 + 1);

			// Same centring rule as the Kondital case.
			difference = maxDouble - minDouble;
			centerValue = (int) (maxDouble - difference / 2.0);
			if (difference <= 18) {
				lineChart.setYAxisMinimum(centerValue - 10f);
				lineChart.setYAxisMaximum(centerValue + 10f);

			} else if (difference <= 45) {
				lineChart.setYAxisMinimum(centerValue - 25f);
				lineChart.setYAxisMaximum(centerValue + 25f);
			} else {
				lineChart.setYAxisMinimum(0f);
				lineChart.setYAxisMaximum(200f);

			}

			lineDataSeries = new DataSeries(legendColors[currentColor++],
					app.getString(R.string.maal_og_status_min_status_fat_percent),
					new LinkedList<AbstractChartView.GraphPoint>());
			lineDataSeries.addPoints(pointList);
			lineGraphData.series.add(lineDataSeries);
			chartTypeLine = true;
			break;

		case systoliskBlodtryk:
		case diastoliskBlodtryk:
		case blodSukker:
		case totalKolesterol:
		case hDLKolesterol:
		case lDLKolesterol:
		case triglycerid:
		case sundhedspoint:
			// These graph types share one query and axis rule. They differ only in the measurement
			// type and legend string chosen by the nested switch.
			lineGraphData = new LineChartView.GraphData();
			pointList = new LinkedList<AbstractChartView.GraphPoint>();

			// Each outer case label has a matching inner case, so -1 is always replaced before the
			// query runs.
			int measurementType = -1;
			int legendRes = -1;

			switch (currentGraphType) {
			case systoliskBlodtryk:
				measurementType = 5;
				legendRes = R.string.maal_og_status_min_status_graph_type_systolisk_blodtryk;
				break;
			case diastoliskBlodtryk:
				measurementType = 6;
				legendRes = R.string.maal_og_status_min_status_graph_type_diastolisk_blodtryk;
				break;
			case blodSukker:
				measurementType = 9;
				legendRes = R.string.maal_og_status_min_status_graph_type_blodSukker;
				break;
			case totalKolesterol:
				measurementType = 12;
				legendRes = R.string.maal_og_status_min_status_graph_type_totalKolesterol;
				break;
			case hDLKolesterol:
				measurementType = 13;
				legendRes = R.string.maal_og_status_min_status_graph_type_hDLKolesterol;
				break;
			case lDLKolesterol:
				measurementType = 14;
				legendRes = R.string.maal_og_status_min_status_graph_type_lDLKolesterol;
				break;
			case triglycerid:
				measurementType = 15;
				legendRes = R.string.maal_og_status_min_status_graph_type_triglycerid;
				break;
			case sundhedspoint:
				measurementType = 16;
				legendRes = R.string.maal_og_status_min_status_graph_type_sundhedspoint;
				break;				
			}

			cursor = new QueryBuilder(
					TableMeasurements._CONTENT_URI)
					.select("timestamp_day",
							"value")
					.whereUserId(app.getUserId_2())
					.whereColumnEquals(
							"measurement_type",
							measurementType)
					.whereColumnLessThanEquals(
							"timestamp_day",
							currentTimePeriod.getEndtime().getMillis())
					.orderBy(String.format("%s DESC",
							"timestamp_day"))
					.query(app);

			timestamps = new HashSet<Long>();

			while (cursor.moveToNext()) {
				long timestamp_millis = cursor.getLong(0);
				DateMidnight timestamp = DateTools
						.midnightMillisCopenhagen(timestamp_millis);
				if (!timestamp.isAfter(currentTimePeriod.getStarttime())) {
					hasFirstDayOfPeriod = true;
					timestamp = currentTimePeriod.getStarttime();
				}

				if (timestamps.contains(timestamp_millis))
					continue;
				timestamps.add(timestamp_millis);
				float value = cursor.getFloat(1);

				maxDouble = Math.max(value, maxDouble);
				minDouble = Math.min(value, minDouble);

				GraphPoint point = new GraphPoint(
						currentTimePeriod.getXCoordinateForTimestamp(timestamp),
						value);
				pointList.add(point);

				if (hasFirstDayOfPeriod)
					break;

			}

			// Hvis datasættet er tomt, så ingen poster blandt data.
			if (pointList.size() == 0) {
				// With no rows, a maximum of 35 selects the 0 to 50 axis below.
				maxDouble = 35;
				minDouble = 15;
			}

			lineChart.setYAxisStepCount(10 + 1);

			centerValue = (int) (maxDouble - (maxDouble - minDouble) / 2.0);
			// Only the maximum picks the range: up to 20 gives 0 to 20, up to 50 gives 0 to 50,
			// and anything higher gives 0 to 200. For example, a maximum of 42 lands on 0 to 50.
			if (maxDouble <= 20) {
				lineChart.setYAxisMinimum(0f);
				lineChart.setYAxisMaximum(20f);

			} else if (maxDouble <= 50) {
				lineChart.setYAxisMinimum(0f);
				lineChart.setYAxisMaximum(50f);
			} else {
				lineChart.setYAxisMinimum(0f);
				lineChart.setYAxisMaximum(200f);
			}

			lineDataSeries = new DataSeries(legendColors[currentColor++],
					app.getString(legendRes),
					new LinkedList<AbstractChartView.GraphPoint>());
			lineDataSeries.addPoints(pointList);
			lineGraphData.series.add(lineDataSeries);
			chartTypeLine = true;
			break;

		case KvikTast:
			// Same flow as the wellbeing cases, but the entries come from getMyDayDetails. Each
			// detail also carries the value range used for the axis further down.
			LoginProfile.MyDayDetails[] myDayDetails = loginProfile.getMyDayDetails();
			lineGraphData = new LineChartView.GraphData();
			
			valuePoints = new HashMap<Integer, List<AbstractChartView.GraphPoint>>();
			
			valueIDs = new int[myDayDetails.length];
			for(int i=0; i<valueIDs.length; i++) {
				valueIDs[i] = myDayDetails[i].valueId;
			}
			
			// Fetch all points from the database.			
			cursor = new QueryBuilder(
					TableWellbeings._CONTENT_URI)
					.select("timestamp_day",
							"value_id",
							"value")
					.whereUserId(app.getUserId_2())
					.whereColumnValueInSet("value_id", valueIDs)
					.whereColumnGreaterThanEquals(
							"timestamp_day",
							currentTimePeriod.getStarttime().getMillis())
					.whereColumnLessThanEquals(
							"timestamp_day",
							currentTimePeriod.getEndtime().getMillis())
					.query(app);
			
			// Loop through all points and insert them into their respective 
			// line graphs based on their value id.
			while(cursor.moveToNext()) {
				DateMidnight timestamp = DateTools
						.midnightMillisCopenhagen(cursor.getLong(0));
				int value_id = cursor.getInt(1);
				
				float value = cursor.getInt(2);
				
				if(!valuePoints.containsKey(value_id)) {
					valuePoints.put(value_id, new LinkedList<GraphPoint>());
				}
				
				List<GraphPoint> pointList2 = valuePoints.get(value_id);
				GraphPoint point = new GraphPoint(
						currentTimePeriod.getXCoordinateForTimestamp(timestamp),
						value);
				pointList2.add(point);
			}
			
			// Add the line graphs from the different value IDs to our chart view
			final int[] valueIDs2 = 
				new int[] {
				7,
				9,
				6,
				8
			};
			// Ids are drawn in the order 7, 9, 6, 8. Each id needs both a matching detail and at
			// least one point.
			for(int value_id : valueIDs2) {
				LoginProfile.MyDayDetails details2 = null;
				for(LoginProfile.MyDayDetails d : myDayDetails) {
					if(d.valueId == value_id) {
						details2 = d;
						break;
					}						
				}
				
				List<GraphPoint> points2 = valuePoints.get(value_id);
				if(details2 != null && points2 != null) {					
					// Find line color based on value id
					int color = legendColors[0];
					// Ids 6, 7, 8 and 9 map to legendColors 1, 0, 2 and 3.
					switch(value_id) {
					case 6:
						color = legendColors[1];
						break;
					case 7:
						color = legendColors[0];
						break;
					case 8:
						color = legendColors[2];
						break;
					case 9:
					    color = legendColors[3];
					    break;
					}
					
					lineDataSeries = new DataSeries(color, details2.label, new LinkedList<GraphPoint>());
					lineDataSeries.addPoints(points2);
					lineGraphData.series.add(lineDataSeries);
				}
			}

			// Find min and max on Y axis
			for(LoginProfile.MyDayDetails d : loginProfile.getMyDayDetails()) {
				minInt = Math.min(minInt, d.valueMin);
				maxInt = Math.max(maxInt, d.valueMax);
			}
			lineChart.setYAxisStepCount(maxInt - minInt + 1);
			lineChart.setYAxisMinimum((float) minInt);
			lineChart.setYAxisMaximum((float) maxInt);
			
			chartTypeLine = true;
			break;
		case DineFelter:
			// Bar data series
			BarChartView.DataSeries barDataSeries = new BarChartView.DataSeries();

			cursor = new QueryBuilder(
					TableFoodEatenDays._CONTENT_URI)
					.select("timestamp_day",
							"daily",
							"dailyLeft")
					.whereUserId(app.getUserId_2())
					.whereColumnGreaterThanEquals(
							"timestamp_day",
							currentTimePeriod.getStarttime().getMillis())
					.whereColumnLessThanEquals(
							"timestamp_day",
							currentTimePeriod.getEndtime().getMillis())
					.query(app);

			while (cursor.moveToNext()) {
				DateMidnight timestamp = DateTools
						.midnightMillisCopenhagen(cursor.getLong(0));
				int goal = cursor.getInt(1);
				double goalCompleted = cursor.getDouble(2);
				// The bar height is daily minus dailyLeft. A day where this difference is smaller
				// than 0.01 in size gets no bar and does not affect the maximum.
				float value = (float) (goal - goalCompleted);
				if (Math.abs(value) < 0.01)

					continue;
				// The maximum is taken before a zero goal is replaced, so the axis follows the
				// actual bar heights.
				maxDouble = Math.max(value, maxDouble);

				// Hvis målet er 0, så brug 30 som mål.
				if (Math.abs(goal) < 0.01)
					goal = 30;

				// The thresholds scale with the goal. For a goal of 30, a bar of 10 is under (≤
				// 12), 20 is middel (≤ 21), 30 is godt (≤ 33) and 35 is over.
				int color = 0;
				if (value <= 0.4 * goal) // Under 40% =Under målet
					color = colorFieldsBelow;
				else if (value <= 0.7 * goal) // Under 70% = Middel
					color = colorFieldsAverage;
				else if (value <= 1.1 * goal) // Under 110% = Godt
					color = colorFieldsGood;
				else
					// Over 110% = Over målet
					color = colorFieldsAbove;

				barDataSeries.addPoint(currentTimePeriod
						.getXCoordinateForTimestamp(timestamp), value, color);
			}
			// Closed here already, so the check after the switch finds it closed and leaves it
			// alone.
			cursor.close();

			barGraphData = new BarChartView.GraphData();
			barGraphData.series.add(barDataSeries);
			barChart.setYAxisMinimum(0f);
			barChart.setYAxisStepCount(10 + 1);
			// getYAxisMax rounds the tallest bar up to a multiple of 10 and never returns less
			// than 10.
			barChart.setYAxisMaximum(getYAxisMax(maxDouble, 10));
			chartTypeBar = true;
			// Legend entries are always added in the order godt, under, over, middel, whichever
			// colors actually occur.
			barChart.addLegendItem(colorFieldsGood, app.getString(R.string.maal_og_status_status_godt));
			barChart.addLegendItem(colorFieldsBelow, app.getString(R.string.maal_og_status_status_under));
			barChart.addLegendItem(colorFieldsAbove, app.getString(R.string.maal_og_status_status_over));
			barChart.addLegendItem(colorFieldsAverage, app.getString(R.string.maal_og_status_status_middel));
			break;
		case BonusPoint:
			cursor = new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI)
					.select("timestamp_day",
							"bonusblocks")
					.whereUserId(app.getUserId_2())
					.whereColumnGreaterThanEquals(
							"timestamp_day",
							currentTimePeriod.getStarttime().getMillis())
					.whereColumnLessThanEquals(
							"timestamp_day",
							currentTimePeriod.getEndtime().getMillis())
					.query(app);

			barDataSeries = new BarChartView.DataSeries();
			while (cursor.moveToNext()) {
				DateMidnight timestamp = DateTools
						.midnightMillisCopenhagen(cursor.getLong(0));
				double blocks = cursor.getDouble(1);
				// Fewer than 5 blocks gives the below color, 5 to under 10 gives average, and 10
				// or more keeps the good color. For example, 3, 7 and 12 blocks get those three
				// colors in turn.
				int color = colorFieldsGood;
				maxDouble = Math.max(blocks, maxDouble);
				if (blocks < 5)
					color = colorFieldsBelow;
				else if (blocks < 10)
					color = colorFieldsAverage;

				barDataSeries.addPoint(currentTimePeriod
						.getXCoordinateForTimestamp(timestamp),
						(float) blocks, color);
			}

			cursor.close();

			barGraphData = new BarChartView.GraphData();
			barGraphData.series.add(barDataSeries);
			barChart.setYAxisMinimum(0f);
			barChart.setYAxisStepCount(10 + 1);
			// The top is the highest daily block count rounded up by getYAxisMax. A maximum of 12
			// gives 20.
			barChart.setYAxisMaximum(getYAxisMax(maxDouble, 10));
			chartTypeBar = true;
			// The object stored under this key is cast to ArrayList, and its elements are cast to
			// Legend during iteration. Anything else stored there throws ClassCastException. One
			// legend item is added per list entry. Without a stored list, the three exercise
			// colors are listed instead.
			if (ApplicationConfiguration.get(GRAPH_YOUR_FIELDS_LEGENDS, null) != null) {
				ArrayList<Legend> legends = (ArrayList<Legend>) ApplicationConfiguration
						.get(GRAPH_YOUR_FIELDS_LEGENDS, null);
				for (Legend legend : legends) {
					barChart.addLegendItem(colorFieldsGood, "Point");
				}

			} else {
				barChart.addLegendItem(colorExerciseAverage,
						app.getString(R.string.maal_og_status_status_middel));
				barChart.addLegendItem(colorExerciseBelow,
						app.getString(R.string.maal_og_status_status_under));
				barChart.addLegendItem(colorExerciseGood,
						app.getString(R.string.maal_og_status_status_godt));
			}
			break;
		}
		// Closes the cursor that the chosen case left open. The two bar cases have closed theirs
		// already.
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		// Stays true if no case raised a chart flag, so an unhandled graph type also ends in the
		// no-data dialog.
		boolean emptyDataSet = true;

		if (chartTypeLine) {
			lineChart.setVisibility(View.VISIBLE);
			lineChart.setGraphData(lineGraphData);
			lineChart.setXAxisMinimum(0);
			// One x unit per day, so a 7-day period spans x from 0 to 6.
			lineChart.setXAxisMaximum(currentTimePeriod.getDays() - 1);
			// One series with at least one point is enough to count as data. A chart whose series
			// are all empty still shows, but it triggers the dialog.
			for(DataSeries series : lineGraphData.series) {
				if(series.points.size()>0) {
					emptyDataSet=false;
					break;
				}
			}
		} else if (chartTypeBar) {
			barChart.setVisibility(View.VISIBLE);
			barChart.setGraphData(barGraphData);
			barChart.setXAxisMinimum(0);
			barChart.setXAxisMaximum(currentTimePeriod.getDays() - 1);
			for(BarChartView.DataSeries series : barGraphData.series) {
				if(series.bars.size()>0) {
					emptyDataSet=false;
					break;
				}
			}
		}

		// The dialog appears on top of the chart that was just made visible, not in its place.
		if (emptyDataSet) {
			MFDialog.showOKDialog(context, R.string.maal_og_status_min_status_no_data_for_period);
		}
	}

	/**
	 * Returns the y Axis max value given the max of the data and the number
	 * that it should be devisible by so its a nice round number
	 */
	private static float getYAxisMax(double max, int devisibleBy) {
		// Truncates max + 1 to an int and counts up to the next multiple of devisibleBy. For
		// example, 23.4 gives 24 and then 30, while exactly 30 gives 31 and then 40. devisibleBy
		// must not be zero, or the modulo throws ArithmeticException.
		int yMax = (int) (max + 1);
		while (yMax % devisibleBy != 0) {
			yMax++;
		}

		// Never return less than the divisor.
		if (yMax < devisibleBy)
			yMax = devisibleBy;

		// A negative maximum such as -15 starts at -14 and counts up to -10, since Java's % keeps
		// the sign. The check above then lifts that result to 10.
		return yMax;
	}

	/**
	 * Returns the y Axis's minimum value given the min of the data and the
	 * number that it should be devisible by so its a nice round number
	 */
	private static float getYAxisMin(double min, int devisibleBy) {
		// Mirror of getYAxisMax: min - 1 is truncated toward zero and then stepped down to a
		// multiple of devisibleBy. For example, 23.4 gives 22 and then 20.
		int yMin = (int) (min - 1);
		while ((yMin % devisibleBy) != 0) {
			yMin--;
		}
		// A negative result becomes 0. For a minimum of -3, the loop runs from -4 down to -10, and
		// 0 is returned.
		return yMin < 0 ? 0 : yMin;
	}

	/**
	 * Draw order and filter for the Wellbeing chart. An id listed here is shown only if
	 * getWellbeingDetails also lists it and the period holds answers for it.
	 */
	public static int[] WELLBEING_VALUE_IDS = new int[] { 
			2,
			3,
			1,
			5,
			16,
	};
	
	/**
	 * Draw order and filter for the Sleep chart, matched against getSleepWellbeingDetails. The
	 * color switch in that case covers exactly these four ids.
	 */
	public static int[] SLEEP_WELLBEING_VALUE_IDS = new int[] { 
			25,
			26,
			27,
			28,
	};
	

	/**
	 * Element type expected in the list stored in ApplicationConfiguration under
	 * GRAPH_YOUR_FIELDS_LEGENDS.
	 */
	public static class Legend {
		int colorRes, stringRes;

		/**
		 * The constructor takes the string resource first and the color second, the reverse of the
		 * field declaration order.
		 */
		public Legend(int stringRes, int color) {
			this.stringRes = stringRes;
			colorRes = color;
		}
	}
}
