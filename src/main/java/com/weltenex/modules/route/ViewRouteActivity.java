/*
 * Shows one stored route read-only. It is launched through start with a local route id, looks that
 * route up, and finishes at once when the extra is absent or no route matches. The title and
 * length views are filled during onCreate. The points are drawn only when the map fragment calls
 * mapReady, which comes after the fragment's map objects exist and its first camera change. The
 * share icon opens the posts screen to begin a new post with this route attached.
 */
package com.weltenex.modules.route;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.modules.social.ViewPostsActivity;
import com.weltenex.ui.MFTextView;

public class ViewRouteActivity extends MFActivity
                               implements RouteMapFragment.Callbacks
                                         ,View.OnClickListener {

    /**
     * Intent extra holding the route's local id as a long.
     */
    public static final String EXTRA_ROUTE_ID = "route_id";

    public static void start(MFActivity srcActivity, long routeId) {
        Intent i = new Intent(srcActivity, ViewRouteActivity.class);
        i.putExtra(EXTRA_ROUTE_ID, routeId);
        srcActivity.startActivity(i);
    }

    private RouteMapFragment mapFragment;
    private MFTextView txtRouteTitle;
    private MFTextView txtRouteLength;
    private ImageView actionShare;

    private RouteContent.Route mRoute = null;

    public ViewRouteActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ((getIntent() != null) && (getIntent().hasExtra(EXTRA_ROUTE_ID))) {
            mRoute = this.app.content.route.getRouteFromLocalId(getIntent().getLongExtra(EXTRA_ROUTE_ID, -1));
        }

        if (mRoute == null) {
            // Nothing is inflated in this case, so the view-setup steps below must stay inside the
            // else branch.
            finish();
        }
        else {
            // Inflate view layout
            setContentView(R.layout.activity_route_view);

            // Apply title to the app bar.
            actionBarSetTitle(R.string.route_view_title);
            actionBarSetSubtitle(mRoute.title);
    
            // Get hold of expected views.
            findViews();
    
            // Assign properties and initialize view state.
            initializeViews();
    
            // Update views with data from database.
            updateViews();
        }

    }

    @Override
    public String getNameForStatistics() {
        return "Ruter: Vis rute";
    }

    @Override
    public void routeChanged() {
    }

    @Override
    public void mapReady() {
        // Draw initial points on map.
        mapFragment.setPoints(mRoute.points, true);
    }

    @Override
    public void onClick(View v) {
        if (v == actionShare) {
            // Pass on the user to the posts screen, starting a new post with this route attached.
            Intent i = new Intent(this, ViewPostsActivity.class);
            i.putExtra("start_writing", true);
            i.putExtra("attachment_entity_code", 7);
            i.putExtra("attachment_entity_id", mRoute.remoteId);
            startActivity(i);
        }
    }

    private void initializeViews() {
        actionShare.setOnClickListener(this);
    }

    private void updateViews() {
        // Transfer data to views.
        txtRouteTitle.setText(mRoute.title);
        // The length line is shown only for two or more points and hidden for a single point. For
        // zero points, the visibility set by the layout is left as it is.
        if (mRoute.points.length > 1) {
            txtRouteLength.setVisibility(View.VISIBLE);
            txtRouteLength.setText(String.format("%s: %s",
                    getString(R.string.route_length),
                    RouteContent.formatLength(this, mRoute.length)));
        }
        else if (mRoute.points.length == 1) {
            txtRouteLength.setVisibility(View.GONE);
        }
    }

    private void findViews() {
        // The map fragment comes from the layout, so it exists before mapReady can call back into
        // this activity.
        mapFragment = (RouteMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        txtRouteTitle = (MFTextView) findViewById(R.id.txtRouteTitle);
        txtRouteLength = (MFTextView) findViewById(R.id.txtRouteLength);
        actionShare = (ImageView) findViewById(R.id.actionShare);
    }
}
