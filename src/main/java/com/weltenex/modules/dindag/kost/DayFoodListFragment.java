/*
 * Shows the food entries one user logged for a single day, with a summary of the day's five
 * coloured field amounts and buttons to step to the previous or next day. The day is held in mDate
 * as a Copenhagen midnight, taken from the arguments or defaulting to today. Every date change
 * notifies the host activity, re-queries the day totals asynchronously and restarts the list's
 * cursor loader. A content observer on the food-eaten-days table refreshes the totals when that
 * data changes. Tapping a row that has a food item opens the edit screen, and result code 2 from
 * it opens the add-food screen for the same day.
 */
package com.weltenex.modules.dindag.kost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.FoodFieldsView;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;
import com.selrolor.tools.NumberTools;

import java.text.SimpleDateFormat;

import org.joda.time.DateMidnight;

public class DayFoodListFragment extends MFFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{
    /**
     * Argument key holding a millisecond timestamp; onCreate converts it to that day's Copenhagen
     * midnight.
     */
    public final static String EXTRA_DAY_TIMESTAMP = "day_timestamp";
    
    private static final int REQUEST_EDIT_FOOD = 1;
    
    private ListView list;
    private MFTextView listEmpty;
    private ImageView btnNextDay;
    private ImageView btnPreviousDay;
    
    private MFTextView txtCurrentDate;
    
    private FoodAdapter mAdapter;
    /**
     * Set to this instance's hashCode in onCreate, so each fragment gets its own loader id in the
     * activity's shared loader manager. The loader callbacks ignore any other id.
     */
    private int mLoaderId;
    /**
     * Only set in onCreate if still null, so a date assigned before onCreate is kept. Every query
     * filters timestamp_day by mDate.getMillis().
     */
    private DateMidnight mDate = null;
    
    static final SimpleDateFormat dateFormatter = new SimpleDateFormat("E dd. MMM. yyyy", WelteNexApplication.getLocale());
    /**
     * The "#.#" pattern used for the day total shown in txtDayListTotal.
     */
    static DecimalFormatter deciFormatter = new DecimalFormatter("#.#");  
    
    private RelativeLayout layoutDayFields;
    private MFTextView txtLabelTotalFields;
    private MFTextView txtDayListTotal;
    private FoodFieldsView foodFieldsViewDay;
    private RelativeLayout layoutWeekNavigation;
    
    /**
     * The hosting activity, cast in onAttach; it is told of every day change made with the
     * navigation buttons.
     */
    private DateChangeCallbacks mListener;
    
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the fragment.
     */
    private ContentObserver mFoodEatenDaysObserver;

    LoginProfile profile;
    
    public interface DateChangeCallbacks {
        public void dateChangedInDayList(DateMidnight date);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement DateChangeCallbacks, otherwise this cast throws
        // ClassCastException when the fragment is attached.
        mListener = (DateChangeCallbacks) activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mDate == null) {
            if (getArguments() != null && getArguments().containsKey(EXTRA_DAY_TIMESTAMP)) {
                mDate = DateTools.midnightMillisCopenhagen( getArguments().getLong(EXTRA_DAY_TIMESTAMP) );
            } else {
                mDate = DateTools.midnightTodayCopenhagen();
            }
        }

        // The loader is started here, before any view exists. Its results reach the list through
        // mAdapter, which is created just below.
        mLoaderId = hashCode();
        
        profile = app.profileManager.getCurrentLoginProfile();        
        mAdapter = new FoodAdapter(getActivity(), app.getPartnerId());
        
        setHasOptionsMenu(true);
        
