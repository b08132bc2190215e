/*
 * Sets up the global configuration and navigation menu for this app build. A static initializer on
 * SEBApplication calls setupApplication once, when the class is initialized. That method writes
 * the service URL, screen classes, fonts, layouts and feature flags into ApplicationConfiguration
 * and into static fields from the superclass chain, and then calls setupMenu. setupMenu fills
 * ApplicationConfiguration.MENU with top-level entries: it refills shared MFMenuItems groups and
 * builds new NameEntry groups whose children open ArticleListActivity or VidsteDuActivity with a
 * category bundle.
 */
package com.weltenex.seb;

import com.weltenex.WelteNexApplication;
import com.weltenex.auth.ProfileManager;
import com.weltenex.autotracker.AutoTrackerModulesActivity;
import com.weltenex.autotracker.WelteNexAutoTrackerApplication;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;
import com.weltenex.fonts.CalligraphyConfig;
import com.weltenex.login.LoginShinyActivity;
import com.weltenex.modules.dindag.kost.KostActivityLegacy;
import com.weltenex.modules.signup.paged.SignupPagedActivity;
import com.weltenex.modules.social.SocialContent;
import com.weltenex.modules.videnom.ArticleListActivity;
import com.weltenex.modules.videnom.VidsteDuActivity;
import com.weltenex.seb.modules.tests.ui.SEBQuizProgressBar;
import com.selrolor.tools.AndroidTools;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The class declares no instance members; its own work is the static setup below, and its other
 * behaviour comes from WelteNexAutoTrackerApplication.
 */
public class SEBApplication extends WelteNexAutoTrackerApplication
{
	static {
		// A static initializer runs once, when the JVM initializes the class, so these values are
		// set before any instance of this class is constructed and are not reapplied for later
		// instances.
		setupApplication();
	}

	/**
	 * Setup globals used by the library
	 */
	private static void setupApplication()
	{
		// If the URL constructor throws, the assignment never happens, so WEBSERVICE_URL keeps its
		// earlier value and only the error is logged; the rest of setup still runs.
		try { ApplicationConfiguration.WEBSERVICE_URL = new URL("https://api.fitness-backend.example/plugins/client/json"); } catch (MalformedURLException e) { LogError(e); }
		DEBUGGING = false;

		// Screens are configured as Class objects rather than instances, the same form used for
		// the signup-code, dashboard and autotracker keys further down.
		DIET_ACTIVITY_CLASS = KostActivityLegacy.class;
		LOGIN_ACTIVITY_CLASS = LoginShinyActivity.class;
		ApplicationConfiguration.set("login.what_signup_code_activity", SignupPagedActivity.class);

		ApplicationConfiguration.PACKAGE_NAME = "com.weltenex.seb";

		ApplicationConfiguration.WEBSITE_HOSTNAME = "pension-client.example/app";

		ApplicationConfiguration.FLURRY_ANALYTICS_KEY = "YOUR_FLURRY_API_KEY";
		ApplicationConfiguration.set("auth.ProfileManager.login_credentials", ProfileManager.LoginCredentials.Both);

		ApplicationConfiguration.USE_FRAME_AROUND_ACTIVITIES = false;

		// Apply font
		ApplicationConfiguration.set("app.font_regular_ttf", "fonts/sebbasicregular.ttf");
		ApplicationConfiguration.set("app.font_bold_ttf", "fonts/sebbasicmedium.ttf");
		// CalligraphyConfig receives the same regular font file that is registered under
		// app.font_regular_ttf, so both agree on the base typeface.
		CalligraphyConfig.initDefault("fonts/sebbasicregular.ttf", R.attr.fontPath);
		ApplicationConfiguration.set("app.font_regular_ttf", "fonts/sebbasicregular.ttf");
		ApplicationConfiguration.set("app.font_bold_ttf", "fonts/sebbasicmedium.ttf");

		// One drawable serves as both the slide-menu logo and the dashboard header logo.
		ApplicationConfiguration.set("slide_menu.logo", R.drawable.menu_slide_logo);
		ApplicationConfiguration.set("dashboard.header_logo", R.drawable.menu_slide_logo);
		ApplicationConfiguration.set("social.group_details.details_layout", R.layout.social_groups_details);
		ApplicationConfiguration.set("mfactivity.action_bar_title_centered", true);
		ApplicationConfiguration.set("mfactivity.action_bar_universal_notifications", true);

		ApplicationConfiguration.set("social.challenges.allow_free_text_challenges", false);

		ApplicationConfiguration.set("settings.profile.disallow_change_username", true);

		// The stored value is the FACTORY object from SEBQuizProgressBar, not a progress bar
		// instance.
		ApplicationConfiguration.set("modules.tests.quiz_progress_bar.factory", SEBQuizProgressBar.FACTORY);

		// Signup codes are offered on the welcome screen but are not required, and the info text
		// is passed as a string resource id rather than as text.
		ApplicationConfiguration.set("signup_welcome.use_signupcode", true);
		ApplicationConfiguration.set("signup_welcome.signupcode_required", false);
		ApplicationConfiguration.set("signup_welcome.signupcode_info_text_res", R.string.signup_welcome_signup_info_text);

		ApplicationConfiguration.set("signup.eula_url", "http://content-delivery.example/content/pdf/client/Brugerbetingelser.pdf");

		ApplicationConfiguration.set("Social.social_is_colleagues", true);

		ApplicationConfiguration.set("menu.use_legacy_groups_and_debate", false);

		ApplicationConfiguration.set("app.custom_dashboard", SwipableDashboardActivity.class);

		// The settings and overview keys both point at AutoTrackerModulesActivity, the same class
		// the top-level autotracker menu entry opens.
		ApplicationConfiguration.set("AUTOTRACKER_SETTINGS_CLASS", AutoTrackerModulesActivity.class);
		ApplicationConfiguration.set("AUTOTRACKER_OVERVIEW_CLASS", AutoTrackerModulesActivity.class);
		ApplicationConfiguration.set("autotracker_day_view_draww_cool_fireball", false);

		ApplicationConfiguration.set("ASK_FOR_RATING_in_project", false);

		// The menu is built last, after every configuration value above has been set.
		setupMenu();
	}

