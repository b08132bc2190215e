package com.weltenex.modules.tests;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableQuizQuestionAnswers;
import com.weltenex.database.tables.TableQuizQuestions;
import com.weltenex.database.tables.TableQuizResults;
import com.weltenex.database.tables.TableQuizUserResults;
import com.weltenex.database.tables.TableQuizzes;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one body age quiz for a single user. Construct it, call prepareQuiz, move through the
 * questions with answer and getNextQuestion, and check isQuizComplete before calculatePointYears,
 * calculateLifeExpectancy or save. All fields set up by prepareQuiz are null until it runs.
 */
public class BodyageTest {
    /* The age of the person doing the body age */
    private final int age;

    /* The height of the person doing the body age */
    private final double height;

    /* The weight of the person doing the body age */
    private final double weight;

    /* The gender of the person doing the body age */
    private final boolean genderMale;

    /* The user id of the app user */
    private final long userId;

    /* The ID of the quiz for the current partner */
    private int quizId = -1;

    /* The context */
    private final Context context;

    private final int partnerId;

    /* The top level questions - will be aranged in the order that they should be asked */
    private List<BodyageQuestion> topLevelQuestions;

    /* The triggerquestions. The same question cannot be both a trigger question and a top level
     * question - i.e. the triggerquestions are always inferior */
    private Map<Integer, BodyageQuestion> triggerQuestions;


    /**
     * Creates a BodyageTest class for the given person
     * Once the object is created, the quiz returned must be setup by invoking .prepareQuiz
     *
     * @param context A valid application context
     * @param partnerId The partner ID
     * @param userId The unique user id of the user doing the quiz
     * @param age The age of the user doing the quiz
     * @param height The height, in cm, of the user doing the quiz
     * @param weight The weight, in kg, of the user doing the quiz
     * @param genderMale If true, the user is male, else female
     */
    public BodyageTest(Context context, int partnerId, long userId, int age, double height, double weight, boolean genderMale) {
        this.context = context;
        this.partnerId = partnerId;
        this.userId = userId;
        this.age = age;
        this.height = height;
        this.weight = weight;
        this.genderMale = genderMale;

        // The quiz ID is looked up during construction. If no quiz row exists, quizId stays -1 and
        // prepareQuiz finds no questions.
        retrieveQuizId();
    }

    /**
     * Create a BodyageTest from the given user
     * Once the object is created, the quiz returned must be setup by invoking .prepareQuiz
     *
     * @param context A valid application context
     * @param profile The user doing the quiz
     */
    public BodyageTest(Context context, LoginProfile profile) {
        // Throws if profile.partner is null.
        this(context, profile.partner.id, profile.id, profile.getAge(), profile.height, profile.weight, profile.genderMale);
    }

    /**
     * Retrieve the quiz ID for the bodyage questions for the given partner
     */
    private void retrieveQuizId() {
        Cursor c = new QueryBuilder(TableQuizzes._CONTENT_URI)
                .select("_id")
                .wherePartnerId(partnerId)
                .whereColumnEquals("type", "BODYAGE")
                .query(context);
        try {
            // With no matching row, moveToNext returns false and getInt throws. The exception is
            // caught, so quizId keeps -1 instead of failing the constructor.
            c.moveToNext();
            quizId = c.getInt(0);
        } catch (Exception e) {
           Log.e("", "", e);
        }
        c.close();
    }


