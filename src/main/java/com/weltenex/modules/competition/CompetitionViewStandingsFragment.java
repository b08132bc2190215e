/*
 * Lists the teams of one competition with their average scores, highest first, and opens a team's
 * screen when a row is tapped. onCreate reads the competition id from the fragment arguments,
 * looks up the competition, builds the adapter, marks the user's own team and then starts a cursor
 * loader. The loader's cursor is handed to TeamScoreAdapter, which turns each row into a team
 * object both for display and for clicks. Every row reports the same header id and no header view.
 */
package com.weltenex.modules.competition;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.database.views.ViewCompetitionTeamScores;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.stickyheaders.StickyListHeadersListView;
import com.weltenex.ui.MFTextView;

/**
 * Shows a list of teams and their scores, ordered by average score.
 */
public class CompetitionViewStandingsFragment
        extends MFListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    /**
     * The caller must put this key in the fragment arguments; without it, or with an unknown id,
     * no adapter is created and no loader is started.
     */
    public static final String EXTRA_COMPETITION_ID = "competition_id";
    /**
     * Each loader callback checks this id, so callbacks for any other loader id are ignored.
     */
    private static final int LOADER_ID = 489723;
    private CompetitionContent.Competition mCompetition;
    private TeamScoreAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getArguments().containsKey(EXTRA_COMPETITION_ID)) {
            app.logError("CompetitionViewStandingsFragment.args has no key named %s", EXTRA_COMPETITION_ID);
        } else {
            long competitionId = getArguments().getLong(EXTRA_COMPETITION_ID, -1L);
            mCompetition = app.content.competition.getCompetitionFromId(activity, competitionId);
            if (mCompetition == null) {
                app.logError("CompetitionViewStandingsFragment: No competition with id %d", competitionId);
            } else {
                // The adapter is created before the loader starts, so onLoadFinished always has an
                // adapter to swap the cursor into.
                mAdapter = new TeamScoreAdapter(activity);
                //If this user is part of a team, set myTeamId so the team can be highlighted:
                CompetitionContent.CompetitionTeamWithScores myTeam = mCompetition.getMyTeam(app);
                if (myTeam != null) {
                    mAdapter.setMyTeamId(myTeam.id);
                }
                setListAdapter(mAdapter);
                setOnItemClickListener(this);
                setEmptyViewText(R.string.competition_view_teams_empty);
                // The loader is registered with the activity's LoaderManager rather than the
                // fragment's, so the id is shared at activity level.
                activity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
            }
        }
    }

    @Override
    public void customizeViews(StickyListHeadersListView lvw, TextView txtEmptyView) {
        // Row separation comes from the alternating background set in bindView instead of list
        // dividers.
        lvw.setDivider(null);
        lvw.setDividerHeight(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem moves the adapter's cursor to this position and builds a team object from that
        // row.
        CompetitionContent.CompetitionTeamWithScores team = mAdapter.getItem(position);
        Intent intent = new Intent(activity, CompetitionViewTeamActivity.class);
        intent.putExtra(CompetitionViewTeamActivity.EXTRA_TEAM_ID, team.id);
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        if (id == LOADER_ID) {
            // Selects every field of the team-score view for the current partner and this
            // competition. Sorting by average_score descending puts the best average first. It
            // reads mCompetition, which onCreate sets before it calls initLoader.
            QueryBuilder kb = new QueryBuilder(ViewCompetitionTeamScores._CONTENT_URI);
            QueryBuilder query = kb
                    .wherePartnerId(app.getPartnerId())
                    .whereColumnEquals("competition_id", mCompetition.id)
                    .select(ViewCompetitionTeamScores._ALL_FIELDS)
                    .orderBy(String.format("%s DESC", "average_score"));
            return query.createCursorLoader(activity);
        } else {
            // Any other loader id gets no loader.
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursorLoader.getId() == LOADER_ID) {
            // swapCursor hands the old cursor back without closing it, which leaves closing to the
            // loader that owns it.
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (cursorLoader.getId() == LOADER_ID) {
            // Drops the adapter's reference before the loader closes its cursor, so the list no
            // longer reads from it.
            mAdapter.swapCursor(null);
        }
    }

    public static class TeamScoreAdapter
            extends CursorAdapter
            implements StickyListHeadersAdapter {

        /**
         * Holds the row's child views, looked up once when the row is inflated, so bindView does
         * not search the layout again on each bind.
         */
        private static class ViewHolder {
            public final RelativeLayout rootView;
            public final MFTextView txtTeamName;
            public final MFTextView txtTeamScore;

            private ViewHolder(RelativeLayout rootView, MFTextView txtTeamName, MFTextView txtTeamScore) {
                this.rootView = rootView;
                this.txtTeamName = txtTeamName;
                this.txtTeamScore = txtTeamScore;
            }

            public static ViewHolder create(RelativeLayout rootView) {
                MFTextView txtTeamName = (MFTextView) rootView.findViewById(R.id.txtTeamName);
                MFTextView txtTeamScore = (MFTextView) rootView.findViewById(R.id.txtTeamScore);
                return new ViewHolder(rootView, txtTeamName, txtTeamScore);
            }
        }

        private final LayoutInflater mInflater;
        /**
         * Null means the user has no team, so no row is drawn in bold.
         */
        private Long myTeamId = null;

        public CompetitionContent.CompetitionTeamWithScores getItem(int position) {
            // super.getItem returns the cursor already moved to the given position.
            return CompetitionContent.CompetitionTeamWithScores.fromCursor((Cursor) super.getItem(position));
        }

        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            int pos = cursor.getPosition();
            CompetitionContent.CompetitionTeamWithScores team = CompetitionContent.CompetitionTeamWithScores.fromCursor(cursor);
            // Even positions get a faint translucent black with alpha 0x0A and odd ones stay
            // transparent, so rows 0, 2 and 4 are shaded.
            vh.rootView.setBackgroundColor(pos % 2 == 0 ? 0x0A000000 : 0x00000000);
            vh.txtTeamName.setText(team.title);
            // Rounds to no decimals with grouping in the default locale, so 12345.6 shows as
            // "12,346" in an English locale.
            vh.txtTeamScore.setText(String.format("%,.0f", team.averageScore));
            Typeface tenporaryTypefaceScore;
            // Compares the primitive values rather than Long identity. Both typefaces are set on
            // every bind because rows are recycled, so a reused row that was bold for the user's
            // team would otherwise stay bold.
            if (myTeamId != null && myTeamId.longValue() == team.id) {
                tenporaryTypefaceScore = Typeface.DEFAULT_BOLD;
            } else {
                tenporaryTypefaceScore = Typeface.DEFAULT;
            }
            vh.txtTeamName.setTypeface(tenporaryTypefaceScore);
            vh.txtTeamScore.setTypeface(tenporaryTypefaceScore);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View view = mInflater.inflate(R.layout.listitem_competition_team_score, viewGroup, false);
            view.setTag(ViewHolder.create((RelativeLayout) view));
            return view;
        }

        public TeamScoreAdapter(Context context) {
            // Starts with no cursor until the loader delivers one; the third argument is
            // CursorAdapter's autoRequery flag.
            super(context, null, true);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getHeaderView(int i, View view, ViewGroup viewGroup) {
            return null;
        }

        public void setMyTeamId(Long myTeamId) {
            this.myTeamId = myTeamId;
        }

        @Override
        public long getHeaderId(int i) {
            // Every row shares header id 0, so all rows fall under one group with no header view.
            return 0;
        }
    }
}