	/**
	 * Appends top-level entries to ApplicationConfiguration.MENU in a fixed sequence. New groups
	 * follow a numbering in which the group takes a round hundred and its children take the ids
	 * after it. For example, kost is 10000 and its first two article entries are 10001 and 10002,
	 * and wellbeing is 10300 with children 10301 to 10308.
	 */
	private static void setupMenu() {
		// Read once into a local, and only the Social section branches on it.
		final boolean USE_LEGACY_GROUPS_AND_DEBATE = SocialContent.useLegacyGroupsAndDebate();

		// DashBoard
		ApplicationConfiguration.MENU.add(MFMenuItems.SUMMARY);

		// This entry sits directly in the top-level menu with no sublist, and it opens
		// AutoTrackerModulesActivity.
		ApplicationConfiguration.MENU.add(MFMenuItem.FromActivity(999666, R.string.min_auto_tracker, AutoTrackerModulesActivity.class));

		// DinDag
		MFMenuItems.DINDAG.subItems.clear();
		// DINDAG is a shared static item, so the clear above makes its sublist hold exactly these
		// six entries in this order; without the clear they would be appended after whatever it
		// already held.
		MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_KVIKTAST);
		MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_KOST);
		MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_MOTION);
		MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_VELVAERE);
		MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_RYGESTOP);
		MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_DIARY);
		ApplicationConfiguration.MENU.add(MFMenuItems.DINDAG);

		// Social
		MFMenuItems.SOCIAL.subItems.clear();
		MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_CHALLENGES);
		// Both branches add SOCIAL_DEBATE and differ only in the second entry, so the list becomes
		// CHALLENGES, then GROUPS or VIEW_POSTS, then DEBATE, NEWS and GALLERY.
		if (USE_LEGACY_GROUPS_AND_DEBATE) {
			MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_GROUPS);
			MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_DEBATE);
		} else {
			MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_VIEW_POSTS); // does not exists in legacy mode
			MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_DEBATE);
		}
		MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_NEWS);
		MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_GALLERY);
		ApplicationConfiguration.MENU.add(MFMenuItems.SOCIAL);

		// Competition
		MFMenuItems.COMPETITION.subItems.clear();
		MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_TASK);
		MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_STANDINGS);
		MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_POINTS);
		// This VisibilityFunction returns true for every app argument, so it never hides the
		// medals entry.
		MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_MEDALS.withVisibilityFunction(new MFMenuItem.VisibilityFunction() {
			@Override public boolean isVisible(WelteNexApplication app) {
				return true;
			}
		}));
		MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_RULES.withVisibilityFunction(new MFMenuItem.VisibilityFunction() {
			@Override public boolean isVisible(WelteNexApplication app) {
				// Hides the rules entry only when the current login profile has is_adjusted_to_3
				// set. Any exception is caught, including a NullPointerException from a null
				// profile, and the method then falls through to return true, so the entry stays
				// visible.
				try { if (app.profileManager.getCurrentLoginProfile().is_adjusted_to_3) { return false; } } catch (Exception e) {}
				return true;
			}
		}));
		ApplicationConfiguration.MENU.add(MFMenuItems.COMPETITION);

		// My Status
		MFMenuItems.STATUS.subItems.clear();
		MFMenuItems.STATUS.subItems.add(MFMenuItems.STATUS_MY_STATUS);
		MFMenuItems.STATUS.subItems.add(MFMenuItems.STATUS_GOALS);
		MFMenuItems.STATUS.subItems.add(MFMenuItems.STATUS_REMINDERS);
		MFMenuItems.STATUS.subItems.add(MFMenuItems.STATUS_WEIGHT_MEASUREMENTS);
		ApplicationConfiguration.MENU.add(MFMenuItems.STATUS);

		// Kost
		MFMenuItem kost = MFMenuItem.NameEntry(10000, R.string.menu_kost);
		// kost is a fresh NameEntry rather than a shared group, so no clear is needed. Each
		// article entry passes a bundle built from alternating keys and values, here category_type
		// and top_image_url, and the shared RECIPES and MADBIO items are placed between the
		// article entries.
		kost.subItems.add(MFMenuItem.FromActivity(10001, R.string.menu_kost_kom_godt_i_gang, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "KomGodtIGang", "top_image_url", "http://fitness-media.example/images/articles/godt-i-gang-vaegttab.jpg")));
		kost.subItems.add(MFMenuItem.FromActivity(10002, R.string.menu_kost_v_gttab_og_sund_kost, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "Vaegttab", "top_image_url", "http://fitness-media.example/images/articles/img_vaegttab_topbillede.jpg")));
		kost.subItems.add(MFMenuItems.RECIPES);
		kost.subItems.add(MFMenuItems.MADBIO);
		kost.subItems.add(MFMenuItem.FromActivity(10004, R.string.menu_kost_fup_fakta, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "FupFakta", "top_image_url", "http://fitness-media.example/images/articles/img_soede-sager.jpg")));
		kost.subItems.add(MFMenuItem.FromActivity(10005, R.string.menu_kost_feltsystemet, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "Feltsystemet", "top_image_url", "http://fitness-media.example/images/articles/img_mad_og_vaegt.jpg")));
		kost.subItems.add(MFMenuItem.FromActivity(10006, R.string.menu_kost_verdens_bedste_kur, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "BedsteKur", "top_image_url", "http://fitness-media.example/images/articles/verdens-bedste-kur.jpg")));
		// VidsteDuActivity entries pass only category_type: Kost here, and Motion, Rygestop and
		// Velvaere in the later groups.
		kost.subItems.add(MFMenuItem.FromActivity(10007, R.string.viden_om_vidste_du, VidsteDuActivity.class,
				AndroidTools.createBundle("category_type", "Kost")));

		ApplicationConfiguration.MENU.add(kost);

		// Motion
		MFMenuItem motion = MFMenuItem.NameEntry(10100, R.string.menu_motion);
		motion.subItems.add(MFMenuItem.FromActivity(10101, R.string.menu_motion_bliv_klog_paa_motion, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "BlivKlogPaaMotion", "top_image_url", "http://fitness-media.example/images/articles/img_forside-motion.jpg")));
		// Shared MFMenuItems entries are mixed with new ones, so this group holds article entry
		// 10101, three shared items and then VidsteDu entry 10102.
		motion.subItems.add(MFMenuItems.EXERCISE_GUIDE);
		motion.subItems.add(MFMenuItems.GENOPTRAENING);
		motion.subItems.add(MFMenuItems.BURN_TABLE);
		motion.subItems.add(MFMenuItem.FromActivity(10102, R.string.viden_om_vidste_du, VidsteDuActivity.class,
				AndroidTools.createBundle("category_type", "Motion")));

		ApplicationConfiguration.MENU.add(motion);

		// Stop Rygning
		MFMenuItem rygestop = MFMenuItem.NameEntry(10200, R.string.menu_rygestop);
		// The smoking group follows the same pattern: group 10200, four article entries 10201 to
		// 10204, and the VidsteDu entry 10205 last.
		rygestop.subItems.add(MFMenuItem.FromActivity(10201, R.string.menu_rygestop_bliv_klar, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "BlivKlarTilRygestop", "top_image_url", "http://fitness-media.example/images/articles/img_bliv-klar-til-rygestop.jpg")));
		rygestop.subItems.add(MFMenuItem.FromActivity(10202, R.string.menu_rygestop_skaer_ned, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "SkaerNed", "top_image_url", "http://fitness-media.example/images/articles/img_skaer-ned.jpg")));
		rygestop.subItems.add(MFMenuItem.FromActivity(10203, R.string.menu_rygestop_kvit_cigaretterne, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "KvitCigaretter", "top_image_url", "http://fitness-media.example/images/articles/img_kvit-cigaretter.jpg")));
		rygestop.subItems.add(MFMenuItem.FromActivity(10204, R.string.menu_rygestop_fasthold_dit_rygestop, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "HoldFastIRygestop", "top_image_url", "http://fitness-media.example/images/articles/hold_fast_rygestop.jpg")));
		rygestop.subItems.add(MFMenuItem.FromActivity(10205, R.string.viden_om_vidste_du, VidsteDuActivity.class,
				AndroidTools.createBundle("category_type", "Rygestop")));

		ApplicationConfiguration.MENU.add(rygestop);

		// Velvaere
		MFMenuItem wellbeing = MFMenuItem.NameEntry(10300, R.string.menu_wellbeing);

		// Wellbeing has the most children of the new groups, seven article categories and then the
		// VidsteDu entry at 10308.
		wellbeing.subItems.add(MFMenuItem.FromActivity(10301, R.string.menu_wellbeing_overskud_i_hverdagen, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "OverskudIHverdagen", "top_image_url", "http://fitness-media.example/images/articles/img_tips-hverdagen.jpg")));
		wellbeing.subItems.add(MFMenuItem.FromActivity(10302, R.string.s_vn, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "Soevn", "top_image_url", "http://fitness-media.example/images/articles/img_nattesoevn.jpg")));
		wellbeing.subItems.add(MFMenuItem.FromActivity(10303, R.string.menu_wellbeing_undgaa_stress, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "UndgaaStress", "top_image_url", "http://fitness-media.example/images/articles/img_feel-good.jpg")));
		wellbeing.subItems.add(MFMenuItem.FromActivity(10304, R.string.menu_wellbeing_alkohol, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "Alkohol", "top_image_url", "http://fitness-media.example/images/articles/img_alkohol_bobler.jpg")));
		wellbeing.subItems.add(MFMenuItem.FromActivity(10305, R.string.menu_wellbeing_mindfulness, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "Mindfullness", "top_image_url", "http://fitness-media.example/images/articles/img_meditation_fokus.jpg")));
		wellbeing.subItems.add(MFMenuItem.FromActivity(10306, R.string.menu_wellbeing_afspaending, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "AfspaendingsOevelser", "top_image_url", "http://fitness-media.example/images/articles/img_velvaere-afspaendingsovelser.jpg")));
		wellbeing.subItems.add(MFMenuItem.FromActivity(10307, R.string.menu_wellbeing_forebyg_sygdomme, ArticleListActivity.class,
				AndroidTools.createBundle("category_type", "ForebygSygdomme", "top_image_url", "http://fitness-media.example/images/articles/img_lette-oevelser-ondt2.jpg")));
		wellbeing.subItems.add(MFMenuItem.FromActivity(10308, R.string.viden_om_vidste_du, VidsteDuActivity.class,
				AndroidTools.createBundle("category_type", "Velvaere")));

		ApplicationConfiguration.MENU.add(wellbeing);

		// Tests
		MFMenuItems.TESTS.subItems.clear();
		// TESTS is shared like DINDAG, so it is cleared first and then given these four tests in
		// this order.
		MFMenuItems.TESTS.subItems.add(MFMenuItems.TESTS_SUNDHEDSTEST);
		MFMenuItems.TESTS.subItems.add(MFMenuItems.TESTS_BODYAGE);
		MFMenuItems.TESTS.subItems.add(MFMenuItems.TESTS_QUIZ);
		MFMenuItems.TESTS.subItems.add(MFMenuItems.TESTS_TEST_YOURSELF);
		ApplicationConfiguration.MENU.add(MFMenuItems.TESTS);

		// Mailbox
		ApplicationConfiguration.MENU.add(MFMenuItems.MAILBOX);

		// MAILBOX and SETTINGS are added with their sublists untouched, and SETTINGS is the last
		// top-level entry.
		ApplicationConfiguration.MENU.add(MFMenuItems.SETTINGS);
	}
}
