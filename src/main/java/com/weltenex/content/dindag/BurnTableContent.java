/*
 * Turns activities with MET values into calorie estimates. getBurnActivities reads every row of
 * the activity-burn table, sorted by label, into BurnActivity objects. Each object then scales a
 * per-minute resting estimate for a profile by its MET value and a duration.
 */
package com.weltenex.content.dindag;

import android.content.Context;
import android.database.Cursor;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableActivityBurn;

public class BurnTableContent {
	/**
	 * Immutable row of the activity-burn table; toString returns only the label, so anything that
	 * shows it through toString displays the label.
	 */
	public static class BurnActivity {
		public final int id;
		public final String label;
		public final double met;
		
		public BurnActivity(int id, String label, double met) {
			this.id = id;
			this.label = label;
			this.met = met;
		}
		
		@Override
		public String toString() {
			return label;
		}
		
		/**
		 * Averages two per-minute resting estimates built from weight in kg, height and age, then
		 * multiplies by MET and minutes. Example: an average of 1.0 kcal per minute with MET 4
		 * over 30 minutes gives 4 × 1.0 × 30 = 120.
		 */
		public double calculateCaloriesUsed(LoginProfile loginProfile, int minutes){
			double weight = loginProfile.weight;			/* kg */
			double heightCm = loginProfile.height;			/* cm */
			// The FAO/WHO formulas below take height in metres, while Harris-Benedict uses
			// centimetres.
			double heightM = heightCm / 100;		/* m */
			
			int years = loginProfile.getAge();
			
			
			double harrisBenedictPerMinute; /* Harris-Benedict BMR, calories-per-minute */
			double faoPerMinute; /* FAO/WHO BMR, calories-per-minute */
			if (loginProfile.genderMale){
				// Dividing by 1440, the minutes in a day, turns each daily figure into a
				// per-minute rate.
				harrisBenedictPerMinute = (66.5+13.75*weight+5.003*heightCm-6.775*years)/1440;
	            // Age bands are tested in ascending order with inclusive upper bounds: 18 falls in
	            // the first band, 30 in the second, 60 in the third, and anything above 60 in the
	            // last.
	            if (years <= 18){
	            	faoPerMinute = (16.6*weight+77*heightM+572)/1440;
	            } else if (years <= 30){
	            	faoPerMinute = (15.4*weight-27*heightM+717)/1440;
	            } else if (years <= 60){
    				faoPerMinute = (11.3*weight+16*heightM+901)/1440;
	            }else{
    				faoPerMinute = (8.8*weight+1128*heightM-1071.0)/1440;
	            }
	            
			}else{
				harrisBenedictPerMinute = (655.1+9.563*weight+1.85*heightCm-4.676*years)/1440;
	            if (years <= 18){
	            	faoPerMinute = (7.4*weight+482*heightM+217)/1440;
	            } else if (years <= 30){
	            	faoPerMinute = (13.3*weight+334*heightM+35)/1440;
	            } else if (years <= 60){
    				faoPerMinute = (8.7*weight-25*heightM+865)/1440;
	            }else{
					faoPerMinute = (9.2*weight+637*heightM-302)/1440;
	            }
	            
			}
	
			/* average of both estimates */
			double caloriesPerMinute = (harrisBenedictPerMinute + faoPerMinute) / 2;
            
			return (met * caloriesPerMinute * minutes);       
		}
	}
	
	/**
	 * The application argument is accepted but not stored.
	 */
	public BurnTableContent(WelteNexApplication app) {
	}
	
	/**
	 * The cursor's row count sizes the array before iterating. Column indexes are looked up once
	 * by name and reused for each row, and the cursor is closed before returning.
	 */
	public BurnActivity[] getBurnActivities(Context c) {
        Cursor cursor = new QueryBuilder(TableActivityBurn._CONTENT_URI)
        .ignoreNoIds()
        .select(TableActivityBurn._ALL_FIELDS)
        .orderBy("label")
        .query(c);
        
        BurnActivity objects[] = new BurnActivity[cursor.getCount()];
        int i = 0;
        
        int idIdx = cursor.getColumnIndex("_id");
        int labelIdx = cursor.getColumnIndex("label");
        int metIdx = cursor.getColumnIndex("met");
        
        while (cursor.moveToNext()) {
        	int id = cursor.getInt(idIdx);
        	String label = cursor.getString(labelIdx);
        	double met = cursor.getDouble(metIdx);
        	
        	objects[i++] = new BurnActivity(id, label, met);
        }
        
        cursor.close();
        
        return objects;
	}	
}
