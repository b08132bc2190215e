/*
 * Builds the competition status screen. onCreate looks up the competition whose id arrives in the
 * arguments, along with the user's team. onCreateView binds the layout's views and, when a
 * competition with an end value was found, embeds a CompetitionViewStatusMapFragment in the map
 * frame. The legend rows for the user's team and the recommended value appear only when the user
 * has a team. Tapping the shift button toggles the map between team and individual scores and
 * relabels the legend and the button to match the new mode.
 */
package com.weltenex.modules.competition;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;

/**
 * Shows the status/progress of a competition.
 */
public class CompetitionViewStatusFragment extends MFFragment {
    CompetitionViewStatusMapFragment mapFragment;
    public static final String EXTRA_COMPETITION_ID = "competition_id";
    private RelativeLayout shiftMapButton;
    private View dividerYourTeam;
    private FrameLayout mapFrame;
    private TextView changeMapTeamOrIndividualText;
    private MFTextView txtLabelLegendYourTeam;
    private MFTextView txtLabelLegendRecommended;
    private MFTextView txtLabelLegendLeader;
    private CompetitionContent.Competition mCompetition;
    private View dividerRecommended;
    private CompetitionContent.CompetitionTeamWithScores mMyTeam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id only logs an error. mCompetition and mMyTeam then stay null, so
        // initializeViews adds no map and wires no click listener to the shift button.
        if (!getArguments().containsKey(EXTRA_COMPETITION_ID)) {
            app.logError("CompetitionViewStatusFragment.args has no key named %s", EXTRA_COMPETITION_ID);
        } else {
            // The -1 default applies only if the key holds no long; an unknown id is caught by the
            // null check below.
            long competitionId = getArguments().getLong(EXTRA_COMPETITION_ID, -1L);
            mCompetition = app.content.competition.getCompetitionFromId(activity, competitionId);
            if (mCompetition == null) {
                app.logError("CompetitionViewStatusFragment: No competition with id %d", competitionId);
            } else {
                //The user's team, or null if the user isn't part of a team:
                mMyTeam = mCompetition.getMyTeam(app);
                // The options menu is requested only once a competition was found.
                setHasOptionsMenu(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_competition_view_status_map, container, false);
        // findViews must run first, because initializeViews and the click listener it installs use
        // the fields it fills.
        findViews(v);
        initializeViews();
        return v;
    }

    private void initializeViews() {
        if (mCompetition != null && mCompetition.valueEnd != null) { //Only show map if competition has value end
            // The map child receives the competition but keeps only its id and loads the
            // competition again in its own onCreate.
            mapFragment = CompetitionViewStatusMapFragment.newInstance(mCompetition);

            //Show legend for own team and recommended value only if the user is on a team:
            int legendVisibility = mMyTeam == null ? View.GONE : View.VISIBLE;
            txtLabelLegendYourTeam.setVisibility(legendVisibility);
            dividerYourTeam.setVisibility(legendVisibility);
            txtLabelLegendRecommended.setVisibility(legendVisibility);
            dividerRecommended.setVisibility(legendVisibility);

            // Added through the child fragment manager into mapFrame, so the map fragment lives
            // inside this fragment.
            getChildFragmentManager().beginTransaction().add(R.id.mapFrame, mapFragment).commit();

            initizalizemapChangeButton();

        }
    }

    private void initizalizemapChangeButton() {
        shiftMapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // switchView runs first, so the view type read next is the new mode. The legend
                // text describes that mode, and the button text offers the other one.
                mapFragment.switchView();

                if (mapFragment.getViewType() == CompetitionViewStatusMapFragment.VIEW_TEAM) {
                    txtLabelLegendYourTeam.setText(R.string.competition_view_status_map_legend_your_team);
                    changeMapTeamOrIndividualText.setText(R.string.skift_kort_til_individ);
                } else {
                    txtLabelLegendYourTeam.setText("Du er her");
                    changeMapTeamOrIndividualText.setText("Skift kort til hold");
                }
            }
        });
    }

    private void findViews(View v) {
        mapFrame = (FrameLayout) v.findViewById(R.id.mapFrame);

        txtLabelLegendYourTeam = (MFTextView) v.findViewById(R.id.txtLabelLegendYourTeam);
        dividerYourTeam = v.findViewById(R.id.dividerYourTeam);
        txtLabelLegendRecommended = (MFTextView) v.findViewById(R.id.txtLabelLegendRecommended);
        dividerRecommended = v.findViewById(R.id.dividerRecommended);
        txtLabelLegendLeader = (MFTextView) v.findViewById(R.id.txtLabelLegendLeader);

        shiftMapButton = (RelativeLayout) v.findViewById(R.id.shift_map_button);
        changeMapTeamOrIndividualText = (TextView) v.findViewById(R.id.change_map_team_or_individual_text);
    }
}
