package com.weltenex.modules.tests;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.tests.QuizContent;
import com.weltenex.modules.tests.ui.QuizProgressBar;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFRadioButton;
import com.weltenex.ui.MFTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity running one quiz (extra {@link #EXTRA_QUIZ_ID}) question by question, as
 * {@link BodyageMainActivity} does; at the end it stores the answers and shows the result text.
 * Without the extra it runs the health test (Sundhedstest) and shows its score.
 */
public class QuizActivity extends MFActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, QuizContent.StoreQuizResultsCallback {

    public static final String EXTRA_QUIZ_ID = "quiz_id";

    private FrameLayout progressContainer;
    private MFTextView txtTitle;
    private MFButton btnPrev;
    private MFButton btnNext;
    private RadioGroup answersContainer;
    private QuizProgressBar progressBar;

    /**
     * Flag indicating, whether we are currently updating views. Used to prevent 
     * the callbacks to update listener.
     */
    private boolean updatingViews = false;

    /**
     * The quiz run; the health test when started without a quiz id.
     */
    private QuizContent.Quiz quiz;
    private boolean sundhedstest;
    private QuizContent.Quiz.Question[] questions;
    private int currentQuestion = 0;

    /**
     * Chosen answer id by question id, in the order answered.
     */
    private final Map<Integer, Integer> chosenAnswers = new LinkedHashMap<Integer, Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tests_bodyage_main);

        sundhedstest = !getIntent().hasExtra(EXTRA_QUIZ_ID);
        quiz = sundhedstest ? app.content.tests.quiz.getSundhedstest()
                : QuizContent.Quiz.fromId(this, getIntent().getLongExtra(EXTRA_QUIZ_ID, -1), app.getPartnerId());
        actionBarSetTitle(quiz.title);
        questions = quiz.getQuestions(this);

        findViews();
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
        progressBar.setStepCount(questions.length);

        answersContainer.setOnCheckedChangeListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == btnPrev) {
            currentQuestion--;
            updateViews();
        }
        else if(v == btnNext && btnNext.isEnabled()) {
            currentQuestion++;
            if(currentQuestion == questions.length)
                finishQuiz();
            else
                updateViews();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(updatingViews) 
            return ;
        chosenAnswers.put(questions[currentQuestion].id, checkedId);
        btnNext.setEnabled(true);
    }

    /**
     * Updates views based on the data of current question, checks the chosen answer.
     */
    private void updateViews() {
        updatingViews = true;
        QuizContent.Quiz.Question question = questions[currentQuestion];
        txtTitle.setText(question.question);
        progressBar.setCurrentStep(currentQuestion);
        answersContainer.removeAllViews();
        Integer chosen = chosenAnswers.get(question.id);
        for(QuizContent.Quiz.Question.Answer answer : question.getAnswers(this)) {
            MFRadioButton radio = new MFRadioButton(this);
            radio.setText(answer.answer);
            radio.setId(answer.id);
            radio.setChecked(chosen != null && chosen == answer.id);
            answersContainer.addView(radio);
        }
        btnPrev.setVisibility(currentQuestion == 0 ? View.INVISIBLE : View.VISIBLE);
        btnNext.setEnabled(chosen != null);
        updatingViews = false;
    }

    /**
     * Adds up the chosen answers, stores them (the health test with its score) and shows the result text:
     * the health test's by its percent (score / 10, as stored), an AnswerIndexBased test's by the answer
     * position chosen most often, any other quiz's by its points.
     */
    private void finishQuiz() {
        int points = 0;
        List<Integer> chosenIndexes = new ArrayList<Integer>();
        for(QuizContent.Quiz.Question question : questions) {
            QuizContent.Quiz.Question.Answer[] answers = question.getAnswers(this);
            for(int i = 0; i < answers.length; i++) {
                if(answers[i].id == chosenAnswers.get(question.id)) {
                    points += answers[i].points == null ? 0 : answers[i].points;
                    chosenIndexes.add(i);
                }
            }
        }
        String result;
        if(sundhedstest) {
            app.content.tests.quiz.storeSundhedstestResults(this, chosenAnswers, points, this);
            result = getString(R.string.tests_sundhedstest_result_format, points / 10) + "<br/>" + quiz.getResultStringForPercent(this, points / 10);
        }
        else {
            app.content.tests.quiz.storeQuizResults(this, quiz.id, chosenAnswers, this);
            int mostAnswered = 0;
            for(int i : chosenIndexes)
                if(Collections.frequency(chosenIndexes, i) > Collections.frequency(chosenIndexes, mostAnswered))
                    mostAnswered = i;
            result = quiz.responseType == QuizContent.Quiz.ResponseType.AnswerIndexBased
                    ? quiz.getResultStringForAnswerIndex(this, mostAnswered) : quiz.getResultStringForPoints(this, points);
        }
        progressBar.setCurrentStep(questions.length - 1);
        txtTitle.setText(Html.fromHtml(result));
        answersContainer.removeAllViews();
        btnPrev.setVisibility(View.INVISIBLE);
        btnNext.setVisibility(View.INVISIBLE);
    }

    @Override
    public void quizResultsReported() {
        // the result is shown already
    }

    @Override
    public String getNameForStatistics() {
        return sundhedstest ? "Sundhedstest" : "Quiz";
    }
}
