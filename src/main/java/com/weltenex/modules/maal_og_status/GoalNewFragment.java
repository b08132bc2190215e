/*
 * Screen for creating a new goal. The user picks a category, which fills a second spinner with
 * that category's articles, and picks a time period. The create button sends the chosen article's
 * name and the period's day count to createGoal. onCreateView finds the views, then
 * onActivityCreated binds the host activity and loads the category and period lists; each category
 * selection rebuilds the goal adapter that onClick later reads. On success the host activity is
 * told through newGoalCreated.
 */
package com.weltenex.modules.maal_og_status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.content.HelpContent;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFButton;
import com.weltenex.webservice.WebserviceCallError;

public class GoalNewFragment extends MFFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    
    private MFButton btnOpret;
    private Spinner spinnerCategory;
    private Spinner spinnerGoal;
    private Spinner spinnerPeriod;
    private ArrayAdapter<MaalOgStatusContent.GoalArticleItem> articleAdapter;
    private ArrayAdapter<MaalOgStatusContent.GoalArticleCategoryItem> categoryAdapter;
    private ArrayAdapter<MaalOgStatusContent.GoalTimePeriod> timePeriodAdapter;
    
    /**
     * Assigned in onActivityCreated by casting the host activity, so the activity must implement
     * Callbacks.
     */
    private Callbacks mListener;
    public interface Callbacks {
        public void newGoalCreated();
    }
    
    //###################
    //#      Logic
    //###################

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_maal_og_status_goals_new, container, false);
        findViews(rootView);
        return rootView;
    }

    
    private void findViews(View rootView) {
        spinnerCategory = (Spinner) rootView.findViewById(R.id.spinnerCategory);
        spinnerGoal = (Spinner) rootView.findViewById(R.id.spinnerGoal);
        spinnerPeriod = (Spinner) rootView.findViewById(R.id.spinnerPeriod);
        btnOpret = (MFButton) rootView.findViewById(R.id.btnOpret);
        btnOpret.setOnClickListener(this);
    }
    
    
    @Override
    public void onClick(View view) {
        if (view == btnOpret) {
            
            // articleAdapter stays null until a category is reported and is reset by
            // onNothingSelected, so this check keeps a press with no goal list from doing
            // anything.
            if (articleAdapter != null && timePeriodAdapter != null && spinnerGoal.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
                String goalText = articleAdapter.getItem( spinnerGoal.getSelectedItemPosition() ).name;
                // The period's durationDays becomes the goal length passed to createGoal, together
                // with the goal article's name.
                int durationDays = timePeriodAdapter.getItem( spinnerPeriod.getSelectedItemPosition() ).durationDays;
                app.content.maal_og_status.createGoal(activity, durationDays, goalText, new MaalOgStatusContent.GoalOperationCallback() {
                    // Runs only after the content layer reports completion; failures go to the
                    // error branch instead and the host is not notified.
                    public void goalOperationCompleted() { mListener.newGoalCreated(); }
                    public void error(WebserviceCallError error) { app.informUserOfError(activity, error); }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the hosting activity does not implement Callbacks.
        mListener = (Callbacks)activity;

        // The listener is registered before refreshData sets the category adapter, so the first
        // category the spinner reports as selected also fills the goal spinner.
        spinnerCategory.setOnItemSelectedListener(this);
        refreshData();
    }
    
    
    @SuppressWarnings("unchecked")
    private void refreshData() {
        // ArrayAdapter shows each item's toString in the R.id.txt view of the row layout.
        categoryAdapter = new ArrayAdapter<MaalOgStatusContent.GoalArticleCategoryItem>(activity, R.layout.spinneritem_simple, R.id.txt, app.content.maal_og_status.getGoalCategories(activity));
        categoryAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        spinnerCategory.setAdapter(categoryAdapter);

        timePeriodAdapter = new ArrayAdapter<MaalOgStatusContent.GoalTimePeriod>(activity, R.layout.spinneritem_simple, R.id.txt, app.content.maal_og_status.getGoalTimePeriods(activity));
        timePeriodAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        spinnerPeriod.setAdapter(timePeriodAdapter);
    }
    
    
    //###################
    //#    Callbacks
    //###################

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only spinnerCategory uses this listener, so position always indexes categoryAdapter.
        MaalOgStatusContent.GoalArticleItem[] goalsForCategory = categoryAdapter.getItem(position).articles;

        // A fresh adapter replaces the previous category's list, so the goal choice starts over
        // whenever the category changes.
        articleAdapter = new ArrayAdapter<MaalOgStatusContent.GoalArticleItem>(activity, R.layout.spinneritem_simple, R.id.txt, goalsForCategory );
        articleAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        spinnerGoal.setAdapter(articleAdapter);
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Clearing the adapter makes onClick skip goal creation until another category is
        // selected.
        articleAdapter = null;
        spinnerGoal.setAdapter(null);
    }

    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts false, but each branch below assigns it: true for the help item, otherwise the
        // superclass's answer.
        boolean handled = false;
        
        if (item.getItemId() == R.id.help) {
            app.content.help.ShowHelpText(  activity, HelpContent.HelpTextType.GoalViewController  );
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

}
