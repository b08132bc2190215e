/*
 * Stores and reads a user's body and health measurements in the measurements table, keyed by user
 * id, measurement type and a Copenhagen midnight day timestamp. reportMeasurement updates the row
 * for the same user, type and day, and inserts one only when that update matched nothing. The
 * getters run raw SQL through app.content asynchronously and deliver results to a caller-supplied
 * callback when the query completes, never as a return value. Every user-scoped statement takes
 * the id from app.getUserId_2().
 */
package com.weltenex.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.database.tables.TableMeasurements;
import com.selrolor.tools.DateTools;

public class MeasurementsContent {

	/**
	 * Values stored in the measurement_type column. Rows whose type has no constant here are
	 * skipped by getLastEnteredValues.
	 */
	public static final int TYPE_WAIST = 1;
	public static final int TYPE_HIP = 2;
    public static final int TYPE_WEIGHT = 3;
	public static final int TYPE_HEIGHT = 4;
	public static final int TYPE_SYSTOLISK_BLODTRYK = 5;
	public static final int TYPE_DIASTOLISK_BLODTRYK = 6;
	public static final int TYPE_FAT_PERCENT = 8;
	public static final int TYPE_BLODSUKKER = 9;
	public static final int TYPE_KONDITAL = 11;
	public static final int TYPE_TOTAL_KOLESTEROL = 12;
	public static final int TYPE_HDLKolesterol = 13;
	public static final int TYPE_LDLKolesterol = 14;
	public static final int TYPE_TRIGLYCERID = 15;
	public static final int TYPE_SUNDHEDSPOINT = 16;

    /**
     * Supplies the current user id and the app.content manager used for the asynchronous insert
     * and raw queries.
     */
    private final WelteNexApplication app;

    public MeasurementsContent(WelteNexApplication app) {
        this.app = app;
    }

    public interface ReportMeasurementCallback {
        public void measurementReported();
    }

