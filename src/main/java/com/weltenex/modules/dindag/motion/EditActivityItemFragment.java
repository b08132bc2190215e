/*
 * Screen for logging, changing or deleting one exercise activity on a chosen day. onCreate reads
 * the arguments: a stored-record id loads the item, day and minutes from that record, while an
 * activity id plus a date starts a new entry with zero minutes. onCreateView picks one of two
 * layouts by whether the item counts reps (mins_per_rep > 0) or minutes chosen in a spinner. The
 * shared fields mDate, mCurrentMinutes and mRemoveActivityTaken are set by the date picker and
 * spinner listeners and read by onClick. onClick adds, alters or removes the record through the
 * exercise content store, and the hosting Activity is told through Callbacks when the user is
 * done.
 */
package com.weltenex.modules.dindag.motion;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.ContentManager;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.tools.BonusPointCalculator;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEllipsizingTextView;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

/**
 * Must be attached to an Activity that implements Callbacks, because onAttach casts the host
 * without checking.
 */
public class EditActivityItemFragment extends MFFragment implements View.OnClickListener {

	public static final String CONFIG_SHOW_FAVORITE_HELPER_TEXT = "dindag.motion.show_favorite_helper_text_on_item_page";
	public static final String CONFIG_HIDE_BACKGROUND_IMAGE = "dindag.motion.hide_background_image_on_item_page";
	public static final String EXTRA_DATE = "date";
	/**
	 * Upper bound of the minutes spinner, which gets 501 entries (0 to 500); updateViews also
	 * clamps mCurrentMinutes into this range before selecting.
	 */
	private static final int ACTIVITY_MAXIMUM_MINUTES = 500;
	/**
	 * Configuration flag read in askIfUserWantsToAddMore, default false; when true, a different
	 * follow-up text is shown if the saved day is not today's midnight.
	 */
	public static final String SHOW_CANNOT_EARN_POINTS_EXCEPT_TODAY_DIALOG = "EditActivityItemFragment.SHOW_CANNOT_EARN_POINTS_EXCEPT_TODAY_DIALOG";
	private RelativeLayout titleLayout;
	private ImageView imgIntensitySingleItem;
	private MFEllipsizingTextView txtItemName;
	private MFButton btnTrainingVideo;
	private MFButton btnFavorite;
	private TextView textViewCals;
	private TextView dateTextview;
	
	private ArrayAdapter<String> mMinutesAdapter;
	private Spinner spinnerItemMinutter;
	private Callbacks mListener;
	private MFButton btnTilfoej;
	/**
	 * Day the entry belongs to, set in onCreate, replaced by the date picker and passed as millis
	 * to every store call.
	 */
	private DateMidnight mDate;
    private ExerciseContent.ActivityArticleItem mActivityArticleItem;
    private TextView textView2;
    private MFTextView txtLabelFavoriteHelp;
    /**
     * Chosen minutes: the stored record's minutes when editing, 0 for a new entry, then the
     * spinner position; the rep layout never changes it.
     */
    private Integer mCurrentMinutes = 0;  
    /**
     * Non-null only when an existing record is being edited; this decides whether btnTilfoej adds
     * or edits/deletes.
     */
    private ExerciseContent.ActivityTakenDetails mActivityTakenDetails;
	/**
	 * Set by the spinner listener while editing: true when the picked minutes equal the stored
	 * minutes or are zero. With 30 stored, picking 30 or 0 makes the button delete, while picking
	 * 45 makes it alter the record to 45.
	 */
	private boolean mRemoveActivityTaken = false;
	BonusPointCalculator bonusCalculator;
    public final static String EXTRA_ACTIVITY_ID = "activity_id";
    private ImageView imgBackground;
    
    public static interface Callbacks {
        public void onEditActivityItemCompletedAddMore();
        public void onEditActivityItemCompleted();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement Callbacks.
        mListener = (Callbacks) activity;
    }
    
    public static boolean isBackgroundImageHidden(){
    	return ApplicationConfiguration.getBoolean(CONFIG_HIDE_BACKGROUND_IMAGE, false);
    }
    
