/*
 * Shows the current user's team entries in one competition as a list grouped by day under sticky
 * headers, above a summary of personal and team scores. onCreate resolves the competition, the
 * user's team and the competition type from the arguments. onCreateView then builds the adapter,
 * fills the unit-bearing labels, starts a cursor loader on the activity's loader manager and
 * requests the summary. Between onStart and onStop, a content observer re-requests the summary
 * whenever entries change. Tapping a row lets the entry's author or the team captain update or
 * delete it, and the menu's add item opens the edit activity for a new entry.
 */
package com.weltenex.modules.competition;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UsersContent;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.database.tables.TableCompetitionEntries;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.stickyheaders.StickyListHeadersListView;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.selrolor.tools.AndroidTools;
import com.selrolor.tools.DateTools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CompetitionViewMyTeamEntriesFragment extends MFFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, CompetitionContent.GetEntriesSummaryForMeAndMyTeamCallback {



	/**
	 * Argument key holding the competition id as a long; onCreate requires it.
	 */
	public static final String EXTRA_COMPETITION_ID = "competition_id";

	/**
	 * The fragment's identity hash serves as the loader id, so onCreateLoader, onLoadFinished and
	 * onLoaderReset ignore any other loader on the shared activity loader manager.
	 */
	private final int mLoaderId = hashCode();
	private StickyListHeadersListView list;
	private MFTextView listEmpty;
	private CompetitionContent.Competition mCompetition;
	/**
	 * The user's team in this competition; its id filters the list query and the summary, and its
	 * captainId decides who may edit others' entries.
	 */
	private CompetitionContent.CompetitionTeamWithScores mTeam;
	private CompetitionEntryAdapter mAdapter;
	private ContentObserver mContentObserver;
	private RelativeLayout layoutSummary;
	private MFTextView txtLabelYourScoreToday;
	private MFTextView txtYourScoreToday;
	private MFTextView txtLabelTeamScoreToday;
	private MFTextView txtTeamScoreToday;
	private MFTextView txtLabelTeamAvgToday;
	private MFTextView txtTeamAvgToday;
	private MFTextView txtLabelYourScoreTotal;
	private MFTextView txtYourScoreTotal;
	private MFTextView txtLabelTeamScoreTotal;
	private MFTextView txtTeamScoreTotal;
	private MFTextView txtLabelTeamAvgTotal;
	private MFTextView txtTeamAvgTotal;

	private CompetitionContent.CompetitionType mCompetitionType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check for required args
		// -----------------------------------------------------------------------------------------
		if (!getArguments().containsKey(EXTRA_COMPETITION_ID)) {
			app.logError("CompetitionViewMyTeamEntriesFragment.args has no key named %s", EXTRA_COMPETITION_ID);
			return;
		}

		// A missing id would read as -1, but the key check above has already ensured it is
		// present.
		long competitionId = getArguments().getLong(EXTRA_COMPETITION_ID, -1);
		mCompetition = app.content.competition.getCompetitionFromId(activity, competitionId);
		if (mCompetition == null) {
			app.logError("CompetitionViewMyTeamEntriesFragment: No competition with id %d", competitionId);
			return;
		}

		mTeam = mCompetition.getMyTeam(app);
		if (mTeam == null) {
			app.logError("CompetitionViewMyTeamEntriesFragment: Not member of any team in competition %d", competitionId);
            return;
		}

		mCompetitionType = mCompetition.getType(app);

		setHasOptionsMenu(true);

		createContentObserver();
	}

	/**
	 * The observer's Handler is created on the calling thread, so onChange, and with it
	 * refreshSummary, runs there.
	 */
	private void createContentObserver() {
		mContentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				refreshSummary();
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mContentObserver != null) {
			// notifyForDescendants is true, so a change to any URI below the entries content URI
			// also refreshes the summary, not only the base URI itself.
			activity.getContentResolver().registerContentObserver(TableCompetitionEntries._CONTENT_URI, true, mContentObserver);
		}
	}

	@Override
	public void onDestroy() {
		// The loader was registered on the activity's loader manager rather than the fragment's,
		// so it has to be destroyed here; otherwise it would keep delivering cursors to this
		// destroyed fragment.
		activity.getSupportLoaderManager().destroyLoader(mLoaderId);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Any exception from unregistering is ignored, so stopping never fails here.
			activity.getContentResolver().unregisterContentObserver(mContentObserver);
		}
		catch (Exception ex) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_competition_view_my_team_entries, container, false);


		// The view fields must be assigned before the adapter and labels below use them.
		findViews(rootView);

		try {


			mAdapter = new CompetitionEntryAdapter(getActivity(), app, mCompetitionType, mTeam);
			list.setAdapter(mAdapter);
			list.setOnItemClickListener(this);
			// Empty view.
			list.setEmptyView(listEmpty);

			// Each score label is a format string that takes the competition type's value unit as
			// its argument.
			txtLabelYourScoreToday.setText(getString(R.string.competition_view_my_team_entries_your_score_today_format, mCompetitionType.valueUnit));
			txtLabelTeamScoreToday.setText(getString(R.string.competition_view_my_team_entries_team_score_today_format, mCompetitionType.valueUnit));
			txtLabelYourScoreTotal.setText(getString(R.string.competition_view_my_team_entries_your_score_total_format, mCompetitionType.valueUnit));
			txtLabelTeamScoreTotal.setText(getString(R.string.competition_view_my_team_entries_team_score_total_format, mCompetitionType.valueUnit));


			// Init the loader for the team's entries.
			activity.getSupportLoaderManager().initLoader(mLoaderId, null, this);


			// Requests the summary once at start; after that, the content observer requests it
			// again whenever entries change.
			refreshSummary();
		}
		catch (Exception ex) {
		}

		return rootView;
	}

	/**
	 * The result arrives asynchronously through onEntriesSummaryRetrieved, which this fragment
	 * implements.
	 */
	private void refreshSummary() {
		app.content.competition.getEntriesSummaryForMeAndMyTeam(activity, mTeam.id, this);
	}

	/**
	 * Each value is rounded to a whole number with locale grouping, so with a comma-grouping
	 * locale 12345.6 shows as "12,346".
	 */
	@Override public void onEntriesSummaryRetrieved(double meToday, double myTeamToday, double myTeamAvgToday, double meTotal, double myTeamTotal) {
		txtYourScoreToday.setText(String.format("%,.0f", meToday));
		txtTeamScoreToday.setText(String.format("%,.0f", myTeamToday));
		txtYourScoreTotal.setText(String.format("%,.0f", meTotal));
		txtTeamScoreTotal.setText(String.format("%,.0f", myTeamTotal));
		txtTeamAvgToday.setText(String.format("%,.0f", myTeamAvgToday));
		txtTeamAvgTotal.setText(String.format("%,.0f", mTeam.averageScore));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Builds a fresh entry object from the cursor row at this position.
		final CompetitionContent.CompetitionEntry ce = mAdapter.getItem(position);

		// Editing is allowed when the tapped entry belongs to the current user, or when the
		// current user is the team captain and the entry belongs to anyone on the team; everyone
		// else gets a toast instead.
		if (ce.userId == app.getUserId_2() || mTeam.captainId == app.getUserId_2()) {
			// OK to edit.
			final int[] choices = {
					R.string.competition_view_my_team_entries_dialog_update_option,
					R.string.competition_view_my_team_entries_dialog_remove_option
			};
			String[] choiceStrings = new String[choices.length];
			for (int i = 0; i < choices.length; i++) {
				choiceStrings[i] = getString(choices[i]);
			}

			MFDialog.showSingleChoiceDialog(activity, R.string.competition_view_my_team_entries_dialog_title, choiceStrings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int choice = choices[which];
					if (choice == R.string.competition_view_my_team_entries_dialog_update_option) {
						startEditEntryActivity(ce.id);
					}
					else if (choice == R.string.competition_view_my_team_entries_dialog_remove_option) {
						askToConfirmEntryDeletion(ce);
					}
				}
			});
		}
		else {
			Toast.makeText(getActivity(), "Kun holdkaptajnen kan redigere eller slette andre medlemmers indtastninger", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletion only runs after the user picks yes; on success it shows a confirmation toast, and
	 * on failure it reports the webservice error to the user.
	 */
	private void askToConfirmEntryDeletion(final CompetitionContent.CompetitionEntry ce) {
		MFDialog.showYesNoDialog(activity,
				R.string.competition_view_my_team_entries_remove_dialog_title,
				R.string.competition_view_my_team_entries_remove_dialog_content,
				R.string.competition_view_my_team_entries_remove_dialog_button_yes, new Runnable() {
					@Override
					public void run() {
						app.content.competition.deleteCompetitionEntry(activity, ce, new CompetitionContent.CompetitionEntryOperationCallback() {
							@Override
							public void onError(WebserviceCallError error) {
								app.informUserOfError(activity, error);
							}

							@Override
							public void onCompetitionEntryCompleted() {
								Toast.makeText(activity, R.string.competition_view_my_team_entries_remove_confirmation, Toast.LENGTH_SHORT).show();
							}
						});
					}
				},
				R.string.competition_view_my_team_entries_remove_dialog_button_no, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The add item is always shown as an action and opens the edit activity with no entry id.
		menu.add(0, R.id.add, 0, R.string.tilfoej)
				.setIcon(AndroidTools.resolveAttribute(getActivity(), R.attr.actionBarIconAdd))
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		boolean ret = false;

		int itemId = item.getItemId();
		if (itemId == R.id.add) {
			ret = true;
			startEditEntryActivity(null);
		}
		else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * A null editEntryId leaves out the edit_entry_id extra, which is how adding a new entry
	 * differs from updating an existing one.
	 */
	private void startEditEntryActivity(Long editEntryId) {
		Intent intent = new Intent(activity, CompetitionEditEntryActivity.class);
		intent.putExtra("competition_id", mCompetition.id);
		if (editEntryId != null) {
			intent.putExtra("edit_entry_id", editEntryId);
		}
		startActivity(intent);
	}

	// Cursor loading.

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The query keeps only rows for the current partner and this team, newest first. Because
		// the rows are sorted by time, entries from one day sit next to each other, which the
		// per-day sticky headers rely on.
		return (id == mLoaderId)
				? new QueryBuilder(TableCompetitionEntries._CONTENT_URI)
						   .wherePartnerId(app.getPartnerId())
						   .select(TableCompetitionEntries._ALL_FIELDS)
						   .whereColumnEquals("team_id", mTeam.id)
						   .orderBy(String.format("%s DESC", "timestamp_entry"))
						   .createCursorLoader(activity)
				: null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == mLoaderId) {
			// Swapping in the new cursor makes the adapter refresh its column indexes before the
			// rows are rebound.
			mAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == mLoaderId) {
			// Passing null releases the old cursor so the loader can close it.
			mAdapter.swapCursor(null);
		}
	}

	// Adapter class.
	public static class CompetitionEntryAdapter extends CursorAdapter implements StickyListHeadersAdapter {

		private final LayoutInflater mInflater;
		private final CompetitionContent.CompetitionTeamWithScores mTeam;
		/**
		 * Header text pattern, e.g. weekday abbreviation, day, month name and year.
		 */
		SimpleDateFormat headerDate = new SimpleDateFormat("E dd. MMMM. yyyy");
		private final CompetitionContent.CompetitionType mType;
		private final WelteNexApplication mApp;

		/**
		 * Column indexes are cached in swapCursor so bindView does not look them up for every row.
		 */
		private int mColumnIndexValue;
		private int mColumnIndexMemberId;

		public CompetitionEntryAdapter(Context context, WelteNexApplication app, CompetitionContent.CompetitionType competitionType, CompetitionContent.CompetitionTeamWithScores team) {
			// The adapter starts with no cursor; rows appear only once onLoadFinished swaps one
			// in.
			super(context, null, true);

			mApp = app;
			mType = competitionType;
			mInflater = LayoutInflater.from(context);
			mTeam = team;
		}

		@Override
		public CompetitionContent.CompetitionEntry getItem(int position) {
			Cursor c = getCursor(position);
			return CompetitionContent.CompetitionEntry.fromCursor(c);
		}

		/**
		 * The base getItem moves the cursor to the position and returns the cursor itself.
		 */
		private Cursor getCursor(int position) {
			return (Cursor)super.getItem(position);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder vh = (ViewHolder) view.getTag();

			// Even positions get a faint black tint (alpha 0x0A) and odd ones stay transparent, so
			// rows 0, 2 and 4 are shaded.
			vh.rootView.setBackgroundColor((cursor.getPosition() % 2 == 0) ? 0x0A000000 : 0x00000000);
			vh.txtValue.setText(String.format("%,.0f", cursor.getDouble(mColumnIndexValue)));

			final long memberId = cursor.getLong(mColumnIndexMemberId);
			// Because rows are recycled, the pending image load is cancelled and the image and
			// name are cleared before the new lookup, so a row never shows the previous member.
			ImageLoader.getInstance().cancelDisplayTask(vh.imgUser);
			vh.imgUser.setImageResource(0);
			vh.txtUsername.setText("");
			// The member id is stored as a tag so the asynchronous callback can tell whether the
			// row still shows the same member.
			vh.txtUsername.setTag(memberId);
			mApp.content.users.getUserInfo(context, memberId, new UsersContent.GetUserInfoCallback() {

				@Override
				public void noUserInfoReceived(long userId) {
				}

				@Override
				public void userInfoReceived(UsersContent.UserInfo info) {
					// If the row has since been rebound to another member, the late answer is
					// dropped; for example, tag 42 against an answer for 17 returns here.
					if (!Long.valueOf(memberId).equals(vh.txtUsername.getTag())) {
						return;
					}
					ImageLoader.getInstance().displayImage(info.imageUrl, vh.imgUser);
					boolean isTeamCaptain = info.id == mTeam.captainId;
					// The team captain's name gets a suffix marking them as captain.
					vh.txtUsername.setText(info.displayName + (isTeamCaptain ? " (holdkaptajn)" : ""));
				}
			});

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.listitem_competition_entry, parent, false);

			RelativeLayout rootView = (RelativeLayout) view;
			// The ViewHolder is built once per inflated row and reused on every later bind.
			view.setTag(ViewHolder.create(rootView));
			return view;
		}

		@Override
		public long getHeaderId(int position) {
			// Entries from the same Copenhagen calendar day share one midnight timestamp, and so
			// one header id; two entries at 08:00 and 21:00 on the same date fall under a single
			// header.
			return DateTools.midnightMillisCopenhagen(getItem(position).timestampEntry).getMillis();
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			MFTextView txt;


			// A recycled header view is reused only when it is an MFTextView; otherwise a new one
			// is inflated.
			if (convertView == null || !(convertView instanceof MFTextView))
			{
				txt = (MFTextView) mInflater.inflate(R.layout.listitem_competition_entry_header, parent, false);
			}
			else
			{
				txt = (MFTextView) convertView;
			}

			CompetitionContent.CompetitionEntry item = getItem(position);
			txt.setText(headerDate.format(new Date(item.timestampEntry)));

			return txt;
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// A null cursor leaves the old indexes in place, which is harmless because there are
			// then no rows to bind.
			if (newCursor != null) {
				mColumnIndexValue = newCursor.getColumnIndex("value");
				mColumnIndexMemberId = newCursor.getColumnIndex("user_id");
			}
			return super.swapCursor(newCursor);
		}

		/**
		 * Holds a row's child views so bindView avoids calling findViewById on every bind.
		 */
		static class ViewHolder {
			public final RelativeLayout rootView;
			public final MFTextView txtValue;
			public final ImageView imgUser;
			public final MFTextView txtUsername;

			private ViewHolder(RelativeLayout rootView, MFTextView txtValue, ImageView imgUser, MFTextView txtUsername) {
				this.rootView = rootView;
				this.txtValue = txtValue;
				this.imgUser = imgUser;
				this.txtUsername = txtUsername;
			}

			public static  ViewHolder create(RelativeLayout rootView) {
				MFTextView txtValue = (MFTextView) rootView.findViewById(R.id.txtValue);
				ImageView imgUser = (ImageView) rootView.findViewById(R.id.imgUser);
				MFTextView txtUsername = (MFTextView) rootView.findViewById(R.id.txtUsername);

				return new ViewHolder(rootView, txtValue, imgUser, txtUsername);
			}
		}

	}



	/**
	 * Looks up every list and summary view in the inflated layout; onCreateView must call this
	 * before touching any of these fields.
	 */
	private void findViews(View rootView) {
		list = (StickyListHeadersListView) rootView.findViewById(R.id.list);
		listEmpty = (MFTextView) rootView.findViewById(R.id.listEmpty);

		layoutSummary = (RelativeLayout)rootView.findViewById(R.id.layoutSummary);
		txtLabelYourScoreToday = (MFTextView)rootView.findViewById(R.id.txtLabelYourScoreToday);
		txtYourScoreToday = (MFTextView)rootView.findViewById(R.id.txtYourScoreToday);
		txtLabelTeamScoreToday = (MFTextView)rootView.findViewById(R.id.txtLabelTeamScoreToday);
		txtTeamScoreToday = (MFTextView)rootView.findViewById(R.id.txtTeamScoreToday);
		txtLabelTeamAvgToday = (MFTextView)rootView.findViewById(R.id.txtLabelTeamAvgToday);
		txtTeamAvgToday = (MFTextView)rootView.findViewById(R.id.txtTeamAvgToday);

		txtLabelYourScoreTotal = (MFTextView)rootView.findViewById(R.id.txtLabelYourScoreTotal);
		txtYourScoreTotal = (MFTextView)rootView.findViewById(R.id.txtYourScoreTotal);
		txtLabelTeamScoreTotal = (MFTextView)rootView.findViewById(R.id.txtLabelTeamScoreTotal);
		txtTeamScoreTotal = (MFTextView)rootView.findViewById(R.id.txtTeamScoreTotal);
		txtLabelTeamAvgTotal = (MFTextView)rootView.findViewById(R.id.txtLabelTeamAvgTotal);
		txtTeamAvgTotal = (MFTextView)rootView.findViewById(R.id.txtTeamAvgTotal);
	}
}