    /**
     * Both paths end in callback.measurementReported(), so the caller is notified whether the
     * value replaced today's entry or created a new one; a null callback is allowed. Reporting
     * weight 80.5 and then 79.9 on the same day updates the first row, leaving 79.9.
     */
    public void reportMeasurement(Context context,
                                  final int measurementType, double value,
                                  final ReportMeasurementCallback callback) {

        final ContentValues values = new ContentValues();

        // All readings from one calendar day in Copenhagen share this midnight value, which is
        // what makes a second report on the same day an update.
        final long timestampDay = DateTools.midnightTodayCopenhagen().getMillis();

        // These columns are written on update and insert alike, so either path leaves remote_id
        // null and remote_state 1.
        values.put("remote_id", (Long) null);
        values.put("value", value);
        values.put("timestamp_added", DateTools.nowCopenhagen().getMillis());
        values.put("remote_state", 1);

        // Update today's entry of this type; insert a new row if none exists
        new QueryBuilder(TableMeasurements._CONTENT_URI)
                .whereUserId(app.getUserId_2())
                .whereColumnEquals("measurement_type", measurementType)
                .whereColumnEquals("timestamp_day", timestampDay)
                .updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
                    @Override
                    public void updateCompleted(int rowsAffected) {
                        if (rowsAffected == 0) {
                        // The key columns are added only now, to the same captured ContentValues,
                        // because the update already selects by them while the insert needs them
                        // to create the row.
                        values.put("user_id", app.getUserId_2());
                        values.put("measurement_type", measurementType);
                        values.put("timestamp_day", timestampDay);
                            app.content.asyncInsert(TableMeasurements._CONTENT_URI, values,
                                    new ContentManager.AsyncInsertCallback() {
                                        @Override
                                        public void insertCompleted() {
                                            if (callback != null) {
                                                callback.measurementReported();
                                            }
                                        }
                                    });
                        } else {
                            if (callback != null) {
                                callback.measurementReported();
                            }
                        }
                    }
                });
    }

	/**
	 * Each argument is null when the user has no row of that type.
	 */
	public interface GetLastEnteredValuesCallback {
		public void lastEnteredValuesRetrieved(Double weight, Double waist,
				Double hip, Double bloodPressureSystolic,
                Double bloodPressureDiastolic, Double fatPercent, Double bloodSugar,
				Double Kondital, Double totalCholesterol,
				Double hDLCholesterol, Double lDLCholesterol,
                Double triglyceride, Double SundhedsPoint);
	}

	public void getLastEnteredValues(Context context,
			final GetLastEnteredValuesCallback callback) {


		// With a null callback no query runs at all.
		if (callback != null) {
			// GROUP BY measurement_type yields one cursor row per type present for the user, so
			// each local below is assigned at most once. The user id is bound as a string
			// argument.
			app.content
					.asyncRawQuery(
							String.format(
									"SELECT %s, %s, MAX(timestamp_day) FROM %s WHERE %s=? GROUP BY %s ORDER BY %s DESC",
									"measurement_type",
									"value",
									"measurements",
									"user_id",
									"measurement_type",
									"timestamp_day"
									),
							new String[] { Long.toString(app.getUserId_2()) },
							new QueryBuilder.AsyncQueryCallback() {
								@Override
								public void queryCompleted(Cursor c) {
									Double weight = null;
									Double waist = null;
									Double hip = null;
									Double yourMeasurement = null;
									Double bloodPressureSystolic = null;
									Double bloodPressureDiastolic = null;
									Double fatPercent = null;
									Double bloodSugar = null;
									Double Kondital = null;
									Double Cholesterol = null;
									Double hDLCholesterol = null;
									Double lDLCholesterol = null;
									Double Triglycerid = null;
									Double SundhedsPoint = null;

									// Columns are read by position, matching the SELECT order: 0
									// is measurement_type and 1 is value. The MAX(timestamp_day)
									// column at index 2 is not read.
									int cIndex_measurementType = 0;
									int cIndex_value = 1;

									while (c.moveToNext()) {


										int measurementType = c
												.getInt(cIndex_measurementType);
										double value = c
												.getDouble(cIndex_value);
										// A type with no case here matches nothing in the switch,
										// and its value is dropped.
										switch (measurementType) {
										case TYPE_WEIGHT:
											weight = value;
											break;
										case TYPE_WAIST:
											waist = value;
											break;
										case TYPE_HIP:
											hip = value;
											break;
										case TYPE_HEIGHT:
											yourMeasurement = Double
													.valueOf(value);
											break;

										case TYPE_SYSTOLISK_BLODTRYK:
											bloodPressureSystolic = value;
											break;
										case TYPE_DIASTOLISK_BLODTRYK:
											bloodPressureDiastolic = value;
											break;
										case TYPE_FAT_PERCENT:
											fatPercent = value;
											break;
										case TYPE_BLODSUKKER:
											bloodSugar = value;
											break;
										case TYPE_KONDITAL:
											Kondital = value;
											break;
										case TYPE_TOTAL_KOLESTEROL:
											Cholesterol = value;
											break;
										case TYPE_HDLKolesterol:
											hDLCholesterol = value;
											break;
										case TYPE_LDLKolesterol:
											lDLCholesterol = value;
											break;
										case TYPE_TRIGLYCERID:
											Triglycerid = value;
											break;
										case TYPE_SUNDHEDSPOINT:
											SundhedsPoint = value;
											break;
										}
									}
									// The callback closes the cursor itself, after reading every
									// row and before passing the values on.
									c.close();

									callback.lastEnteredValuesRetrieved(weight,
											waist, hip,
											bloodPressureSystolic,
											bloodPressureDiastolic, fatPercent,
											bloodSugar, Kondital, Cholesterol,
											hDLCholesterol, lDLCholesterol,
											Triglycerid, SundhedsPoint);
								}
							});
		}
	}

	/**
	 * Receives a single weight value; it is only called when a matching row exists.
	 */
	public interface GetFirstWeightValueCallback {
		public void firstWeightValueRetrieved(Double weight);
	}

	public void getFirstWeightValue(Context context,
			final GetFirstWeightValueCallback callback) {


		if (callback != null) {
			// The bound literal "3" equals TYPE_WEIGHT. Because rows are ordered by timestamp_day
			// ascending, moveToFirst lands on the user's earliest stored weight.
			app.content
					.asyncRawQuery(
							String.format(
									"SELECT %s, %s FROM %s WHERE %s=? AND %s = ?  ORDER BY %s ASC",
									"measurement_type",
									"value",
									"measurements",
									"user_id",
									"measurement_type",
									"timestamp_day"
									),
							new String[] { Long.toString(app.getUserId_2()), "3" },
							new QueryBuilder.AsyncQueryCallback() {
								@Override
								public void queryCompleted(Cursor c) {
									// If the cursor is empty the callback is never invoked, so a
									// caller gets no signal in that case.
									if (c.moveToFirst()) {
										double weight = c.getDouble(1);
										callback.firstWeightValueRetrieved(Double.valueOf(weight));
									}
									c.close();
								}
							});
		}
	}

    /**
     * Works like getFirstWeightValue but considers only weights on or after the day of the
     * profile's timestamp_modified_weight_lost.
     */
    public void getWeightValueFromWeightlossStart(Context context, LoginProfile mMyProfile,
            final GetFirstWeightValueCallback callback) {


        if (callback != null) {
            // Truncating to Copenhagen midnight keeps same-day weights in range. If the profile
            // changed at 15:00, a weight reported at 08:00 that day has timestamp_day equal to
            // that midnight and still satisfies >=.
            long dayTimestampForWeightLostModified = DateTools.midnightMillisCopenhagen(mMyProfile.timestamp_modified_weight_lost).getMillis();
            app.content
                    .asyncRawQuery(
                            String.format(
                                    "SELECT %s, %s FROM %s WHERE %s=? AND %s = ? AND %s >= ?  ORDER BY %s ASC",
                                    "measurement_type",
                                    "value",
                                    "measurements",
                                    "user_id",
                                    "measurement_type",
                                    "timestamp_day",
                                    "timestamp_day"
                                    ),
                            new String[] { Long.toString(app.getUserId_2()), "3", Long.toString(dayTimestampForWeightLostModified) },
                            new QueryBuilder.AsyncQueryCallback() {
                                @Override
                                public void queryCompleted(Cursor c) {
                                	if (c.moveToFirst()) {
                                        double weight = c.getDouble(1);
                                        callback.firstWeightValueRetrieved(Double.valueOf(weight));
                                    }
                                    else {
                                    	// When nothing matches, the method only logs, and the
                                    	// callback is not called.
                                    	Log.i("", "NO WEIGHT DATA FETCHED");
                                	}
                                    
                                    c.close();
                                }
                            });
        }
    }


}