    /**
     * Prepare the quiz for the given person
     * Even though it is not enforced in the type system, this method should be invoked prior to any other
     */
    @SuppressLint("UseSparseArrays")
    public void prepareQuiz() {
        Cursor c = new QueryBuilder(TableQuizQuestions._CONTENT_URI)
                .select(TableQuizQuestions._ALL_FIELDS)
                .ignoreNoIds()
                .whereColumnEquals("quizId", quizId)
                .whereColumnLessThan("minimum_age_required", age + 1)
                .whereColumnNotEquals("gender", genderMale ? 2 : 1)
                .orderBy("order_by")
                .query(context);


        Map<Integer, BodyageQuestion> questionWithAnswer = new HashMap<Integer, BodyageQuestion>();

        // Each question is stored at its cursor position, so the array keeps the order_by order
        // and every slot is filled.
        BodyageQuestion [] questions = new BodyageQuestion [c.getCount()];
        while (c.moveToNext()) {
            int columnIndexTriggerId = c.getColumnIndex("answer_trigger_id");

            final int questionId = c.getInt(c.getColumnIndex("_id"));
            final int orderBy = c.getInt(c.getColumnIndex("order_by"));
            final String questionString = c.getString(c.getColumnIndex("question"));

            final Integer triggerAnswerId;
            // getInt cannot return null, so a NULL trigger column must be checked first. Otherwise
            // a top-level question would look like it is triggered by an answer ID.
            if (c.isNull(columnIndexTriggerId))
                triggerAnswerId = null;
            else
                triggerAnswerId = c.getInt(columnIndexTriggerId);

            /* Retrieve the answers for this question */
            Cursor c2 = new QueryBuilder(TableQuizQuestionAnswers._CONTENT_URI)
                .select(TableQuizQuestionAnswers._ALL_FIELDS)
                .ignoreNoIds()
                .whereColumnEquals("quiz_question_id", questionId)
                .whereColumnLessThan("minimum_age_required", age + 1)
                .whereColumnNotEquals("gender", genderMale ? 2 : 1)
                .orderBy("_id")
                .query(context);

            BodyageQuestion question = new BodyageQuestion(questionId, orderBy, questionString, triggerAnswerId);
            questions[c.getPosition()] = question;
            BodyageQuestion.Answer [] answers = new BodyageQuestion.Answer [c2.getCount()];
            while (c2.moveToNext()) {
                final int answerId = c2.getInt(c2.getColumnIndex("_id"));
                final String answer = c2.getString(c2.getColumnIndex("answer"));
                final int points = c2.getInt(c2.getColumnIndex("point"));
                answers[c2.getPosition()] = new BodyageQuestion.Answer(answerId, answer, points);
                // Maps every loaded answer ID to its question. This lets a trigger question be
                // linked to the question whose answer triggers it.
                questionWithAnswer.put(answerId, question);
            }
            c2.close();
            question.answers = answers;
        }
        c.close();

        topLevelQuestions = new ArrayList<BodyageQuestion>();
        triggerQuestions = new HashMap<Integer, BodyageQuestion>();

        // Questions are taken in order_by order, so topLevelQuestions keeps the order in which
        // they are asked.
        for (BodyageQuestion question : questions) {
            if (question.triggerAnswerId == null)
                topLevelQuestions.add(question);
            else {
                // Keyed by the triggering answer ID. Only one trigger question per answer is kept,
                // and a later one in order_by replaces an earlier one.
                triggerQuestions.put(question.triggerAnswerId, question);
                // Stays null if the triggering answer was not loaded for this user's age and
                // gender.
                question.triggerQuestion = questionWithAnswer.get(question.triggerAnswerId);
            }
        }
    }

    /**
     * Return the number of questions in the current quiz
     * @return The number of questions in the current quiz
     */
    public int getQuestionCount() {
        // Counts every trigger question, including ones the user's answers never reach.
        return topLevelQuestions.size() + triggerQuestions.size();
    }

    /**
     * Returns an ordinal for the given body age question
     * @param question The question to get the ordinal for
     * @return The question's ordinal
     */
    public int getQuestionNumber(BodyageQuestion question) {
        // Numbers are zero-based. Each top-level question is followed by the trigger questions of
        // its answers, in answer order. For example, if Q1's second answer triggers T, then Q1 is
        // 0, T is 1 and Q2 is 2.
        int number = 0;
        for (BodyageQuestion tlq : topLevelQuestions) {
            if (tlq == question)
                return number;
            number++;
            for (BodyageQuestion.Answer answer : tlq.answers) {
                if (triggerQuestions.containsKey(answer.answerId)) {
                    if (triggerQuestions.get(answer.answerId) == question)
                        return number;
                    number++;
                }
            }
        }
        // Reached for any question that is neither top-level nor triggered by a top-level answer.
        throw new IllegalStateException("Unknown question");
    }