        // The Handler is created on the calling thread (the UI thread in onCreate), so onChange
        // and the refresh it triggers run there.
        mFoodEatenDaysObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                refresh();
            }
        };

        // Notifications for descendant URIs are included (true), so a change to any row under the
        // days URI triggers a totals refresh.
        getActivity().getContentResolver().registerContentObserver(TableFoodEatenDays._CONTENT_URI, true, mFoodEatenDaysObserver);
        
        activity.getSupportLoaderManager().initLoader(mLoaderId, null, this);
    }
    
    /**
     * Each button moves mDate by exactly one day, tells the listener first, then calls setDate to
     * reload totals and list. For example, a Monday midnight becomes Tuesday midnight.
     */
    private void setupDateTop()
    {
        // Setup navigation for choosing days
        btnNextDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDate = mDate.plusDays(1);
                mListener.dateChangedInDayList(mDate);
                setDate(mDate);
            };
        });

        btnPreviousDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDate = mDate.minusDays(1);
                mListener.dateChangedInDayList(mDate);
                setDate(mDate);
            };
        });
    }

    /**
     * Public entry point for changing the displayed day. The totals query and loader restart only
     * happen once onCreate has created mAdapter. initializeViews runs in every case and uses the
     * views found in findViews.
     */
    public void setDate(DateMidnight date)
    {
        mDate = date;
        try {
            if ( mAdapter != null )
            {
                updateFieldsView();
                // Restarting rather than initialising the loader makes onCreateLoader run again,
                // which builds a new query with the new mDate.
                activity.getSupportLoaderManager().restartLoader(mLoaderId, null, DayFoodListFragment.this);
            }
        } catch(Exception e) {
            Log.e("", "", e);
        }
        
        initializeViews();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try {
            // Any exception from destroying the loader is swallowed so that the observer below is
            // still unregistered.
            activity.getSupportLoaderManager().destroyLoader(mLoaderId);
        } catch (Exception e) {
            
        }
        
        getActivity().getContentResolver().unregisterContentObserver(mFoodEatenDaysObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_din_dag_kost_day_food_list, container, false);

        findViews(rootView);
        // findViews must run before this, because initializeViews and setupDateTop use the fields
        // it fills.
        initializeViews();
        setupDateTop();

        return rootView;
    }
    
    private void initializeViews()
    {
        list.setAdapter(mAdapter);
        list.setEmptyView(listEmpty);
        list.setOnItemClickListener(this);
        
        updateFieldsView();
        
        txtCurrentDate.setText(DateTools.formatDateFullShort(mDate));
    }
    
    /**
     * Called by the content observer. Only the totals summary is re-queried here; the list is
     * updated by its own cursor loader.
     */
    public void refresh()
    {
        updateFieldsView();
    }
    
    private void updateFieldsView()
    {
        // Selects this user's single day-summary row whose timestamp_day equals the current
        // midnight.
        QueryBuilder qb = new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
        .select(TableFoodEatenDays._ALL_FIELDS)
        .whereUserId(app.getUserId_2())
        .whereColumnEquals("timestamp_day", mDate.getMillis());
        qb.queryAsync(app, new QueryBuilder.AsyncQueryCallback() {
            public void queryCompleted(Cursor c) {
                
                // If no summary row exists for the day, every colour stays 0.0 and the total shows
                // as 0.
                double blue = 0.0, red = 0.0, yellow = 0.0, green = 0.0, purple = 0.0;
                if (c.moveToFirst() )
                {
                    blue = c.getDouble(c.getColumnIndex("fieldBlue"));
                    red = c.getDouble(c.getColumnIndex("fieldRed"));
                    yellow = c.getDouble(c.getColumnIndex("fieldYellow"));
                    green = c.getDouble(c.getColumnIndex("fieldGreen"));
                    purple = c.getDouble(c.getColumnIndex("fieldPurple"));
                }
                c.close();

                // The total is a plain sum of the five colours. For example, blue 1.0, red 0.5,
                // yellow 0.25, green 2.0 and purple 0 give 3.75, which "#.#" formats to one
                // decimal.
                double total = blue+red+yellow+green+purple;
                txtDayListTotal.setText(deciFormatter.format(total));

                // The argument order here (blue, green, red, purple, yellow) differs from the
                // order the columns were read in.
                foodFieldsViewDay.setValues(blue, green, red, purple, yellow, 1);
            }
        });
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Hvis en item i listen ( foodEatenId ) ikke er tildelt et foodId, så er det en manuel tilsat fields-mængde
        // og der skal derfor ikke ske noget, da mængden ikke ændres med DayFoodListFragment
        // Lad muligheden for at ændre fields ligge til Add-knappen
        
        int foodId = mAdapter.getFoodId(position);
        // The row id from the adapter is the food-eaten row id and is passed on as food_eaten_id.
        // Manual field rows (food_id 0) do nothing when tapped.
        if ( foodId != 0 ) // Check on food_id - if == 0, then it must be a free fields-value.
        {
            // Static flag on KostActivity, set before the edit activity starts.
            KostActivity.startingFoodActivity = true;
            Intent i = new Intent(getActivity(), EditFoodItemActivity.class);
            i.putExtra("food_eaten_id", id);
            startActivityForResult(i, REQUEST_EDIT_FOOD);
        }
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result code 2 from the edit screen means the user wants to add food. The add screen is
        // then started from here with the current day's millis as "date".
        if ( requestCode == REQUEST_EDIT_FOOD && resultCode == 2 )
        {
            // Start the AddFood screen (from this screen, and not from the EditFood screen)
            Intent i = new Intent(getActivity(), AddFoodActivity.class);
            i.putExtra("date", mDate.getMillis());
            startActivity(i);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.help, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean consumed = false;
        switch (item.getItemId())
        {
        case R.id.help:
            // Shows the help text for this screen's type. Any other menu item falls through to the
            // superclass.
            app.content.help.ShowHelpText(getActivity(), HelpContent.HelpTextType.ChosenFoodViewController);
            consumed = true;
            break;
        }
        if ( !consumed )
            consumed = super.onOptionsItemSelected(item);
        return consumed;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        try {
            if ( id == mLoaderId ) {
                // Loads the day's food-eaten rows for the current user, leaving out rows whose
                // remote state is 4 and ordering by timestamp_modified. mDate is read at creation
                // time, so a date change needs restartLoader.
                return new QueryBuilder(TableFoodEaten._CONTENT_URI)
                .select(TableFoodEaten._ALL_FIELDS)
                .whereUserId(app.getUserId_2())
                .whereColumnEquals("timestamp_day", mDate.getMillis())
                .whereRemoteStateNotEquals(4)
                .orderBy("timestamp_modified")
                .createCursorLoader(getActivity());
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }
        // Reached for a foreign id or when building the loader throws.
        return null;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        try {
            if ( loader.getId() == mLoaderId ) {
                // swapCursor does not close the old cursor; the loader owns the cursors it
                // delivers.
                mAdapter.swapCursor(data);
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        if ( loader.getId() == mLoaderId ) {
            // Drops the reference to the loader's cursor before the loader closes it.
            mAdapter.swapCursor(null);
        }
    }

    private void findViews(View rootView)
    {
        layoutDayFields = (RelativeLayout) rootView.findViewById(R.id.layoutDayFields);
        txtLabelTotalFields = (MFTextView) rootView.findViewById(R.id.txtLabelTotalFields);
        txtDayListTotal = (MFTextView) rootView.findViewById(R.id.txtDayListTotal);
        foodFieldsViewDay = (FoodFieldsView) rootView.findViewById(R.id.foodFieldsViewDay);
        layoutWeekNavigation = (RelativeLayout) rootView.findViewById(R.id.layoutWeekNavigation);
        btnPreviousDay = (ImageView) rootView.findViewById(R.id.btnPreviousDay);
        txtCurrentDate = (MFTextView) rootView.findViewById(R.id.txtCurrentDate);
        btnNextDay = (ImageView) rootView.findViewById(R.id.btnNextDay);
        list = (ListView) rootView.findViewById(R.id.list);
        listEmpty = (MFTextView) rootView.findViewById(R.id.listEmpty);
    }
    
    /**
     * Holds the row's two text views, found once in newView and stored as the row's tag, so
     * bindView avoids repeated lookups.
     */
    private static class ViewHolder
    {
        public final RelativeLayout rootView;
        public final MFTextView textLabel;
        public final MFTextView calLabel;
        
        public static ViewHolder create(RelativeLayout rootView)
        {
            MFTextView textLabel = (MFTextView) rootView.findViewById(R.id.textLabel);
            MFTextView calLabel = (MFTextView) rootView.findViewById(R.id.calLabel);
            return new ViewHolder(rootView, textLabel, calLabel);
        }
        
        private ViewHolder(RelativeLayout rootView, MFTextView textLabel, MFTextView calLabel)
        {
            this.rootView = rootView;
            this.textLabel = textLabel;
            this.calLabel = calLabel;
        }
    }

    /**
     * Binds food-eaten rows in one of two ways. A row with food_id 0 shows only the summed manual
     * field amounts. Any other row looks up its article for this partner and shows the name,
     * amount, grams and energy.
     */
    public class FoodAdapter extends CursorAdapter
    {
        private DecimalFormatter df = new DecimalFormatter("#.#"); 
        
        private LayoutInflater mInflater;
        private final int mPartnerId;

        public FoodAdapter(Context context, int partnerId)
        {
            // Starts with no cursor; onLoadFinished supplies it through swapCursor. The true flag
            // is the autoRequery argument of this constructor.
            super(context, null, true);
            this.mPartnerId = partnerId;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ViewHolder vh = (ViewHolder) view.getTag();

            int foodId = cursor.getInt(cursor.getColumnIndex("food_id"));
            double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            
            double totalFields = 0.0;            
            
            if ( foodId == 0 )
            {
                // No food item: a manually entered amount of fields
                double blue = cursor.getDouble(cursor.getColumnIndex("blue"));
                double red = cursor.getDouble(cursor.getColumnIndex("red"));
                double yellow = cursor.getDouble(cursor.getColumnIndex("yellow"));
                double green = cursor.getDouble(cursor.getColumnIndex("green"));
                double purple = cursor.getDouble(cursor.getColumnIndex("purple"));
                
                totalFields = (blue+red+yellow+green+purple);
                
                String title = getString(R.string.din_dag_kost_manual_fields_format, df.format(totalFields) );
                vh.textLabel.setText(title);
                vh.calLabel.setText("");
                
                WelteNexApplication.LogDebug("Total: %.1f, b: %.1f, r: %,1f, y: %.1f, g: %.1f, p: %.1f", totalFields, blue, red, yellow, green, purple);
            } else {

                // If the article cannot be found for this food id and partner, the row shows the
                // "unknown" string and the calorie label is not set.
                KostContent.FoodArticleItem articleItem = KostContent.FoodArticleItem.fromId(context, foodId, mPartnerId );
                
                if ( articleItem == null ) {
                    vh.textLabel.setText(R.string.unknown);
                } else {
                    // For example, amount 1.5 renders as "1.5 x name, ingredients".
                    String textLabel = String.format("%s x %s, %s", df.format(amount), articleItem.name, articleItem.ingredients );
                    vh.textLabel.setText( textLabel );
                    
                    String quantity = "";
                    
                    String energyString = "";
                    // kcal is used only when a profile exists and does not prefer kJ; otherwise kJ
                    // is shown. kJ equals total fields × 250 × amount, and kcal is that divided by
                    // 4.184. For example, 2 fields at amount 1.5 give 750 kJ, or 179 kcal after
                    // the int cast truncates 179.25 before rounding.
                    if ( profile != null && profile.energyUnitUseKJ == false ) {
                        energyString = String.format("%d kcal", NumberTools.round((int)(articleItem.getTotalFields() / 4.184 * 250.0 * amount), 1) );
                    } else {
                        energyString = String.format("%d kJ", NumberTools.round((int)(articleItem.getTotalFields() * 250.0 * amount), 1) );
                    }
                    
                    if ( articleItem.grams != null ) {
                        // int times double gives a double, so the text reads like "150.0 gram, "
                        // for 100 grams at amount 1.5. The energy string is always appended after
                        // it.
                        quantity = (articleItem.grams.intValue() * amount) + " gram, ";
                    }
                    
                    quantity += energyString;
                    
                    vh.calLabel.setText(quantity);
                }

            }
        }
        
        public int getFoodId(int position)
        {
            // CursorAdapter.getItem returns the shared cursor moved to the position, so food_id is
            // read from that row.
            Cursor cursor = (Cursor) super.getItem(position);
            return cursor.getInt(cursor.getColumnIndex("food_id"));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = mInflater.inflate(R.layout.listitem_din_dag_kost_food_day, parent, false);
            // The root of the row layout is cast to RelativeLayout for ViewHolder.create, so the
            // layout must have a RelativeLayout root.
            view.setTag(ViewHolder.create((RelativeLayout) view));
            return view;
        }
    }
}
