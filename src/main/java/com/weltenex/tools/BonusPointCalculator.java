/*
 * Converts activity minutes and an intensity level into bonus points ("fields") and energy burned,
 * scaled by an adjusted body weight. The constructor derives that weight from the current login
 * profile, and setDate can later replace it using the stored weight measurement for a given day.
 * One field equals 250 kJ, and kcal values divide kJ by 4.184.
 */
package com.weltenex.tools;

import android.database.Cursor;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.database.tables.TableMeasurements;

import org.joda.time.DateTime;
import org.joda.time.Years;

public class BonusPointCalculator {
	
	/**
	 * Adjusted weight used by getCalories and getBonusPoints; reset by the constructor and by each
	 * successful setDate call.
	 */
	double weightJ = 1.0;
	DateTime birthDay;
	boolean energyUnitUseKJ = false;
	boolean isMale = false;
	long userId;
	public WelteNexApplication app;
	
		public BonusPointCalculator (WelteNexApplication app){
			this.app = app;
			LoginProfile profile = app.profileManager.getCurrentLoginProfile();
			this.birthDay = profile.getBirthday();
			this.isMale = profile.genderMale;
			this.userId = profile.id;
			// Men older than 18 get the first formula, e.g. 80 kg at age 40 gives 79.776 - 0.2304
			// + 0.8911 = 80.4367; age 18 or under uses the raw weight.
			if (profile.genderMale && profile.getAge() > 18){
				this.weightJ = 0.9972 * profile.weight - 0.00576 * profile.getAge() + 0.8911; //adjusted weight, adult men
			} else if (profile.getAge() > 18) {
				this.weightJ = 0.9598 * profile.weight + 0.0242 * profile.getAge() + 4.1592; //adjusted weight, adult women
			} else {
				this.weightJ = profile.weight;
			}
			this.energyUnitUseKJ = profile.energyUnitUseKJ;
		}

		public void setDate (DateTime midnightCopenhagenDate){
			
		  // Newest weight measurement (type 3) taken on or before the given day; the limit clause
		  // keeps only one row.
		  Cursor cursorWeight =
		  app.getContentResolver().query(TableMeasurements._CONTENT_URI,
		  new String[] { "timestamp_day",
		  "measurement_type",
		  "value", "user_id"
		  },
		  "user_id = " + userId + " AND " +
		  "measurement_type = " +
		  3 + " AND "
		  + "timestamp_day <= " +
		  midnightCopenhagenDate.getMillis(), null,
		  "timestamp_day DESC __sql_query_limit__ 1");
				
		  double weight;
		  if (!cursorWeight.moveToFirst()){
			Log.e("", "No weight for that day");
			  // No reading up to that day, so fall back to the earliest reading ever stored; with
			  // none at all the method returns and weightJ keeps its previous value.
			  Cursor cursorWeight2 = app.getContentResolver().query(TableMeasurements._CONTENT_URI, new
			  String[] { "timestamp_day",
			  "measurement_type",
			  "value", "user_id"
			  }, "user_id = " + userId + " AND " +
			  "measurement_type = " +
			  3, null,
			  "timestamp_day ASC __sql_query_limit__ 1");
			  if(cursorWeight2.moveToFirst()){
				  weight = cursorWeight2.getDouble(2);
				  cursorWeight2.close();
			  }else{
				  cursorWeight2.close();
				  Log.e("", "No weight at ALL?");
				  if(!cursorWeight.isClosed())cursorWeight.close();
				  return;
			  }
		  }else{
			  weight = cursorWeight.getDouble(2);
		  }
		  if(!cursorWeight.isClosed())cursorWeight.close();

		  // Age counts whole years up to the given date rather than today.
		  Years ageYears = Years.yearsBetween(birthDay, midnightCopenhagenDate);
			int age = ageYears.getYears();
			if (isMale && age > 18){
				this.weightJ = 0.9972 * weight - 0.00576 * age + 0.8911; //adjusted weight, adult men
			} else if (age > 18) {
				this.weightJ = 0.9598 * weight + 0.0242 * age + 4.1592; //adjusted weight, adult women
			} else {
				this.weightJ = weight;
			}
		}
		
		public String translateFieldsToEnergyburn(double fields){// in kJ or kcal
			double kj = fields * 250.0;
			if(energyUnitUseKJ){
				return String.format("%s kJ", (int) kj);
			}else{
				// Casts truncate, e.g. 2 fields = 500 kJ = 119.5 kcal, shown as 119.
				return String.format("%s kcal", (int) (kj / 4.184f));
			}
		}
	
		public String translateFieldsToRoundedEnergyburn(double fields){// in kJ or kcal
			double kj = fields * 250.0;
			if(energyUnitUseKJ){
				return String.format("%s kJ", (int) kj);
			}else{
				int x = (int) (kj / 4.184f);
				// Values of 10 kcal or more are rounded to the nearest ten, so 119 becomes 120.
				if(x < 10) return String.format("%s kcal", x);
				else return String.format("%s kcal", (int) ((Math.round(x / 10.0)) * 10.0));
			}
		}
	
		public static int translateFieldsToCalories(double fields){// in kcal
			double kj = fields * 250.0;
				return (int)(kj / 4.184f);
		}
	
		public String[] translateFieldsToEnergyburnWithUnit(double fields){// array[value, unit] in kJ or kcal
			double kj = fields * 250.0;
			if(energyUnitUseKJ){
				return new String[] { String.format("%s", (int) kj), "kJ"};
			}else{
				return new String[] { String.format("%s", (int) (kj / 4.184f)), "kcal"};
			}
		}
	
		public double getCalories (double minutes, int intensity){
			float V02 = 189f;
			// Intensities 1 and 2 select higher factors; any other value keeps 189.
			switch (intensity){
			case 1: 	V02 = 290f; break;
			case 2: 	V02 = 400f; break;
			default: break;
			}
			// For example 30 minutes at intensity 0 with weightJ 80 gives 2.4192 points, which is
			// 604.8 kJ or about 144.6 kcal.
			return ((V02 * minutes * weightJ) / 187500) * 250.0 / 4.184;
		}
		
		public double getBonusPoints(double minutes, int intensity){
			float V02 = 189f;
			switch (intensity){
			case 1: 	V02 = 290f; break;
			case 2: 	V02 = 400f; break;
			default: break;
			}
			return ((V02 * minutes * weightJ) / 187500);
		}
}