    /**
     * Get the next question, following the given question.
     * Return null if there not are more questions
     *
     * A null question to getNextQuestion makes this method return the the first question.
     *
     * An IllegalStateException will be thrown, if the given question is unanswered
     *
     * @param question The question to get next of.
     *
     * @return The question following the given question, or null if it is the last
     */
    public BodyageQuestion getNextQuestion(BodyageQuestion question) {
        // Throws IndexOutOfBoundsException when no top-level questions were loaded.
        if (question == null)    /* If the question is null, we return the first question */
            return topLevelQuestions.get(0);
        else if (question.selectedAnswer == null)     /* If the question is unanswered, we do not return a new questtion */
            throw new IllegalStateException(String.format("Unanswered question: %s", question.question));
        else if (triggerQuestions.containsKey(question.selectedAnswer.answerId))  /* If a trigger question was triggered, we return that */
            return triggerQuestions.get(question.selectedAnswer.answerId);
        else {
            /* Otherwise it is a normal branch and we return the next top-level question.
             * However, we return null if there is no further top-level question */

            BodyageQuestion questionToFindNextFor = question.triggerQuestion != null ? question.triggerQuestion : question;
            // After a trigger question, the walk continues after its parent. If the question is
            // not in the list, indexOf gives -1, so the first question is returned.
            int toplevelIndexOfNextQuestion = topLevelQuestions.indexOf(questionToFindNextFor) + 1;
            return topLevelQuestions.size() > toplevelIndexOfNextQuestion ?
                    topLevelQuestions.get(toplevelIndexOfNextQuestion) : null;
        }
    }

    /**
     * Get the previous question, preceding the given question.
     * Return null if there not are previous questions
     *
     * If the question asked is the first question, or null, null is returned
     *
     * @param question The question to get the previous of.
     *
     * @return The question preceding the given question, or null if it is the first
     */
    public BodyageQuestion getPreviousQuestion(BodyageQuestion question) {
        // A trigger question never appears in topLevelQuestions, so it falls through to the parent
        // check.
        if (question == null || topLevelQuestions.indexOf(question) == 0) /* If the given question is null or the first question, we return null */
            return null;
        else if (question.triggerQuestion != null) /* If the given question is a trigger question, we return the parent */
            return question.triggerQuestion;
        else {
            BodyageQuestion prevToplevelQuestion  = topLevelQuestions.get(topLevelQuestions.indexOf(question) - 1);
            // The previous top-level question must already be answered, or selectedAnswer is null
            // here. If its answer triggered a question, that question is the one that came just
            // before.
            return triggerQuestions.containsKey(prevToplevelQuestion.selectedAnswer.answerId)
                    ? triggerQuestions.get(prevToplevelQuestion.selectedAnswer.answerId)
                    : prevToplevelQuestion;
        }
    }

    /**
     * Answer the given question, without asking for the next
     *
     * @param question The question that is being answered
     * @param answer The answer
     */
    public void answer(BodyageQuestion question, BodyageQuestion.Answer answer) {
        // Replaces any earlier answer. A changed answer can switch which trigger question is
        // followed. The old trigger question keeps its answer, but completion, scoring and saving
        // ignore it.
        question.selectedAnswer = answer;
    }

    /**
     * Answer the given question, and ask for the following question, asking for the next
     *
     * @param question The question that is being answered
     * @param answer The answer
     *
     * @return The next question
     */
    public BodyageQuestion answerAndGetNextQuestion (BodyageQuestion question, BodyageQuestion.Answer answer) {
        answer(question, answer);
        return getNextQuestion(question);
    }

    /**
     * Returns whether the quiz is complete. Even though the method is not enforced in the type system,
     * a quiz should be complete prior to invoking:
     *  - calculatePointYears
     *  - calculateLifeExpectancy
     *  - save
     *
     * This can be trivially checked by advancing to the next question. If the result is null, and the
     * previous question is not null, then the test has been completed.
     *
     * @return True if the quiz is complete
     */
    public boolean isQuizComplete() {
        // Only top-level questions and the question their chosen answer triggers are checked,
        // matching what calculatePointYears and save read.
        for (BodyageQuestion question : topLevelQuestions) {

            if (question.selectedAnswer == null)
                return false;
            if (triggerQuestions.containsKey(question.selectedAnswer.answerId) && triggerQuestions.get(question.selectedAnswer.answerId).selectedAnswer == null)
                return false;
        }
        return true;
    }

    /**
     * Return the answer chosen on the given question */
    public BodyageQuestion.Answer getAnswer(BodyageQuestion question) {
        return question.selectedAnswer;
    }

