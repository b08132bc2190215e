/*
 * Lets the user register how many cigarettes they smoked and browse one day's timeline of logged
 * cigarettes, switching between the two layouts with a bottom bar built in code. onCreate sets up
 * the views first and the tabs second, because building the bar clicks the first tab, whose action
 * shows or hides both layouts. Saving the count stores it as wellbeing value 11 and then refreshes
 * the "last entered" line. The timeline restarts a cursor loader for the day held in
 * currentTimelineDate. The date picker, the add-cigarette result and the options menu all change
 * or read that shared date.
 */
package com.weltenex.modules.rygestop;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.activities.base.MFBottomBarActivity;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.database.tables.TableSmokingPattern;
import com.weltenex.modules.maal_og_status.MinStatusActivity;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * Shows either the registration layout or the pattern timeline and serves as the callback for the
 * single timeline cursor loader.
 */
@SuppressLint("NewApi")
public class PaaVejActivity extends MFActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Loader id; onCreateLoader, onLoadFinished and onLoaderReset only act on this id.
	 */
	private static final int LOADER_TIMELINE = 1;

	/**
	 * Highest count the spinner offers, so the spinner holds MAX_CIGARETTES + 1 entries.
	 */
	private static final int MAX_CIGARETTES = 50;

	/**
	 * Tracks which view is showing so the help menu item can choose the matching help text.
	 */
	private ActionBar.Tab currentTab;
	private ActionBar.Tab tabRegistration;
	private ActionBar.Tab tabPattern;

	private RelativeLayout registrationLayout;
	private Spinner spinnerAntalCigaretter;
	private ArrayAdapter<String> adapterAntalCigaretter;
	private MFButton btnSeUdvikling;
	private MFButton btnGem;
	private MFTextView txtRygningSidstIndtastet;

	private FrameLayout patternLayout;
	private ListView patternList;
	private SmokingTimelineAdapter patternAdapter;
	private MFTextView patternListEmpty;

	/**
	 * Day the timeline shows; its time of day is kept when only the date changes.
	 */
	private DateTime currentTimelineDate;

	private static final int REQUEST_ADD_CIGARETTE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rygestop_paa_vej);

		actionBarSetTitle(R.string.menu_dindag_rygestop);
		actionBarSetSubtitle(R.string.rygestop_paa_vej);

		// Views must exist before initializeTabs, because addTabs clicks the first tab and its
		// action uses registrationLayout and patternLayout.
		initializeViews();
		initializeTabs();
	}

	private void initializeViews() {
		registrationLayout = (RelativeLayout) findViewById(R.id.registrationLayout);
		patternLayout = (FrameLayout) findViewById(R.id.patternLayout);

		initializeRegistrationViews();
		initializeTimelineViews();
	}

	/*
	 * Tabs
	 */
	private ActionBar.TabListener tabListener = new ActionBar.TabListener() {

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		@SuppressLint("NewApi")
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Shows exactly one of the two layouts, matched to the selected tab.
			registrationLayout
					.setVisibility(tab == tabRegistration ? View.VISIBLE
							: View.GONE);
			patternLayout
					.setVisibility(tab == tabPattern ? View.VISIBLE : View.GONE);

			if (tab == tabRegistration) {
				actionBarSetSubtitle(R.string.rygestop_paa_vej);
			} else if (tab == tabPattern) {
				updateTimeline();
			}

			currentTab = tab;

			// Rebuilds the menu so onCreateOptionsMenu sees the new visibility; any exception is
			// swallowed, so the refresh is best-effort.
			try {
				invalidateOptionsMenu();
			} catch (Exception e) {
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

	};

	/**
	 * Set in initializeTabs and used by addTabs to inflate each bar element into bottomBar.
	 */
	LayoutInflater inflater;
	LinearLayout bottomBar;
	/**
	 * Runs tab actions after the current click has been handled.
	 */
	Handler clickHandler = new Handler();
	/**
	 * Title of the last tapped bar element; stays -1 until the first click, which addTabs triggers
	 * itself.
	 */
	public int activeModuleTitleRes = -1;

	private void initializeTabs() {
		tabRegistration = actionBarNewTab();
		tabPattern = actionBarNewTab();

		tabRegistration.setText(R.string.rygestop_paa_vej_tab_registration)
				.setTabListener(tabListener);
		tabPattern.setText(R.string.rygestop_paa_vej_tab_pattern)
				.setTabListener(tabListener);

		// Registration is the starting view, matching the first bar element that addTabs selects.
		currentTab = tabRegistration;
		
		bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
		inflater = LayoutInflater.from(this);
		ArrayList<MFBottomBarActivity.TabElement> tabs = new ArrayList<MFBottomBarActivity.TabElement>();

		MFBottomBarActivity.TabElement paaVejTab = new MFBottomBarActivity.TabElement();
		paaVejTab.iconResPassive = R.drawable.botnav_compass_off;
		paaVejTab.iconResSelected = R.drawable.botnav_compass_on;
		paaVejTab.titleRes = R.string.rygestop_paa_vej_tab_registration;
		// Registration tab: shows its layout, records the tab and restores the default subtitle.
		paaVejTab.clickAction = new Runnable() {
			@Override
			public void run() {
				registrationLayout.setVisibility(View.VISIBLE);
				patternLayout.setVisibility(View.GONE);
				currentTab = tabRegistration;

				actionBarSetSubtitle(R.string.rygestop_paa_vej);
				
				//Update top bar
				try {
					invalidateOptionsMenu();
				} catch (Exception e) {
				}
			}
		};
		tabs.add(paaVejTab);

		MFBottomBarActivity.TabElement sentTab = new MFBottomBarActivity.TabElement();
		sentTab.iconResPassive = R.drawable.botnav_calendar_off;
		sentTab.iconResSelected = R.drawable.botnav_calendar_on;
		sentTab.titleRes = R.string.rygestop_paa_vej_tab_pattern;
		// Pattern tab: shows the timeline layout and records the tab; the subtitle is left as
		// updateTimeline last set it.
		sentTab.clickAction = new Runnable() {
			@Override
			public void run() {
				registrationLayout.setVisibility(View.GONE);
				patternLayout.setVisibility(View.VISIBLE);
				currentTab = tabPattern;
				
				//Update top bar
				try {
					invalidateOptionsMenu();
				} catch (Exception e) {
				}
			}
		};
		tabs.add(sentTab);
		
		addTabs(tabs);
	}

	public void addTabs(final List<MFBottomBarActivity.TabElement> tabElements) {
		// An empty list only shows a toast, because the code below clicks child 0, which must
		// exist.
		if (tabElements.size() == 0) {
			Toast.makeText(this, "Make some tabs", Toast.LENGTH_SHORT).show();
			return;
		}
		for (int i = 0; i < tabElements.size(); i++) {
			final MFBottomBarActivity.TabElement tabElement = tabElements.get(i);
			// Inflated with attachToRoot false, so the view is added to the bar explicitly below.
			View bottomTabView = inflater.inflate(
					R.layout.bottom_bar_tabelement, bottomBar, false);
			tabElement.rootView = bottomTabView;
			ImageView icon = (ImageView) bottomTabView.findViewById(R.id.icon);
			tabElement.iconView = icon;
			TextView title = (TextView) bottomTabView
					.findViewById(R.id.tab_title);
			tabElement.titleView = title;

			// Pressed or focused shows the passive icon, otherwise the selected icon; selectTab
			// then resets this for every element.
			StateListDrawable off2onState = new StateListDrawable();

			off2onState
					.addState(
							new int[] { android.R.attr.state_pressed },
							getResources()
									.getDrawable(tabElement.iconResPassive));
			off2onState
					.addState(
							new int[] { android.R.attr.state_focused },
							getResources()
									.getDrawable(tabElement.iconResPassive));

			off2onState.addState(new int[] {},
					getResources().getDrawable(tabElement.iconResSelected));
			icon.setImageDrawable(off2onState);

			title.setText(tabElement.titleRes);
			bottomTabView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selecting restyles all elements and posts this element's action.
					selectTab(tabElements, tabElement);
					activeModuleTitleRes = tabElement.titleRes;
				}
			});

			bottomBar.addView(bottomTabView);

			// A 1-pixel white divider goes between elements, not after the last; with two tabs the
			// bar holds tab, divider, tab.
			if (i != tabElements.size() - 1) {
				View divider = new View(this);
				divider.setLayoutParams(new ViewGroup.LayoutParams(1,
						ViewGroup.LayoutParams.MATCH_PARENT));
				divider.setBackgroundColor(Color.WHITE);
				bottomBar.addView(divider);
			}
		}
		// Child 0 is always the first tab, so this selects it and runs its action through the
		// click listener.
		bottomBar.getChildAt(0).performClick();
	}

	public void selectTab(List<MFBottomBarActivity.TabElement> tabElements, MFBottomBarActivity.TabElement tabElement) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard on each tab switch.
		imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
		tabElement.rootView.setBackgroundResource(R.drawable.clickable_white_to_dark);
		tabElement.titleView.setTextColor(getResources().getColorStateList(
				R.drawable.textcolor_dark_to_white));

		// The chosen element gets dark-to-white styling and shows its selected icon at rest.
		StateListDrawable off2onState = new StateListDrawable();

		off2onState
				.addState(
						new int[] { android.R.attr.state_pressed },
						getResources().getDrawable(tabElement.iconResPassive));
		off2onState
				.addState(
						new int[] { android.R.attr.state_focused },
						getResources().getDrawable(tabElement.iconResPassive));

		off2onState.addState(new int[] {},
				getResources().getDrawable(tabElement.iconResSelected));
		tabElement.iconView.setImageDrawable(off2onState);

		for (int i = 0; i < tabElements.size(); i++) {
			MFBottomBarActivity.TabElement localTabElement = tabElements.get(i);
			// Every other element gets the reverse styling and shows its passive icon at rest, so
			// only one tab looks selected.
			if (!localTabElement.equals(tabElement)) {
				localTabElement.rootView
						.setBackgroundResource(R.drawable.clickable_dark_to_white);
				localTabElement.titleView
						.setTextColor(getResources().getColorStateList(
								R.drawable.textcolor_white_to_dark));

				StateListDrawable on2offState = new StateListDrawable();

				on2offState
						.addState(
								new int[] { android.R.attr.state_pressed },
								getResources().getDrawable(
										localTabElement.iconResSelected));
				on2offState
						.addState(
								new int[] { android.R.attr.state_focused },
								getResources().getDrawable(
										localTabElement.iconResSelected));

				on2offState.addState(new int[] {}, getResources().getDrawable(
						localTabElement.iconResPassive));
				localTabElement.iconView.setImageDrawable(on2offState);
			}
		}

		if (tabElement.clickAction != null) {
			// Posted rather than run directly, so layout changes happen after the click and
			// restyling finish.
			clickHandler.post(tabElement.clickAction);
		}
	}

	/*
	 * Registration
	 */
	private void initializeRegistrationViews() {
		spinnerAntalCigaretter = (Spinner) findViewById(R.id.spinnerAntalCigaretter);
		btnSeUdvikling = (MFButton) findViewById(R.id.btnSeUdvikling);
		btnGem = (MFButton) findViewById(R.id.btnGem);
		txtRygningSidstIndtastet = (MFTextView) findViewById(R.id.txtRygningSidstIndtastet);

		fillCigaretteCountSpinner();

		btnGem.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("UseSparseArrays")
			@Override
			public void onClick(View v) {
				// Holds one entry: value id 11 mapped to the spinner position. Position i holds
				// the label for i cigarettes, so the position is the count itself.
				Map<Integer, Integer> valueMap = new HashMap<Integer, Integer>(1);
				valueMap.put(11, spinnerAntalCigaretter.getSelectedItemPosition());
				app.content.din_dag.wellbeing.storeWellbeingValues(PaaVejActivity.this, 
						valueMap, new WellbeingContent.StoreWellbeingValuesCallback() {
					@Override
					public void wellbeingValuesStored() {
						// After a save the button stays disabled until a new spinner selection
						// re-enables it.
						btnGem.setEnabled(false);
						updateLastValue();
						MFDialog.showOKDialog(PaaVejActivity.this, R.string.rygestop_daglig_forbrug_forbrug_registreret);
					}
				});
			}
		});

		btnSeUdvikling.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PaaVejActivity.this, MinStatusActivity.class);
				i.putExtra("graphType", MinStatusActivity.GraphType.Smoking.toString());
				startActivity(i);
			}
		});
		
		// Hidden until a stored value is found; updateLastValue's callback makes it visible.
		txtRygningSidstIndtastet.setVisibility(View.GONE);
		updateLastValue();
	}
	
	private void updateLastValue() {
		// Reads the newest stored value for id 11; the text is only set when the callback fires.
		app.content.din_dag.wellbeing.getLatestWellbeingValue(this, 11, new WellbeingContent.GetLatestWellbeingValueCallback() {
			@Override
			public void latestWellbeingValueRetrieved(int valueId, int value,
					long timestampDay) {
				txtRygningSidstIndtastet.setVisibility(View.VISIBLE);
				// Joins the "last entered" label with the plural count text, e.g. value 3 uses the
				// plural form for 3.
				String text = String.format("%s %s", 
						getString(R.string.rygestop_daglig_forbrug_sidst_indtastet), 
						getResources().getQuantityString(R.plurals.rygestop_daglig_forbrug_antal_cigaretter_format, value, value));
				txtRygningSidstIndtastet.setText(text);
			}
		});
	}

	// Fills the spinner with counts from 0 to MAX_CIGARETTES
	private void fillCigaretteCountSpinner() {
		// Index i holds the label for i cigarettes, so 0..50 gives 51 entries.
		String[] strings = new String[MAX_CIGARETTES + 1];

		for (int i = 0; i <= MAX_CIGARETTES; i++) {
			strings[i] = getResources().getQuantityString(
					R.plurals.rygestop_daglig_forbrug_antal_cigaretter_format, i,
					i);
		}

		// Each entry is shown in the R.id.txt view of the simple spinner layout.
		adapterAntalCigaretter = new ArrayAdapter<String>(this,
				R.layout.spinneritem_simple, R.id.txt, strings);
		adapterAntalCigaretter
				.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);

		spinnerAntalCigaretter.setAdapter(adapterAntalCigaretter);
		spinnerAntalCigaretter
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Enable submit button when user has set a value in the
						// spinner.
						btnGem.setEnabled(true);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Disable submit button when there is no value in
						// spinner.
						btnGem.setEnabled(false);
					}
				});
	}
	
	/*
	 * Timeline
	 */
	private void initializeTimelineViews() {
		patternList = (ListView) findViewById(R.id.patternList);
		patternListEmpty = (MFTextView) findViewById(R.id.patternListEmpty);
		// The list's empty view shows the per-date message set in updateTimeline when the day has
		// no rows.
		patternAdapter = new SmokingTimelineAdapter(this, app);
		patternList.setAdapter(patternAdapter);
		patternList.setEmptyView(patternListEmpty);
		
		// The timeline starts on the current moment from DateTools.
		currentTimelineDate = DateTools.nowCopenhagen();
		updateTimeline();
	}

	private void chooseTimelineDate() {
		// The picker starts on the shown date. DatePicker months are 0-based and Joda months are
		// 1-based, so March is passed as 2 and 2 + 1 gives 3 back.
		DatePickerDialog dpd = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Only year, month and day change, so the time of day is kept; the query
						// only uses the day.
						currentTimelineDate = currentTimelineDate
								.withYear(year)
								.withMonthOfYear(monthOfYear + 1)
								.withDayOfMonth(dayOfMonth);

						updateTimeline();
					}
				}, currentTimelineDate.getYear(),
				currentTimelineDate.getMonthOfYear() - 1,
				currentTimelineDate.getDayOfMonth());

		dpd.setTitle(R.string.datepicker_dialog_select_date);
		dpd.show();
	}
	
	private void updateTimeline() {
		// restartLoader drops any running load and queries again with the current
		// currentTimelineDate.
		getSupportLoaderManager().restartLoader(LOADER_TIMELINE, null, this);

		// The empty-list text and the subtitle both show the chosen date, so an empty day says
		// which date it covers.
		patternListEmpty.setText(getString(
				R.string.rygestop_pattern_empty_date_format, DateTools
						.formatDateFullShort(currentTimelineDate)));
		
		actionBarSetSubtitle(DateTools
				.formatDateFullShort(currentTimelineDate));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle arg1) {
		CursorLoader loader = null;

		switch (loaderId) {
		case LOADER_TIMELINE:
			// Half-open range from midnight to the next midnight: a cigarette at exactly next
			// midnight belongs to the following day.
			DateMidnight dayMidnight = currentTimelineDate.toDateMidnight();
			DateMidnight nextMidnight = dayMidnight.plusDays(1);

			// Selects the user's rows whose timestamp_smoked lies in the range, oldest first, as
			// millisecond bounds.
			loader = new QueryBuilder(TableSmokingPattern._CONTENT_URI)
					.select(TableSmokingPattern._ALL_FIELDS)
					.whereUserId(app.getUserId_2())
					.addSelection(
							String.format("%s >= ? AND %s < ?",
									"timestamp_smoked",
									"timestamp_smoked"),
							dayMidnight.getMillis(), nextMidnight.getMillis())
					.orderBy("timestamp_smoked ASC").createCursorLoader(this);

			break;
		}

		// Stays null for any id other than LOADER_TIMELINE.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_TIMELINE:
			// The adapter takes the new cursor; the list switches between rows and the empty view
			// on its own.
			patternAdapter.swapCursor(cursor);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_TIMELINE:
			// Clears the adapter's cursor so it holds no reference to a cursor the loader is
			// releasing.
			patternAdapter.swapCursor(null);
			break;
		}
	}

	/*
	 * Option menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The help and timeline actions are only added while the pattern layout is visible; tab
		// switches call invalidateOptionsMenu to rebuild this.
		if (patternLayout.getVisibility() == View.VISIBLE) {
			getSupportMenuInflater().inflate(R.menu.help, menu);
			getSupportMenuInflater().inflate(R.menu.rygestop_pattern_timeline,
					menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		if (menuItem.getItemId() == R.id.help) {
			// The help text follows currentTab, so registration and timeline each get their own
			// text.
			if (currentTab == tabRegistration) {
				app.content.help
						.ShowHelpText(this,
								HelpContent.HelpTextType.RygestopPatternRegistration);
			} else if (currentTab == tabPattern) {
				app.content.help
						.ShowHelpText(this, HelpContent.HelpTextType.RygestopPatternTimeline);
			}

			handled = true;
		} else if (menuItem.getItemId() == R.id.calendar) {
			chooseTimelineDate();
			handled = true;
		} else if (menuItem.getItemId() == R.id.add) {
			Intent i = new Intent(this, AddCigaretteActivity.class);
			// The new entry starts at the shown date, including its time of day.
			i.putExtra("timestamp", currentTimelineDate.getMillis());
			startActivityForResult(i, REQUEST_ADD_CIGARETTE);
			handled = true;
		}

		// Items not matched here go to the base activity.
		return handled ? true : super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on an OK result carrying a timestamp; a cancelled add leaves the timeline as
		// it is.
		if (requestCode == REQUEST_ADD_CIGARETTE && resultCode == RESULT_OK && data != null && data.hasExtra("timestamp")) {
			long timestamp = data.getLongExtra("timestamp", -1);
			// Moves the timeline to the day of the added cigarette, which may differ from the day
			// shown before.
			currentTimelineDate = DateTools.millisCopenhagen(timestamp);
			updateTimeline();
		}
	}

	@Override
	public String getNameForStatistics() {
		// Fixed label used to identify this screen.
		return "Rygestop: På vej";
	}
}
