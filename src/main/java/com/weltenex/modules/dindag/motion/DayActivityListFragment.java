/*
 * Fragment that shows one day's logged activities through DayActivityListAdapter and lets the user
 * step one day back or forward. The day comes from the fragment arguments in onCreate, or else
 * today. Each step updates mDate, tells the host activity through DateChangeCallbacks and rebuilds
 * the adapter. onResume also rebuilds the adapter while keeping the scroll position, so changes
 * made in other screens appear when the fragment returns. Tapping a row opens either a configured
 * autotracker overview or the edit screen. The edit screen's result code 2 then leads to the add
 * screen. The fragment adds a help menu entry. It also defines ActivityItemAdapter, a
 * CursorAdapter that binds the same row layout straight from a cursor.
 */
package com.weltenex.modules.dindag.motion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.HelpContent;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

public class DayActivityListFragment extends MFFragment implements AdapterView.OnItemClickListener {
    /**
     * Argument key for the day to show, as epoch milliseconds; DateTools turns it into a midnight
     * date.
     */
    public static final String EXTRA_DAY_TIMESTAMP = "day_timestamp";
    private int mLoaderId;

    private DayActivityListAdapter mAdapter;

    // ===========================================================
    // UI
    // ===========================================================
    private RelativeLayout layoutWeekNavigation;
    private ImageView btnPreviousDay;
    private MFTextView txtCurrentDate;
    private ImageView btnNextDay;
    View emptyView;
    ListView listView;

    private ListView activityList;
    private TextView emptyText;

    // ===========================================================
    // State
    // ===========================================================
    private static final int REQUEST_EDIT_ACTIVITY = 1;
    /**
     * Set in onCreate and read by every later step, including onCreateView, setDate, the row taps
     * and the add-screen launch.
     */
    private DateMidnight mDate = null;

