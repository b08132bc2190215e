/*
 * Draws the last signup page, whose single button hands the signup credentials over to login.
 * loadPage hides the soft keyboard, sets the top bar title and hides both arrows, then swaps the
 * container's views for the inflated layout. A click on the button builds a bundle with
 * getInfoBundle and passes it to the listener's startLogin. confirmPageContent does nothing, so
 * this page never calls its confirmed listener.
 */
package com.weltenex.modules.signup.paged;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.auth.ProfileManager;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.weltenex.modules.signup.SignupInformation;
import com.selrolor.tools.StringTools;

public class SignupLetsGoManager extends SignupPageManager {

	/**
	 * Set from the container in loadPage and null until that call.
	 */
	Context context;

	@Override
	public void loadPage(ViewGroup container, ProfileDataSynchronizer.SignupQuestionsResult signupQuestions,
			PageTopBarChangesListener pageTopbarListener, WelteNexApplication app) {
    	
		//Hiding softinput
		InputMethodManager inputManager = (InputMethodManager)
        		app.getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow(container.getWindowToken(), 0);
        
        pageTopbarListener.setTitle(app.getString(R.string.su_velkommen_));
    	pageTopbarListener.setBackArrowVisible(false);
    	pageTopbarListener.setFrontArriwVisible(false);
        this.context = container.getContext();
    	container.removeAllViews();
                    
        // attachToRoot is false because the view is added to the container at the end of loadPage.
        // Passing the container still gives the view its layout params.
        View pageView = LayoutInflater.from(container.getContext()).inflate(R.layout.page_signup_lets_go, container, false);
        
        final Button button = (Button) pageView.findViewById(R.id.signupStartProgram);    
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bundle is built at click time, so it reads whatever SignupInformation holds
				// when the button is pressed.
				Bundle resultArgs = SignupLetsGoManager.getInfoBundle();
		        pageTopbarListener.startLogin(resultArgs);
			}
	    });
        
        container.addView(pageView);
	}

	@Override
	public void confirmPageContent(PageConfirmedListener pageConfirmedListener) {
		// This page has nothing to validate, so the listener is never called.
		return;
	}

	public static Bundle getInfoBundle() {
		Bundle resultArgs = new Bundle();
        // The "username" key holds brugernavn in Username login mode and email in any other mode.
        resultArgs.putString("username", 
        		ProfileManager.getLoginCredentials()==ProfileManager.LoginCredentials.Username ? 
        				SignupInformation.brugernavn : SignupInformation.email);
        // Only the StringTools.SHA1 result of kodeord goes into the bundle, not the plain value.
        resultArgs.putString("hashedPassword", StringTools.SHA1(SignupInformation.kodeord));
        return resultArgs;
	}
	
}
