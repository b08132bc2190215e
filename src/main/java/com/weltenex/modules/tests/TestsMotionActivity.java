/*
 * Runs one motion test on screen: onCreate loads the test's stored JSON through TestsContent,
 * shows its title, text and optional image, and wires the single button. The button toggles the
 * test: a first tap starts the TestDigSelvTimerView with the JSON's timer settings, a tap while
 * running stops it. The timer reports back through timerStarted and timerStopped, which relabel
 * the button, and timerStopped also writes the result, so the running flag is set on click and
 * cleared only by the timer's callback.
 */
package com.weltenex.modules.tests;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.modules.tests.ui.TestDigSelvTimerView;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;

import org.json.JSONObject;

/**
 * Activity running one motion test (extra {@link QuizActivity#EXTRA_QUIZ_ID}: its local quiz id, see {@link TestsContent})
 * on a {@link TestDigSelvTimerView}: the timer counts down "timer_seconds" where the test's stored JSON sets
 * "timer_countdown", else it counts the time up until Stop. When the timer stops, the time reached is shown.
 */
public class TestsMotionActivity extends MFActivity implements View.OnClickListener, TestDigSelvTimerView.TimerViewListener {

    private TestDigSelvTimerView timerView;
    private MFTextView txtResult;
    private MFButton btnStart;
    private JSONObject test;
    private boolean running;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tests_motion);
        // The extra is the negative local quiz id, which TestsContent decodes back to the server
        // test id; for partner 5 and test 7 the id is -1 - (7 * 1000 + 5) = -7006, and (-1 + 7006
        // - 5) / 1000 = 7.
        test = TestsContent.getTestsMotionJson(this, app.getPartnerId(), getIntent().getLongExtra(QuizActivity.EXTRA_QUIZ_ID, -1));
        actionBarSetTitle(test.optString("title"));

        ((MFTextView) findViewById(R.id.txtText)).setText(test.optString("text"));
        ImageView imgTest = (ImageView) findViewById(R.id.imgTest);
        if (test.optString("image_url").length() > 0)
            Picasso.with(this).load(test.optString("image_url")).into(imgTest);
        else
            imgTest.setVisibility(View.GONE);
        timerView = (TestDigSelvTimerView) findViewById(R.id.timerView);
        txtResult = (MFTextView) findViewById(R.id.txtResult);
        btnStart = (MFButton) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // While running, a tap only asks the timer to stop; running is cleared later in
        // timerStopped.
        if (running) {
            timerView.stop();
            return;
        }
        running = true;
        // The button stays disabled until timerStarted re-enables it as Stop, so a second tap
        // before the timer has started cannot start it twice.
        btnStart.setEnabled(false);
        txtResult.setText("");
        timerView.start(this, test.optBoolean("timer_countdown"), test.optInt("timer_seconds"));
    }

    @Override
    public void timerStarted(boolean countdown) {
        btnStart.setText(R.string.tests_motion_stop);
        btnStart.setEnabled(true);
    }

    @Override
    public void timerStopped(long elapsedMillis) {
        running = false;
        btnStart.setText(R.string.tests_bodyage_start);
        // Minutes, seconds and hundredths of the elapsed time; 83456 ms gives 1, 23 and 45.
        txtResult.setText(getString(R.string.tests_motion_result_format, elapsedMillis / 60000, elapsedMillis / 1000 % 60, elapsedMillis / 10 % 100));
    }

    @Override
    public String getNameForStatistics() {
        return "Motion test";
    }
}
