/*
 * Builds the first signup page: a welcome title, a signup/group code field and links to the
 * license and privacy documents, then checks the page when the user moves on. loadPage inflates
 * the layout, finds the views, and has setupGroupCode and setupEula fill them and attach
 * listeners. A tap on the code row opens a dialog whose text goes through setSignupCodeFromDialog
 * to validateGroupCode, which asks a web service about the code. The reply is written into the
 * static SignupInformation fields, and setupGroupCode then redraws the field from them.
 * confirmPageContent reads the code back from SignupInformation, so that shared static state links
 * the steps.
 */
package com.weltenex.modules.signup.paged;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.SignupContent;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.weltenex.modules.signup.SignupInformation;
import com.weltenex.tools.pdf.PDFTools;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONCallbackListener;
import com.weltenex.webservice.json.JSONTask;

import org.joda.time.DateMidnight;
import org.json.JSONObject;

/**
 * One signup page, driven through the SignupPageManager hooks loadPage and confirmPageContent.
 */
public class SignupGroupCodeManager extends SignupPageManager {

	Context context;
	WelteNexApplication app;
	/**
	 * Holds the last code the service accepted; set back to null after empty input or a rejected
	 * code.
	 */
	String groupCode = null;
	LinearLayout groupCodeBox;
	private View headerGroupcode;
	private RelativeLayout buttonGroupcode;
	private TextView groupcodeLabel;
	private ImageView groupcodeArrow;
	private TextView groupcodeValueTxt;
	private TextView welcomeTitleSignup;
	private TextView codePromt;
	private TextView textWithEulaLink;
	private TextView textUnderEulaLink;
	private TextView textUnderEulaLinkPrivacy;

	/**
	 * Replaced in confirmPageContent with the questions loaded for the confirmed code.
	 */
	ProfileDataSynchronizer.SignupQuestionsResult signupQuestions;
	PageTopBarChangesListener pageTopbarListener;
	boolean langaugeChosen = false;
	
