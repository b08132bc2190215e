/*
 * Draws a chart of daily diet-and-activity percentages grouped by week, month or year, with a
 * scrolling gallery of time periods to choose from. onCreateView builds an OverviewDataManager
 * that starts at midnight today (Copenhagen time) and acts as the graph's data provider.
 * setupSummaryType highlights the active week/month/year button and then rebuilds the period
 * gallery through setupTimeChooserBar. When a gallery item is selected, that period's start is
 * passed to the data manager's setTime. The shared handler and the first flag decide whether this
 * happens at once or after 300 ms.
 */
package com.weltenex.modules.dindag.kost;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.graphs.OverviewDataManager;
import com.weltenex.graphs.OverviewDietGraphView;
import com.weltenex.graphs.TimePeriodGalleryAdapter;
import com.weltenex.tools.BonusPointCalculator;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

public class DietHistoryFragment extends Fragment {
	
	  /**
	   * Bound to the thread that constructs the fragment; selection updates are queued here so
	   * that a burst of selections can be merged into one.
	   */
	  Handler handler = new Handler();
	  
	  BonusPointCalculator bonusPointCalculator;
	  OverviewDataManager overViewDataManager;
	  DateTime timePointer = new DateTime();
	  Gallery timeChooserGallery;
	  TimePeriodGalleryAdapter timePeriodGalleryAdapter;
	    /**
	     * Stays -1 until the gallery reports a selection; runUpdate reads it only after
	     * onItemSelected has set it.
	     */
	    public int timeSelectedIndex =-1;	

	  private OverviewDietGraphView overviewGraphView;

	  private TextView summaryTypeWeek,summaryTypeMonth,summaryTypeYear;

	  private RelativeLayout timeChooserBox;

	  private LinearLayout summaryTypeBox;

	  private ImageView spinner;
	  


	  
	  
