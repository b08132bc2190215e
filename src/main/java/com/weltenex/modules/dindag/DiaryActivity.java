/*
 * Shows the user's diary entries in a list and lets them view, edit, create and delete one entry
 * at a time. The screen switches between these modes through a four-value state machine in
 * setState. A loader fills the list from the diary table, newest first. Two tab sets drive the
 * state: action bar tabs, and a bottom bar built from TabElement records whose click actions are
 * posted to a Handler after restyling. Save and delete go through the diary content object and
 * return to the list when their sync listener fires. currentState and currentDiaryEntryItem are
 * shared by back handling, the buttons and help.
 */
package com.weltenex.modules.dindag;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.activities.base.MFBottomBarActivity.TabElement;
import com.weltenex.adapters.CalendarArticleAdapter;
import com.weltenex.content.HelpContent.HelpTextType;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.dindag.DiaryContent.DiaryEntryItem;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.DiarySynchronizer;
import com.weltenex.database.tables.TableDiary;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;

import java.util.ArrayList;
import java.util.List;

public class DiaryActivity extends MFActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Written only by setState; onBackPressed, buttonGemClicked and showHelp read it to decide
     * what to do.
     */
    private ActivityState currentState;
    private RelativeLayout layoutDiaryEntry;
    private ListView list;
	private MFButton btnRediger;
	private MFButton btnGem;
    private MFButton btnSlet;
    private MFEditText editText;
    private MFTextView text;
    private MFTextView listEmpty;
	private CalendarArticleAdapter adapter;
    private Tab tabListe;
    private Tab tabNyt;
    /**
     * The item passed to the last setState call: null in VIEW_LIST and CREATE_ITEM. Edit, delete
     * and the EDIT_ITEM back check depend on having come from VIEW_ITEM, where it is set.
     */
    private DiaryEntryItem currentDiaryEntryItem;
    private static final int LOADER_DIARY_LIST = 1;
    /**
     * Tab click actions are posted here, so they run after selectTab has finished restyling rather
     * than inside it.
     */
    Handler clickHandler= new Handler();

    LinearLayout bottomBar;
    LayoutInflater inflater;
    public ViewGroup contentBox ;
    /**
     * Bottom bar elements in display order; index 0 is the list tab, which save and delete select
     * to return to the list.
     */
    ArrayList<TabElement> tabs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_din_dag_diary);
		actionBarSetTitle(R.string.din_dag_diary);
		
		initializeViews();
		// Sets the list state directly; the action posted by the first bottom tab's click runs
		// later and sets the same state again.
		setState(ActivityState.VIEW_LIST, null);

		// Starts a diary sync as the screen opens; the listener ignores both success and any error
		// message.
		app.startSyncTask(new AsyncSyncTask.SyncDoneListener(){
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
			}
		}, new DiarySynchronizer(app));
	}


	private void initializeViews() {
			
		layoutDiaryEntry = (RelativeLayout)findViewById(R.id.layoutDiaryEntry);
		
		editText = (MFEditText)findViewById(R.id.editText);
		text = (MFTextView)findViewById(R.id.text);
		
		btnRediger = (MFButton)findViewById(R.id.btnRediger);
		btnGem = (MFButton)findViewById(R.id.btnGem);
        btnSlet = (MFButton)findViewById(R.id.btnSlet);

		btnRediger.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonRedigerClicked();
			}
		});
		btnGem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonGemClicked();
			}
		});

        btnSlet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                askToDeleteCurrentDiaryEntryItem();
            }
        });

		// The list and entry views must be bound before the tabs are added, because tab selection
		// leads to setState, which uses these views.
		initializeList();
        initializeTabs();
	}

    private void initializeTabs(){
        tabListe = actionBarNewTab();
        tabNyt = actionBarNewTab();

        // Both action bar tabs share tabListener, which tells them apart by comparing against the
        // stored tabListe and tabNyt.
        tabListe.setText(R.string.din_dag_diary_bottombar_indlaeg).setTabListener(tabListener);
        tabNyt.setText(R.string.din_dag_diary_bottombar_indlaeg_nyt).setTabListener(tabListener);

        actionBarAddTab(tabListe);
        actionBarAddTab(tabNyt);



        bottomBar=(LinearLayout) findViewById(R.id.bottomBar);
        inflater = LayoutInflater.from(this);

        tabs= new ArrayList<TabElement>();

        //tab1
        TabElement tab1 = new TabElement();
        // Passive is the icon normally shown on an unselected tab, selected the one on the chosen
        // tab; the pressed and focused states swap them.
        tab1.iconResPassive = R.drawable.botnav_calendar_off;
        tab1.iconResSelected = R.drawable.botnav_calendar_on;
        tab1.titleRes = R.string.din_dag_diary_bottombar_indlaeg;
        // List tab: returns to the list and closes the keyboard left open by editing.
        tab1.clickAction = new Runnable(){
            public void run() {
                setState(ActivityState.VIEW_LIST, null);
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(),0);


            }
        };
        tabs.add( tab1 );

        //tab2
        TabElement tab2 = new TabElement();
        tab2.iconResPassive = R.drawable.botnav_new_message_off;
        tab2.iconResSelected = R.drawable.botnav_new_message_on;
        tab2.titleRes = R.string.din_dag_diary_bottombar_indlaeg_nyt;
        // New-entry tab: clears the editor and forces the keyboard open for editText.
        tab2.clickAction = new Runnable(){
            public void run() {
                setState(ActivityState.CREATE_ITEM, null);
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        };
        tabs.add( tab2 );
        // Inflates the bar's views and selects the first tab.
        addTabs(tabs);



    }

    /**
     * For each element, inflates a view without attaching it, then stores the root, icon and title
     * views back into the element so selectTab can restyle them later. A 1-pixel white divider
     * goes between neighbours. With two elements the bar holds tab, divider, tab, so child 0 is
     * the first tab. An empty list only shows a toast and adds no views.
     */
    public void addTabs(final List<TabElement> tabElements ){
        if (tabElements.size()==0){
            Toast.makeText(this,"Make some tabs",Toast.LENGTH_SHORT).show();
        }
        else{
            for (int i = 0; i < tabElements.size(); i++) {
                final TabElement tabElement = tabElements.get(i);
                View v=inflater.inflate(R.layout.bottom_bar_tabelement, bottomBar,false);
                tabElement.rootView = v;
                ImageView icon=(ImageView) v.findViewById(R.id.icon);
                tabElement.iconView = icon;
                TextView text= (TextView)v.findViewById(R.id.tab_title);
                tabElement.titleView = text;
                StateListDrawable drawable = new StateListDrawable();
                // Starting drawable: pressed or focused shows the passive icon, otherwise the
                // selected one; selectTab rebuilds this for every tab on each click.
                drawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(tabElement.iconResPassive));
                drawable.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(tabElement.iconResPassive));
                drawable.addState(new int[] {}, getResources().getDrawable(tabElement.iconResSelected));
                icon.setImageDrawable(drawable);
                text.setText(tabElement.titleRes);
                v.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        selectTab(tabElements,tabElement);
                        activeModuleTitleRes = tabElement.titleRes;
                    }
                });

                bottomBar.addView(v);
                if (i!=tabElements.size()-1){ // after each element should be a seperator except the last one
                    View divider= new View(this);
                    LayoutParams dividerParams = new LayoutParams(1,LayoutParams.MATCH_PARENT);
                    divider.setLayoutParams(dividerParams);
                    divider.setBackgroundColor(Color.WHITE);
                    bottomBar.addView(divider);
                }
            }
            bottomBar.getChildAt(0).performClick(); //selects tab1
        }
    }

    /**
     * Hides the keyboard, then styles the chosen element white-to-dark with the selected icon at
     * rest. Every other element gets dark styling, with its selected icon shown only while pressed
     * or focused. Finally the chosen element's action is posted. Save and delete also call this
     * with tabs.get(0), which posts the list action again.
     */
    public void selectTab(final List<TabElement> tabElements, TabElement tabElement){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
        // if a button is selected it is white
        tabElement.rootView.setBackgroundResource(R.drawable.clickable_white_to_dark);
        tabElement.titleView.setTextColor(getResources().getColorStateList(R.drawable.textcolor_dark_to_white));
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(tabElement.iconResPassive));
        drawable.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(tabElement.iconResPassive));
        drawable.addState(new int[] {}, getResources().getDrawable(tabElement.iconResSelected));
        tabElement.iconView.setImageDrawable(drawable);
        for (int i = 0; i < tabElements.size(); i++) {
            TabElement localTabElement = tabElements.get(i);
            if (!localTabElement.equals(tabElement)) {
                //the unclicked buttons are dark
                localTabElement.rootView.setBackgroundResource(R.drawable.clickable_dark_to_white);
                localTabElement.titleView.setTextColor(getResources().getColorStateList(R.drawable.textcolor_white_to_dark));
                StateListDrawable drawable2 = new StateListDrawable();
                drawable2.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(localTabElement.iconResSelected));
                drawable2.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(localTabElement.iconResSelected));
                drawable2.addState(new int[] {}, getResources().getDrawable(localTabElement.iconResPassive));
                localTabElement.iconView.setImageDrawable(drawable2);
            }
        }
        if (tabElement.clickAction!=null){
            // Posting defers the action to a later message on the Handler's looper, after the
            // click handling returns.
            clickHandler.post(tabElement.clickAction);
        }
    }


    private void initializeList() {
		list = (ListView)findViewById(R.id.list);
		listEmpty = (MFTextView)findViewById(R.id.listEmpty);
		
		list.setEmptyView(listEmpty);
	
		// Binds to the "text" and "timestamp_created" columns, the latter also the loader's sort
		// column; the adapter has no cursor until onLoadFinished.
		adapter = new CalendarArticleAdapter(this, "text", "timestamp_created");
		list.setAdapter( adapter );	
		
		list.setOnItemClickListener (new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Builds the entry from the row at this position of the adapter's current cursor.
				DiaryEntryItem i = DiaryEntryItem.FromCursorAdapter(adapter, position);
				setState(ActivityState.VIEW_ITEM, i);
			}
		});

		// Starts loader 1, or reconnects to it if it already exists; this activity receives the
		// callbacks.
		getSupportLoaderManager().initLoader(LOADER_DIARY_LIST, null, this);
	}

	/**
	 * Sets the text fields for the new state, hides every view, then shows either the list or the
	 * entry panel. The panel shows read-only text with edit and delete, or the editor with save.
	 * VIEW_ITEM and EDIT_ITEM dereference item, so they need it non-null. Example:
	 * setState(EDIT_ITEM, e) puts e.text in editText and shows layoutDiaryEntry, editText and
	 * btnGem, with focus in editText.
	 */
	private void setState(ActivityState newState, DiaryEntryItem item /*optional*/){
		app.logDebug("setState( %s, %s )", newState, item);
		boolean showList = true;
		switch(newState){
			case VIEW_LIST:
				text.setText("");
				editText.setText("");
				break;
			case VIEW_ITEM:
				showList = false;
				text.setText(item.text); 
				break;
			case EDIT_ITEM:
				showList = false;
				editText.setText(item.text);
				break;
			case CREATE_ITEM:
				showList = false;
				editText.setText("");
				break;
		}

		// Hiding everything first means each state only lists what it shows, and nothing stays
		// visible from the previous state.
		list.setVisibility(View.GONE);
		layoutDiaryEntry.setVisibility(View.GONE);
		
		listEmpty.setVisibility(View.GONE);
		text.setVisibility(View.GONE);
		editText.setVisibility(View.GONE);
		
		btnRediger.setVisibility(View.GONE);
		btnGem.setVisibility(View.GONE);
        btnSlet.setVisibility(View.GONE);

		if (showList){
			list.setVisibility(View.VISIBLE);
		} else {
			layoutDiaryEntry.setVisibility(View.VISIBLE);

			if (newState == ActivityState.VIEW_ITEM){
				text.setVisibility(View.VISIBLE);
				btnRediger.setVisibility(View.VISIBLE);
                btnSlet.setVisibility(View.VISIBLE);
			} else {
				editText.setVisibility(View.VISIBLE);
				btnGem.setVisibility(View.VISIBLE);
				editText.requestFocus();
			}
		}
		
		// remember item and state
		currentDiaryEntryItem = item;
		currentState = newState;
	}
	
	/**
	 * EDIT_ITEM compares the editor with the stored item's text, so any change asks for
	 * confirmation. CREATE_ITEM asks whenever any text was typed. In CREATE_ITEM the dialog gets a
	 * null state, so confirming closes the activity instead of returning to the list.
	 */
	@Override
    public void onBackPressed() {
		switch(currentState){
			case VIEW_LIST:
				finish();
				break;
			case VIEW_ITEM:
				setState(ActivityState.VIEW_LIST, null);
				break;
			case EDIT_ITEM:
				if (editText.getText().toString().equals(currentDiaryEntryItem.text)){
					// unchanged -> back to list
					setState(ActivityState.VIEW_LIST, null);			
				} else {
					// changes -> confirm discard
					askToDiscardChanges(ActivityState.VIEW_LIST, null);
				}
				break;
			case CREATE_ITEM:
				if (editText.getText().length()>0){
					// changes -> confirm discard
					askToDiscardChanges(null, null);
				} else {
					// unchanged -> back to list
					setState(ActivityState.VIEW_LIST, null);
				}
				break;
		}
    }


    /**
     * Deletes by the id of the entry on screen, reachable only from VIEW_ITEM where btnSlet is
     * visible. When the listener fires, a zero-delay post on a new Handler runs the reset as a
     * separate message. The error message is ignored, so the screen returns to the list either
     * way.
     */
    protected void askToDeleteCurrentDiaryEntryItem(){
        MFDialog.showYesNoDialog(this, 0, R.string.din_dag_diary_slet_confirm, new Runnable() {
            public void run() {

                app.content.din_dag.diary.deleteDiaryEntry(DiaryActivity.this, currentDiaryEntryItem.id, new AsyncSyncTask.SyncDoneListener() {
                    @Override
                    public void syncDoneOrErrorMessage(String optionalErrorMessage) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                setState(ActivityState.VIEW_LIST, null);
                                // Restyles the bottom bar to the list tab and posts its action,
                                // which also hides the keyboard.
                                selectTab(tabs, tabs.get(0));
                            }
                        }, 0);
                    }
                });
            }
        }, null);
    }

	/**
	 * Confirming dismisses the dialog, then calls setState with the given state and item, or
	 * finishes the activity when the state is null. Cancel only closes the dialog and keeps the
	 * typed text.
	 */
	protected void askToDiscardChanges(final ActivityState stateIfDiscard, final DiaryEntryItem itemIfDiscard) {
	    MFDialog dialog = new MFDialog(this);
		dialog.setMessage(R.string.din_dag_diary_discard_confirm);
		dialog.setPositiveButton(R.string.din_dag_diary_discard_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				if (stateIfDiscard != null) setState(stateIfDiscard, itemIfDiscard);
				else finish();
			}
		});
		dialog.setNegativeButton(R.string.annuller, null);
		dialog.show();
	}

	// ============================================================================================
	// BUTTONS
	// ============================================================================================
	
	private void buttonGemClicked(){
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(),0);
		
		// Only EDIT_ITEM and CREATE_ITEM act, the two states in which btnGem is visible; the text
		// is saved as typed, even when empty.
		switch(currentState){
			case EDIT_ITEM:
				// update + sync
				Toast.makeText(this, R.string.gemmer_vent_venligst, Toast.LENGTH_SHORT).show();
				// Updates the entry that was on screen when editing began, identified by its id.
				app.content.din_dag.diary.updateDiaryEntry(this, currentDiaryEntryItem.id, editText.getText().toString(), new AsyncSyncTask.SyncDoneListener() {
					@Override
					public void syncDoneOrErrorMessage(String optionalErrorMessage) {

                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                setState(ActivityState.VIEW_LIST, null);
                                selectTab(tabs, tabs.get(0));
                            }
                        },0);
					}
				});
				break;
			case CREATE_ITEM:
				// add + sync
				Toast.makeText(this, R.string.gemmer_vent_venligst, Toast.LENGTH_SHORT).show();
				app.content.din_dag.diary.createDiaryEntry(this, editText.getText().toString(), new AsyncSyncTask.SyncDoneListener() {
					@Override
					public void syncDoneOrErrorMessage(String optionalErrorMessage) {
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                setState(ActivityState.VIEW_LIST, null);
                                selectTab(tabs, tabs.get(0));
                            }
                        },0);
					}
				});
				break;
		}
	}
	private void buttonRedigerClicked() {
		setState(ActivityState.EDIT_ITEM, currentDiaryEntryItem);
	}

	/**
	 * List help in VIEW_LIST; entry help in the other three states.
	 */
	private void showHelp()
	{
		HelpTextType type = HelpTextType.DagbogListViewController;
		if (currentState != ActivityState.VIEW_LIST)
		{
			type = HelpTextType.DagbogViewController;
		}
		
		app.content.help.ShowHelpText(this, type);
	}
		
	
	// ============================================================================================
	// ACTION BAR ITEMS
	// ============================================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the help item that onOptionsItemSelected handles.
		getSupportMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    switch (item.getItemId()) {
    		case R.id.help:
                showHelp();
                return true;
       	}
	    
	    return super.onOptionsItemSelected(item);
	}

    // ============================================================================================
    // TABS
    // ============================================================================================
	
	private TabListener tabListener = new TabListener() {
		
		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			// nothing
		}
		
		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			// Tabs are matched against the stored fields; any other tab is ignored.
			if (tab.equals(tabListe))
				setState(ActivityState.VIEW_LIST, null);
			else if (tab.equals(tabNyt))
				setState(ActivityState.CREATE_ITEM, null);
		}
		
		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
			// nothing
		}
		
	};
	
    // ============================================================================================
    // LOADER
    // ============================================================================================
	
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {
    	// Stays null for any id other than LOADER_DIARY_LIST.
    	CursorLoader result = null;
    	
        switch (id) {
        // All diary fields for the current user, leaving out rows whose remote state is 4, newest
        // first by creation time.
        case LOADER_DIARY_LIST:
        	
			// exclude entries in remote state 4
			result = new QueryBuilder(
							  TableDiary._CONTENT_URI)
							.select(TableDiary._ALL_FIELDS)
							.whereUserId(app.getUserId_2())
							.whereRemoteStateNotEquals(4)
							.orderBy(String.format("%s DESC", "timestamp_created"))
							.createCursorLoader(this);
        	
        	break;
        }

        
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	switch(loader.getId()) {
    	case LOADER_DIARY_LIST:
			// Hands the new cursor to the adapter; the list then shows its rows, or listEmpty when
			// it has none.
			adapter.swapCursor(cursor);
    		break;
    	}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_DIARY_LIST:
			// Drops the adapter's reference before the loader's cursor goes away.
			adapter.swapCursor(null);
			break;
		}
	}
    
    // ============================================================================================
    // MISC
    // ============================================================================================
    
	public int activeModuleTitleRes = -1;
	
	@Override
	public String getNameForStatistics() {
		// Fixed name under which this screen is reported for statistics.
		return "Dagbog";
	}


	/**
	 * VIEW_LIST shows the list; the other three share the entry panel and differ in which text
	 * view and buttons setState shows.
	 */
	private enum ActivityState {
    	VIEW_LIST,
    	VIEW_ITEM,
    	EDIT_ITEM,
    	CREATE_ITEM,
    }

}
