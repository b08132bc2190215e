/*
 * Runs a multi-step signup wizard: a static array of page managers is shown one at a time inside
 * pageBox, and activePage holds the index of the current one. onCreate calls
 * newSignupcodeTried(null), which fetches the signup questions, then finds the views, builds the
 * top bar and loads the current page. The next arrow asks the current page to confirm its content.
 * A valid page advances the wizard, and on the last page a confirmed dialog posts a request built
 * from the static SignupInformation fields. Pages call back through the listener methods to change
 * the title and arrows, replace the questions or report a locale change.
 */
package com.weltenex.modules.signup.paged;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.weltenex.modules.signup.SignupActivity;
import com.weltenex.modules.signup.SignupContent;
import com.weltenex.modules.signup.SignupInformation;
import com.weltenex.ui.HorizontalPathView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.StringTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupPagedActivity extends MFActivity implements SignupPageManager.PageTopBarChangesListener {
	
	public static final String FIELD_DISABLED_GENDER = "FIELD_DISABLED_GENDER";
	public static final String FIELD_DISABLED_BIRTHDAY = "FIELD_DISABLED_BIRTHDAY";
	public static final String FIELD_DISABLED_HEIGHT = "FIELD_DISABLED_HEIGHT";
	public static final String FIELD_DISABLED_WEIGHT = "FIELD_DISABLED_WEIGHT";
	public static final String FIELD_DISABLED_EMAIL = "FIELD_DISABLED_EMAIL";
	
	/**
	 * Array order is the step order, and indexes 0 to 3 map to the four step icons in
	 * setupTopBarIcons. Because the array is static, these manager objects and any state they hold
	 * are shared by every instance of this activity.
	 */
	public static SignupPageManager[] pages = {
		new SignupGroupCodeManager(),
		new SignupHealthPageManager(),
		new SignupGoalsPageManager(),
		new SignupCoreDataPageManager()		
	};
	
	//UI
	private RelativeLayout topBar;
	private ImageView prevArrow,nextArrow;
	private LinearLayout pageIndicatorBox;
	private ImageView step1Icon;
	private HorizontalPathView step2Trail;
	private ImageView step2Icon;
	private HorizontalPathView step3Trail;
	private ImageView step3Icon;
	private HorizontalPathView step4Trail;
	private ImageView step4Icon;
	private LinearLayout pageBox;
	private TextView topText;
	/**
	 * Stays null until the questions have loaded, and is passed to every loadPage call.
	 */
	private ProfileDataSynchronizer.SignupQuestionsResult signupQuestions;
	
	//State
	int activePage=0;

	/**
	 * Runs only after the questions exist, inside signupQuestionsExist, so the view fields are
	 * null until then. It relies on setContentView having run in onCreate.
	 */
	private void findViews()
	{
		topBar = (RelativeLayout)findViewById(R.id.topBar);
		prevArrow = (ImageView)findViewById(R.id.prev_arrow);
		nextArrow = (ImageView)findViewById(R.id.next_arrow);
		pageIndicatorBox = (LinearLayout)findViewById(R.id.page_indicator_box);
		step1Icon = (ImageView)findViewById(R.id.step1_icon);
		step2Trail = (HorizontalPathView)findViewById(R.id.step2_trail);
		step2Icon = (ImageView)findViewById(R.id.step2_icon);
		step3Trail = (HorizontalPathView)findViewById(R.id.step3_trail);
		step3Icon = (ImageView)findViewById(R.id.step3_icon);
		step4Trail = (HorizontalPathView)findViewById(R.id.step4_trail);
		step4Icon = (ImageView)findViewById(R.id.step4_icon);
		pageBox = (LinearLayout)findViewById(R.id.page_box);
		topText = (TextView)findViewById(R.id.top_text);
	}
	
	/**
	 * When the current page is a SignupLetsGoManager, back returns that page's info bundle as a
	 * successful result. Otherwise the user must confirm leaving signup.
	 */
	@Override
	public void onBackPressed() {
		if (pages[activePage] instanceof SignupLetsGoManager)
		{
			Intent resultData = new Intent();
			
			SignupLetsGoManager page = (SignupLetsGoManager) pages[activePage];
			resultData.putExtras(page.getInfoBundle());
			setResult(RESULT_OK,resultData);
			finish();			
			// finish() only schedules the close, so clearing the shared signup data after it still
			// runs before this method returns.
			SignupInformation.clear();
		} else {
			MFDialog.showYesNoDialog(this, getString(R.string.vil_du_g_ud_af_signup_), "", new Runnable() {
				
				@Override
				public void run() {
					// The yes action calls the inherited back handling directly, so this
					// override's dialog is not shown a second time.
					SignupPagedActivity.super.onBackPressed();					
				}
			}, new Runnable() {
				
				@Override
				public void run() {
					//Do nothing					
				}
			});			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setActivityRequiresLogin(false);
		super.onCreate(savedInstanceState);
				
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);				
		
		setContentView(R.layout.activity_signup_paged);
		
		// A null code loads the default question set. If that first load fails, the activity
		// finishes.
		newSignupcodeTried(null);
	}
	
	/**
	 * Rebuilds the arrow listeners and icons each time it is called. This method only ever hides
	 * the back arrow; making it visible again is left to setBackArrowVisible.
	 */
	private void setupTopBar() {
		if (activePage==0 || pages[activePage] instanceof SignupLetsGoManager)
			prevArrow.setVisibility(View.INVISIBLE);
		
		prevArrow.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				activePage--;
				// Clamps at the first page, so repeated taps on page 0 stay at index 0.
				if (activePage<0)
					activePage = 0;
				setupTopBar();
				pages[activePage].loadPage(pageBox, signupQuestions, SignupPagedActivity.this, app);				
			}
		});
		
		if (pages[activePage] instanceof SignupLetsGoManager)
			prevArrow.setVisibility(View.INVISIBLE);
		
		setupTickInCase();				
		
		nextArrow.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(final View v) {
				// The page validates itself and reports through a callback. A null message means
				// the page is valid.
				pages[activePage].confirmPageContent(new SignupPageManager.PageConfirmedListener() {					
					@Override
					public void pageConfirmedIfNoMessage(String errorMessage) {			
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						if (errorMessage != null)
						{
							Toast.makeText(SignupPagedActivity.this, errorMessage, Toast.LENGTH_LONG).show();		
						} else {
							// On the last page, a valid confirm does not move the index; it only
							// asks before calling trySignup.
							if (activePage==pages.length-1)
							{
								MFDialog.showYesNoDialog(v.getContext(), getString(R.string.bekr_ft_oprettelse_af_bruger), getString(R.string.vil_du_oprette_din_bruger_nu_med_dine_registrerede_oplysninger_), getString(R.string.ja), new Runnable() {									
									@Override
									public void run() {
										trySignup();										
									}
								},getString(R.string.nej_rediger) , new Runnable() {
									
									@Override
									public void run() {
										//Do nothing							
									}
								});								
							} else {
								// The top bar is rebuilt before the page loads, so the arrows, the
								// tick and the step colours already reflect the new index.
								activePage++;
								setupTopBar();
								pages[activePage].loadPage(pageBox, signupQuestions, SignupPagedActivity.this, app);								
							}
						}
					}
				});
			}
		});
		
		setupTopBarIcons();
	}

	/**
	 * Swaps the next arrow for a tick on the last page. The original drawable is cached in the
	 * view tag on the first visit and restored on other pages. With four pages, index 3 shows the
	 * tick, and stepping back to 2 brings the cached arrow back.
	 */
	private void setupTickInCase() {
		if (activePage==pages.length-1)
		{
			if (nextArrow.getTag()==null)
				nextArrow.setTag(nextArrow.getDrawable());
			nextArrow.setImageResource(R.drawable.signup_tick);
		} else {
			if (nextArrow.getTag()!=null)
				nextArrow.setImageDrawable((Drawable) nextArrow.getTag());				
		}
	}

	/**
	 * Shows a progress dialog while the signup request runs, and dismisses it in both outcomes
	 * before reporting the result.
	 */
	private void trySignup() {
		final AlertDialog progress = MFDialog.showInderminateProgressDialog(this, getString(R.string.signup_title), getString(R.string.vent_venligst), false);
		SignupContent.performSignup(this,app, createSignupRequestObject(), new SignupContent.SignupCallbacks() {
			
			@Override
			public void onSuccess() {
				if (progress.isShowing())
					progress.dismiss();
				
				Toast.makeText(SignupPagedActivity.this, getString(R.string.bruger_oprettet_velkommen_til_s,WelteNexApplication.APP_NAME), Toast.LENGTH_LONG).show();
				// Finishes with the same bundle the lets-go page would supply, and then clears
				// SignupInformation.
				startLogin(SignupLetsGoManager.getInfoBundle());
			}
			
			@Override
			public void onError(String errorMsg) {
				if (progress.isShowing())
					progress.dismiss();
				MFDialog.showOKDialog(SignupPagedActivity.this, getString(R.string.signup_fejl_i_oprettelsen), errorMsg.replace("\n", "<br/>"));				
			}
		});
	}

	/**
	 * Builds the base request from key/value pairs. The password is sent as a SHA1 hash and the
	 * locale as null when none is chosen. Optional fields are added only when set, in separate try
	 * blocks. An exception in the first three blocks is logged; in the extra-field loop it is
	 * discarded.
	 */
	private JSONObject createSignupRequestObject() {
		JSONObject params = JSONTask.StandardRequest(
				"signup",
				"birthday", SignupInformation.birthday.getMillis(),
				"gender",SignupInformation.male ? "male":"female",
				"height", SignupInformation.hoejde,
				"user_type", SignupInformation.user_type,
				"weight", SignupInformation.vaegt,
				"username", SignupInformation.brugernavn,
				"email", SignupInformation.email,
				"locale", WelteNexApplication.getChosenLocale()==null ? null : WelteNexApplication.getChosenLocale().getLanguage(),
				"password",StringTools.SHA1(SignupInformation.kodeord),
				"registration_requires_activation_code", false
				);
		try {			
			if (SignupInformation.goal!=null)
				params.put("goal", SignupInformation.goal.id);
		} catch (Exception e) {
			Log.e("","",e);
		}
		try {
	    	// Kept in its own try block, so a failure while adding the goal does not stop
	    	// motivation from being added.
	    	if (SignupInformation.motivation != null)
	    		params.put("motivation", SignupInformation.motivation.id);    	
		} catch (Exception e) {
			Log.e("","",e);
		}
		
		// A JSONException here skips the remaining fields of this block only. Earlier entries stay
		// in the request.
		try {
	    	if (SignupInformation.question_answers!=null)
	    	{
	    		JSONArray answers = new JSONArray();
	    		for (Long answerid : SignupInformation.question_answers)
	    			answers.put(answerid);
	    		params.put("question_answers", answers);    		
	    	}
	    	
	    	if (SignupInformation.sober_date!=null)
	    		params.put("sober_date", SignupInformation.sober_date.getMillis());

	    	if (SignupInformation.ryger!=null)
	    		params.put("smoking", SignupInformation.ryger);
	    	
	    	if (SignupInformation.team != null)
	    		params.put("teamid", SignupInformation.team.id);	

	    	// The code is sent only when signup codes are enabled and one was entered; an empty
	    	// string counts as none.
	    	if (SignupActivity.useSignupCode() && !TextUtils.isEmpty(SignupInformation.signupCode))
	    		params.put("signup_code", SignupInformation.signupCode);

	    	// Desired weight and timeframe go together, and only for a goal flagged as needing
	    	// weight details.
	    	if (SignupInformation.goal!=null && SignupInformation.goal.requires_weight_details)
	    	{
	    		params.put("desired_weight", SignupInformation.oensket_slutvaegt);
	    		params.put("timeframe", SignupInformation.oensket_varighed);
	    	}
		} catch (JSONException e) {
			Log.e("","",e);
		}
    	
		//Add extra textfields		
		try {
			// Scans every page for core-data managers and adds only their enabled extra fields,
			// each under its own webservice parameter name.
			for (SignupPageManager p : pages)
			{
				if (p instanceof SignupCoreDataPageManager)
				{
					SignupCoreDataPageManager cdpm=(SignupCoreDataPageManager)p;
					for (SignupActivity.ExtraTextField etf : cdpm.mExtraTextFields)
						if (etf.enabled)
							params.put(etf.webserviceParameter, etf.value);
				}
			}
		} catch (Exception e) {
		}				
		
		return params;
	}
	
	/**
	 * Tints steps before activePage with the complete colour, the current step with the active
	 * colour and later steps with the non-visited colour. The trail leading into a step is active
	 * up to and including the current one; step 1 has no trail. At activePage 2, trails 2 and 3
	 * are active, step 3 is active-coloured and step 4 is non-visited.
	 */
	private void setupTopBarIcons() {
		int complete_color = getResources().getColor(R.color.signup_topbar_complete_color);
		int active_color = getResources().getColor(R.color.signup_topbar_active_color);
		int nonvisit_color = getResources().getColor(R.color.signup_topbar_nonvisit_color);
		
		// With three pages the fourth icon and its trail are hidden instead of being shown as
		// unvisited.
		if (pages.length==3)
		{
			step4Icon.setVisibility(View.GONE);
			step4Trail.setVisibility(View.GONE);
		}
		for (int i=0; i<pages.length; i++)
		{
			SignupPageManager p = pages[i];
			ImageView icon = null;
			HorizontalPathView whereective = null;
			if (i==0)
			{
				icon = step1Icon;
			} else if (i==1) {
				icon = step2Icon;
				whereective = step2Trail;
			} else if (i==2) {
				icon = step3Icon;
				whereective = step3Trail;
			} else if (i==3) {
				icon = step4Icon;
				whereective = step4Trail;
			}
			if (i<activePage)
			{
				if (whereective != null)
					whereective.setActive(true);
				// MULTIPLY blends the colour with the icon's own pixels, so its shape and
				// transparency are kept.
				icon.setColorFilter(new PorterDuffColorFilter(complete_color, PorterDuff.Mode.MULTIPLY));
			} else if (i>activePage) {
				if (whereective != null)
					whereective.setActive(false);
				icon.setColorFilter(new PorterDuffColorFilter(nonvisit_color, PorterDuff.Mode.MULTIPLY));
			} else if (i==activePage) {
				if (whereective != null)
					whereective.setActive(true);
				icon.setColorFilter(new PorterDuffColorFilter(active_color, PorterDuff.Mode.MULTIPLY));
			}
			
			
		}					
	}

	@Override
	public String getNameForStatistics() {
		return "SignupPagedActivity";
	}

	/**
	 * Writes into the wizard's own top bar text view.
	 */
	@Override
	public void setTitle(String title) {
		topText.setText(title);
	}

	@Override
	public void setBackArrowVisible(boolean visible) {
		// The top bar is rebuilt first, so the visibility chosen here overrides the hiding done in
		// setupTopBar.
		setupTopBar();
		if (visible)
			prevArrow.setVisibility(View.VISIBLE);
		else
			prevArrow.setVisibility(View.INVISIBLE);
	}

	@Override
	public void setFrontArriwVisible(boolean visible) {
		setupTopBar();
		if (visible)
			nextArrow.setVisibility(View.VISIBLE);
		else
			nextArrow.setVisibility(View.INVISIBLE);		
	}

	/**
	 * Reloads the questions for a code entered on a page. A successful load resets the chosen
	 * team, then re-finds the views, rebuilds the top bar and reloads the current page.
	 */
	@Override
	public void newSignupcodeTried(final String signupCode) {
		app.content.signup.ensureSignupQuestionsExistWithProgressDialog(this, signupCode, new com.weltenex.content.SignupContent.EnsureSignupQuestionsExistCallback() {
			@Override
			public void signupQuestionsExist() {
				signupQuestions = app.content.signup.getSignupQuestions(SignupPagedActivity.this,signupCode);				
				SignupInformation.team = null;
				
				findViews();
				setupTopBar();
				pages[activePage].loadPage(pageBox, signupQuestions, SignupPagedActivity.this, app);
			}
			
			@Override
			public void errorRetrievingSignupQuestions(WebserviceCallError callerror) {
				Toast.makeText(SignupPagedActivity.this, app.getErrorString(SignupPagedActivity.this, callerror), Toast.LENGTH_SHORT).show();
				// A failure with a real code only shows the error and keeps the user on the
				// current page.
				if (signupCode==null)
					finish();
			}
		});
	}	
	
	/**
	 * Hides the keyboard, returns the bundle as a successful result, finishes, and clears the
	 * shared signup data.
	 */
	@Override
	public void startLogin(Bundle data)
	{
		hide_keyboard(this);
		final Intent resultData = new Intent();		
		resultData.putExtras(data);
		setResult(RESULT_OK,resultData);
		finish();
		SignupInformation.clear();
	}
	
	/**
	 * Falls back to a new, unattached View when nothing has focus. Any exception is discarded, so
	 * a failure here never interrupts the caller.
	 */
	public static void hide_keyboard(Activity activity) {
		try {
			// Check if no view has focus:
			InputMethodManager inputManager = (InputMethodManager) activity.
					getSystemService(Context.INPUT_METHOD_SERVICE);
			View currentFocus = activity.getCurrentFocus();
			if (currentFocus == null)
				currentFocus = new View(activity);
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		} catch (Exception e) { 
			//Do nothing
		}
	}

	@Override
	public void pressNext() {
		// A simulated click takes the same path as a tap, including the page's validation.
		nextArrow.performClick();
	}

	@Override
	public void setUpdatedSignupQuestions(ProfileDataSynchronizer.SignupQuestionsResult signupQuestions) {
		// Only stores the new result; the current page is not reloaded here, and pages get it on
		// their next loadPage.
		this.signupQuestions = signupQuestions;
	}

	@Override
	public void localeUpdated() {
		// Uses RESULT_OK together with the backtrackBecauseLocale extra, so the caller can tell a
		// locale change apart from a finished signup.
		setResult(RESULT_OK, getIntent().putExtra("backtrackBecauseLocale", true));
		finish();
	}
}
