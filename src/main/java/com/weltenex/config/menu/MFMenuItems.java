/*
 * Builds the library's menu entries once, as static fields initialised in declaration order when
 * the class is first used, each through one MFMenuItem factory: activity entries, one runnable
 * entry, and name entries with no target. The ids run from 1 to 44 without gaps in declaration
 * order, and _ALL_MENU_ITEMS, declared last so every field is already set, lists all of them for
 * lookup by id. Entries that share an activity differ only by id, title or extras. Each field is
 * one shared instance, so sub items added to an entry are seen by every user of that field.
 */
package com.weltenex.config.menu;

import android.os.Bundle;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.HelpContent;
import com.weltenex.modules.competition.legacy.MedalsActivity;
import com.weltenex.modules.competition.legacy.PointsActivity;
import com.weltenex.modules.competition.legacy.StandingsActivity;
import com.weltenex.modules.competition.legacy.TaskActivity;
import com.weltenex.modules.dindag.BurnTableActivity;
import com.weltenex.modules.dindag.DiaryActivity;
import com.weltenex.modules.dindag.KvikTastActivity;
import com.weltenex.modules.dindag.WellbeingActivity;
import com.weltenex.modules.dindag.motion.MotionActivity;
import com.weltenex.modules.exercise.ExerciseGuideCategoryListActivity;
import com.weltenex.modules.maal_og_status.GoalsActivity;
import com.weltenex.modules.maal_og_status.MinStatusActivity;
import com.weltenex.modules.maal_og_status.RemindersActivity;
import com.weltenex.modules.maal_og_status.VaegtOgCmActivity;
import com.weltenex.modules.mailbox.MailboxActivity;
import com.weltenex.modules.recipes.RecipeListActivity;
import com.weltenex.modules.rygestop.RygestopMainActivity;
import com.weltenex.modules.settings.SettingsActivity;
import com.weltenex.modules.social.ChallengesActivity;
import com.weltenex.modules.social.GalleryActivity;
import com.weltenex.modules.social.NewsActivity;
import com.weltenex.modules.social.TopicListActivity;
import com.weltenex.modules.social.ViewPostsActivity;
import com.weltenex.modules.tests.BodyageStartActivity;
import com.weltenex.modules.tests.QuizActivity;
import com.weltenex.modules.tests.QuizListActivity;
import com.weltenex.modules.videnom.ArticleListActivity;
import com.weltenex.modules.videnom.VidsteDuActivity;
import com.weltenex.modules.videos.VideosBottomBarActivity;
import com.weltenex.modules.videos.VideosContent;
import com.selrolor.tools.AndroidTools;

/**
 * The menu entries of the library's modules. The app flavour arranges them into ApplicationConfiguration.MENU
 * (filling the sub items of the name entries) in its static initialiser, so the entries that depend on the
 * flavour's globals (dashboard, diet activity) read them when this class is first used.
 *
 * Entries without an activity in this library are plain name entries.
 */
public class MFMenuItems {

	/**
	 * Makes a new Bundle on each call, so the two video entries never share one extras object; the
	 * type id is stored as a long under VideosBottomBarActivity's key.
	 */
	private static Bundle videoTypeExtras(long videoTypeId) {
		Bundle extras = new Bundle();
		extras.putLong(VideosBottomBarActivity.EXTRA_VIDEO_TYPE_ID, videoTypeId);
		return extras;
	}

	// Dashboard
	public static MFMenuItem SUMMARY = MFMenuItem.FromActivity(1, R.string.menu_summary, WelteNexApplication.getDashboardActivityClass());

	// Din dag
	public static MFMenuItem DINDAG = MFMenuItem.NameEntry(2, R.string.menu_dindag);
	/**
	 * No entry here gets a visibility function, so each is visible until something calls
	 * withVisibilityFunction on it; activity entries are selectable and become the selected entry
	 * when chosen.
	 */
	public static MFMenuItem DINDAG_KVIKTAST = MFMenuItem.FromActivity(3, R.string.menu_dindag_kviktast, KvikTastActivity.class);
	/**
	 * The diet activity class is read from WelteNexApplication while this class initialises, so it
	 * has to be set before then; a null at that moment stays in the entry as its activity class.
	 */
	public static MFMenuItem DINDAG_KOST = MFMenuItem.FromActivity(4, R.string.din_dag_kost, WelteNexApplication.DIET_ACTIVITY_CLASS);
	public static MFMenuItem DINDAG_MOTION = MFMenuItem.FromActivity(5, R.string.din_dag_motion, MotionActivity.class);
	public static MFMenuItem DINDAG_VELVAERE = MFMenuItem.FromActivity(6, R.string.menu_dindag_velvaere, WellbeingActivity.class);
	public static MFMenuItem DINDAG_RYGESTOP = MFMenuItem.FromActivity(7, R.string.menu_dindag_rygestop, RygestopMainActivity.class);
	public static MFMenuItem DINDAG_DIARY = MFMenuItem.FromActivity(8, R.string.din_dag_diary, DiaryActivity.class);

