/*
 * Fetches the signup and profile questions and stores their goal options, motivation answers and
 * teams for a partner, together with a cached copy of the whole parsed result. pull() queues
 * "signupQuestions" once the per-user copy is a week old, and the callback hands the reader to the
 * shared static parser. The public static overloads let the same parsing run without a sync, keyed
 * either by user id or by signup code. That key decides whether the result is cached per user
 * (with a freshness stamp) or as a static object per signup code. Each table is cleared for the
 * partner and refilled inside its own try block, so a RemoteException is logged and the remaining
 * tables are still written.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableProfileGoalPossibilities;
import com.weltenex.database.tables.TableProfileMotivationAnswers;
import com.weltenex.database.tables.TableTeams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fetches and saves profile questions content for the current user account's brand.
 */
public class ProfileDataSynchronizer extends AbstractSynchronizer {
    /**
     * 7 × 24 × 60 × 60 = 604800 seconds, one week, checked against the per-user timestamp rather
     * than static content.
     */
    public static final int SECONDS_BEFORE_SIGNUP_QUESTIONS_STALE = 7 * 24 * 60 * 60;

    public static final String CONTENT_ID_SIGNUP_QUESTIONS = "profile_data";
    public static final String OBJECT_ID_USER_SIGNUP_QUESTIONS = "signup_questions";
    /**
     * For example, signup code "ABC" gives "profile_data_ABC", and a null code gives
     * "profile_data_no_signup_code".
     */
    public static final String OBJECT_ID_SIGNUP_QUESTIONS_FORMAT = CONTENT_ID_SIGNUP_QUESTIONS + "_%s";
    public static final String getSignupQuestionsObjectId(String signupCode) {
        String signupCodeBe = signupCode == null ? "no_signup_code" : signupCode;
        return String.format(OBJECT_ID_SIGNUP_QUESTIONS_FORMAT, signupCodeBe);
    }

