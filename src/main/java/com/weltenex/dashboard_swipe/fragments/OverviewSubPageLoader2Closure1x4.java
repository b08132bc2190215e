package com.weltenex.dashboard_swipe.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.squareup.picasso.Picasso;

class OverviewSubPageLoader2Closure1x4 implements ScoresContent.GetMedalsCallback
{
	final OverviewSubPageLoader2Closure outer;
	private final TextView medalStatus;
	private final WelteNexApplication app;
	private final ImageView medalDashImage;
	private final View overView;
	
	OverviewSubPageLoader2Closure1x4(OverviewSubPageLoader2Closure paramOverviewSubPageLoader2Closure, TextView paramTextView, WelteNexApplication paramWelteNexApplication, ImageView paramImageView, View paramView)
	{
		this.outer = paramOverviewSubPageLoader2Closure;
		this.medalStatus = paramTextView;
		this.app = paramWelteNexApplication;
		this.medalDashImage = paramImageView;
		this.overView = paramView;
	}

	
	public void retrievedMedals(ScoresContent.MedalsInfo medals)
	{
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
