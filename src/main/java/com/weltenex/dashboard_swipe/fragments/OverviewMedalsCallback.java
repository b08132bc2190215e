/*
 * Shows the user's current medal on the overview page. The medal score picks both the status text
 * and the drawable, which Picasso loads asynchronously into the medal image view.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.squareup.picasso.Picasso;

class OverviewMedalsCallback implements ScoresContent.GetMedalsCallback
{
	final OverviewSubPageFillRunnable outer;
	private final TextView medalStatus;
	private final WelteNexApplication app;
	private final ImageView medalDashImage;
	private final View overView;
	
	OverviewMedalsCallback(OverviewSubPageFillRunnable outer, TextView medalStatus, WelteNexApplication app, ImageView medalDashImage, View overView)
	{
		this.outer = outer;
		this.medalStatus = medalStatus;
		this.app = app;
		this.medalDashImage = medalDashImage;
		this.overView = overView;
	}

	
	public void retrievedMedals(ScoresContent.MedalsInfo medals)
	{
		// Any Exception while filling the views is treated as unusable data: a long toast on the
		// overview's context tells the user, and the session is then logged out.
		try
		{
			medalStatus.setText(ScoresContent.getMedalDefaultStringRes(medals.score));
			Picasso.with(app).load(ScoresContent.getMedalDrawable(medals.score)).into(medalDashImage);
		} catch (Exception e)
		{
			Toast.makeText(
					overView.getContext(),
					"CRITICAL ERROR ON LOADING DATA, BAD CONNECTION - RELOGIN REQUIRED.\n\nSORRY FOR THE INCONVIENCE.",
					Toast.LENGTH_LONG).show();
			app.userLogout();

		} catch (Throwable t)
		{
			com.weltenex.analytics.Log.e("", "", t);
		}
	}
}
