/*
 * Lets the user build a new reminder from a category, an article within that category, a
 * repetition and a date and time, and submits it through
 * app.content.maal_og_status.createReminder. Views are looked up in onCreateView.
 * onActivityCreated then sets the starting timestamp, fills the category and repetition spinners,
 * builds the two pickers and makes each category selection refill the article spinner. The picker
 * listeners and onClick share currentTimestampForNewReminder, and the date and time buttons
 * display it. After a successful create, the hosting activity, which must implement Callbacks, is
 * notified.
 */
package com.weltenex.modules.maal_og_status;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.content.HelpContent;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFButton;
import com.weltenex.webservice.WebserviceCallError;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

public class ReminderNewFragment extends MFFragment implements
		View.OnClickListener,
		MaalOgStatusContent.GetReminderCategoriesAndRefreshCallback,
		MaalOgStatusContent.GetReminderRepetitionsAndRefreshCallback
{
    //<editor-fold defaultstate="collapsed" desc="Nested type: Callbacks">
    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified when a new
     * reminder has been created.
     */
    public interface Callbacks
    {
        void newReminderCreated();
    }
    //</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Member variables">
    // Callback for a newly created reminder.
    private Callbacks mListener;

    // UI controls
    private Spinner spinnerCategory, spinnerReminder, spinnerRepetition;
	private MFButton btnTime, btnDate, btnOpret;

    // UI adapters
    private ArrayAdapter<MaalOgStatusContent.ReminderArticleCategoryItem> categoryAdapter;
    /**
     * Rebuilt each time a category is picked and set to null when nothing is selected; while it is
     * null the create button does nothing.
     */
    private ArrayAdapter<MaalOgStatusContent.ReminderArticleItem> articleAdapter;
    private ArrayAdapter<MaalOgStatusContent.ReminderRepetition> repetitionAdapter;

	// Timestamp and pickers for new reminder
	private DateTime currentTimestampForNewReminder;
	private DatePickerDialog datePicker;
	private TimePickerDialog timePicker;
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Lifecycle">
	public ReminderNewFragment()
    {
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_maal_og_status_reminder_new, container, false);
		findViews(rootView);
		return rootView;
	}

	private void findViews(View rootView)
	{
		spinnerCategory = (Spinner) rootView.findViewById(R.id.spinnerCategory);
		spinnerReminder = (Spinner) rootView.findViewById(R.id.spinnerReminder);
		spinnerRepetition = (Spinner) rootView.findViewById(R.id.spinnerRepetition);
		btnTime = (MFButton) rootView.findViewById(R.id.btnTime);
		btnDate = (MFButton) rootView.findViewById(R.id.btnDate);
		btnOpret = (MFButton) rootView.findViewById(R.id.btnOpret);

		btnTime.setOnClickListener(this);
		btnDate.setOnClickListener(this);
		btnOpret.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// TODO: Check if it is possible to put this logic into a small inner class instead...?
		if (v == btnTime)
		{
			// Loading the current values first makes the dialog open on the time already chosen
			// instead of the 00:00 it was built with.
			timePicker.updateTime(currentTimestampForNewReminder.getHourOfDay(), currentTimestampForNewReminder.getMinuteOfHour());
			timePicker.show();
		}
		else if (v == btnDate)
		{
			// Android's DatePicker counts months from 0 while Joda counts from 1, so March (3) is
			// passed as 2; onDateSet adds the 1 back.
			datePicker.updateDate(currentTimestampForNewReminder.getYear(), currentTimestampForNewReminder.getMonthOfYear() - 1, currentTimestampForNewReminder.getDayOfMonth());
			datePicker.show();
		}
		else if (v == btnOpret)
		{
			if (categoryAdapter == null || repetitionAdapter == null || articleAdapter == null) // Return if adapters are not initialized yet..!
				return;

			// Grab the text of the selected reminder article
			MaalOgStatusContent.ReminderArticleItem selectedReminderArticle = articleAdapter.getItem(spinnerReminder.getSelectedItemPosition());
			String remindContent = selectedReminderArticle.name;
			// Each value is read from an adapter at its spinner's selected position, so every
			// spinner must hold the adapter stored in the matching field, as the refresh methods
			// and the category listener ensure.
			int repetitionId = repetitionAdapter.getItem(spinnerRepetition.getSelectedItemPosition()).repetitionId;
			int categoryId = categoryAdapter.getItem(spinnerCategory.getSelectedItemPosition()).id;
			long remindTimeMillis = currentTimestampForNewReminder.getMillis();
			app.content.maal_og_status.createReminder(activity, repetitionId, categoryId, remindTimeMillis, remindContent, new MaalOgStatusContent.ReminderOperationCallback()
			{
				@Override
				public void reminderOperationCompleted()
				{
					// RemindersActivity handles this by switching to its reminder list tab.
					mListener.newReminderCreated();
				}

				@Override
				public void error(WebserviceCallError error)
				{
					// On failure nothing is reset, so the form keeps its selections and the user
					// can press the button again.
					app.informUserOfError(activity, error);
				}
			});
		}
	}
	// endregion Lifecycle

	// region Callbacks

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		mListener = (Callbacks) activity;

		// Set timestamp for new reminder
        currentTimestampForNewReminder = DateTools.nowCopenhagen();
		// Relies on the buttons found in onCreateView, which runs before this method.
		updateNewReminderDateTimeButtons();

		// Prepare data
		reminderCategoriesRefreshed(app.content.maal_og_status.getReminderCategoriesAndRefresh(activity, this));
		reminderRepetitionsRefreshed(app.content.maal_og_status.getReminderRepetitionsAndRefresh(activity, this));

        // Prepare date & time picker
        timePicker = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener()
        {
            public void onTimeSet(TimePicker view, int hour, int minute)
            {
                currentTimestampForNewReminder = currentTimestampForNewReminder.withHourOfDay(hour).withMinuteOfHour(minute);
                updateNewReminderDateTimeButtons();
            }
        }, 0, 0, true);

        datePicker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener()
        {
            public void onDateSet(DatePicker view, int year, int monthNumberAsOfNow, int day)
            {
                // Joda adjusts an out-of-range day when the month changes, so going from 31
                // January to 15 February passes through the last day of February before
                // withDayOfMonth sets 15.
                currentTimestampForNewReminder = currentTimestampForNewReminder.withYear(year).withMonthOfYear(monthNumberAsOfNow + 1).withDayOfMonth(day);
                updateNewReminderDateTimeButtons();
            }
        }, 2012, 1, 1); // Initial date; replaced by the current timestamp before the dialog is shown


        // Set params on category spinner
		spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long itemId)
            {
                // get the right article category item
	            MaalOgStatusContent.ReminderArticleCategoryItem selectedCategory = categoryAdapter.getItem(position);
	            MaalOgStatusContent.ReminderArticleItem[] articles = selectedCategory.articles;
	            // Replacing the adapter on each selection resets the reminder spinner to the first
	            // article of the new category.
	            articleAdapter = new ArrayAdapter<MaalOgStatusContent.ReminderArticleItem>(activity, R.layout.spinneritem_simple, R.id.txt, articles);
	            articleAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
                spinnerReminder.setAdapter(articleAdapter);
            }

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// Clearing the adapter empties the reminder spinner and makes the create button
				// return early until a category is chosen again.
				articleAdapter = null;
				spinnerReminder.setAdapter(articleAdapter);
        }
        });
	}
	// endregion callbacks

	@Override
	public void reminderCategoriesRefreshed(MaalOgStatusContent.ReminderArticleCategoryItem[] categories)
	{
		// A null array leaves the spinner empty and categoryAdapter null, which the create button
		// checks for.
		if (categories == null)
			categoryAdapter = null;
		else
		{
			categoryAdapter = new ArrayAdapter<MaalOgStatusContent.ReminderArticleCategoryItem>(activity, R.layout.spinneritem_simple, R.id.txt, categories);
			categoryAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		}
		spinnerCategory.setAdapter(categoryAdapter);
	}

	@Override
	public void reminderRepetitionsRefreshed(MaalOgStatusContent.ReminderRepetition[] repetitions)
	{
		// Works like reminderCategoriesRefreshed: null clears the spinner and blocks creation.
		if (repetitions == null)
			repetitionAdapter = null;
		else
		{
			repetitionAdapter = new ArrayAdapter<MaalOgStatusContent.ReminderRepetition>(activity, R.layout.spinneritem_simple, R.id.txt, repetitions);
			repetitionAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		}
		spinnerRepetition.setAdapter(repetitionAdapter);
	}

	//<editor-fold defaultstate="collapsed" desc="Helper methods">
	private void updateNewReminderDateTimeButtons()
    {
        // Joda pattern for a zero-padded 24-hour time, e.g. 09:05.
        btnTime.setText(currentTimestampForNewReminder.toString("HH:mm"));
	    btnDate.setText(DateTools.formatDateFullShort(currentTimestampForNewReminder));
    }
	//</editor-fold>

	//<editor-fold desc="Action Bar Stuff">
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.help, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the help item is handled here; every other item goes to the superclass.
		if (item.getItemId() == R.id.help)
		{
			app.content.help.ShowHelpText(activity, HelpContent.HelpTextType.ReminderViewController); // TODO: Help text..?
			return true;
		} else
		{
			return super.onOptionsItemSelected(item);
		}
	}
	//</editor-fold>
}
