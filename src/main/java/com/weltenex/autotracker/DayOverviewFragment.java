/*
 * Shows one day's tracked activities in a list and opens an editor to add an activity when a
 * divider row is tapped or long-pressed. onCreateView finds the list, registers a content observer
 * on the activities-taken table, sets the bonus calculator to the date from
 * DateTools.midnightTodayCopenhagen, and builds the first adapter. Each observed change cancels
 * any pending rebuild and schedules a new one a second later on the shared handler, so a burst of
 * changes gives one rebuild. A rebuild replaces the adapter while carrying over its time pointer
 * and the list's scroll position.
 */
package com.weltenex.autotracker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weltenex.WelteNexApplication;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.day_overview.DayListBuilder;
import com.weltenex.day_overview.DayOverviewAdapter;
import com.weltenex.day_overview.EditTrackedActivityDialog;
import com.weltenex.movementautotracker.R;
import com.weltenex.tools.BonusPointCalculator;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

public class DayOverviewFragment extends Fragment {

	private ListView dayList;
	Context mContext;
	DayOverviewAdapter overviewAdapter;
	ContentResolver resolver;
	public static boolean refreshOnResume = false;
	Handler handler = new Handler();
	Handler updateList = new Handler();
	MyContentObserver contentObserver = new MyContentObserver();
	BonusPointCalculator bonusPointCalculator;
	private static final int GET_ACTIVITY_DAY = 1231;
	String typeSort = "";

	/**
	 * Starts as the current time and is replaced in onCreateView. It only seeds the first adapter,
	 * because later rebuilds take the pointer from the previous adapter.
	 */
	DateTime timePointer = new DateTime();

	private void findViews(View view) {
		dayList = (ListView) view.findViewById(R.id.day_list);
	}

	LayoutInflater inflater;

	private void updateList() {
		// Captured before setAdapter, since installing a new adapter resets the scroll position.
		final Parcelable listState = dayList.onSaveInstanceState();

		// Reuses the old adapter's own pointer so a rebuild stays on the day that adapter was
		// showing instead of falling back to the fragment's field.
		DateTime keepTimePointer = overviewAdapter == null ? timePointer : overviewAdapter.timePointer;
		overviewAdapter = new DayOverviewAdapter(
				getActivity(),
				bonusPointCalculator,
				keepTimePointer);




		dayList.setAdapter(overviewAdapter);

		// Posted rather than run directly, so the restore comes after the list has taken the new
		// adapter.
		handler.post(new Runnable() {
			@Override
			public void run() {
				dayList.onRestoreInstanceState(listState);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		refreshOnResume = false;

		View rootView = inflater.inflate(R.layout.day_activites_overview, container, false);

		mContext = rootView.getContext();
		findViews(rootView);


		bonusPointCalculator = new BonusPointCalculator((WelteNexApplication) getActivity().getApplication());
		resolver = mContext.getContentResolver();
		resolver.registerContentObserver(TableActivitiesTaken._CONTENT_URI, true, contentObserver);
		timePointer = DateTools.midnightTodayCopenhagen().toDateTime();

		bonusPointCalculator.setDate(timePointer);

		dayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (overviewAdapter != null) {
					DayListBuilder.SummaryItem item = overviewAdapter.getItem(position);
					// For a middle or end divider, the new activity starts where the row above
					// ends. For example, if that row's activity ends at 10:30, the editor opens at
					// 10:30; if the row has no activity, it opens at the day pointer. This reads
					// position - 1, so these dividers are expected never to be the first row.
					if (item.isMiddleTimelineDivider || item.isEndTimelineDivider) {
						long now = System.currentTimeMillis();
						DayListBuilder.SummaryItem dItem = overviewAdapter.getItem(position - 1);
						long suggestedBeginTImestamp = dItem.trackedActivity != null ? dItem.trackedActivity.timestampEnd : overviewAdapter.timePointer.getMillis();

						Intent newTrackedActivityIntent = new Intent(mContext, EditTrackedActivityDialog.class);
						newTrackedActivityIntent.putExtra("startTime", suggestedBeginTImestamp);
						startActivityForResult(newTrackedActivityIntent, GET_ACTIVITY_DAY);
					}

					// A start divider always proposes the beginning of the shown day.
					if (item.isStartTimelineDivider) {

						Intent newTrackedActivityIntent = new Intent(mContext, EditTrackedActivityDialog.class);
						newTrackedActivityIntent.putExtra("startTime", overviewAdapter.timePointer.getMillis());

						startActivityForResult(newTrackedActivityIntent, GET_ACTIVITY_DAY);
					}
				}

			}
		});
		// Long press repeats the tap logic. Returning true consumes the press, so no click follows
		// it.
		dayList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (overviewAdapter != null) {
					DayListBuilder.SummaryItem item = overviewAdapter.getItem(position);
					if (item.isMiddleTimelineDivider || item.isEndTimelineDivider) {
						long now = System.currentTimeMillis();

						DayListBuilder.SummaryItem dItem = overviewAdapter.getItem(position - 1);

						long suggestedBeginTImestamp = dItem.trackedActivity != null ? dItem.trackedActivity.timestampEnd : overviewAdapter.timePointer.getMillis();


						Intent newTrackedActivityIntent = new Intent(mContext, EditTrackedActivityDialog.class);
						newTrackedActivityIntent.putExtra("startTime", suggestedBeginTImestamp);

						startActivityForResult(newTrackedActivityIntent, GET_ACTIVITY_DAY);
					}

					if (item.isStartTimelineDivider) {
						Intent newTrackedActivityIntent = new Intent(mContext, EditTrackedActivityDialog.class);
						newTrackedActivityIntent.putExtra("startTime", overviewAdapter.timePointer.getMillis());

						startActivityForResult(newTrackedActivityIntent, GET_ACTIVITY_DAY);
					}
				}
				return true;
			}
		});

		updateList();
		return rootView;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any error from unregistering is swallowed, so destruction goes on regardless.
			resolver.unregisterContentObserver(contentObserver);
		} catch (Exception e) {
		}
	}

	Runnable runUpdate = new Runnable() {
		@Override
		public void run() {
			updateList();
		}
	};

	private class MyContentObserver extends ContentObserver {
		public MyContentObserver() {
			// Passing the handler makes onChange run on that handler's thread, the same one that
			// runs runUpdate.
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Debounce: changes at 0 s, 0.4 s and 0.9 s each cancel the pending run, so one
			// rebuild happens at about 1.9 s.
			handler.removeCallbacks(runUpdate);
			handler.postDelayed(runUpdate, 1000);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Changes made through this observer's own resolver also trigger a rebuild.
			return true;
		}
	}
}