    /**
     * Calculate the point years for the current quiz
     * @throws IllegalStateException If the quiz is not complete
     * @return The point years for the current quiz
     */
    public int calculatePointYears() {
        if (!isQuizComplete())
            throw new IllegalStateException("Quiz is not complete, cannot calculate point years");

        // Age adds +2 for 30 to 50 and +4 for 51 and up. Gender adds -3 for a male and +4 for a
        // female.
        int pointYears = 0;

        /* Calculate age points */
        if (age >= 51)
            pointYears += 4;
        else if (age >= 30)
            pointYears += 2;

        /* Add gender points */
        pointYears += genderMale ? -3 : 4;

        /* Add bmi points */
        double overweight = weight - (25 * Math.pow(height/100,2)); /* overweight kilograms */
        // Overweight is the kilograms above a BMI of 25. For example, at 180 cm the limit is 25 *
        // 1.8² = 81 kg, so 90 kg gives 9 kg and -2. Values below 4.5, including negative ones, add
        // nothing.
        if (overweight > 22.5)
            pointYears += -8;
        else if (overweight > 13.5)
            pointYears += -4;
        else if (overweight >= 4.5)
            pointYears += -2;

        /* For the given question and the possible trigger questions, add the number of points */
        for (BodyageQuestion question : topLevelQuestions) {
            // selectedAnswer is non-null here because isQuizComplete has passed.
            pointYears += question.selectedAnswer.points;
            if (triggerQuestions.containsKey(question.selectedAnswer.answerId))
                pointYears += triggerQuestions.get(question.selectedAnswer.answerId).selectedAnswer.points;
        }

        return pointYears;
    }

    /**
     * Calculate the users life expectancy in years
     * @throws IllegalStateException If the quiz is not complete
     * @return The life expectancy age in years
     */
    public int calculateLifeExpectancy() {
        int pointYears = calculatePointYears();
        // For example, a 40-year-old male 9 kg over the limit gets 2 - 3 - 2 = -3 before answer
        // points, which gives 76 if his answers add nothing.
        return (genderMale ? 79 :  82) + pointYears;
    }

    /**
     * Save the result as a local quiz user result
     * @throws IllegalStateException If the quiz is not complete
     */
    public void save() {
        int pointYears = calculatePointYears();


        /* Create the local result for the user */
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("quiz_id", quizId);
        values.put("quiz_type", "BODYAGE");
        values.put("answers", createAnswersObject().toString());
        values.put("score", pointYears);
        // The stored score is the point years, not the life expectancy.
        values.put("timestamp_finished", DateTools.nowCopenhagen().getMillis());
        values.put("remote_state", 1);

        context.getContentResolver().insert(TableQuizUserResults._CONTENT_URI, values);
    }

    /**
     * Create the answers in JSON format
     * @return JSON representation of all the answers
     */
    private JSONObject createAnswersObject() {
        JSONObject answersObject = new JSONObject();
        JSONArray answersArray = new JSONArray();
        try {

            // Produces {"answers":[{"questionId":..,"answerId":..},..]}. Each triggered answer
            // comes right after its parent's answer.
            for (BodyageQuestion question : topLevelQuestions) {
                /* Record the regular answers */
                JSONObject answer = new JSONObject();
                answer.put("questionId", question.questionId);
                answer.put("answerId", question.selectedAnswer.answerId);
                answersArray.put(answer);

                // Record the trigger answers
                if (triggerQuestions.containsKey(question.selectedAnswer.answerId)) {
                    JSONObject answer1 = new JSONObject();
                    answer1.put("questionId", triggerQuestions.get(question.selectedAnswer.answerId).questionId);
                    answer1.put("answerId", triggerQuestions.get(question.selectedAnswer.answerId).selectedAnswer.answerId);
                    answersArray.put(answer1);
                }
            }
            answersObject.put("answers", answersArray);
        } catch (JSONException e) {
            // On failure, the object is returned without its "answers" key.
            WelteNexApplication.LogError(e);
        }
        return answersObject;
    }

    public static interface GetLastBodyageResultCallback {
        /**
         * Callback method
         * @param resultText The text associated with the result
         * @param finishedAt The time the test was completed, or null if no result exists
         * @param pointYears Number of point-years, or -1 if no result is available
         * @param bodyAe The body age
         */
        public void lastBodyageResultRetrieved(String resultText, DateTime finishedAt, int pointYears, int bodyAe);

        /**
         * Used to log the user out when the quiz intro cannot be read.
         */
        public WelteNexApplication getAppInstance();
    }


