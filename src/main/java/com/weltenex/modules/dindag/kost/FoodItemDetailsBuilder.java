/*
 * Bundles a food summary list with a context, inflater, resolver and day in public fields; only
 * the list is set by the constructor, so the rest stay null until assigned directly.
 */
package com.weltenex.modules.dindag.kost;

import android.content.ContentResolver;
import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;

import org.joda.time.DateMidnight;

public class FoodItemDetailsBuilder {

        public Context context;
        public LayoutInflater inflater;
        public ArrayList<DietOnDayAdapter.FoodSummaryListItem> foodItems;
        public ContentResolver resolver;
        public DateMidnight dateTime;

        public FoodItemDetailsBuilder(ArrayList<DietOnDayAdapter.FoodSummaryListItem> foodItems) {
            super();
            // The caller's list reference is kept, not copied, so later changes to it show here.
            this.foodItems = foodItems;
        }
}