    public static boolean showFavoriteHelperText(){
    	return ApplicationConfiguration.getBoolean(CONFIG_SHOW_FAVORITE_HELPER_TEXT, false);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments nothing is loaded, mActivityArticleItem stays null and onCreateView
		// returns no view.
		if (getArguments() == null) {
                	app.logError("No arguments");
		}
		else {
			bonusCalculator = new BonusPointCalculator(app);
			
			Long extraActivityId = null;
			Long extraActivityTakenId = null;
                	Long extraDate = null;

			if (getArguments().containsKey(EXTRA_ACTIVITY_ID))
			{
				extraActivityId = getArguments().getLong(EXTRA_ACTIVITY_ID);
			}

			if (getArguments().containsKey("activity_taken_id"))
			{
				extraActivityTakenId = getArguments().getLong("activity_taken_id");
			}

			if (getArguments().containsKey(EXTRA_DATE))
			{
				extraDate = getArguments().getLong(EXTRA_DATE);
			}

                	// Needs either a stored-record id, or an activity id together with a date; if
                	// a record id is present it wins and the other two are ignored.
                	if ((extraActivityId != null && extraDate != null) || extraActivityTakenId != null)
                	{
				if (extraActivityTakenId != null){
					// Editing path: item, day and minutes all come from the stored record.
					mActivityTakenDetails = ExerciseContent.ActivityTakenDetails.fromId(app, extraActivityTakenId);
					if (mActivityTakenDetails == null){
						app.logError("Non existing activity taken id " + extraActivityTakenId + ", user " + app.getUserId_2());
						// Returning leaves mActivityArticleItem null, so no view is built.
						return;
					}
					mActivityArticleItem = mActivityTakenDetails.activityArticleItem;
					mDate = mActivityTakenDetails.timestamp_day;
					mCurrentMinutes = mActivityTakenDetails.minutes;
				}
				else {
					mDate = DateTools.midnightMillisCopenhagen(extraDate);
					// The long id is narrowed to int for the lookup.
					mActivityArticleItem = ExerciseContent.ActivityArticleItem.fromId(getActivity(), extraActivityId.intValue(), app.getPartnerId());
					if (mActivityArticleItem == null){
                        app.logError("Non existing activity id " + extraActivityId + ", user " + app.getUserId_2());
                        return;
                    }
					// make a new item for the day
					mCurrentMinutes = 0;
				}
				
				setHasOptionsMenu(true);
				actionBarSetSubtitle(mActivityArticleItem.name);
                	}
                	else
                	{
                   		app.logError("Insufficient arguments");
			}
		}
	}
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;

		// Null when onCreate found no usable arguments or no matching item.
		if (mActivityArticleItem == null)
			return null;

		// Items with positive mins_per_rep use the rep layout without a spinner; all others use
		// the minutes-spinner layout.
		if (mActivityArticleItem.mins_per_rep > 0){
			view = inflater.inflate(R.layout.fragment_din_dag_motion_edit_rep_activity_item, container,	false);
			findRepViews(view);
			initializeRepViews();
		}
		else {
			view = inflater.inflate(R.layout.fragment_din_dag_motion_edit_activity_item, container,	false);
			findViews(view);
			initializeViews();
		}
		