    public ProfileDataSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }

    @Override
    public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
    }

    @Override
    public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
        if(getHelper().userContentIsOlderThan(CONTENT_ID_SIGNUP_QUESTIONS, SECONDS_BEFORE_SIGNUP_QUESTIONS_STALE)) {
            // Every request sends "registration_requires_activation_code" as false.
            bulkRequest.addRequest(this, "signupQuestions", new Object[] {"registration_requires_activation_code", false}, pullBulkCallback);
        }
    }

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.ProfileData;
    }

    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject jsonArgs, Object userData, JsonReader reader) throws RemoteException {
            // Uses the user-id overload, so the result is cached for this user and the freshness
            // stamp that pull() checks is renewed.
            parseReceivedSignupQuestions(getHelper().entryPoint, getUserAccount().id, getUserAccount().partnerId, reader);
        }
    };

    public static SignupQuestionsResult parseReceivedSignupQuestions(QueryBuilder.ContentEntryPoint entryPoint, long userId, int partnerId, JsonReader reader) {
        return parseReceivedSignupQuestions(entryPoint, userId, /*signupCode = */null, partnerId, reader);
    }

    /**
     * Passes userId 0, which the private parser treats as "no user" and which steers caching to
     * the signup-code key.
     */
    public static SignupQuestionsResult parseReceivedSignupQuestions(QueryBuilder.ContentEntryPoint entryPoint, String signupCode, int partnerId, JsonReader jsonReader) {
        return parseReceivedSignupQuestions(entryPoint, /*userId = */0l, signupCode, partnerId, jsonReader);
    }

    private static SignupQuestionsResult parseReceivedSignupQuestions(QueryBuilder.ContentEntryPoint entryPoint, long userId, String signupCode, int partnerId, JsonReader reader) {
        SignupQuestionsResult result = ContentHelper.getGsonObjectStatic(reader, SignupQuestionsResult.class);
        if(result == null) return null;
        // If motivation, goals or both team lists are missing, the parsed result is returned
        // without touching any table or cache, so pull() will ask again next sync.
        if(result.motivation == null || (result.teams == null && result.teamcategories == null) || result.goals == null) return result;

        List<ContentValues> valueList = new ArrayList<ContentValues>();
        for(SignupQuestionsResult.Goal goal : result.goals) {
            ContentValues values = new ContentValues(3);
            values.put("_id", goal.id);
            values.put("partner_id", partnerId);
            values.put("requires_weight_details", goal.requires_weight_details);
            values.put("label", goal.label);
            valueList.add(values);
        }
        try {
            // Goal rows are not marked insert-or-replace, so they depend on this delete running
            // first; if the delete throws, the insert in the same block is skipped.
            new QueryBuilder(TableProfileGoalPossibilities._CONTENT_URI).wherePartnerId(partnerId).delete(entryPoint);
            entryPoint.bulkInsert(TableProfileGoalPossibilities._CONTENT_URI, valueList.toArray(new ContentValues[valueList.size()]));
        } catch (RemoteException e) {
            WelteNexApplication.LogError(e);
        }

        // The list is reused for each table, so it must be cleared before the next batch is built.
        valueList.clear();
        // The motivation answers list must be present, because it is read without a null check.
        for(SignupQuestionsResult.MotivationAnswer answer : result.motivation.answers) {
            ContentValues values = new ContentValues(3);
            values.put("_id", answer.id);
            values.put("partner_id", partnerId);
            values.put("answer", answer.answer);
            valueList.add(values);
        }
        try {
            new QueryBuilder(TableProfileMotivationAnswers._CONTENT_URI).wherePartnerId(partnerId).delete(entryPoint);
            entryPoint.bulkInsert(TableProfileMotivationAnswers._CONTENT_URI, valueList.toArray(new ContentValues[valueList.size()]));
        } catch (RemoteException e) {
            WelteNexApplication.LogError(e);
        }

        valueList.clear();
        // Flat teams and categorised teams go into one batch; only categorised teams get a
        // category_name, taken from the category's team_label.
        if(result.teams != null) {
            for(SignupQuestionsResult.Team team : result.teams) {
                ContentValues values = new ContentValues(4);
                values.put("__sql_insert_or_replace", true);
                values.put("_id", team.id);
                values.put("partner_id", partnerId);
                values.put("name", team.label);
                valueList.add(values);
            }
        }

        if(result.teamcategories != null) {
            for(SignupQuestionsResult.TeamCategory cat : result.teamcategories) {
                // A category without a teams list adds no rows.
                if(cat.teams == null) continue;
                for(SignupQuestionsResult.Team team : cat.teams) {
                    ContentValues values = new ContentValues(4);
                    values.put("__sql_insert_or_replace", true);
                    values.put("_id", team.id);
                    values.put("partner_id", partnerId);
                    values.put("name", team.label);
                    values.put("category_name", cat.team_label);
                    valueList.add(values);
                }
            }
        }

        try {
            // The partner's teams are cleared even when both lists turn out empty, which leaves
            // the table empty for that partner.
            new QueryBuilder(TableTeams._CONTENT_URI).wherePartnerId(partnerId).delete(entryPoint);
            entryPoint.bulkInsert(TableTeams._CONTENT_URI, valueList.toArray(new ContentValues[valueList.size()]));
        } catch (RemoteException e) {
            WelteNexApplication.LogError(e);
        }

        try {
            // A nonzero userId caches per user and stamps the time; otherwise a signup code caches
            // a static object under that code and the partner; with neither, nothing is cached.
            if(userId != 0) {
                ContentHelper.setUserContentLastUpdatedNow(entryPoint, userId, CONTENT_ID_SIGNUP_QUESTIONS);
                ContentHelper.putUserObject(entryPoint, userId, OBJECT_ID_USER_SIGNUP_QUESTIONS, result);
            } else if(signupCode != null) {
                ContentHelper.putStaticObject(entryPoint, getSignupQuestionsObjectId(signupCode), partnerId, result);
            }
        } catch (RemoteException e) {
            WelteNexApplication.LogError(e);
        }
        return result;
    }

    /**
     * Gson target for the signup questions response; field initializers act as defaults when a key
     * is absent. Several nested types return their label or answer from toString, so they print as
     * that text.
     */
    public static class SignupQuestionsResult extends ContentHelper.WebserviceResult {
        public static class Goal {
            public Integer id;
            public String label;
            public boolean requires_weight_details = false;

            @Override
            public String toString() {
                return label;
            }
        }

        public static class Team {
            public int id;
            public String label;

            @Override
            public String toString() {
                return label;
            }
        }

        public static class TeamCategory {
            public String label;
            public String team_label;
            public List<Team> teams;

            @Override
            public String toString() {
                return label;
            }
        }

        public static class ProblemAreaItem {
            public String question;
            public List<Answer> answers;
        }

        public static class UserTypeChoices {
            public String identifier;
            public String label;

            @Override
            public String toString() {
                return label;
            }
        }

        public static class UserTypes {
            public String label;
            public List<UserTypeChoices> choices = null;

            @Override
            public String toString() {
                return label;
            }
        }

        public static class Answer {
            public Long id;
            public String answer;

            public String toString() { return answer; }
        }

        public static class MotivationAnswer {
            public Integer id;
            public String answer;

            public String toString() { return answer; }
        }

        public static class Motivation {
            public String question;
            public int answer_default_id;
            public List<MotivationAnswer> answers;
        }

        public String question;
        public ProblemAreaItem question_problem_area;
        public Motivation motivation;
        /**
         * Starts as an empty list, but an explicit null in the JSON replaces it, and the parser's
         * null check catches that case.
         */
        public List<Goal> goals = new ArrayList<Goal>();

        public Boolean sober_date_available;
        public List<Team> teams;
        public List<TeamCategory> teamcategories;
        public String teamcategory_label;

        public String text_bmi_below25;
        public String smoking_question;
        public String smoking_answer;
        public String privacy_url;

        public UserTypes user_types;

        /**
         * Used as is when the response omits these keys.
         */
        public int minimum_signup_age = 18;
        public String label_male = "Mand";
        public String label_female = "Kvinde";

        public boolean pregnant_question_hidden = false;
        public String pregnant_disclaimer;
        public String license_url;

        public Integer goal_default_id = null;
    }
}
