/*
 * Shows the teams of one competition, chosen by the id in the fragment arguments, as a list that
 * switches to matching teams plus matching members while the user searches. Each search text, and
 * each data change, builds a fresh CompetitionTeamAdapter. The adapter runs asynchronous queries,
 * fills its item list in their callbacks, then calls notifyDataSetChanged, which reloads the
 * competition and the user's own team before redrawing. Team rows offer join or leave buttons
 * until the competition starts, and a tap on a team row goes to the host activity through
 * Callbacks. The options menu offers team creation while the user is on no team and the
 * competition has not started.
 */
package com.weltenex.modules.competition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UsersContent;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.database.tables.TableCompetitionTeamMembers;
import com.weltenex.database.views.ViewCompetitionTeamScores;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.stickyheaders.StickyListHeadersListView;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.AndroidTools;

import java.util.ArrayList;

public class CompetitionViewTeamsFragment extends MFListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    public static final String EXTRA_COMPETITION_ID = "competition_id";
    /**
     * Used both to start the loader in onCreate and to recognise it in onCreateLoader; any other
     * id yields a null loader.
     */
    private static final int LOADER_ID = 12345;

    private CompetitionContent.Competition mCompetition;
    private CompetitionTeamAdapter mAdapter;
    private Callbacks mListener;

    /**
     * Must be implemented by the host activity, since onAttach casts the activity to it without a
     * check.
     */
    public interface Callbacks {
        void onTeamJoinLeft(Long teamId);
        void onTeamClicked(long teamId);
    }

    public CompetitionViewTeamsFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement Callbacks fails here with a ClassCastException.
        mListener = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Without a competition id, or with an id that matches no competition, onCreate returns
        // before any adapter, loader, search listener or options menu is set up.
        if (!getArguments().containsKey(EXTRA_COMPETITION_ID)) {
            app.logError("CompetitionTeamListFragment.args has no key named %s", EXTRA_COMPETITION_ID);
            return;
        }

        // -1 is only the fallback of getLong; the key's presence was checked above.
        long id = getArguments().getLong(EXTRA_COMPETITION_ID, -1);
        mCompetition = app.content.competition.getCompetitionFromId(activity, id);

        if (mCompetition == null) {
            app.logError("CompetitionTeamListFragment: No competition with id %d", id);
            return;
        }

        setHasOptionsMenu(true);

        // The empty search string makes the adapter load teams only. Its callback rebuilds the
        // whole adapter through dataSetChanged after a join or leave.
        mAdapter = new CompetitionTeamAdapter(app, mCompetition, "", new DataChangedCallBack() {

            @Override
            public void dataChanged() {
                dataSetChanged();

            }
        });
        // The loader queries the same team rows, filtered by partner and competition and sorted by
        // title, as the adapter's team-only list.
        activity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        setListAdapter(mAdapter);
        setEmptyViewText(R.string.competition_view_teams_empty);

        setOnItemClickListener(this);

        canSearch(true, "Søg efter hold eller medlem");
        setSearchListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each edit replaces the adapter with one built from the full current text, so every
            // keystroke starts new queries. Clearing the field returns to the team-only list.
            @Override
            public void afterTextChanged(Editable s) {
                mAdapter = new CompetitionTeamAdapter(app, mCompetition, s.toString(), new DataChangedCallBack() {

                    @Override
                    public void dataChanged() {
                        dataSetChanged();

                    }
                });
                setListAdapter(mAdapter);
            }
        });

    }

    @Override
    public void customizeViews(StickyListHeadersListView list, TextView emptyText) {
        // Rows paint their own alternating background, so the list's divider is removed.
        list.setDivider(null);
        list.setDividerHeight(0);
    }

    /**
     * Rebuilds the adapter after a join or leave, always with an empty search, so the list shows
     * teams only again. The list's saved state is taken first and reapplied after the new adapter
     * is set, to keep the scroll position; any exception is only logged.
     */
    protected void dataSetChanged() {
        try {
            Parcelable state = this.getList().onSaveInstanceState();
            mAdapter = new CompetitionTeamAdapter(app, mCompetition, "", new DataChangedCallBack() {

                @Override
                public void dataChanged() {
                    dataSetChanged();

                }
            });
            setListAdapter(mAdapter);

            this.getList().onRestoreInstanceState(state);
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        // Row ids are positions, so the tapped entity is read from the adapter by position. Member
        // rows are ignored; only a team row reports its id to the host.
        CompetitionTeamAdapter.CompeteEntity entity = mAdapter.getItem(position);
        if(entity.type==CompetitionTeamAdapter.CompeteEntity.TYPE_TEAM) {
            mListener.onTeamClicked(entity.id);
        }

    }

    /**
     * Backs the list with CompeteEntity rows: team rows from the team score view and, in search
     * mode, member rows as well. Items are filled asynchronously, so getCount is zero until the
     * first query callback has run.
     */
    public static class CompetitionTeamAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        WelteNexApplication app;
        Context context;
        private final LayoutInflater mInflater;
        CompetitionContent.Competition mCompetition;
        /**
         * Replaced with a new list, not cleared, at the start of each query callback.
         */
        ArrayList<CompeteEntity> items = new ArrayList<CompeteEntity>();
        /**
         * Null until notifyDataSetChanged first runs; afterwards it holds whatever getMyTeam
         * returns for the reloaded competition.
         */
        private CompetitionContent.CompetitionTeam mMyTeam = null;
        DataChangedCallBack datachangedCallback;
        private CompetitionViewTeamsFragment mFragment;

        /**
         * One list row. For TYPE_TEAM, id is the team id, and name, teamAvg and teamMembers are
         * set. For TYPE_USER, id is the user id and teamId names the member's team; the other
         * fields are left unset.
         */
        public static class CompeteEntity {

            static final int TYPE_USER = 1;
            static final int TYPE_TEAM = 2;

            long id;
            long teamId;
            public String name;
            public String picUrl;
            public int teamMembers;
            public int teamAvg;
            public int type;
        }

        public CompetitionTeamAdapter(WelteNexApplication app, CompetitionContent.Competition mCompetition, String searchString, DataChangedCallBack datachangedCallback) {
            super();
            this.app = app;
            // The application serves as the context both for inflating rows and for running
            // queries.
            this.context = app;
            this.mInflater = LayoutInflater.from(this.context);
            this.mCompetition = mCompetition;
            this.datachangedCallback = datachangedCallback;
            // The query starts here, so a new adapter begins loading as soon as it is built.
            constructItems(searchString);
        }

        private void constructItems(String searchString) {

            // A null or empty search gives teams only; any other text gives matching teams
            // followed by matching members.
            if ((searchString == null) || searchString.equals("")) {
                makeTeamOnlyList();
            } else {
                makeMixOfMembersAndTeamsList(searchString);
            }
        }

        private void makeTeamOnlyList() {

            // Fetches the teams of this competition for the current partner, sorted by title.
            new QueryBuilder(ViewCompetitionTeamScores._CONTENT_URI).wherePartnerId(app.getPartnerId()).whereColumnEquals("competition_id", mCompetition.id).select(ViewCompetitionTeamScores._ALL_FIELDS).orderBy("title").queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
                @Override
                public void queryCompleted(Cursor cursor) {

                    items = new ArrayList<CompeteEntity>();
                    if (cursor.moveToFirst()) {
                        do {
                            CompeteEntity team = getTeam(cursor);
                            items.add(team);

                        } while (cursor.moveToNext());
                    }
                    // Called once, after all rows are added; the override also refreshes the
                    // user's team before the redraw.
                    notifyDataSetChanged();
                }
            });
        }

        protected CompeteEntity getTeam(Cursor cursor) {
            CompeteEntity team = new CompeteEntity();
            team.id = cursor.getLong(cursor.getColumnIndex("_id"));
            team.name = cursor.getString(cursor.getColumnIndex("title"));
            team.teamAvg = cursor.getInt(cursor.getColumnIndex("average_score"));
            // The member count comes from a separate lookup for each team, not from the cursor.
            team.teamMembers = CompetitionContent.CompetitionTeam.getMemberIds(app, team.id).length;
            team.type = CompeteEntity.TYPE_TEAM;
            return team;
        }

        public void makeMixOfMembersAndTeamsList(final String searchString) {

            // Teams are narrowed on their title inside the query. Member names are looked up per
            // user, so the second query fetches every member of the competition and getTeamMember
            // filters them.
            new QueryBuilder(ViewCompetitionTeamScores._CONTENT_URI).wherePartnerId(app.getPartnerId()).whereColumnEquals("competition_id", mCompetition.id).whereColumnStringIsLike("title", searchString).orderBy("title").select(ViewCompetitionTeamScores._ALL_FIELDS).queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
                @Override
                public void queryCompleted(Cursor cursor) {

                    items = new ArrayList<CompeteEntity>();
                    if (cursor.moveToFirst()) {
                        do {
                            CompeteEntity team = getTeam(cursor);
                            items.add(team);
                        } while (cursor.moveToNext());
                    }

                    // Runs only after the team query finishes, so teams always precede members in
                    // items, and notifyDataSetChanged fires once at the end.
                    new QueryBuilder(TableCompetitionTeamMembers._CONTENT_URI).wherePartnerId(app.getPartnerId()).whereColumnEquals("competition_id", mCompetition.id).select(TableCompetitionTeamMembers._ALL_FIELDS).queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
                        @Override
                        public void queryCompleted(Cursor cursor) {
                            if (cursor.moveToFirst()) {
                                do {
                                    CompeteEntity member = getTeamMember(cursor, searchString);
                                    if (member != null) {
                                        items.add(member);
                                    }
                                } while (cursor.moveToNext());
                            }
                            notifyDataSetChanged();

                        }
                    });
                }
            });
        }

        /**
         * Returns a TYPE_USER entity only when the user's display name contains the search text,
         * ignoring case. A missing name, a null search, a non-match or an exception while
         * comparing all give null. For example, the search "an" matches the name "Hanne", since
         * "hanne" contains "an".
         */
        final CompeteEntity getTeamMember(Cursor cursor, String searchString) {
            CompeteEntity team = null;
            long id = cursor.getLong(cursor.getColumnIndex("user_id"));
            String name = UsersContent.getDisplaynameFromId(context, id);
            if (null != name && searchString != null) {
                try {
                    if (!name.toLowerCase().contains(searchString.toLowerCase())) {
                        return team;
                    }
                } catch (Exception e) {
                    return team;
                }
                team = new CompeteEntity();
                team.id = cursor.getLong(cursor.getColumnIndex("user_id"));
                team.teamId = cursor.getLong(cursor.getColumnIndex("team_id"));
                team.type = CompeteEntity.TYPE_USER;
            }
            return team;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listitem_competition_team, parent, false);
                vh = ViewHolder.create((RelativeLayout) convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final CompeteEntity item = getItem(position);

            // Every row holds both layouts, so each bind sets the visibility of both containers;
            // otherwise a recycled row would keep the previous type's layout.
            if (item.type == CompeteEntity.TYPE_TEAM) {
                vh.teamContainer.setVisibility(View.VISIBLE);
                vh.memberContainer.setVisibility(View.GONE);
                // Even positions get a translucent black background and odd positions a fully
                // transparent one, which gives alternating stripes.
                vh.rootView.setBackgroundColor(position % 2 == 0 ? 0x4A000000 : 0x00000000);

                vh.txtAvgSteps.setText(item.teamAvg + " skridt pr. medlem");
                // Progress is the team average as a whole percentage of the competition's end
                // value, truncated. An average of 6667 against an end value of 10000 gives 66.67,
                // shown as "66%". Without an end value the field is blank.
                vh.txtCloseToGoal.setText(mCompetition.valueEnd == null ? "" : ((int) (100.0 * item.teamAvg / mCompetition.valueEnd.doubleValue())) + "%");
                vh.txtName.setText(item.name);
                vh.txtMembers.setText("" + item.teamMembers);

                // Hidden by default so a recycled row never keeps a stale button. Before the
                // start, a user on no team sees Join on every team, and a user on a team sees
                // Leave only on that team. Once the competition has started, no row shows a
                // button.
                vh.btnJoinLeave.setVisibility(View.GONE);
                if (!mCompetition.started) {
                    if (mMyTeam == null) {
                        vh.btnJoinLeave.setVisibility(View.VISIBLE);
                        vh.btnJoinLeave.setBackground(true, true);
                        vh.btnJoinLeave.setText(R.string.competition_view_teams_button_join);
                        vh.btnJoinLeave.setOnClickListener(new CompetitionTeamJoinClickListener(this, item));

                    } else if (mMyTeam.id == item.id) {
                        vh.btnJoinLeave.setVisibility(View.VISIBLE);
                        vh.btnJoinLeave.setBackground(false, true);
                        vh.btnJoinLeave.setText(R.string.competition_view_teams_button_leave);
                        vh.btnJoinLeave.setOnClickListener(new CompetitionTeamLeaveClickListener(this, item));
                    }
                }
            } else { //member of team
                vh.teamContainer.setVisibility(View.GONE);
                vh.memberContainer.setVisibility(View.VISIBLE);
                vh.rootView.setBackgroundColor(position % 2 == 0 ? 0x4A000000 : 0x00000000);

                // The name is cleared and a progress bar shown while user info is fetched. Both
                // callbacks below receive this adapter and the holder, so they can fill the row
                // later.
                vh.txtName.setText("");
                vh.progress.setVisibility(View.VISIBLE);
                vh.imgIcon.setVisibility(View.GONE);
                // The member's team title is read from the member's teamId while the row is bound.
                CompetitionContent.CompetitionTeamWithScores mTeam = app.content.competition.getCompetitionTeamWithScoresFromId(app, item.teamId);
                vh.txtTeamOfMember.setText(mTeam.title);

                app.content.users.getUserInfo(app, item.id, new CompetitionTeamMemberInfoCallback(this, vh));

                app.content.competition.getMemberStatusInTeam(app, mTeam, item.id, new CompetitionTeamMemberStatusCallback(this, vh));

            }

            return vh.rootView;
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = mInflater.inflate(R.layout.listitem_competition_team, parent, false);

            final ViewHolder vh = ViewHolder.create((RelativeLayout) view);
            view.setTag(vh);

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // The competition and the user's team are reloaded before the redraw, so the join and
            // leave buttons reflect membership after a change.
            mCompetition = app.content.competition.getCompetitionFromId(app, mCompetition.id);
            mMyTeam = mCompetition.getMyTeam(app);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, which is why onItemClick reads the entity from the adapter
            // instead of using the id.
            return position;
        }

        @Override
        public CompeteEntity getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public long getHeaderId(int position) {
            // Every row shares header id 0, so all rows fall in one section, and getHeaderView
            // supplies no view for it.
            return 0;
        }

        /**
         * Caches a row's child views once, at inflation, so rebinding a recycled row needs no
         * lookups. The fields cover both the member layout and the team layout, which live in the
         * same row.
         */
        static class ViewHolder {
            public final RelativeLayout rootView;
            public final FrameLayout layoutAvatar;
            public final ProgressBar progress;
            public final ImageView imgIcon;
            public final MFTextView txtMemberName;
            public final TableLayout tableDetails;
            public final TableRow tableRowTeam;
            public final MFTextView txtTeamOfMember;
            public final TableRow tableRowStatus;
            public final MFTextView txtStatus;
            public final TableRow tableRowLastEntry;
            public final MFTextView txtLastEntry;
            public final MFTextView txtName;
            public final MFTextView txtAvgSteps;
            public final MFTextView txtCloseToGoal;
            public final MFTextView txtMembers;
            public final TableLayout layoutDetails;
            public final TableRow tableRowAverage;
            public final TableRow tableRowCloseToGoal;
            public final TableRow tableRowMembers;
            public final MFButton btnJoinLeave;
            public final RelativeLayout memberContainer;
            public final RelativeLayout teamContainer;
            public final RelativeLayout layoutActions;

            private ViewHolder(RelativeLayout rootView, RelativeLayout memberContainer, FrameLayout layoutAvatar, ProgressBar progress, ImageView imgIcon, MFTextView txtMemberName, TableLayout tableDetails, TableRow tableRowTeam, MFTextView txtTeamOfMember, TableRow tableRowStatus, MFTextView txtStatus, TableRow tableRowLastEntry, MFTextView txtLastEntry, RelativeLayout teamContainer, MFTextView txtName, TableLayout layoutDetails, TableRow tableRowAverage, MFTextView txtAvgSteps, TableRow tableRowCloseToGoal, MFTextView txtCloseToGoal, TableRow tableRowMembers, MFTextView txtMembers, RelativeLayout layoutActions, MFButton btnJoinLeave) {
                this.rootView = rootView;
                this.memberContainer = memberContainer;
                this.layoutAvatar = layoutAvatar;
                this.progress = progress;
                this.imgIcon = imgIcon;
                this.txtMemberName = txtMemberName;
                this.tableDetails = tableDetails;
                this.tableRowTeam = tableRowTeam;
                this.txtTeamOfMember = txtTeamOfMember;
                this.tableRowStatus = tableRowStatus;
                this.txtStatus = txtStatus;
                this.tableRowLastEntry = tableRowLastEntry;
                this.txtLastEntry = txtLastEntry;
                this.teamContainer = teamContainer;
                this.txtName = txtName;
                this.layoutDetails = layoutDetails;
                this.tableRowAverage = tableRowAverage;
                this.txtAvgSteps = txtAvgSteps;
                this.tableRowCloseToGoal = tableRowCloseToGoal;
                this.txtCloseToGoal = txtCloseToGoal;
                this.tableRowMembers = tableRowMembers;
                this.txtMembers = txtMembers;
                this.layoutActions = layoutActions;
                this.btnJoinLeave = btnJoinLeave;
            }

            /**
             * Looks up each child by id; any id missing from the layout leaves that field null.
             */
            public static ViewHolder create(RelativeLayout rootView) {

                RelativeLayout memberContainer = (RelativeLayout) rootView.findViewById(R.id.member_container);
                FrameLayout layoutAvatar = (FrameLayout) rootView.findViewById(R.id.layoutAvatar);
                ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
                ImageView imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
                MFTextView txtMemberName = (MFTextView) rootView.findViewById(R.id.txtMemberName);
                TableLayout tableDetails = (TableLayout) rootView.findViewById(R.id.tableDetails);
                TableRow tableRowTeam = (TableRow) rootView.findViewById(R.id.tableRowTeam);
                MFTextView txtTeamOfMember = (MFTextView) rootView.findViewById(R.id.txtTeamOfMember);
                TableRow tableRowStatus = (TableRow) rootView.findViewById(R.id.tableRowStatus);
                MFTextView txtStatus = (MFTextView) rootView.findViewById(R.id.txtStatus);
                TableRow tableRowLastEntry = (TableRow) rootView.findViewById(R.id.tableRowLastEntry);
                MFTextView txtLastEntry = (MFTextView) rootView.findViewById(R.id.txtLastEntry);

                RelativeLayout teamContainer = (RelativeLayout) rootView.findViewById(R.id.team_container);
                MFTextView txtName = (MFTextView) rootView.findViewById(R.id.txtName);
                TableLayout layoutDetails = (TableLayout) rootView.findViewById(R.id.layoutDetails);
                TableRow tableRowAverage = (TableRow) rootView.findViewById(R.id.tableRowAverage);
                MFTextView txtAvgSteps = (MFTextView) rootView.findViewById(R.id.txtAvgSteps);
                TableRow tableRowCloseToGoal = (TableRow) rootView.findViewById(R.id.tableRowCloseToGoal);
                MFTextView txtCloseToGoal = (MFTextView) rootView.findViewById(R.id.txtCloseToGoal);
                TableRow tableRowMembers = (TableRow) rootView.findViewById(R.id.tableRowMembers);
                MFTextView txtMembers = (MFTextView) rootView.findViewById(R.id.txtMembers);
                RelativeLayout layoutActions = (RelativeLayout) rootView.findViewById(R.id.layoutActions);
                MFButton btnJoinLeave = (MFButton) rootView.findViewById(R.id.btnJoinLeave);

                return new ViewHolder(rootView, memberContainer, layoutAvatar, progress, imgIcon, txtMemberName, tableDetails, tableRowTeam, txtTeamOfMember, tableRowStatus, txtStatus, tableRowLastEntry, txtLastEntry, teamContainer, txtName, layoutDetails, tableRowAverage, txtAvgSteps, tableRowCloseToGoal, txtCloseToGoal, tableRowMembers, txtMembers, layoutActions, btnJoinLeave);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {
        Loader<Cursor> loader = null;

        if (id == LOADER_ID) {
            loader = new QueryBuilder(ViewCompetitionTeamScores._CONTENT_URI)
                    .wherePartnerId(app.getPartnerId())
                    .whereColumnEquals("competition_id", mCompetition.id)
                    .select(ViewCompetitionTeamScores._ALL_FIELDS)
                    .orderBy("title")
                    .createCursorLoader(activity);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The create-team action appears only when the user has no team in this competition and
        // the competition has not started.
        if(mCompetition.getMyTeam(app)==null && !mCompetition.started) {
            menu.add(0, R.id.add, 0, R.string.competition_view_teams_create_team_option_title)
                    .setIcon(AndroidTools.resolveAttribute(activity, R.attr.actionBarIconAdd))
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add) {
            // The competition id goes to the create-team screen under the same key this fragment
            // reads from its own arguments.
            Intent i = new Intent(activity, CompetitionCreateTeamActivity.class);
            i.putExtra("competition_id", mCompetition.id);
            startActivity(i);
        }
        // The superclass result is returned even when the add item was handled here.
        return super.onOptionsItemSelected(item);
    }

}