	/**
	 * context, app and signupQuestions are stored before findViews and the setup calls because
	 * setupGroupCode reads colors through context and setupEula reads signupQuestions. The
	 * keyboard is hidden using the container's window token, before its old views are removed. The
	 * page is inflated with attachToRoot false and added only after all views are wired.
	 */
	@Override
	public void loadPage(ViewGroup container, ProfileDataSynchronizer.SignupQuestionsResult signupQuestions, PageTopBarChangesListener pageTopbarListener, WelteNexApplication app) {
        
    	//Hiding softinput
		InputMethodManager inputManager = (InputMethodManager)
        		app.getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow(container.getWindowToken(), 0);
    	
    	this.context = container.getContext();
    	this.app = app;
    	this.signupQuestions = signupQuestions;
    	this.pageTopbarListener = pageTopbarListener;

    	container.removeAllViews();
    	
    	pageTopbarListener.setBackArrowVisible(false);
    	pageTopbarListener.setTitle(app.getString(R.string.velkommen_));
        
        View pageView = LayoutInflater.from(container.getContext()).inflate(R.layout.page_signup_group_code, container, false);
    	
        findViews(pageView);

		welcomeTitleSignup.setText(context.getString(R.string.velkommen_til_s, WelteNexApplication.APP_NAME));
        
    	setupGroupCode();
    	setupEula();
		
    	headerGroupcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    			MFDialog.showOKDialog(context, R.string.signup_code_info);
    		}
    	});		
    	
        container.addView(pageView);
	}

	private void findViews(View rootView) {
		groupCodeBox = (LinearLayout) rootView.findViewById(R.id.groupCodeBox);
		buttonGroupcode = (RelativeLayout) rootView.findViewById(R.id.button_groupcode);
		groupcodeLabel = (TextView) rootView.findViewById(R.id.groupcode_label);
		groupcodeArrow = (ImageView) rootView.findViewById(R.id.groupcode_arrow);
		groupcodeValueTxt = (TextView) rootView.findViewById(R.id.groupcode_value_txt);
		codePromt = (TextView) rootView.findViewById(R.id.code_promt);
		welcomeTitleSignup = (TextView) rootView.findViewById(R.id.welcome_title_signup);
		textWithEulaLink = (TextView) rootView.findViewById(R.id.textWithEulaLink);
		textUnderEulaLink = (TextView) rootView.findViewById(R.id.textUnderEulaLink);
		textUnderEulaLinkPrivacy = (TextView) rootView.findViewById(R.id.textUnderEulaLinkPrivacy);
		headerGroupcode = rootView.findViewById(R.id.header_groupcode);
	}
	
	/**
	 * The license link uses the URL sent with the signup questions when there is one, and
	 * otherwise the configured "signup.eula_url", whose default is null. The privacy line is shown
	 * only when the questions carry a privacy_url.
	 */
	private void setupEula(){
		final String eulaUrl;
		if (signupQuestions.license_url==null){
    		eulaUrl = ApplicationConfiguration.getString("signup.eula_url", null);
		} else {
			eulaUrl = signupQuestions.license_url;
		}
		
		//Showing text "jeg accepterer betingelserne" samt i.h.t liscens
		final String eulaLinkString = context.getString(R.string.signup_eula_link_format, WelteNexApplication.APP_NAME);
		textUnderEulaLink.setText(R.string.signup_eula_acceptance);
		textWithEulaLink.setText(eulaLinkString);
		textWithEulaLink.setPaintFlags(textWithEulaLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		// Final copy of the URL so the click listener below can capture it.
		final String eulaLink = eulaUrl;
		textWithEulaLink.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	PDFTools.showPDFUrl(context, eulaLink);
	    	}
	    });
		
		//Privacy (persondata)
		final String privacyUrl = signupQuestions.privacy_url;
		// No privacy URL means no privacy text and no listener at all.
		if (privacyUrl==null){
			textUnderEulaLinkPrivacy.setVisibility(View.GONE);
		} else {
			String privacyLinkString = context.getString(R.string.signup_privacy_link_format, WelteNexApplication.APP_NAME);
			textUnderEulaLinkPrivacy.setText(privacyLinkString);
			textUnderEulaLinkPrivacy.setPaintFlags(textUnderEulaLinkPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			
			textUnderEulaLinkPrivacy.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	PDFTools.showPDFUrl(context, privacyUrl);
		    	}
		    });
		}
	}
		
	/**
	 * Called when the page loads and again after every validation reply, so it first sets the
	 * configured placeholder and then overrides it with any stored code. The click listener is set
	 * again on each call; setOnClickListener replaces the earlier one.
	 */
	private void setupGroupCode() {
    	// "signup_welcome.use_signupcode" defaults to true, so the code row is shown unless the
    	// configuration turns it off.
    	if (!ApplicationConfiguration.getBoolean("signup_welcome.use_signupcode", true)) {
    		groupCodeBox.setVisibility(View.GONE);
    		headerGroupcode.setVisibility(View.GONE);
    	}
    	
    	// Both branches use the inactive color; only the placeholder text differs between optional
    	// and required codes.
    	if (!ApplicationConfiguration.getBoolean("signup_welcome.signupcode_required", false)) {
    		//Ikke krævet med signup kode
    		groupcodeValueTxt.setText(R.string.su__udvalgte_brugere_);
    		groupcodeValueTxt.setTextColor(context.getResources().getColor(R.color.signup_inactive_color));
    	}
    	else {
    		//Krævet med signup-kode
    		groupcodeValueTxt.setText(R.string.indtast_gruppekode);    		
    		groupcodeValueTxt.setTextColor(context.getResources().getColor(R.color.signup_inactive_color));
    	}    		
    	
		// A stored code is shown in the "set" color; null and "" both count as no code.
		if (SignupInformation.signupCode != null && !SignupInformation.signupCode.equals("")) {
			groupcodeValueTxt.setText(SignupInformation.signupCode);
			groupcodeValueTxt.setTextColor(context.getResources().getColor(R.color.signup_set_text_color));
		}
    	
        buttonGroupcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// A new dialog and EditText are built on each tap, pre-filled with the stored code
            	// when there is one.
            	AlertDialog.Builder alert = new AlertDialog.Builder(context);
            	alert.setTitle(R.string.
            			signup_welcome_signup_code_question_title);
            	final EditText input = new EditText(context);
            	input.setSingleLine(true);
            	// The keyboard's editor action submits the text the same way as the OK button.
            	input.setOnEditorActionListener(new EditText.OnEditorActionListener () {            
               		@Override
            		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               			setSignupCodeFromDialog(input);
            			return true;
            		}
            	});
            	if (SignupInformation.signupCode != null && !SignupInformation.signupCode.equals("")) {
            		input.setText(SignupInformation.signupCode);
            	}
            	// Set an EditText view to get user input 
            	alert.setView(input);

            	alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            			setSignupCodeFromDialog(input);
            		}
            	});

            	// Cancel only hides the keyboard; the stored code stays as it was.
            	alert.setNegativeButton(R.string.annuller, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            			//Hiding softinput
            			InputMethodManager inputManager = (InputMethodManager)
            					context.getSystemService(Context.INPUT_METHOD_SERVICE); 
                        inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            		}
            	});

            	alert.show();
            	
            	//Showing the input method (keyboard) after a short delay
        		Handler keyboardHandler = new Handler();
        		keyboardHandler.postDelayed(new Runnable() {
        			@Override
        			public void run() {
        				InputMethodManager inputManager = (InputMethodManager)
        						context.getSystemService(Context.INPUT_METHOD_SERVICE); 
        				inputManager.showSoftInput(input, 0);
        			}
        		}, 150);        			

            }
        });
    	
    }

	/**
	 * Trims the input and splits on empty versus non-empty. For example, "  ABC " becomes "ABC"
	 * and is sent for validation, while "   " trims to "" and clears the code. On the non-empty
	 * path SignupInformation is not written here but only when the service replies.
	 */
	private void setSignupCodeFromDialog(EditText input) {
		final String value = input.getText().toString().trim();
		if (value.equals("")) {
			//Reset code & put "nothing" text in code-field
			groupCode = null;
            // Stores "" rather than null; setupGroupCode and confirmPageContent treat both as no
            // code.
            SignupInformation.signupCode = value;
            
    		if (!ApplicationConfiguration.getBoolean("signup_welcome.signupcode_required", false)) {
                groupcodeValueTxt.setText(R.string.su__udvalgte_brugere_);
                groupcodeValueTxt.setTextColor(context.getResources().getColor(R.color.signup_inactive_color));
                // When the code is optional, the prompt explains that an empty code is allowed;
                // when it is required, it shows the wrong-code message.
                setCodePromt(R.string._tom_gruppekode_hvis_du_har_en_udvalgt_gruppekode_skal_den_indtastes_korrekt_);
    		}
    		else {
                groupcodeValueTxt.setText(R.string.indtast);
                groupcodeValueTxt.setTextColor(context.getResources().getColor(R.color.signup_inactive_color));
                setCodePromt(R.string.wrong_signupcode);
    		}    		
		}
		else {
			//Hiding softinput
			InputMethodManager inputManager = (InputMethodManager)
					context.getSystemService(Context.INPUT_METHOD_SERVICE); 
            inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);

            //Skriver ikke nu - men i validateGroupCode
            setCodePromt(R.string.validerer_);
            validateGroupCode(value);
		}
	}
	
	/**
	 * Sends the code asynchronously as JSON with signup_code, action "validate" and locale. The
	 * callbacks below run when the reply arrives, after this method has returned.
	 */
	private void validateGroupCode(final String value){
		JSONTask validateTask = new JSONTask(context, 13221, null, new JSONCallbackListener() {
		          // A call error only changes the prompt; the stored code and the field are left
		          // as they were, and setupGroupCode is not called.
		          @Override public void onError(JSONCall.JSONCallError error, int request_action, Object passthroughParam) {
		        	  setCodePromt(R.string._forkert_gruppekode_);
		          }
		          // Nothing is parsed in the background, so parseResult works on the raw
		          // JSONObject.
		          @Override public Object parseResultOnBackgroundThread(JSONObject result, int request_action, Object passthroughParam) {
		            return null;
		          }
		          @Override public void parseResult(JSONObject result, Object parsedResult, int request_action, Object passthroughParam) {
		        	// Only a reply whose "success" is true counts; a missing key or a null result
		        	// goes to the rejection branch.
		        	if (result!=null && result.optBoolean("success")) {
		            	SignupInformation.signupCode = value;
		      			groupCode = value;
		      			// A negative id hides the prompt.
		      			setCodePromt(-1);
		      			Toast.makeText(context, R.string.korrekt_kode_g_videre_i_signup, Toast.LENGTH_LONG).show();
		        		
		      			//Har endpoint også retuneret brugerdata (hvis brugeren har en konto i forvejen)
		      			//så gem disse til at auto-udfyld næste sider.
		      			try {
			      			// An optional "user" object pre-fills later pages. getDouble,
			      			// getString and getLong throw if a key is missing, and the catch only
			      			// logs, so fields assigned before the failing key keep their new
			      			// values. The birthday is read as a long and passed to DateMidnight.
			      			JSONObject user = result.optJSONObject("user");
			      			if (user!=null) {
			      				SignupInformation.hoejde = user.getDouble("height");
			      				SignupInformation.vaegt = user.getDouble("weight");
			      				SignupInformation.email = user.getString("email");
			      				SignupInformation.birthday = new DateMidnight(user.getLong("birthday"));
			      			}
		      			} catch (Exception e) {
		      				Log.e("","",e);
		      			}
		        	} else {
		      			// A rejected code is cleared to null, so the field falls back to its
		      			// placeholder.
		      			SignupInformation.signupCode = null;
		      			groupCode = null;
		              	setCodePromt(R.string.wrong_signupcode);
		        	}
	      			// Runs after both success and rejection so the field shows the new state of
	      			// SignupInformation.signupCode.
	      			setupGroupCode();
	          	}
		          @Override public JSONObject getRequestObject(int request_action, Object passthroughParam) {
		            try { JSONObject object = new JSONObject();
		            object.put("signup_code", value);    
		            object.put("action", "validate");
		            // When no locale has been chosen, an empty string is sent.
		            object.put("locale",
							WelteNexApplication.getChosenLocale() == null ? "" : WelteNexApplication
									.getChosenLocale().getLanguage());
		            return object;
		            } catch (Exception e) { Log.e("", "", e); }
		            return null;
		          }});
		      validateTask.execute();
	}
	
	/**
	 * A negative value hides the prompt; any other value is used as a string resource id.
	 */
	public void setCodePromt(int resId) {
		if (resId < 0) {
			codePromt.setVisibility(View.GONE);
		}
		else {
			codePromt.setVisibility(View.VISIBLE);
			codePromt.setText(resId);
		}
	}
	
	/**
	 * Checks run in order and the first failure returns without confirming: a chosen language when
	 * the configuration asks for one, then a non-empty code when one is required, then the signup
	 * questions must load for the code.
	 */
	@Override
	public void confirmPageContent(PageConfirmedListener pageConfirmedListener) {
		
		//Okay - pressed next
			if (ApplicationConfiguration.getBoolean("signup_welcome.can_choose_language", false)) {
				if (WelteNexApplication.getChosenLocale() == null) {
					Toast.makeText(context, R.string.v_lg_sprog, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// Captured before the asynchronous load; when the code is optional it may be null or
			// "" and is passed on as it is.
			final String signupCode = SignupInformation.signupCode;
			if (ApplicationConfiguration.getBoolean("signup_welcome.signupcode_required", false)) {
				if (signupCode == null || signupCode.equals("")) {
					setCodePromt(R.string.wrong_signupcode);
					Toast.makeText(context, R.string.wrong_signupcode, Toast.LENGTH_SHORT).show();
					return;				
				}
			}
			
			//Signup-questions skal her hentes eller have været hentet
			app.content.signup.ensureSignupQuestionsExistWithProgressDialog(context, signupCode, new SignupContent.EnsureSignupQuestionsExistCallback() {
				@Override
				public void signupQuestionsExist() {
					//init/set globale signup-info
					if (SignupInformation.signupCode != null && !SignupInformation.signupCode.equals(signupCode) )
						SignupInformation.team = null;
					SignupInformation.signupCode = signupCode;
					
					// Fetches the questions for this code, hands them to the top bar and only then
					// confirms the page.
					signupQuestions = app.content.signup.getSignupQuestions(context, signupCode);
					pageTopbarListener.setUpdatedSignupQuestions(signupQuestions);
					pageConfirmedListener.pageConfirmedIfNoMessage(null);
				}
				@Override
				public void errorRetrievingSignupQuestions(WebserviceCallError error) {
					//set error message
					codePromt.setText(R.string._forkert_gruppekode_);
            		groupcodeValueTxt.setText("");
				}
			});
	}
	
}