    /**
     * Asynchronously retrieve the last body age result and invoke the callback method.
     * @param callback The callback that receives the result
     */
    public void getLastResult(final GetLastBodyageResultCallback callback) {
        // Runs asynchronously. The callback receives the newest result first because of the
        // descending timestamp order.
        new QueryBuilder(TableQuizUserResults._CONTENT_URI)
                .select("score", "timestamp_finished")
                .whereUserId(userId)
                .whereColumnEquals("quiz_type", "BODYAGE")
                .orderBy(String.format("%s DESC", "timestamp_finished"))
                .queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
                    @Override
                    public void queryCompleted(Cursor cursor) {

                        if (cursor.getCount() == 0) {
                            String resultText;
                            try {
                                Cursor c = new QueryBuilder(TableQuizzes._CONTENT_URI)
                                        .select("intro")
                                        .ignoreNoIds()
                                        .whereColumnEquals("_id", quizId)
                                        .query(context);
                                c.moveToNext();
                                resultText = c.getString(0);
                                // With no saved result, the callback gets the quiz intro text, a
                                // null date, -1 point years and Integer.MAX_VALUE as body age.
                                callback.lastBodyageResultRetrieved(resultText, null, -1, Integer.MAX_VALUE);
                                c.close();
                            } catch (Exception e) {
                                /* The quiz intro could not be read, so the user is logged out */
                                Log.e("", "", e);
                                // The intro read fails when no quiz row exists for quizId, for
                                // example when quizId stayed -1.
                                callback.getAppInstance().userLogout();
                            }

                        } else {
                            cursor.moveToNext();
                            final int pointYears = cursor.getInt(0);
                            final long timestamp = cursor.getLong(1);

                            // Picks the result text with the highest min_point that does not
                            // exceed the score.
                            Cursor c = new QueryBuilder(TableQuizResults._CONTENT_URI)
                                    .select("result")
                                    .ignoreNoIds()
                                    .whereColumnEquals("quizId", quizId)
                                    .whereColumnLessThanEquals("min_point", pointYears)
                                    .orderBy(String.format("%s DESC", "min_point"))
                                    .query(context);
                            // If no result text matches, the cursor is left before the first row,
                            // and getString below throws into the catch block.
                            c.moveToNext();
                            try {
                                // Body age is age minus point years. For example, age 40 with 5
                                // point years gives 35.
                                callback.lastBodyageResultRetrieved(c.getString(0), DateTools.millisCopenhagen(timestamp), pointYears, age - pointYears);
                            } catch (Exception e) {
                                /* No matching result text was found for the score;
                                 * tell the user to resynchronize all in order to recover. */
                                Log.e("", "", e);
                                Toast.makeText(context, "Error - could not setup BodyAge. Resynchronize all in settings", Toast.LENGTH_SHORT).show();
                            }
                            c.close();

                            cursor.close();
                        }
                    }
                });
    }

    /**
     * Bean-class - collects information about a bodyage question
     */
    public static class BodyageQuestion {
        /** The ID of this question */
        public final int questionId;

        /** The rank of this question */
        public final int orderBy;

        /** The string representation of the question */
        public final String question;

        /** The triggerid associated with this question. If not null, this question is a trigger question */
        public final Integer triggerAnswerId;

        /** The answers associated with this question */
        public Answer [] answers;

        /** The question whose answer triggers this question, or null if this is a top level question */
        public BodyageQuestion triggerQuestion;

        /** The answer selected for the current question */
        private Answer selectedAnswer = null;

        /**
         * Questions and answers are created only by prepareQuiz. Callers cannot build ones that
         * the lookup maps do not hold.
         */
        private BodyageQuestion(int questionId, int orderBy, String question, Integer triggerAnswerId) {
            this.questionId = questionId;
            this.orderBy = orderBy;
            this.question = question;
            this.triggerAnswerId = triggerAnswerId;
        }

        /** Bean-class which collects information about a bodyage question answer*/
        public static class Answer {
            /** The ID of this answer */
            public final int answerId;

            /** The string representation of the answer */
            public final String answer;

            /** The number of points associated with this answer */
            public final int points;

            private Answer(int answerId, String answer, int points) {
                this.answerId = answerId;
                this.answer = answer;
                this.points = points;
            }
        }
    }
}
