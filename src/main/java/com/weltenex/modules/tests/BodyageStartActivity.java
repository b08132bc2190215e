package com.weltenex.modules.tests;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

/**
 * Activity displayed on main test screen. Displays latest results. Single button 
 * starts the quiz part of the test, which is accessible using 
 * {@link BodyageMainActivity}.
 */
public class BodyageStartActivity extends MFActivity implements View.OnClickListener, BodyageTest.GetLastBodyageResultCallback {

    /**
     * {@link ImageView} containing image of the generic male or female figure.
     */
    private ImageView imgFigure;
    /**
     * {@link MFTextView} displaying numeric result: body-age value.
     */
    private MFTextView txtResult;
    /**
     * {@link MFTextView} displaying textual result: body-age visualised in semantic description.
     */
    private MFTextView txtResultString;
    /**
     * {@link MFTextView} displaying timestamp of the last result.
     */
    private MFTextView txtLastResultTimestamp;
    /**
     * {@link MFButton} clicking starts {@link BodyageMainActivity}.
     */
    private MFButton btnStart;
    /**
     * {@link ImageView} acting as button to display information dialog.
     */
    private ImageView btnInfo;
    /**
     * "Pointer" to currently active login profile, identifying test subject.
     */
    private LoginProfile loginProfile;
    /**
     * Body-age test instance.
     */
    private BodyageTest test;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tests_bodyage_start);
        actionBarSetTitle(R.string.menu_tests_bodyage);

        loginProfile = app.profileManager.getCurrentLoginProfile();
        
        findViews();
        initializeViews();

        test = new BodyageTest(this, app.profileManager.getCurrentLoginProfile());
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateViews();
    }

    private void findViews() {
        imgFigure = (ImageView)findViewById(R.id.imgFigure);
        txtResult = (MFTextView)findViewById(R.id.txtResult);
        txtResultString = (MFTextView)findViewById(R.id.txtResultString);
        btnStart = (MFButton)findViewById(R.id.btnStart);
        btnInfo = (ImageView)findViewById(R.id.btnInfo);
        txtLastResultTimestamp = (MFTextView)findViewById(R.id.txtLastResultTimestamp);

        btnStart.setOnClickListener(this);
    }
    /**
     * Initializes views.
     */
    private void initializeViews() {
        imgFigure.setImageResource(loginProfile.genderMale ? 
                R.drawable.bodyage_figure_male : R.drawable.bodyage_figure_female);
        btnInfo.setOnClickListener(this);
        if(!WelteNexApplication.infoButtonInBodyAge())
            btnInfo.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if(v == btnStart) {
            Intent intent = new Intent(this, BodyageMainActivity.class);
            startActivity(intent);
        }
        else if(v == btnInfo) {
            MFDialog.showOKDialog(this, R.string.tests_bodyage_info_text);
        }
    }

    /**
     * Requests the last result for updating views. Triggers call to 
     * {@link #lastBodyageResultRetrieved(String, DateTime, int, int)}.
     */
    private void updateViews() {
    	test.getLastResult(this);
    }

	@Override
	public void lastBodyageResultRetrieved(String resultString,
			DateTime timestamp, int pointYears, int bodyage) {
		txtResultString.setText(Html.fromHtml(resultString));
		if  (timestamp != null) { 
            txtResult.setText(getString(R.string.tests_bodyage_result_format, bodyage));
            txtLastResultTimestamp.setText(getString(R.string.tests_bodyage_result_last_timestamp_format, DateTools.formatDateNumbers(timestamp)));			
		} else {
            txtResult.setText("");
            txtLastResultTimestamp.setText("");
		}
	}

    @Override
    public String getNameForStatistics() {
        return "Body-age: start";
    }

    @Override
    public WelteNexApplication getAppInstance() {
        return app;
    }
    
}