		return view;
	}
	
	/**
	 * Sets up the rep layout; it is also re-run after a date is picked so the date text and
	 * listeners are refreshed.
	 */
	private void initializeRepViews(){

		imgBackground.setVisibility(isBackgroundImageHidden() ? View.GONE : View.VISIBLE);
		btnTilfoej.setOnClickListener(this);
		btnFavorite.setOnClickListener(this);
		btnTrainingVideo.setOnClickListener(this);
		dateTextview.setText(DateTools.formatDateFullShort(mDate));

		dateTextview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				DatePickerDialog datePickerDialog = null;
				// DatePickerDialog months are zero-based, hence -1 when opening and +1 in the
				// callback: a March mDate opens at month 2, and picking it back gives
				// withMonthOfYear(3).
				datePickerDialog = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
							final int dayOfMonth) {

						// Starting from today's midnight and replacing year, month and day keeps
						// the result at midnight.
						DateMidnight dt = DateTools.midnightTodayCopenhagen();
						dt = dt.withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
						EditActivityItemFragment.this.mDate = dt;
						initializeRepViews();
					}
				}, mDate.getYear(), mDate.getMonthOfYear() - 1, mDate.getDayOfMonth());

				datePickerDialog.show();
			}
		});
		
		if (mActivityArticleItem != null) {

			if (mActivityArticleItem.videoUrl == null)
				btnTrainingVideo.setVisibility(View.GONE);

			txtItemName.setText(mActivityArticleItem.name);

			// Level 1 and level 2 get their own drawables; any other level falls back to the _0
			// image.
			int imgIntensityResourceId = R.drawable.activity_energy_list_0;
			if (mActivityArticleItem.level == 1) {
				imgIntensityResourceId = R.drawable.activity_energy_list_1;
			}

			if (mActivityArticleItem.level == 2) {
				imgIntensityResourceId = R.drawable.activity_energy_list_2;
			}

			imgIntensitySingleItem.setImageResource(imgIntensityResourceId);

			// This method only runs for items with mins_per_rep > 0, so the intensity image is
			// hidden here.
			if (mActivityArticleItem.mins_per_rep > 0)
				imgIntensitySingleItem.setVisibility(View.GONE);

			btnFavorite.setText((isItemFavorite()) ? R.string.favorite_remove : R.string.favorite_add);

			textView2.setText(mActivityArticleItem.text);

			// Points are computed for one rep, with mins_per_rep passed where the minutes layout
			// passes the chosen minutes.
			double points = bonusCalculator.getBonusPoints(mActivityArticleItem.mins_per_rep, mActivityArticleItem.level);
			textViewCals.setText(app.getString(R.string.energi_s, bonusCalculator.translateFieldsToEnergyburn(points)));

			// When editing a rep entry the button shows the delete text, and onClick takes its
			// remove branch.
			if(mActivityTakenDetails != null){
				btnTilfoej.setText(R.string.slet);
			}
		}
	}
	
	private void initializeViews() {

		imgBackground.setVisibility(isBackgroundImageHidden() ? View.GONE : View.VISIBLE);
		txtLabelFavoriteHelp.setVisibility(showFavoriteHelperText() ? View.VISIBLE : View.GONE);

		btnTilfoej.setOnClickListener(this);
		btnFavorite.setOnClickListener(this);

		// Index equals minutes, so a spinner position can be used directly as a minute count.
		String arr[] = new String[ACTIVITY_MAXIMUM_MINUTES + 1];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = String.format("%d min", i);
		}

		mMinutesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinneritem_simple, R.id.txt, arr);
        
		mMinutesAdapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerItemMinutter.setAdapter(mMinutesAdapter);

		spinnerItemMinutter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(final AdapterView<?> arg0, final View view, final int position, final long id) {
				mCurrentMinutes = position;
				double points = bonusCalculator.getBonusPoints(mCurrentMinutes, mActivityArticleItem.level);
				textViewCals.setText(app.getString(R.string.energi_s, bonusCalculator.translateFieldsToEnergyburn(points)));
				
				// A new entry can only be saved with more than zero minutes.
				if(mActivityTakenDetails == null)
					btnTilfoej.setEnabled(position > 0);
				else{
					mRemoveActivityTaken = position == mActivityTakenDetails.minutes || position == 0;
					btnTilfoej.setText(mRemoveActivityTaken ? R.string.slet : R.string.gem_aendring);
				}
			}
			
			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {
				// Without a selection there are no minutes to save.
				btnTilfoej.setEnabled(false);
			}
		});

		dateTextview.setText(DateTools.formatDateFullShort(mDate));

		dateTextview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				DatePickerDialog datePickerDialog = null;
				datePickerDialog = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
							final int dayOfMonth) {

						DateMidnight dt = DateTools.midnightTodayCopenhagen();
						dt = dt.withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
						EditActivityItemFragment.this.mDate = dt;
						// Rebuilds the adapter and reselects mCurrentMinutes through updateViews,
						// so the chosen minutes survive a date change.
						initializeViews();
					}
				}, mDate.getYear(), mDate.getMonthOfYear() - 1, mDate.getDayOfMonth());

				datePickerDialog.show();
			}
		});

		// Restores the spinner selection from mCurrentMinutes.
		updateViews();
	}
	
	/**
	 * Refreshes name, intensity image and favorite label; for minute items it also reselects the
	 * spinner. Also called after toggling the favorite.
	 */
	private void updateViews() {
		
		if (mActivityArticleItem != null) {
			
			txtItemName.setText(mActivityArticleItem.name);
			
			int imgIntensityResourceId = R.drawable.activity_energy_list_0;
			if (mActivityArticleItem.level == 1) {
				imgIntensityResourceId = R.drawable.activity_energy_list_1;
			}
			
			if (mActivityArticleItem.level == 2) {
				imgIntensityResourceId = R.drawable.activity_energy_list_2;
			}
						
			imgIntensitySingleItem.setImageResource(imgIntensityResourceId);
			
			btnFavorite.setText((isItemFavorite()) ? R.string.favorite_remove : R.string.favorite_add);
			
			// The rep layout has no spinner, so selection is skipped there.
			if (!(mActivityArticleItem.mins_per_rep > 0)) {
				// Clamps into 0 to 500, for example 600 becomes 500 and -5 becomes 0.
				final int minutesPicked = Math.min(Math.max(0, mCurrentMinutes), ACTIVITY_MAXIMUM_MINUTES);
				spinnerItemMinutter.setSelection(minutesPicked);
			}
		}		
	}

	@Override
	public void onClick(final View v) {

			if (v == btnTrainingVideo){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mActivityArticleItem.videoUrl));
				// Replaces the data set by the constructor and adds the video/mp4 type.
				intent.setDataAndType(Uri.parse(mActivityArticleItem.videoUrl), "video/mp4");
				startActivity(intent);
			}
			else if (v == btnFavorite) {
				if (isItemFavorite()) {
					// The constant 2 is also used by isItemFavorite, so these three calls must
					// stay in step.
					app.content.favorites.removeFavorite(getActivity(), 2, mActivityArticleItem.id);
				}
				else {
					app.content.favorites.addFavorite(getActivity(), 2, mActivityArticleItem.id);
				}
				updateViews();
			}
			else if (v == btnTilfoej) {
				if (mActivityTakenDetails == null){
					// Disabled until the store callback runs, so repeated taps cannot store twice.
					btnTilfoej.setEnabled(false);

					if(mActivityArticleItem.mins_per_rep != 0){
						// Rep items are always stored as one rep, so minutes equal mins_per_rep;
						// for example, 5 mins_per_rep stores 5 minutes and 1 rep.
						final int REPS = 1;
						app.content.din_dag.exercise.addActivitiesTaken(getActivity(), mActivityArticleItem, mDate.getMillis(), mActivityArticleItem.mins_per_rep*REPS, REPS, new ContentManager.StoreContentCallback() {

							@Override
							public void storeContentFinished() {
								btnTilfoej.setEnabled(true);
								askIfUserWantsToAddMore();
							}
						});
					}
					else{
						app.content.din_dag.exercise.addActivitiesTaken(getActivity(), mActivityArticleItem, mDate.getMillis(), mCurrentMinutes, new ContentManager.StoreContentCallback() {

							@Override
							public void storeContentFinished() {
								btnTilfoej.setEnabled(true);
								askIfUserWantsToAddMore();
							}
						});
					}
				}else{

					// An existing rep entry can only be deleted, after a yes/no confirmation; "no"
					// re-enables the button.
					if(mActivityArticleItem.mins_per_rep != 0 && mActivityTakenDetails != null){
						btnTilfoej.setEnabled(false);
						MFDialog.showYesNoDialog(getActivity(), R.string.bekraeft,
							R.string.din_dag_motion_aktivitet_slet_aktivitet_bekraeft, new Runnable() {

								@Override
								public void run() {

									app.content.din_dag.exercise.removeActivitiesTaken(getActivity(), mActivityTakenDetails, new ContentManager.StoreContentCallback() {

										@Override
										public void storeContentFinished() {
											mListener.onEditActivityItemCompleted();
											btnTilfoej.setEnabled(true);
										}
									});
								}
							}, new Runnable() {

								@Override
								public void run() {
									btnTilfoej.setEnabled(true);
								}
							});
					}
					else if (mRemoveActivityTaken){
						btnTilfoej.setEnabled(false);
						MFDialog.showYesNoDialog(getActivity(), R.string.bekraeft,
							R.string.din_dag_motion_aktivitet_slet_aktivitet_bekraeft, new Runnable() {

								@Override
								public void run() {

									app.content.din_dag.exercise.removeActivitiesTaken(getActivity(), mActivityTakenDetails, new ContentManager.StoreContentCallback() {

										@Override
										public void storeContentFinished() {
											mListener.onEditActivityItemCompleted();
											btnTilfoej.setEnabled(true);
										}
									});
								}
							}, new Runnable() {

								@Override
								public void run() {
									btnTilfoej.setEnabled(true);
								}
							});
					}
					else {
						// Otherwise the record is altered to the new minutes and the current
						// mDate, then the follow-up prompt is shown.
						btnTilfoej.setEnabled(false);

						app.content.din_dag.exercise.alterActivitiesTaken(getActivity(), mActivityTakenDetails, mCurrentMinutes, mDate.getMillis(), new ContentManager.StoreContentCallback() {

							@Override
							public void storeContentFinished() {
								btnTilfoej.setEnabled(true);
								askIfUserWantsToAddMore();
							}
						});
					}
				}
			}
	}

	/**
	 * Last step after an add or alter: "yes" reports onEditActivityItemCompletedAddMore and "no"
	 * reports onEditActivityItemCompleted. If any exception is thrown here, it is logged and
	 * neither callback runs.
	 */
	private void askIfUserWantsToAddMore() {
		try{
			if(ApplicationConfiguration.getBoolean(SHOW_CANNOT_EARN_POINTS_EXCEPT_TODAY_DIALOG, false)){
				DateMidnight now = new DateMidnight();

				// Compared to today's midnight from a default DateMidnight; any other day gets the
				// alternative message.
				if(mDate.getMillis() != now.getMillis()){
					MFDialog.showYesNoDialog(getActivity(), R.string.tilfoej_mere_question, R.string.din_dag_motion_tilfoej_flere_question_obs, new Runnable() {

						@Override
						public void run() {
							mListener.onEditActivityItemCompletedAddMore();
						}
					}, new Runnable() {

						@Override
						public void run() {
							mListener.onEditActivityItemCompleted();
						}
					});
				}
				else {
					MFDialog.showYesNoDialog(getActivity(), R.string.tilfoej_mere_question, R.string.din_dag_motion_tilfoej_flere_question, new Runnable() {

						@Override
						public void run() {
							mListener.onEditActivityItemCompletedAddMore();
						}
					}, new Runnable() {

						@Override
						public void run() {
							mListener.onEditActivityItemCompleted();
						}
					});

				}

			}else {
				MFDialog.showYesNoDialog(getActivity(), R.string.tilfoej_mere_question, R.string.din_dag_motion_tilfoej_flere_question, new Runnable() {

					@Override
					public void run() {
						mListener.onEditActivityItemCompletedAddMore();
					}
				}, new Runnable() {

					@Override
					public void run() {
						mListener.onEditActivityItemCompleted();
					}
				});
			}

		}catch (Exception e){
			Log.e("", "", e);
		}
	} 

    private boolean isItemFavorite() {
		// Uses the same constant 2 as the add and remove calls in onClick.
		return app.content.favorites.isEntityFavorite(getActivity(), 2, mActivityArticleItem.id);
	}

	/**
	 * Binds the minute layout; btnTrainingVideo is not bound here and gets no listener on this
	 * path.
	 */
	private void findViews(View view) {
    	
    	dateTextview = (TextView) view.findViewById(R.id.date_textview);
           imgBackground = (ImageView) view.findViewById(R.id.imgBackground);
    	titleLayout = (RelativeLayout) view.findViewById(R.id.titleLayout);
        
		imgIntensitySingleItem= (ImageView)view.findViewById( R.id.imgIntensitySingleItem );
		txtItemName = (MFEllipsizingTextView)view.findViewById( R.id.txtItemName );
		textView2 = (MFTextView)view.findViewById( R.id.textView2 );
		spinnerItemMinutter = (Spinner) view.findViewById( R.id.spinnerItemMinutter );
	    btnTilfoej = (MFButton) view.findViewById(R.id.btnTilfoej);
	    btnFavorite = (MFButton) view.findViewById(R.id.btnFavorite);
	    txtLabelFavoriteHelp = (MFTextView) view.findViewById(R.id.txtLabelFavoriteHelp);
	    textViewCals = (TextView) view.findViewById(R.id.textViewCals);
	    
	}

	/**
	 * Binds the rep layout, which has a video button but no spinner, so spinnerItemMinutter stays
	 * unbound here.
	 */
	private void findRepViews(View view) {
    	
    	dateTextview = (TextView) view.findViewById(R.id.date_textview);
           imgBackground = (ImageView) view.findViewById(R.id.imgBackground);
    	titleLayout = (RelativeLayout) view.findViewById(R.id.titleLayout);
		imgIntensitySingleItem= (ImageView)view.findViewById( R.id.imgIntensitySingleItem );
		txtItemName = (MFEllipsizingTextView)view.findViewById( R.id.txtItemName );
		textView2 = (TextView)view.findViewById( R.id.textView2 );
	    btnTilfoej = (MFButton) view.findViewById(R.id.btnTilfoej);
	    btnFavorite = (MFButton) view.findViewById(R.id.btnFavorite);
	    btnTrainingVideo = (MFButton) view.findViewById(R.id.btnTrainingVideo);
	    txtLabelFavoriteHelp = (MFTextView) view.findViewById(R.id.txtLabelFavoriteHelp);
	    textViewCals = (TextView) view.findViewById(R.id.textViewCals);
	    
	}
}
