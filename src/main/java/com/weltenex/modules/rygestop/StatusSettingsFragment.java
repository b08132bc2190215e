/*
 * Lets the user choose a smoking wish and a start date and save them as the smoking status. It
 * loads the status the same way as the countdown screen: a content observer on the smoking status
 * table, a Rygestop synchronizer observer and one immediate call all go through refreshContent.
 * smokingStatusRetrieved fills the spinner with the choices carried in the status, preselects one,
 * takes the stored day as the date and notifies the host activity when the status was modified.
 * The date is kept as a DateMidnight and converted to and from the picker's zero-based months.
 */
package com.weltenex.modules.rygestop;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.weltenex.R;
import com.weltenex.content.ContentManager;
import com.weltenex.content.HelpContent;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableSmokingStatus;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFButton;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

public class StatusSettingsFragment extends MFFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener, RygestopContent.RetrieveSmokingStatusCallback
{
	private Spinner spinnerWish;
	private MFButton btnDate;
	private MFButton btnGem;
	/**
	 * Set in onActivityCreated by casting the host activity, so the activity must implement
	 * Callbacks.
	 */
	private Callbacks mListener;
	/**
	 * Starts at today's midnight in onActivityCreated, so onClick and refreshViews never see it
	 * null.
	 */
	private DateMidnight settingsDate;
	private ArrayAdapter<RygestopContent.SmokingStatusChoice> adapterWish;
	private ContentObserver mObserver;
	private ContentManager.SynchronizerObserver mSynchronizerObserver;
	private RygestopContent.SmokingStatus mCurrentStatus;
	
	public static interface Callbacks
	{
		void smokingStatusChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        View rootView = inflater.inflate(R.layout.fragment_rygestop_status_settings, container, false);			
        findViews(rootView);        
		return rootView;
	}
	
	private void findViews(View rootView)
	{
		spinnerWish = (Spinner)rootView.findViewById(R.id.spinnerWish);
		btnDate = (MFButton)rootView.findViewById(R.id.btnDate);
		btnGem = (MFButton)rootView.findViewById(R.id.btnGem);				
		
		btnDate.setOnClickListener(this);
		btnGem.setOnClickListener(this);		
	}
		
	@Override
	public void onClick(View v) 
	{
		if (v == btnDate)
		{
			// Joda months run 1–12 and the picker's 0–11, so March (3) opens the picker at month
			// 2.
			new DatePickerDialog(activity, this,			
				settingsDate.getYear(), settingsDate.getMonthOfYear() - 1, settingsDate.getDayOfMonth()).show();
		}		
		else if (v == btnGem)
		{
			RygestopContent.SmokingStatusChoice choice = ((RygestopContent.SmokingStatusChoice)spinnerWish.getSelectedItem());
			// Saves the selected choice's id and the chosen day's midnight in milliseconds, with
			// this fragment as the callback.
			app.content.rygestop.updateSmokingStatus(activity, choice.id, settingsDate.getMillis(), this);
		}
	}

	@Override
	public void smokingStatusRetrieved(RygestopContent.SmokingStatus status) 
	{
		// Always false on the first retrieval, because mCurrentStatus is still null, so the
		// listener hears only about later modifications.
		boolean statusChanged = mCurrentStatus != null && status != null && mCurrentStatus.timestampModified != status.timestampModified ? true : false;
		mCurrentStatus = status;
		
		adapterWish.clear();
		for (RygestopContent.SmokingStatusChoice choice : status.choices)
			adapterWish.add(choice);

		// With no status set, QUIT is preselected; otherwise the stored status is.
		int choiceToSelect = status.status != RygestopContent.SMOKINGSTATUS_NONE ? status.status : RygestopContent.SMOKINGSTATUS_QUIT;
		
		// The loop does not stop at a match, so the last choice with that id is selected; if none
		// matches, the selection is left as it is.
		for (int i = 0; i < status.choices.length; i++)
			if (status.choices[i].id == choiceToSelect)
				spinnerWish.setSelection(i);

		// Without a set status and day, the date stays as it was: today, or the user's pick.
		if (status.status != RygestopContent.SMOKINGSTATUS_NONE)
			if (status.timestampDay != null)
				settingsDate = DateTools.midnightMillisCopenhagen(status.timestampDay);
		
		if (statusChanged) 
			mListener.smokingStatusChanged();
		
		// A broadcast with only this action goes out after every retrieval, changed or not.
		activity.sendBroadcast(new Intent().setAction("action.reset.menu"));

		refreshViews();
	}
	
	private void refreshViews()
	{
		// The month name follows the default locale.
		btnDate.setText(settingsDate.toString("dd. MMMM yyyy"));		
	}

	private void refreshContent()
	{
		app.content.rygestop.getSmokingStatus(activity, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);		 
		
		mListener = (Callbacks)activity;
		
		// Each choice is shown in the R.id.txt view of the item layout, using its toString.
		adapterWish = new ArrayAdapter<RygestopContent.SmokingStatusChoice>(activity, R.layout.spinneritem_simple, R.id.txt);
		spinnerWish.setAdapter(adapterWish);
		adapterWish.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);

		settingsDate = DateTools.midnightTodayCopenhagen();
		
		// A repeated call swaps out the earlier observer, so notifications are not doubled.
		if (mObserver != null)
			activity.getContentResolver().unregisterContentObserver(mObserver);
		
		// A content observer that refreshes on changes to the smoking status table
		mObserver = new ContentObserver(new Handler())
		{
			@Override
			public void onChange(boolean selfChange)
			{
				refreshContent();
			}
		};
		
		app.content.unregisterSynchronizerObserver(mSynchronizerObserver);
		mSynchronizerObserver = new ContentManager.SynchronizerObserver()
		{			
			@Override
			public void synchronizerComplete(SynchronizerType synchronizerType) 
			{
				refreshContent();
			}
		};
		app.content.registerSynchronizerObserver(SynchronizerType.Rygestop, mSynchronizerObserver);
			
		// We use a content observer that listens to all changes of table:
		activity.getContentResolver().registerContentObserver(TableSmokingStatus._CONTENT_URI, true, mObserver);
		
		// Also, we immediately refresh the content:
		refreshContent();		
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	{		
		// Converts the picker's month back: 11 becomes December (12).
		settingsDate = settingsDate.withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
		refreshViews();
	}
	
	public @Override void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater)
	{
	    inflater.inflate(R.menu.help, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	public @Override boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem menuItem)
	{
	
	    if (menuItem.getItemId() == R.id.help)
	    {
	        app.content.help.ShowHelpText(activity, HelpContent.HelpTextType.RygestopStatusCountdown);
	        return true;
	    }
	    else
	    {
	        return super.onOptionsItemSelected(menuItem);
	    }
	}
	    
	@Override
	public void onDestroy() 
	{
		super.onDestroy();		
		// Removes both observers added in onActivityCreated.
		activity.getContentResolver().unregisterContentObserver(mObserver);
		app.content.unregisterSynchronizerObserver(mSynchronizerObserver);
	}
}
