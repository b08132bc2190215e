/*
 * Defines the base type for one signup page. A subclass draws itself into a given container in
 * loadPage and answers confirmPageContent through a PageConfirmedListener. The host passes in a
 * PageTopBarChangesListener so a page can act back on the top bar and on the signup flow.
 */
package com.weltenex.modules.signup.paged;

import android.os.Bundle;
import android.view.ViewGroup;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;

abstract public class SignupPageManager {
	
	abstract public void loadPage(ViewGroup container, ProfileDataSynchronizer.SignupQuestionsResult signupQuestions,
			PageTopBarChangesListener pageTopbarListener, WelteNexApplication app);

	/**
	 * Implemented by the host so a page can change the title and arrows, move to the next page,
	 * report a tried signup code or start login.
	 */
	public static interface PageTopBarChangesListener {
		void setUpdatedSignupQuestions(ProfileDataSynchronizer.SignupQuestionsResult signupQuestions);
		void setTitle(String title);
		void setBackArrowVisible(boolean flag);
		void setFrontArriwVisible(boolean flag);
		void localeUpdated();
		void startLogin(Bundle info);
		void newSignupcodeTried(String signupCode);
		void pressNext();
	}
	
	/**
	 * Callback a page uses to report the outcome of confirmPageContent, passing a message string.
	 */
	public static interface PageConfirmedListener {
		void pageConfirmedIfNoMessage(String messageToShow);
	}
	abstract public void confirmPageContent(PageConfirmedListener pageConfirmedListener);

	
}