    // ===========================================================
    // Listener
    // ===========================================================
    public interface DateChangeCallbacks {
        public void dateChangedInDayList(DateMidnight date);
    }
    private DateChangeCallbacks mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement DateChangeCallbacks, otherwise this cast throws
        // ClassCastException.
        mListener = (DateChangeCallbacks)activity;
    }

    // ===========================================================
    // Fragment methods
    // ===========================================================


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The date is assigned only while null, so a date set before onCreate is kept.
        if (mDate == null)
            mDate = (getArguments() != null && getArguments().containsKey(EXTRA_DAY_TIMESTAMP)? DateTools.midnightMillisCopenhagen(getArguments().getLong(EXTRA_DAY_TIMESTAMP)): DateTools.midnightTodayCopenhagen());

        setHasOptionsMenu(true);
    }

    /**
     * Needs onCreateView to have run, since it uses listView and txtCurrentDate. Each call queries
     * the day again by building a new adapter.
     */
    public void setDate(DateMidnight date) {
        mDate = date;

        mAdapter = new DayActivityListAdapter(app, mDate);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        txtCurrentDate.setText(DateTools.formatDateFullShort(mDate));
    }

    private void setupDateTop() {
        btnNextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDate is advanced before the listener and setDate run, so both see the new day;
                // setDate then assigns the same value again.
                mDate = mDate.plusDays(1);
                mListener.dateChangedInDayList(mDate);
                setDate(mDate);
            }
        });
        btnPreviousDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDate = mDate.minusDays(1);
                mListener.dateChangedInDayList(mDate);
                setDate(mDate);
            }
        });
      
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Restore listview position while updating data
        final Parcelable listState = listView.onSaveInstanceState();
        mAdapter = new DayActivityListAdapter(app, mDate);
        listView.setAdapter(mAdapter);
        listView.onRestoreInstanceState(listState);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        MotionActivity.startingMotionEditOrAddActivity = true;
        DayActivityListAdapter.DayActivity activity = mAdapter.getItem(position);
        if (activity.isAutotrackerCluster){
            // The class comes from ApplicationConfiguration with a null default; when none is
            // configured only a toast is shown and nothing starts.
            Class autoTrackerMainActivity = (Class)ApplicationConfiguration.get("AUTOTRACKER_OVERVIEW_CLASS", null);
            if (autoTrackerMainActivity == null){
                Toast.makeText(app, "app ikke autotracker kompatibel", Toast.LENGTH_SHORT).show();
            }
            else{
                Intent i = new Intent(getActivity(), autoTrackerMainActivity);
                // The autotracker screen gets the whole day under "date", not an entry id, since a
                // merged item stands for several entries.
                i.putExtra("date", this.mDate.getMillis());
                startActivity(i);
            }
        } else {
            Intent i = new Intent(getActivity(), EditActivityItemActivity.class);
            // entryId identifies the database row to edit; it is set for every item the adapter
            // lists.
            i.putExtra("activity_taken_id", activity.entryId);
            startActivityForResult(i, REQUEST_EDIT_ACTIVITY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2: the user wants to add another activity
        if (requestCode == REQUEST_EDIT_ACTIVITY && resultCode == 2) {
            // The add screen starts on the day currently shown.
            Intent i = new Intent(getActivity(), AddActivityActivity.class);
            i.putExtra(AddActivityActivity.EXTRA_DATE, mDate.getMillis());
            startActivity(i);
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    // ===========================================================
    // Options Menu
    // ===========================================================
    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {

        // The help menu entry is added before the base class handles the menu.
        inflater.inflate(R.menu.help, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        boolean retValue;
        android.app.Activity context = getActivity();
        switch (item.getItemId()) {
            case R.id.help:
                // Shows the help text for the chosen-activities view and reports the item as
                // handled.
                app.content.help.ShowHelpText(context, HelpContent.HelpTextType.ChosenActivititesViewController);
                
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    // ===========================================================
    // View methods
    // ===========================================================
    private void findViews(View rootView) {
        layoutWeekNavigation = (RelativeLayout) rootView.findViewById(R.id.layoutWeekNavigation);
        btnPreviousDay = (ImageView) rootView.findViewById(R.id.btnPreviousDay);
        txtCurrentDate = (MFTextView) rootView.findViewById(R.id.txtCurrentDate);
        btnNextDay = (ImageView) rootView.findViewById(R.id.btnNextDay);
        activityList = (ListView) rootView.findViewById(R.id.activityList);
        emptyText = (TextView)rootView.findViewById(R.id.emptyText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_day_activity_list, container, false);
        findViews(rootView);

        // listView and activityList refer to the same ListView; the empty text shows whenever the
        // adapter has no rows.
        listView = activityList;
        listView.setEmptyView(emptyText);
        // mDate is already set here because onCreate runs before onCreateView.
        txtCurrentDate.setText(DateTools.formatDateFullShort(mDate));

        // Listeners can be attached only after findViews has looked up the buttons.
        setupDateTop();
        return rootView;
    }

    // ===========================================================
    // Adapter
    // ===========================================================
    public static class ActivityItemAdapter extends CursorAdapter {
        private final WelteNexApplication mApp;
        private LayoutInflater mInflater;

        /**
         * Filled by swapCursor; bindView reads them, so a cursor must be swapped in before rows
         * are bound.
         */
        private int mColumnIndexActivityId;
        private int mColumnIndexMinutes;

        @Override
        public void bindView(View itemView, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) itemView.getTag();

            String activityName;
            int intensity;
            // Same lookup and fallback as in DayActivityListAdapter: a null article gives the
            // "unknown" name and level 0.
            ExerciseContent.ActivityArticleItem activityArticle = ExerciseContent.ActivityArticleItem
                    .fromId(context, cursor.getInt(mColumnIndexActivityId), mApp.getPartnerId());
            if (activityArticle != null) {
                activityName = activityArticle.name;
            } else {
                activityName = context.getString(R.string.unknown);
            }
            if (activityArticle != null) {
                intensity = activityArticle.level;
            } else {
                intensity = 0;
            }


            // Always uses the minutes format; this adapter has no rep-based or autotracked
            // handling.
            holder.txtName.setText(String.format(context.getString(R.string.d_min_af_s), cursor.getInt(mColumnIndexMinutes), activityName));

            int intensitySrc = R.drawable.activity_energy_list_0;
            switch (intensity) {
                case 0:
                    intensitySrc = R.drawable.activity_energy_list_0;
                    break;
                case 1:
                    intensitySrc = R.drawable.activity_energy_list_1;
                    break;
                case 2:
                    intensitySrc = R.drawable.activity_energy_list_2;
                    break;
            }
            holder.imgIntensity.setImageResource(intensitySrc);
        }

        /**
         * Column indexes are refreshed only for a non-null cursor; swapping in null keeps the old
         * values.
         */
        @Override
        public android.database.Cursor swapCursor(android.database.Cursor cursor) {
            if (cursor != null) {
                mColumnIndexActivityId = cursor.getColumnIndex("activity_id");
                mColumnIndexMinutes = cursor.getColumnIndex("minutes");
            }
            return super.swapCursor(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            final View itemView = mInflater.inflate(R.layout.listitem_din_dag_motion_activity, viewGroup, false);
            // The cast needs the row layout's root to be a RelativeLayout, otherwise a
            // ClassCastException is thrown.
            itemView.setTag(ViewHolder.create(((RelativeLayout) itemView)));
            return itemView;
        }

        private static class ViewHolder {
            public final ImageView imgIntensity;
            public final MFTextView txtName;

            private ViewHolder(ImageView imgIntensity, MFTextView txtName) {
                this.imgIntensity = imgIntensity;
                this.txtName = txtName;
            }

            public static ViewHolder create(RelativeLayout rootView) {
                final ImageView imgIntensity = (ImageView) rootView.findViewById(R.id.imgIntensity);
                final MFTextView txtName = (MFTextView) rootView.findViewById(R.id.txtName);
                return new ViewHolder(imgIntensity, txtName);
            }
        }

        public ActivityItemAdapter(Context context, WelteNexApplication app) {

            // Starts without a cursor and with auto-requery on; rows appear only once swapCursor
            // supplies data.
            super(context, null, true);
            mApp = app;
            mInflater = LayoutInflater.from(context);
        }

    }
}
