package com.weltenex.modules.tests;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.modules.tests.ui.QuizProgressBar;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFRadioButton;
import com.weltenex.ui.MFTextView;

/**
 * Activity responsible for managing quiz-like test.
 */
public class BodyageMainActivity extends MFActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Frame layout providing frame for {@link QuizProgressBar}.
     */
    private FrameLayout progressContainer;
    /**
     * {@link MFTextView} displaying the question's text.
     */
    private MFTextView txtTitle;
    /**
     * {@link MFButton} for navigating back to previous question.
     */
    private MFButton btnPrev;
    /**
     * {@link MFButton} for navigating forward to next question.
     */
    private MFButton btnNext;
    /**
     * Radio group containing multiple radio buttons as answer options.
     */
    private RadioGroup answersContainer;

    /**
     * Progress bar of the quiz.
     */
    private QuizProgressBar progressBar;

    /**
     * Flag indicating, whether we are currently updating views. Used to prevent 
     * the callbacks to update listener.
     */
    private boolean updatingViews = false;

    /**
     * Test instance used.
     */
    private BodyageTest test = null;

    /**
     * Currently active question.
     */
    private BodyageTest.BodyageQuestion currentQuestion = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tests_bodyage_main);
        actionBarSetTitle(R.string.menu_tests_bodyage);
        
        findViews();
        
        test = new BodyageTest(this, app.profileManager.getCurrentLoginProfile());
        test.prepareQuiz();
        currentQuestion = test.getNextQuestion(null);
        initializeViews();
        updateViews();
    }

    private void findViews() {
        progressContainer = (FrameLayout) findViewById(R.id.progressContainer);
        txtTitle = (MFTextView)findViewById(R.id.txtTitle);
        btnPrev = (MFButton)findViewById(R.id.btnPrev);
        btnNext = (MFButton)findViewById(R.id.btnNext);
        answersContainer = (RadioGroup)findViewById(R.id.answersContainer);
    }
    
    private void initializeViews() {
        progressBar = QuizProgressBar.insertNewInto(progressContainer);

        progressBar.setStepCount(test.getQuestionCount());
        progressBar.setCurrentStep(0);

        answersContainer.setOnCheckedChangeListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == btnPrev) {
            currentQuestion = test.getPreviousQuestion(currentQuestion);
            if(currentQuestion == null) {
                return ;
            }
            else {
                updateViews();
            }
        }
        else if(v == btnNext) {
            if(!btnNext.isEnabled()) 
                return ;
            BodyageTest.BodyageQuestion.Answer answer = test.getAnswer(currentQuestion);
            if(answer == null) 
                return ;
            advanceToNextQuestion();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(updatingViews) 
            return ;
        for(BodyageTest.BodyageQuestion.Answer answer : currentQuestion.answers) {
            if(answer.answerId == checkedId) {
                test.answer(currentQuestion, answer);
                btnNext.setEnabled(true);
            }
        }
    }

    /**
     * Updates views based on the data of current question, checks selected answers, etc.
     */
    private void updateViews() {
        updatingViews = true;
        txtTitle.setText(currentQuestion.question);
        progressBar.setCurrentStep(test.getQuestionNumber(currentQuestion));
        answersContainer.removeAllViews();
        BodyageTest.BodyageQuestion.Answer answer = test.getAnswer(currentQuestion);
        for(int i = 0; i < currentQuestion.answers.length; i++) {
            MFRadioButton radio = new MFRadioButton(this);
            radio.setText(currentQuestion.answers[i].answer);
            radio.setId(currentQuestion.answers[i].answerId);
            radio.setChecked(answer != null && answer.answerId == currentQuestion.answers[i].answerId);
            answersContainer.addView(radio);
        }
        btnPrev.setVisibility(test.getPreviousQuestion(currentQuestion) == null ? View.INVISIBLE : View.VISIBLE);
        btnNext.setEnabled(test.getAnswer(currentQuestion) != null);
        updatingViews = false;
    }

    /**
     * Advances to next question. If currently active question is last 
     * question, saves the test and closes the activity.
     */
    private void advanceToNextQuestion() {
        currentQuestion = test.getNextQuestion(currentQuestion);
        if(currentQuestion == null) {
            test.save();
            setResult(RESULT_OK);
            finish();
        }
        else
            updateViews();
    }

    @Override
    public String getNameForStatistics() {
        return "Body-age: quiz";
    }
}
