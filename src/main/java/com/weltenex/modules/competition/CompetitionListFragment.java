/*
 * Shows the current partner's competitions whose end time is unset or after today's midnight in
 * Copenhagen, ordered by start time, with a spinner to show all of them or only the user's own.
 * Two cursor loaders work together. One collects the ids of competitions where the current user is
 * a team member into mMyCompetitionIds, and when it finishes it restarts the competitions loader
 * so the "only mine" filter sees fresh ids. Picking a spinner entry stores its position and
 * restarts the same loader. Tapping a row resolves the competition by its row id and hands it to
 * the host activity through Callbacks.
 */
package com.weltenex.modules.competition;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.database.tables.TableCompetitionTeamMembers;
import com.weltenex.database.tables.TableCompetitions;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class CompetitionListFragment extends MFFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Ids that tell the two queries apart in onCreateLoader, onLoadFinished and onLoaderReset.
	 */
	private final static int LOADER_COMPETITIONS = 10001, LOADER_COMPETITION_IDS_FOR_CURRENT_USER = 10002;

	public interface Callbacks {
		public void onCompetitionSelected(CompetitionContent.Competition competition);
	}
	
	private Callbacks mListener;
	/**
	 * Spinner position: 0 means all competitions and 1 means only mine, matching the order of the
	 * strings given to mSpinnerAdapter.
	 */
	private int mSelectedCompetitions = 0;
	/**
	 * Stays empty until the member-ids loader delivers its first cursor.
	 */
	private long[] mMyCompetitionIds = new long[] {};
	
	private Spinner spinnerCompetitions;
	private ListView list;
	private CompetitionAdapter mListAdapter;
	private MFTextView listEmpty;

	private ArrayAdapter<String> mSpinnerAdapter;

	/* Activity callbacks */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callbacks, or this cast throws ClassCastException on
		// attach.
		mListener = (Callbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_competition_list, container, false);
		// The views found here are used by onActivityCreated, which the framework calls after
		// onCreateView.
		findViews(rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//Init loader and set adapter. 
		activity.getSupportLoaderManager().initLoader(LOADER_COMPETITIONS, null, this);
		// When this loader finishes, onLoadFinished restarts LOADER_COMPETITIONS, so the list is
		// queried again with the user's ids.
		activity.getSupportLoaderManager().initLoader(LOADER_COMPETITION_IDS_FOR_CURRENT_USER, null, this);
		// The adapter starts with no cursor and gets one when onLoadFinished swaps it in.
		mListAdapter = new CompetitionAdapter(activity, app);
		list.setAdapter(mListAdapter);
		list.setOnItemClickListener(this);
		list.setEmptyView(listEmpty);
		
		// Set spinner adapter
		mSpinnerAdapter = new ArrayAdapter<String>(activity, 
				R.layout.spinneritem_simple, 
				R.id.txt, 
				new String[] {
					activity.getString(R.string.competition_list_filter_all),
					activity.getString(R.string.competition_list_filter_only_mine) 
				});
		mSpinnerAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerCompetitions.setAdapter(mSpinnerAdapter);
		spinnerCompetitions.setOnItemSelectedListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For a CursorAdapter the id is the row's _id value. A null lookup result is ignored and
		// nothing is reported.
		CompetitionContent.Competition competition = app.content.competition.getCompetitionFromId(activity, id);
		if (competition != null) {
			mListener.onCompetitionSelected(competition);
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent == spinnerCompetitions) {
			mSelectedCompetitions = position;
			// restartLoader, unlike initLoader, runs onCreateLoader again, so the query is rebuilt
			// with the new filter position.
			activity.getSupportLoaderManager().restartLoader(LOADER_COMPETITIONS, null, this);
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	

	/* Loaders */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (id == LOADER_COMPETITIONS) {
			// Keeps competitions with no end time and those ending after today's midnight. One
			// that ended earlier today is dropped, while one ending at 23:00 today stays in the
			// list.
			QueryBuilder qb = new QueryBuilder(
						TableCompetitions._CONTENT_URI)
						.wherePartnerId(app.getPartnerId())
						.addSelection(
										String.format("%s IS NULL OR %s > ?", "timestamp_end", "timestamp_end"), 
										DateTools.midnightTodayCopenhagen().getMillis())
						.select(TableCompetitions._ALL_FIELDS)
						.orderBy(String.format("%s ASC", "timestamp_start"));
			
			if (mSelectedCompetitions == 1) {
				// Limits the rows to the competition ids collected by the member-ids loader.
				qb.whereColumnValueInSet("_id", mMyCompetitionIds);
			}
			
			loader = qb.createCursorLoader(activity);
		}
		else if (id == LOADER_COMPETITION_IDS_FOR_CURRENT_USER) {
			// Reads only the competition_id column of the current user's team memberships, so
			// column 0 of the result is that id.
			loader = new QueryBuilder(TableCompetitionTeamMembers._CONTENT_URI)
							.wherePartnerId(app.getPartnerId())
							.select("competition_id")
							.whereColumnEquals("user_id", ((MFActivity) activity).app.getUserId_2())
							.createCursorLoader(activity);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == LOADER_COMPETITIONS) {
			mListAdapter.swapCursor(cursor);
		} 
		else if (loader.getId() == LOADER_COMPETITION_IDS_FOR_CURRENT_USER) {
			// The array is sized to the row count. The cursor is first moved to -1 so the loop
			// starts at the first row even if the cursor was read before.
			mMyCompetitionIds = new long[cursor.getCount()];
			cursor.moveToPosition(-1);
			for (int i = 0; cursor.moveToNext(); i++) {
				mMyCompetitionIds[i] = cursor.getLong(0); // competition_id
			}
			// Runs even when the filter is "all", which then repeats the same competitions query.
			activity.getSupportLoaderManager().restartLoader(LOADER_COMPETITIONS, null, this);
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		if (loader.getId() == LOADER_COMPETITIONS) {
			// Drops the adapter's reference so it does not read a cursor the loader is releasing.
			mListAdapter.swapCursor(null);
		} 
	}
	

	private void findViews(View rootView) {
		spinnerCompetitions = (Spinner) rootView.findViewById(R.id.spinnerCompetitions);
		list = (ListView) rootView.findViewById(R.id.list);
		listEmpty = (MFTextView) rootView.findViewById(R.id.listEmpty);
	}

	
	public static class CompetitionAdapter extends CursorAdapter  {
		
		private final LayoutInflater inflater; 
		private final WelteNexApplication mApp;
		
		public CompetitionAdapter(Context context, WelteNexApplication app) {
			super(context, null, true);
			inflater = LayoutInflater.from(context);
			mApp = app;
		}
		
		/**
		 * Caches each row's child views so bindView does not search the layout on every bind.
		 * newView creates one per inflated row and stores it as the view's tag.
		 */
		static class ViewHolder {		
			public final RelativeLayout rootView;
			public final ProgressBar progress;
			public final ImageView imgIcon;
			public final MFTextView txtStartDate;
			public final MFTextView txtEndDate;
			public final MFTextView txtTitle;
			
			private ViewHolder(
					RelativeLayout rootView, ProgressBar progress,
					ImageView imgIcon,
					MFTextView txtStartDate, MFTextView txtEndDate,
					MFTextView txtTitle) {
				super();
				this.rootView = rootView;
				this.progress = progress;
				this.imgIcon = imgIcon;
				this.txtStartDate = txtStartDate;
				this.txtEndDate = txtEndDate;
				this.txtTitle = txtTitle;
			}	
			
			public static ViewHolder create(RelativeLayout rootView) {
				ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
				ImageView imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
				MFTextView txtStartDate = (MFTextView) rootView.findViewById(R.id.txtStartDate);
				MFTextView txtEndDate = (MFTextView) rootView.findViewById(R.id.txtEndDate);
				MFTextView txtTitle = (MFTextView) rootView.findViewById(R.id.txtTitle);
				
				ViewHolder ret = new ViewHolder(
						rootView,
						progress, imgIcon,
						txtStartDate, txtEndDate,
						txtTitle);
				return ret;
			}
		}
		
		@Override
		public void bindView(final View view, Context context, Cursor cursor) {
			// The tag was set in newView. Recycled rows keep their holder.
			final ViewHolder vh = (ViewHolder) view.getTag();
			CompetitionContent.Competition c = CompetitionContent.Competition.fromCursor(cursor);
			DateTime now = DateTools.nowCopenhagen();
			DateTime start = DateTools.millisCopenhagen(c.timestampStart);
			
			// Alternating stripes: even positions get black at alpha 0x0a (10 of 255, about 4%),
			// and odd positions are transparent.
			vh.rootView.setBackgroundColor((cursor.getPosition()) % 2 == 0 ? 0x0a000000 : 0x00000000);
			Long myTeamId = c.getMyTeamId(mApp);
			// Hidden first because a recycled row may still show the end date from its last
			// binding. Only running competitions with an end time make it visible again.
			vh.txtEndDate.setVisibility(View.GONE);
			// Three states, checked in order: not yet started (shows the start date), running
			// (shows days left), and closed.
			if (!c.started) {
				String dateString = start.toString("dd-MM-yyyy");
				String text;
				if (myTeamId != null) {
					text = context.getString(R.string.competition_list_status_open_member_format, dateString);
				}
				else {
					text = context.getString(R.string.competition_list_status_open_not_member_format, dateString);
				}				
				vh.txtStartDate.setText(text);
				
			} else if (!c.closed) {
				if (myTeamId != null) {
					vh.txtStartDate.setText(R.string.competition_list_status_running_member);
				}
				else {
					vh.txtStartDate.setText(R.string.competition_list_status_running_not_member);
				}
				if (c.timestampEnd != null) {
					DateTime end = DateTools.millisCopenhagen(c.timestampEnd);
					// daysBetween counts whole days elapsed, and +1 counts the end day as well.
					// For example, from 10:00 on one day to 09:00 two days later is 47 hours,
					// which is 1 whole day, so 2 is shown.
					int daysLeft = Days.daysBetween(now, end).getDays()+1;
					vh.txtEndDate.setVisibility(View.VISIBLE);
					// The plural form of the unit word is chosen from daysLeft, so 1 and 2 can get
					// different words.
					vh.txtEndDate.setText(
							String.format(
									"%d %s", 
									daysLeft, 
									mContext.getResources().getQuantityString(R.plurals.time_unit_days, daysLeft)));
				}
			} else {
				vh.txtStartDate.setText(R.string.competition_list_status_closed);
			}
			vh.txtTitle.setText(c.title);
			
			// A null or empty URL shows the default icon without starting a load.
			if (TextUtils.isEmpty(c.imageUrl)) {
				vh.imgIcon.setImageResource(R.drawable.list_icon_default);
			} else {
				// While loading, the progress bar replaces the icon. Completion shows the loaded
				// image, and failure shows the default icon instead.
				ImageLoader.getInstance().displayImage(
					c.imageUrl, 
					vh.imgIcon, 
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							vh.progress.setVisibility(View.VISIBLE);
							vh.imgIcon.setVisibility(View.GONE);
						}
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							vh.progress.setVisibility(View.GONE);
							vh.imgIcon.setVisibility(View.VISIBLE);	
							vh.imgIcon.setImageResource(R.drawable.list_icon_default);
						}
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							vh.progress.setVisibility(View.GONE);
							vh.imgIcon.setVisibility(View.VISIBLE);
						}
					});
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflation happens only for rows with no view to reuse, and bindView then fills both
			// new and recycled rows.
			View view = inflater.inflate(R.layout.listitem_competition, parent, false);
			view.setTag(ViewHolder.create((RelativeLayout) view));
			return view;
		}
	}
}
