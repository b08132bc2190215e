/*
 * Reads the user object stored under "social_scores" through the application's content manager and
 * turns its JSON into read-only views: competition standings, personal and team points, medal
 * info, and the next medal along with progress toward it. Each public getter makes its own
 * asynchronous getUserObject request and passes null to its callback when no object comes back.
 * Parsing happens in the nested classes' constructors, which read most fields with opt* accessors,
 * so absent keys give 0, empty strings or null. Medal levels are plain integers from 0 to 8, and
 * static switches map them to default point thresholds, string resources and drawables.
 */
package com.weltenex.content.competition.legacy;

import android.content.Context;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.ContentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoresContent {

    /**
     * Key under which the content manager stores the scores object; all four getters request this
     * same object.
     */
    public static final String OBJECT_ID = "social_scores";

    /**
     * Gives access to the content manager through app.content.
     */
    private final WelteNexApplication app;

    public ScoresContent(WelteNexApplication app) {
        this.app = app;
    }

    public interface GetStandingsCallback {
        void retrievedStandings(Standings result);
    }
    public void getStandings(final Context context, final GetStandingsCallback callback) {
        app.content.getUserObject(OBJECT_ID, new ContentManager.GetUserObjectCallback() {
            @Override
            public void userObjectRetrieved(String uniqueId, JSONObject result) {
                // A missing object is forwarded as null rather than parsed as an empty object, so
                // callers must handle a null Standings.
                Standings standings = result == null ? null : new Standings(result);
                callback.retrievedStandings(standings);
            }
        });
    }

    public interface GetPointsCallback {
        void retrievedPoints(Points result);
    }
    public void getPoints(final Context context, final GetPointsCallback callback) {
        app.content.getUserObject(OBJECT_ID, new ContentManager.GetUserObjectCallback() {
            @Override
            public void userObjectRetrieved(String uniqueId, JSONObject result) {
                // Points are built from the same scores object as the standings.
                Points standings = result == null ? null : new Points(result);
                callback.retrievedPoints(standings);
            }
        });
    }

    public interface GetMedalsCallback {
        void retrievedMedals(MedalsInfo result);
    }
    public void getMedals(final Context context, final GetMedalsCallback callback) {
        app.content.getUserObject(OBJECT_ID, new ContentManager.GetUserObjectCallback() {
            @Override
            public void userObjectRetrieved(String uniqueId, JSONObject result) {
                // Reflects the user's current medal level as sent by the server.
                MedalsInfo standings = result == null ? null : new MedalsInfo(result);
                callback.retrievedMedals(standings);
            }
        });
    }

    public interface GetNextMedalCallback {
        void retrievedNextMedal(MedalsInfo result, int percentageCompleted);
    }

    /**
     * Point threshold for each medal level; for example level 3 needs 1500. Level 0, negative
     * levels and anything above 8 return 0, which getNextMedal reads as "no further threshold".
     */
    private static int getMedalDefaultPoints(int medal) {
        switch (medal) {
            case 1:
                return 500;
            case 2:
                return 1000;
            case 3:
                return 1500;
            case 4:
                return 2500;
            case 5:
                return 4000;
            case 6:
                return 6000;
            case 7:
                return 8000;
            case 8:
                return 10000;
            default:
                return 0;
        }
    }

    /**
     * Odd levels are base tiers and even levels are their plus tiers. Any unknown level falls back
     * to the same "none" string as level 0.
     */
    public static int getMedalDefaultStringRes(int medal) {
        switch (medal) {
            case 0:
                return R.string.competition_medals_none;
            case 1:
                return R.string.competition_medals_bronze;
            case 2:
                return R.string.competition_medals_bronze_plus;
            case 3:
                return R.string.competition_medals_silver;
            case 4:
                return R.string.competition_medals_silver_plus;
            case 5:
                return R.string.competition_medals_gold;
            case 6:
                return R.string.competition_medals_gold_plus;
            case 7:
                return R.string.competition_medals_diamond;
            case 8:
                return R.string.competition_medals_diamond_plus;
            default:
                return R.string.competition_medals_none;
        }
    }
    /**
     * Plus tiers reuse their base tier's drawable; for example levels 1 and 2 both give the bronze
     * image.
     */
    public static int getMedalDrawable(int medal) {
        switch (medal) {
            case 0:
                return R.drawable.medal_dash_no;
            case 1:
                return R.drawable.medal_dash_bronze;
            case 2:
                return R.drawable.medal_dash_bronze;
            case 3:
                return R.drawable.medal_dash_silver;
            case 4:
                return R.drawable.medal_dash_silver;
            case 5:
                return R.drawable.medal_dash_gold;
            case 6:
                return R.drawable.medal_dash_gold;
            case 7:
                return R.drawable.medal_dash_diamond;
            case 8:
                return R.drawable.medal_dash_diamond;
            default:
                return R.drawable.medal_dash_no;
        }
    }
    /**
     * Builds the medal one level above the user's current one and reports how far the user's
     * personal total has come toward that level's threshold.
     */
    public void getNextMedal(final Context context, final GetNextMedalCallback callback) {
        app.content.getUserObject(OBJECT_ID, new ContentManager.GetUserObjectCallback() {
            @Override
            public void userObjectRetrieved(String uniqueId, JSONObject result) {
                MedalsInfo info = null;
                int percentageCompleted = 0;
                if (result != null) {
                    Points points = new Points(result);
                    MedalsInfo medals = new MedalsInfo(result);
                    // For example, a current score of 2 makes the next level 3 (silver), with a
                    // threshold of 1500.
                    int newScore = medals.score + 1;
                    // The label is resolved through the context here, unlike in the other getters,
                    // because the next level is not in the server data.
                    String text = context.getString(ScoresContent.getMedalDefaultStringRes(newScore));
                    // Uses the text-and-score constructor, so this info has an empty medals array
                    // and takes its points from the default table.
                    info = new MedalsInfo(text, newScore);
                    int total = info.points;
                    // There are no points defined beyond the highest medal
                    if (total != 0) {
                        // Integer division truncates: a userTotal of 600 against 1500 gives 40.
                        // The value is not clamped, so a total above the threshold gives more than
                        // 100.
                        percentageCompleted = points.userTotal * 100 / total;
                    }
                }
                // With no object, the callback receives null info and 0 percent.
                callback.retrievedNextMedal(info, percentageCompleted);
            }
        });
    }

    /**
     * A medal level with its label, string resource and default point threshold, plus any medal
     * entries listed by the server.
     */
    public static class MedalsInfo {

        /**
         * One entry of the server's "medals" array.
         */
        public static class Medal implements Comparable<Medal> {
            public final int points;
            public final String text;
            public final int orderBy;

            public Medal(int points, String text, int orderBy) {
                this.points = points;
                this.text = text;
                this.orderBy = orderBy;
            }

            @Override
            public int compareTo(Medal another) {
                // Sorts ascending by orderBy.
                return this.orderBy - another.orderBy;
            }
        }

        public final String text;
        public final int score;
        /**
         * textRes and points are always derived from score through the static tables, never read
         * from the JSON.
         */
        public final int textRes;
        public final int points;
        public final Medal[] medals;

        /**
         * Builds a level without server data, as getNextMedal does for the next level.
         */
        public MedalsInfo(String text, int score) {
            this.text = text;
            this.score = score;
            this.textRes = ScoresContent.getMedalDefaultStringRes(score);
            this.points = ScoresContent.getMedalDefaultPoints(score);
            this.medals = new Medal[0];
        }

        public MedalsInfo(JSONObject scoresObject) {
            this.text = scoresObject.optString("medals_text");
            this.score = scoresObject.optInt("medals_score");
            this.textRes = ScoresContent.getMedalDefaultStringRes(this.score);
            this.points = ScoresContent.getMedalDefaultPoints(this.score);

            // With no "medals" key, the array is empty, so medals is not null on this path.
            if (!scoresObject.has("medals")) {
                this.medals = new Medal[0];
            } else {
                JSONArray medals = scoresObject.optJSONArray("medals");
                this.medals = new Medal[medals.length()];
                // Entries stay in server order; they are not sorted by orderBy here.
                for (int i = 0; i < this.medals.length; i++) {
                    JSONObject item = medals.optJSONObject(i);
                    Medal medal = new Medal(
                        item.optInt("point"),
                        item.optString("text"),
                        item.optInt("order_by"));
                    this.medals[i] = medal;
                }
            }
        }
    }

    /**
     * One leaderboard row; rows sort ascending by place.
     */
    public static class Score implements Comparable<Score> {

        public final int place;
        public final String name;
        public final int score;
        public final boolean myScore;

        public Score(JSONObject scoreObject) {
            this.place = scoreObject.optInt("place");
            this.score = scoreObject.optInt("score");
            this.name = scoreObject.optString("name");
            // True only when "is_my_score" is present and true.
            this.myScore = scoreObject.has("is_my_score") && scoreObject.optBoolean("is_my_score");
        }

        @Override
        public int compareTo(Score another) {
            return this.place - another.place;
        }
    }

    /**
     * Team and individual leaderboards for the current competition, with their titles and the
     * user's places.
     */
    public static class Standings {

        public final String titleTeam;
        public final String titleIndividual;
        public final String text;
        public final int myPlaceInTeam;
        /**
         * Boxed from optInt, so this constructor never leaves it null; a missing key gives 0.
         */
        public final Integer myTeamPlace;

        public final Score[] scores;
        public final Score[] individualScores;

        public final String tabTitleTeam;
        public final String tabTitleIndividual;

        public Standings(JSONObject scoresObject) {
            // Places default to 0 when their keys are absent.
            myPlaceInTeam = scoresObject.optInt("competition_place_user");
            myTeamPlace = scoresObject.optInt("competition_place_team");
            JSONObject competitionObject = scoresObject.optJSONObject("competition");
            // A missing "competition" becomes an empty object, so every title becomes an empty
            // string and both score lists end up empty.
            if (competitionObject == null) {
                competitionObject = new JSONObject();
            }
            titleTeam = competitionObject.optString("title");
            titleIndividual = competitionObject.optString("title_individual");
            text = competitionObject.optString("text");
            tabTitleTeam = competitionObject.optString("switch_title");
            tabTitleIndividual = competitionObject.optString("switch_title_individual");

            // The list is reused for the individual scores after being copied into the team array.
            List<Score> scoreList = new ArrayList<>(4);
            JSONArray scoresArray = competitionObject.has("scores") ? competitionObject.optJSONArray("scores") : new JSONArray();
            for (int i = 0; i < scoresArray.length(); i++) {
                JSONObject scoreObject = scoresArray.optJSONObject(i);
                // Entries carrying a "separator" key are skipped, so only real score rows reach
                // the arrays.
                if (!scoreObject.has("separator")) {
                    scoreList.add(new Score(scoreObject));
                }
            }
            // Orders by place whatever the server order; for example places 3, 1, 2 become 1, 2,
            // 3.
            Collections.sort(scoreList);
            scores = scoreList.toArray(new Score[scoreList.size()]);

            if (competitionObject.has("scores_individual")) {
                // Clearing does not affect scores, because toArray has already copied the team
                // rows.
                scoreList.clear();
                JSONArray scoresIndividualArray = competitionObject.optJSONArray("scores_individual");
                for (int i = 0; i < scoresIndividualArray.length(); i++) {
                    JSONObject scoreObject = scoresIndividualArray.optJSONObject(i);
                    if (!scoreObject.has("separator")) {
                        scoreList.add(new Score(scoreObject));
                    }
                }
                Collections.sort(scoreList);
                individualScores = scoreList.toArray(new Score[scoreList.size()]);
            } else {
                individualScores = new Score[0];
            }
        }
    }

    /**
     * Personal and team point totals per period, with an HTML text for each and optional tab
     * titles.
     */
    public static class Points {

        public final int userToday;
        public final int userThisWeek;
        public final int userThisMonth;
        public final int userTotal;
        public final String userHtmlText;

        public final int teamToday;
        public final int teamThisWeek;
        public final int teamThisMonth;
        public final int teamTotal;
        public final String teamHtmlText;

        public final String tabTitleTeam;
        public final String tabTitleIndividual;

        public Points(JSONObject scoresObject) {
            userToday = scoresObject.optInt("points_personal_today");
            userThisWeek = scoresObject.optInt("points_personal_week");
            userThisMonth = scoresObject.optInt("points_personal_month");
            userTotal = scoresObject.optInt("points_personal_total");
            userHtmlText = scoresObject.optString("points_personal_text");

            teamToday = scoresObject.optInt("points_team_today");
            teamThisWeek = scoresObject.optInt("points_team_week");
            teamThisMonth = scoresObject.optInt("points_team_month");
            teamTotal = scoresObject.optInt("points_team_total");
            teamHtmlText = scoresObject.optString("points_team_text");

            // The tab titles fall back to null, unlike the Standings titles, which fall back to
            // empty strings.
            if (scoresObject.has("competition")) {
                JSONObject competitionObject = scoresObject.optJSONObject("competition");
                tabTitleTeam = competitionObject.optString("points_switch_title", null);
                tabTitleIndividual = competitionObject.optString("points_switch_title_individual", null);
            } else {
                tabTitleTeam = null;
                tabTitleIndividual = null;
            }
        }
    }

}