	  /**
	   * Must run before any other method touches these fields; onCreateView calls it first.
	   */
	  private void findViews(View root){
	    summaryTypeBox = (LinearLayout)root.findViewById(R.id.summaryTypeBox);
	    timeChooserBox = (RelativeLayout)root.findViewById(R.id.timeChooserBox);
	    overviewGraphView = (OverviewDietGraphView)root.findViewById(R.id.overviewGraphView);
	    summaryTypeWeek = (TextView)root.findViewById(R.id.summaryTypeWeek);
	    summaryTypeMonth = (TextView)root.findViewById(R.id.summaryTypeMonth);
	    summaryTypeYear = (TextView)root.findViewById(R.id.summaryTypeYear);
	    timeChooserGallery = (Gallery)root.findViewById(R.id.timeChooserGallery);
	    spinner = (ImageView)root.findViewById(R.id.autotracker_spinner);
	  }
	  
	  
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.fragment_diet_graph2, container, false);
	   
	    findViews(v);
	    
	    // Replaces the field's initial value, so the chart starts at today's midnight rather than
	    // the current instant.
	    timePointer = DateTools.midnightTodayCopenhagen().toDateTime();
	    
	    bonusPointCalculator = new BonusPointCalculator((WelteNexApplication)this.getActivity().getApplication());
	    overViewDataManager = new OverviewDataManager(this.getActivity(), timePointer, bonusPointCalculator);
	    overviewGraphView.setOverviewGraphDataProvider(overViewDataManager);
	    
	    overViewDataManager.setLoadView(spinner, overviewGraphView);
	    
	    // The manager's summaryType must be set before setupSummaryType, which reads it to pick
	    // the button to highlight; MONTHS is therefore highlighted on first display.
	    overViewDataManager.setSourceType(OverviewDataManager.SourceType.DIET_AND_ACTIVITY_DAILY_PERCENT, OverviewDataManager.SummaryType.MONTHS);
	    
	    setupSummaryType();
	    
	    return v;
	  }
	  
	  
	  /**
	   * Each button click calls this again: the listeners are reassigned, all three buttons are
	   * reset to the unselected style, the one matching summaryType is given inverted colours, and
	   * the gallery is rebuilt for the new period length.
	   */
	  private void setupSummaryType(){
		  
		  // summary type buttons box functionality
		  
		     summaryTypeWeek.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  // Makes the gallery selection that follows the rebuild update the chart at once
		    	  // instead of after the 300 ms delay.
		    	  first = true;
		    	  overViewDataManager.setSourceType(null,OverviewDataManager.SummaryType.WEEKS);
		        setupSummaryType();
		      }
		    });
		    summaryTypeMonth.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  first = true;
		        overViewDataManager.setSourceType(null,OverviewDataManager.SummaryType.MONTHS);
		        setupSummaryType();
		      }
		    });
		    summaryTypeYear.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	first = true;
		          overViewDataManager.setSourceType(null,OverviewDataManager.SummaryType.YEARS);
		          setupSummaryType();
		        }
		      });

		     summaryTypeWeek.setTextColor(getResources().getColorStateList(R.drawable.textcolor_white_to_dark));
		     summaryTypeMonth.setTextColor(getResources().getColorStateList(R.drawable.textcolor_white_to_dark));
		     summaryTypeYear.setTextColor(getResources().getColorStateList(R.drawable.textcolor_white_to_dark));
		     
		     summaryTypeWeek.setBackgroundResource(R.drawable.clickable_dark_to_white);
		     summaryTypeMonth.setBackgroundResource(R.drawable.clickable_dark_to_white);
		     summaryTypeYear.setBackgroundResource(R.drawable.clickable_dark_to_white);
		     
		    switch (overViewDataManager.summaryType){
		      case WEEKS:
		        summaryTypeWeek.setTextColor(getResources().getColorStateList(R.drawable.textcolor_dark_to_white));
		        summaryTypeWeek.setBackgroundResource(R.drawable.clickable_white_to_dark);
		        break;
		      case MONTHS:
		        summaryTypeMonth.setTextColor(getResources().getColorStateList(R.drawable.textcolor_dark_to_white));
		        summaryTypeMonth.setBackgroundResource(R.drawable.clickable_white_to_dark);
		        break;
		      case YEARS:
		        summaryTypeYear.setTextColor(getResources().getColorStateList(R.drawable.textcolor_dark_to_white));
		        summaryTypeYear.setBackgroundResource(R.drawable.clickable_white_to_dark);
		        break;
		      default:
		        break;
		    }

		    // Update time bar
		    
		    setupTimeChooserBar();

	  }
	  /**
	   * When true, the next gallery selection posts its update immediately; onItemSelected clears
	   * it after that first use.
	   */
	  boolean first = true;
	  
	  private void setupTimeChooserBar(){
		    
		    ContentResolver cr = this.getActivity().getContentResolver();
		    
		    // Day timestamps from all food-eaten rows in ascending order, so the adapter's last
		    // item is the most recent period; the cursor is handed to the adapter.
		    Cursor itemsTimeindicatorCursor = cr.query(TableFoodEaten._CONTENT_URI, new String[] { "_id", "timestamp_day"}, null, null, "timestamp_day ASC");

		    timePeriodGalleryAdapter = new TimePeriodGalleryAdapter(this.getActivity(), itemsTimeindicatorCursor, "timestamp_day", overViewDataManager.summaryType);

		   
		        // The index is read when the runnable runs, not when it is posted, so a delayed
		        // run uses the latest selection.
		        final Runnable runUpdate = new Runnable() {
		          @Override
		          public void run() {
		        	  
		            overViewDataManager.setTime(new DateTime(timePeriodGalleryAdapter.getItem(timeSelectedIndex).timePeriodStart));
		          }
		        };
		    timeChooserGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		       @Override
		      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	  timeSelectedIndex = position;
		        // Cancelling the pending update means that while the user scrolls, only a
		        // selection left in place for 300 ms calls setTime; selections at 0, 100 and 200
		        // ms give one setTime at 500 ms for the third.
		        handler.removeCallbacks(runUpdate);
		        if (first){
		        	handler.post(runUpdate);
			        first = false;
		        } else {
		        	handler.postDelayed(runUpdate,300);
		        }
		      }

		      @Override
		      public void onNothingSelected(AdapterView<?> parent) {
		      }
		      
		    });

		    
		    
		    
		    timeChooserGallery.setAdapter(timePeriodGalleryAdapter);
		    
		    // Starts on the newest period; false skips the selection animation.
		    timeChooserGallery.setSelection(timePeriodGalleryAdapter.getCount()-1, false);
	  }
	

	
}