	// Socialt
	public static MFMenuItem SOCIAL = MFMenuItem.NameEntry(9, R.string.menu_social);
	public static MFMenuItem SOCIAL_CHALLENGES = MFMenuItem.FromActivity(10, R.string.social_challenges, ChallengesActivity.class);
	public static MFMenuItem SOCIAL_VIEW_POSTS = MFMenuItem.FromActivity(11, R.string.menu_social_view_posts, ViewPostsActivity.class);
	/**
	 * Opens the same ViewPostsActivity as the entry above, also without extras; only the id and
	 * the title string differ.
	 */
	public static MFMenuItem SOCIAL_GROUPS = MFMenuItem.FromActivity(12, R.string.dashboard_social_groups_title, ViewPostsActivity.class);
	public static MFMenuItem SOCIAL_DEBATE = MFMenuItem.FromActivity(13, R.string.menu_social_debate, TopicListActivity.class);
	public static MFMenuItem SOCIAL_NEWS = MFMenuItem.FromActivity(14, R.string.dashboard_news_title, NewsActivity.class);
	public static MFMenuItem SOCIAL_GALLERY = MFMenuItem.FromActivity(15, R.string.menu_social_gallery, GalleryActivity.class);

	// Konkurrence
	public static MFMenuItem COMPETITION = MFMenuItem.NameEntry(16, R.string.konkurrence);
	public static MFMenuItem COMPETITION_LEGACY_TASK = MFMenuItem.FromActivity(17, R.string.competition_task, TaskActivity.class);
	public static MFMenuItem COMPETITION_LEGACY_STANDINGS = MFMenuItem.FromActivity(18, R.string.dashboard_competition_standings_title, StandingsActivity.class);
	public static MFMenuItem COMPETITION_LEGACY_POINTS = MFMenuItem.FromActivity(19, R.string.dashboard_competition_points_title, PointsActivity.class);
	public static MFMenuItem COMPETITION_LEGACY_MEDALS = MFMenuItem.FromActivity(20, R.string.dashboard_competition_medals_title, MedalsActivity.class);
	/**
	 * Runs on the current activity instead of opening one, and FromRunnable makes it unselectable,
	 * so choosing it does not change the selected entry.
	 */
	public static MFMenuItem COMPETITION_LEGACY_RULES = MFMenuItem.FromRunnable(21, R.string.menu_competition_rules, new MFMenuItem.Runnable() {
		@Override
		public void run(MFActivity activity) {
			// Shows the competition rules help text through the app's help content, passing the
			// entry's own title string along with the text type.
			activity.app.content.help.ShowHelpText(activity, HelpContent.HelpTextType.CompetitionRules, R.string.menu_competition_rules);
		}
	});

	// Mål og status
	public static MFMenuItem STATUS = MFMenuItem.NameEntry(22, R.string.menu_status);
	/**
	 * Group heads such as STATUS start with an empty sub item list; the entries below are attached
	 * only when the flavour arranges the menu.
	 */
	public static MFMenuItem STATUS_MY_STATUS = MFMenuItem.FromActivity(23, R.string.maal_og_status_min_status, MinStatusActivity.class);
	public static MFMenuItem STATUS_GOALS = MFMenuItem.FromActivity(24, R.string.maal_og_status_goals, GoalsActivity.class);
	public static MFMenuItem STATUS_REMINDERS = MFMenuItem.FromActivity(25, R.string.maal_og_status_reminders, RemindersActivity.class);
	public static MFMenuItem STATUS_WEIGHT_MEASUREMENTS = MFMenuItem.FromActivity(26, R.string.menu_status_weight_measurements, VaegtOgCmActivity.class);

	// Tests
	public static MFMenuItem TESTS = MFMenuItem.NameEntry(27, R.string.menu_tests);
	public static MFMenuItem TESTS_SUNDHEDSTEST = MFMenuItem.FromActivity(28, R.string.menu_tests_sundhedstest, QuizActivity.class);
	public static MFMenuItem TESTS_BODYAGE = MFMenuItem.FromActivity(29, R.string.menu_tests_bodyage, BodyageStartActivity.class);
	/**
	 * Both quiz entries open QuizListActivity; only the EXTRA_QUIZ_TYPE value, "QUIZ" here and
	 * "TEST" below, tells them apart.
	 */
	public static MFMenuItem TESTS_QUIZ = MFMenuItem.FromActivity(30, R.string.menu_tests_quiz, QuizListActivity.class,
			AndroidTools.createBundle(QuizListActivity.EXTRA_QUIZ_TYPE, "QUIZ"));
	/**
	 * The extras bundle is built once when the class initialises and the entry keeps that same
	 * bundle for every launch.
	 */
	public static MFMenuItem TESTS_TEST_YOURSELF = MFMenuItem.FromActivity(31, R.string.menu_tests_test_yourself, QuizListActivity.class,
			AndroidTools.createBundle(QuizListActivity.EXTRA_QUIZ_TYPE, "TEST"));

