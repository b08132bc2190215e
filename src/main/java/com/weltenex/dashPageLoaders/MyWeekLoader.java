/*
 * Builds the "my week" dashboard page. loadPage sets the title, counts diary rows for the current
 * user created in the last seven days, and shows that count in the subtitle. It then swaps the
 * bottom area for a layout with three containers and fills them with week challenge and habit
 * fragments, but only when the cache has no list for the module. Clicking the subtitle opens the
 * diary screen, using the activity that loadPage stored.
 */
package com.weltenex.dashPageLoaders;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.fragments.WeeksChallengeFragment;
import com.weltenex.dashboard_swipe.fragments.WeeksChallengesFragment;
import com.weltenex.dashboard_swipe.fragments.WeeksHabitsFragment;
import com.weltenex.database.tables.TableDiary;
import com.weltenex.modules.dindag.DiaryActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MyWeekLoader extends DashboardLoader {

	/**
	 * Kept from the last loadPage call so that runSubtitleClickAction can start the diary screen;
	 * it stays null until loadPage has run.
	 */
	MFActivity contextMFActivity;

	@Override
	public void loadPage(int moduleId, FragmentManager fragmentManager, MFActivity contextMFActivity, HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer, TextView title,
			TextView subtitle) throws Exception {
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);
		this.contextMFActivity = contextMFActivity;
		
		title.setText(R.string.min_uge);
		
		// diary entries of the last seven days
		QueryBuilder qb = new QueryBuilder(TableDiary._CONTENT_URI).select(TableDiary._ALL_FIELDS)
                .whereUserId(contextMFActivity.app.getUserId_2())
                .whereRemoteStateNotEquals(4)
                .whereColumnLessThanEquals("timestamp_created", "" + (System.currentTimeMillis()))
                .whereColumnGreaterThanEquals("timestamp_created", "" + (System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000));
		Cursor diaryCursor = qb.query(contextMFActivity);
		// Only the row count is needed, so the cursor is closed right after counting; with no
		// entries the subtitle is still set, with 0 in the format.
		int weeksCount = diaryCursor.getCount();
		diaryCursor.close();
		subtitle.setText(contextMFActivity.getString(R.string.du_har_s_indl_g_i_din_dagbog_for_denne_uge_,weeksCount));
		
		// Pops the top back-stack entry synchronously and then clears the previous bottom views,
		// so the new layout goes into an empty container.
		fragmentManager.popBackStackImmediate();
		bottomContentContainer.removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(contextMFActivity);
		
		View dietBottom = inflater.inflate(R.layout.dashbottom_diet, bottomContentContainer, false);
		ViewGroup remaingFieldsContainer = (ViewGroup)dietBottom.findViewById(R.id.fragmentcontainer_remaining_fields);
		ViewGroup weightLostContainer = (ViewGroup)dietBottom.findViewById(R.id.fragmentcontainer_weight_lost);
		ViewGroup weightDeadlineContainer = (ViewGroup)dietBottom.findViewById(R.id.fragmentcontainer_weight_deadline);
		
		bottomContentContainer.addView(dietBottom);
		
		// Fragments are added only when the cache has no list for this module; any non-null list,
		// even an empty one, skips the transaction and leaves the new containers empty.
		ArrayList<Fragment> dietFragments = fragmentChache.get(moduleId);

		if (dietFragments == null ) 
		{
			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			WeeksChallengeFragment weeksChallengeFragment = new WeeksChallengeFragment(contextMFActivity.app);
			WeeksHabitsFragment weightLostFragment = new WeeksHabitsFragment(contextMFActivity.app);
			WeeksChallengesFragment weightDeadlineFragment = new WeeksChallengesFragment(contextMFActivity.app);
						
			fragmentTransition.add(remaingFieldsContainer.getId(), weeksChallengeFragment);
			fragmentTransition.add(weightLostContainer.getId(), weightLostFragment);
			fragmentTransition.add(weightDeadlineContainer.getId(), weightDeadlineFragment);
			
			fragmentTransition.commit();
		}		
	}

	@Override
	public void stopPage() {
		
	}

	@Override
	public void runSubtitleClickAction() {
		// Needs loadPage to have set contextMFActivity first.
		Intent taskIntent = new Intent(contextMFActivity, DiaryActivity.class);
		contextMFActivity.startActivity(taskIntent);
	}

	@Override
	public void runTitleClickAction() {
		
	}

	@Override
	public void runImageClickAction() {
		
	}

}
