/*
 * Shows one day's food entries in a list, with a gallery of days built from the eaten-food
 * timestamps above it. Picking a gallery day runs runUpdate through a Handler, which moves the
 * bonus calculator to that day, reloads the day's totals through setCurrentDate and passes the
 * midnight date to the listener. onResume reloads the same totals for the listener's current date
 * and keeps the list's scroll position. The listener should be set before the view is created,
 * because the first gallery selection is looked up from its date, and any failure there is only
 * logged.
 */
package com.weltenex.modules.dindag.kost;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.graphs.OverviewDataManager;
import com.weltenex.graphs.TimePeriodGalleryAdapter;
import com.weltenex.tools.BonusPointCalculator;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class DietOnDaysOverviewFragment extends MFFragment {
    /**
     * Stays -1 until the gallery first reports a selection, and runUpdate reads it, so runUpdate
     * must only be posted from onItemSelected after this has been set.
     */
    public int timeSelectedIndex = -1;
    DietModuleMessageListener moduleMessagerListener;
    /**
     * Only the first selection is applied at once; every later one waits for the 300 ms delay
     * below.
     */
    boolean first = true;
    Handler handler = new Handler();
    /**
     * Turns the selected gallery period start into a Copenhagen midnight and gives that same day
     * to the bonus calculator, the list and the listener.
     */
    final Runnable runUpdate = new Runnable() {
        @Override
        public void run() {
            DateTime time = new DateTime(timePeriodGalleryAdapter.getItem(timeSelectedIndex).timePeriodStart);
            bonusCalculator.setDate(time);
            setCurrentDate(DateTools.midnightMillisCopenhagen(time.getMillis()));
            if(moduleMessagerListener!=null) {
                moduleMessagerListener.changeDate(DateTools.midnightMillisCopenhagen(time.getMillis()));
            }
        }
    };
    TimePeriodGalleryAdapter timePeriodGalleryAdapter;
    BonusPointCalculator bonusCalculator;
    DateMidnight mCurrentDate;
    private RelativeLayout timeChooserBox;
    private Gallery timeChooserGallery;
    private ListView dayOverviewList;
    DietOnDayAdapter dietOnDayAdapter;

    private void findViews(View view){
        timeChooserBox = (RelativeLayout)view.findViewById(R.id.timeChooserBox);
        timeChooserGallery = (Gallery)view.findViewById(R.id.timeChooserGallery);
        dayOverviewList = (ListView)view.findViewById(R.id.day_overview_list);
    }

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diet_days_overview, container, false);
        findViews(rootView);
        bonusCalculator = new BonusPointCalculator(app);

        //time chooser
        Cursor itemsTimeindicatorCursor = getActivity().getContentResolver().query(TableFoodEaten._CONTENT_URI,new String[]{"_id","timestamp_day"}, null, null, "timestamp_day ASC");
        timePeriodGalleryAdapter = new TimePeriodGalleryAdapter(getActivity(),itemsTimeindicatorCursor,"timestamp_day",OverviewDataManager.SummaryType.DAYS);
        timeChooserGallery.setAdapter(timePeriodGalleryAdapter);

        timeChooserGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,long idqq) {
                timeSelectedIndex = position;
                // Removing any pending run before posting again makes rapid scrolling reload only
                // once: selecting items 3, 4 and 5 a hundred milliseconds apart runs only for 5,
                // 300 ms after it was picked.
                handler.removeCallbacks(runUpdate);
                if (first) {
                    handler.post(runUpdate);
                    first=false;
                } else {
                    handler.postDelayed(runUpdate, 300);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Posted so it runs after the gallery has its adapter; it selects the listener's current
        // day, which fires onItemSelected and loads that day's list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int select = timePeriodGalleryAdapter.quickTimePositionLookup.get(TimePeriodGalleryAdapter.getIdentifier(new DateTime(moduleMessagerListener.getCurrentDate().getMillis()),OverviewDataManager.SummaryType.DAYS));
                    timeChooserGallery.setSelection(select);
                } catch (Exception e) {
                    Log.e("","",e);
                }
            }
        });
        return rootView;
    }


    /**
     * The list keeps showing the old adapter until getFieldsForDay calls back; the callback builds
     * a FoodSummary from the totals and wraps it in a new adapter together with the date and the
     * calculator.
     */
    public void setCurrentDate(DateMidnight date) {
        mCurrentDate = date;
        app.content.din_dag.kost.getFieldsForDay(activity, mCurrentDate.getMillis(), new KostContent.GetFieldsForDayCallback() {
            @Override
            public void fieldsForDayRetrieved(int fieldsTotal, double fieldsLeft, double fieldsUsed, double blue, double red, double purple, double yellow, double green, int minimumBlue, int maximumRedPurple) {
                dietOnDayAdapter = new DietOnDayAdapter(activity, mCurrentDate, bonusCalculator,new FoodSummary(fieldsTotal, fieldsLeft, fieldsUsed, blue, red, purple, yellow, green, minimumBlue, maximumRedPurple));
                dayOverviewList.setAdapter(dietOnDayAdapter);

                dayOverviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Rows whose id is not positive do not open the editor; others pass their
                        // id as the food-eaten id.
                        if (id > 0) {
                            Intent intent = new Intent(getActivity(), EditFoodItemActivity.class);
                            intent.putExtra(EditFoodItemActivity.EXTRA_FOOD_EATEN_ID, id);
                            startActivityForResult(intent, REQUEST_EDIT_FOOD);
                        }
                    }
                });
            }


        });
    }

    /**
     * Request code for the editor; EditFoodItemActivity answers under it with RESULT_OK or
     * RESULT_OK_ADD_MORE.
     */
    public int REQUEST_EDIT_FOOD = 22;

    @Override
    public void onResume() {
        super.onResume();
        // Without a listener the previous date is kept; if none was ever set, getMillis throws and
        // the catch below only logs it.
        if(moduleMessagerListener !=null) {
            mCurrentDate = moduleMessagerListener.getCurrentDate();
        }
        try {
            app.content.din_dag.kost.getFieldsForDay(activity, mCurrentDate.getMillis(), new KostContent.GetFieldsForDayCallback() {
                @Override
                public void fieldsForDayRetrieved(int fieldsTotal, double fieldsLeft, double fieldsUsed, double blue, double red, double purple, double yellow, double green, int minimumBlue, int maximumRedPurple) {
                    // Scroll state is saved before the adapter is swapped and restored after, so
                    // returning from the editor keeps the list where it was; the click listener
                    // set in setCurrentDate stays on the list.
                    Parcelable state = dayOverviewList.onSaveInstanceState();
                    dietOnDayAdapter = new DietOnDayAdapter(activity, mCurrentDate, bonusCalculator,new FoodSummary(fieldsTotal, fieldsLeft, fieldsUsed, blue, red, purple, yellow, green, minimumBlue, maximumRedPurple));
                    dayOverviewList.setAdapter(dietOnDayAdapter);
                    dayOverviewList.onRestoreInstanceState(state);
                }
            });
        } catch (Exception e) {
            Log.e("","",e);
        }
    }

    public void setModuleMessageListener(DietModuleMessageListener moduleMessageListener) {
        this.moduleMessagerListener=moduleMessageListener;
    }

    /**
     * Holds the day's totals from getFieldsForDay for DietOnDayAdapter, in the same order as the
     * callback's parameters.
     */
    public static class FoodSummary {
        public FoodSummary(int fieldsTotal, double fieldsLeft, double fieldsUsed, double blue, double red, double purple, double yellow, double green, int minimumBlue, int maximumRedPurple) {
            this.fieldsTotal=fieldsTotal;
            this.fieldsLeft=fieldsLeft;
            this.fieldsUsed=fieldsUsed;
            this.blue=blue;
            this.red=red;
            this.purple=purple;
            this.yellow=yellow;
            this.green=green;
            this.minimumBlue=minimumBlue;
            this.maximumRedPurple=maximumRedPurple;
        }

        int fieldsTotal;
        double fieldsLeft;
        double fieldsUsed;
        double blue;
        double red;
        double purple;
        double yellow;
        double green;
        int minimumBlue;
        int maximumRedPurple;
    }

    /**
     * Implemented by the host, which owns the current date: this fragment reads it on resume and
     * for the first selection, and reports changes and add clicks back.
     */
    public interface DietModuleMessageListener {
        public void addButtonClicked();
        public void changeDate(DateMidnight date);
        DateMidnight getCurrentDate();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item is consumed even when no listener is set, so the super class never sees it.
        if (item.getItemId() == R.id.add) {
            if(moduleMessagerListener !=null) {
                moduleMessagerListener.addButtonClicked();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