	// Postkasse and indstillinger
	public static MFMenuItem MAILBOX = MFMenuItem.FromActivity(32, R.string.mailbox, MailboxActivity.class);
	public static MFMenuItem SETTINGS = MFMenuItem.FromActivity(33, R.string.indstillinger, SettingsActivity.class);

	// Kost
	public static MFMenuItem RECIPES = MFMenuItem.FromActivity(34, R.string.menu_recipes, RecipeListActivity.class);
	/**
	 * MADBIO and GENOPTRAENING open the same VideosBottomBarActivity and differ only by the
	 * VideoType id placed in their extras.
	 */
	public static MFMenuItem MADBIO = MFMenuItem.FromActivity(35, R.string.menu_madbio, VideosBottomBarActivity.class,
			videoTypeExtras(VideosContent.VideoType.TYPE_MADBIO));

	// Motion
	public static MFMenuItem GENOPTRAENING = MFMenuItem.FromActivity(36, R.string.menu_genoptraening, VideosBottomBarActivity.class,
			videoTypeExtras(VideosContent.VideoType.TYPE_GENOPTRAENING));
	/**
	 * A name entry with no activity, extras or action: choosing it opens nothing, and it holds sub
	 * items only if the flavour adds them.
	 */
	public static MFMenuItem VIDEOS = MFMenuItem.NameEntry(37, R.string.menu_videos);
	public static MFMenuItem EXERCISE_GUIDE = MFMenuItem.FromActivity(38, R.string.menu_exercise_guide, ExerciseGuideCategoryListActivity.class);
	public static MFMenuItem BURN_TABLE = MFMenuItem.FromActivity(39, R.string.burn_table_title, BurnTableActivity.class);

	// Viden om
	public static MFMenuItem KNOWLEDGE = MFMenuItem.NameEntry(40, R.string.menu_knowledge);
	public static MFMenuItem KNOWLEDGE_DID_YOU_KNOW = MFMenuItem.FromActivity(41, R.string.viden_om_vidste_du, VidsteDuActivity.class);
	public static MFMenuItem KNOWLEDGE_ARTICLES = MFMenuItem.FromActivity(42, R.string.menu_knowledge_articles, ArticleListActivity.class);

	// Træning (dashboard)
	public static MFMenuItem TRAINING_EXERCISES = MFMenuItem.NameEntry(43, R.string.menu_training_exercises);
	/**
	 * Both training entries are name entries too, with an id and a title but no activity in this
	 * library.
	 */
	public static MFMenuItem TRAINING_HISTORY = MFMenuItem.NameEntry(44, R.string.historik);

	/** Every entry above, for finding an entry by its id */
	public static final MFMenuItem[] _ALL_MENU_ITEMS = new MFMenuItem[] {
			SUMMARY,
			DINDAG, DINDAG_KVIKTAST, DINDAG_KOST, DINDAG_MOTION, DINDAG_VELVAERE, DINDAG_RYGESTOP, DINDAG_DIARY,
			SOCIAL, SOCIAL_CHALLENGES, SOCIAL_VIEW_POSTS, SOCIAL_GROUPS, SOCIAL_DEBATE, SOCIAL_NEWS, SOCIAL_GALLERY,
			COMPETITION, COMPETITION_LEGACY_TASK, COMPETITION_LEGACY_STANDINGS, COMPETITION_LEGACY_POINTS,
			COMPETITION_LEGACY_MEDALS, COMPETITION_LEGACY_RULES,
			STATUS, STATUS_MY_STATUS, STATUS_GOALS, STATUS_REMINDERS, STATUS_WEIGHT_MEASUREMENTS,
			TESTS, TESTS_SUNDHEDSTEST, TESTS_BODYAGE, TESTS_QUIZ, TESTS_TEST_YOURSELF,
			MAILBOX, SETTINGS,
			RECIPES, MADBIO,
			GENOPTRAENING, VIDEOS, EXERCISE_GUIDE, BURN_TABLE,
			KNOWLEDGE, KNOWLEDGE_DID_YOU_KNOW, KNOWLEDGE_ARTICLES,
			TRAINING_EXERCISES, TRAINING_HISTORY
	};
}
