/*
 * Holds app-wide settings in two forms: public static fields, and one private map instance that is
 * read and written through static typed accessors. It also builds and searches the navigation
 * menu. setupNewStyleMenu or setupOldStyleMenu fills the static MENU list from shared item
 * constants plus section entries built on the spot, useNewGroups can then adjust the social
 * section, and the lookup methods walk MENU depth-first to find an item by its string resource.
 * MENU and the sub-item lists of the shared constants are mutable shared state, so a setup method
 * has to run before any lookup can find something.
 */
package com.weltenex.config;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.modules.social.SocialContent;
import com.weltenex.modules.videnom.ArticleListActivity;
import com.weltenex.modules.videnom.VidsteDuActivity;
import com.selrolor.tools.AndroidTools;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends HashMap only so that the single private instance can serve as the key/value store; every
 * public accessor is static and delegates to that instance.
 */
public class ApplicationConfiguration extends HashMap<String, Object> {

    /**
     * Starts as null and nothing in this class assigns it, so code that reads it depends on some
     * other startup step having set it first.
     */
    public static URL WEBSERVICE_URL = null;
    public static String WEBSITE_HOSTNAME = null;
    public static String PACKAGE_NAME = null;
    /**
     * Boolean switches here default to false until assigned elsewhere.
     */
    public static boolean USE_FRAME_AROUND_ACTIVITIES = false;
    /**
     * Starts as null, so a caller has to check it before running it.
     */
    public static Runnable SETTINGS_CLEAR_CONTENT_CALLBACK = null;
    public static String FLURRY_ANALYTICS_KEY = null;

    public static boolean LOCK_PHONE_TO_APP = false;
    /**
     * Only the unlock code used together with LOCK_PHONE_TO_APP; the value is compared as given.
     */
    public static String LOCK_PHONE_UNLOCK_CODE = "etellerandetlangt";


    /* Global application configuration */
    public static List<MFMenuItem> MENU = new LinkedList<MFMenuItem>();

    /**
     * Kept apart from MENU, so none of the name-resource lookups below search these entries.
     */
    public static HashMap<String, MFMenuItem> embeddedMenuItems = new HashMap<String, MFMenuItem>();

    /**
     * Checks only the top level of MENU, in list order, and returns the first item whose string
     * resource equals nameRes; sub-items are never visited, and the result is null when nothing
     * matches or MENU is empty.
     */
    public static MFMenuItem getMenuTopItemFromNameRes(int nameRes, WelteNexApplication app) {
        for (MFMenuItem menuItem : MENU) {
            if (menuItem.getStringRes(app) == nameRes) {
                return menuItem;
            }
        }

        return null;
    }

    /**
     * Searches depth-first in pre-order: each top item is tested before its subtree, and the first
     * hit wins. Several entries built in setupNewStyleMenu share R.string.viden_om_vidste_du; of
     * those, id 10007 under kost is reached first because kost is appended before motion, rygestop
     * and wellbeing.
     */
    public static MFMenuItem getMenuItemFromNameRes(int nameRes, WelteNexApplication app) {
        for (MFMenuItem menuItem : MENU) {
            if (menuItem.getStringRes(app) == nameRes) {
                return menuItem;
            }
            // Goes into this item's children before moving on to the next top-level item, so a
            // deep match under an earlier item beats a top-level match that comes later.
            MFMenuItem subItembyNameRes = getSubMenuItemFromMenuItem(nameRes, menuItem, app);
            if (subItembyNameRes != null) {
                return subItembyNameRes;
            }
        }

        return null;
    }

    /**
     * Recursive helper that skips items whose subItems is null. The menuItem passed in is never
     * compared itself, only its descendants, which is why callers test the top item on their own.
     */
    public static MFMenuItem getSubMenuItemFromMenuItem(int nameRes, MFMenuItem menuItem, WelteNexApplication app) {
        if (menuItem.subItems != null) {
            for (MFMenuItem item : menuItem.subItems) {
                if (item.getStringRes(app) == nameRes) {
                    return item;
                }
                MFMenuItem menuItemFromNameRes = getSubMenuItemFromMenuItem(nameRes, item, app);
                if (menuItemFromNameRes != null) {
                    return menuItemFromNameRes;
                }
            }
        }

        return null;
    }




    /* The remainder of this code is simply to allow easy storage of parameters that need to travel between
     * activities, or otherwise globally in the application.
     */

    private ApplicationConfiguration() {
        // NOTE: The private constructor renders this class un-extendable!
    }

    /**
     * Created eagerly when the class loads, so set and get work without any init call.
     */
    private static final ApplicationConfiguration instance
            = new ApplicationConfiguration();

    public static void set(String key, Object value) {
        instance.put(key, value);
    }

    /**
     * Returns the stored value even when that value is null, because only the presence of the key
     * is tested; the default comes back only for keys that were never set.
     */
    public static Object get(String key, Object defaultValue) {
        return instance.containsKey(key)
                ? instance.get(key)
                : defaultValue;
    }

    /**
     * The typed getters fall back to the default when the key is missing, the stored value is
     * null, or its runtime type differs. For example, an Integer 5 stored under a key gives
     * getDouble's default, not 5.0.
     */
    public static boolean getBoolean(String key, boolean default_value) {
        if (instance.containsKey(key)) {
            Object value = instance.get(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
        }
        return default_value;
    }

    public static String getString(String key, String default_value) {
        if (instance.containsKey(key)) {
            Object value = instance.get(key);
            if (value instanceof String) {
                return (String) value;
            }
        }
        return default_value;
    }

    public static int getInt(String key, int default_value) {
        if (instance.containsKey(key)) {
            Object value = instance.get(key);
            // Matches the Integer wrapper only, so Long or Short values count as a mismatch and
            // yield default_value.
            if (value instanceof Integer) {
                return (Integer) value;
            }
        }
        return default_value;
    }

    public static double getDouble(String key, double default_value) {
        if (instance.containsKey(key)) {
            Object value = instance.get(key);
            if (value instanceof Double) {
                return (Double) value;
            }
        }
        return default_value;
    }

    /**
     * Returns the stored array object itself, so changes made by the caller show up for later
     * readers. A missing or mismatched key gives a new empty array on each call.
     */
    public static int[] getIntArray(String key) {
        if (instance.containsKey(key)) {
            Object value = instance.get(key);
            if (value instanceof int[]) {
                return (int[]) value;
            }
        }
        return new int[0]; // There's no sensible default value possible for arrays.
    }

    /**
     * True for a key stored with a null value as well, unlike the typed getters, which treat null
     * as absent.
     */
    public static boolean has(String key) {
        return instance.containsKey(key);
    }

    /**
     * Appends to MENU without clearing it, so a second call, or a call after setupOldStyleMenu,
     * adds every section again. The shared constants' subItems are cleared before they are
     * refilled, which keeps their children from piling up.
     */
    public static void setupNewStyleMenu() {
        // Read once up front so that the whole social section is built from one consistent value.
        boolean USE_LEGACY_GROUPS_AND_DEBATE = SocialContent.useLegacyGroupsAndDebate();
        MENU.add(MFMenuItems.SUMMARY);
        MFMenuItems.DINDAG.subItems.clear();
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_KVIKTAST);
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_KOST);
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_MOTION);
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_VELVAERE);
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_RYGESTOP);
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_DIARY);
        MENU.add(MFMenuItems.DINDAG);
        MFMenuItems.SOCIAL.subItems.clear();
        MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_CHALLENGES);
        // Both branches add SOCIAL_DEBATE; the flag only decides whether SOCIAL_GROUPS or
        // SOCIAL_VIEW_POSTS comes second, after SOCIAL_CHALLENGES.
        if(USE_LEGACY_GROUPS_AND_DEBATE) {
            MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_GROUPS);
            MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_DEBATE);
        } else {
            MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_VIEW_POSTS);
            MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_DEBATE);
        }
        MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_NEWS);
        MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_GALLERY);
        MENU.add(MFMenuItems.SOCIAL);
        MFMenuItems.COMPETITION.subItems.clear();
        MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_TASK);
        MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_STANDINGS);
        MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_POINTS);
        MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_MEDALS);
        MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_RULES);
        MENU.add(MFMenuItems.COMPETITION);
        MFMenuItems.STATUS.subItems.clear();
        MFMenuItems.STATUS.subItems.add(MFMenuItems.STATUS_MY_STATUS);
        MFMenuItems.STATUS.subItems.add(MFMenuItems.STATUS_GOALS);
        MFMenuItems.STATUS.subItems.add(MFMenuItems.STATUS_WEIGHT_MEASUREMENTS);
        MENU.add(MFMenuItems.STATUS);

        // Sections built here get ids in blocks of one hundred: 10000 kost, 10100 motion, 10200
        // rygestop, 10300 wellbeing. Their children count up from the section id, for example
        // 10001 to 10007 under kost.
        MFMenuItem kost = MFMenuItem.NameEntry(10000, R.string.menu_kost);
        // Each article-list entry opens ArticleListActivity with a category_type and a
        // top_image_url in its bundle; the VidsteDuActivity entries only pass category_type.
        kost.subItems.add(MFMenuItem.FromActivity(10001, R.string.menu_kost_kom_godt_i_gang, ArticleListActivity.class, AndroidTools.createBundle("category_type", "KomGodtIGang", "top_image_url", "http://media.example/images/mflife/articles/godt-i-gang-vaegttab.jpg")));
        kost.subItems.add(MFMenuItem.FromActivity(10002, R.string.menu_kost_vaegttab, ArticleListActivity.class, AndroidTools.createBundle("category_type", "Vaegttab", "top_image_url", "http://media.example/images/mflife/articles/img_vaegttab_topbillede.jpg")));
        kost.subItems.add(MFMenuItem.FromActivity(10003, R.string.menu_kost_sund_kost, ArticleListActivity.class, AndroidTools.createBundle("category_type", "SundKost", "top_image_url", "http://media.example/images/mflife/articles/img_sund.jpg")));
        // Shared constants such as RECIPES and MADBIO are placed inside the new kost section here,
        // while setupOldStyleMenu puts RECIPES at the top level and MADBIO under VIDEOS.
        kost.subItems.add(MFMenuItems.RECIPES);
        kost.subItems.add(MFMenuItems.MADBIO);
        kost.subItems.add(MFMenuItem.FromActivity(10004, R.string.menu_kost_fup_fakta, ArticleListActivity.class, AndroidTools.createBundle("category_type", "FupFakta", "top_image_url", "http://media.example/images/mflife/articles/img_soede-sager.jpg")));
        kost.subItems.add(MFMenuItem.FromActivity(10005, R.string.menu_kost_feltsystemet, ArticleListActivity.class, AndroidTools.createBundle("category_type", "Feltsystemet", "top_image_url", "http://media.example/images/mflife/articles/img_mad_og_vaegt.jpg")));
        kost.subItems.add(MFMenuItem.FromActivity(10006, R.string.menu_kost_verdens_bedste_kur, ArticleListActivity.class, AndroidTools.createBundle("category_type", "BedsteKur", "top_image_url", "http://media.example/images/mflife/articles/verdens-bedste-kur.jpg")));
        kost.subItems.add(MFMenuItem.FromActivity(10007, R.string.viden_om_vidste_du, VidsteDuActivity.class, AndroidTools.createBundle("category_type", "Kost")));
        MENU.add(kost);

        MFMenuItem motion = MFMenuItem.NameEntry(10100, R.string.menu_motion);
        motion.subItems.add(MFMenuItem.FromActivity(10101, R.string.menu_motion_bliv_klog_paa_motion, ArticleListActivity.class, AndroidTools.createBundle("category_type", "BlivKlogPaaMotion", "top_image_url", "http://media.example/images/mflife/articles/img_forside-motion.jpg")));
        motion.subItems.add(MFMenuItems.EXERCISE_GUIDE);
        motion.subItems.add(MFMenuItems.GENOPTRAENING);
        motion.subItems.add(MFMenuItems.BURN_TABLE);
        motion.subItems.add(MFMenuItem.FromActivity(10102, R.string.viden_om_vidste_du, VidsteDuActivity.class, AndroidTools.createBundle("category_type", "Motion")));
        MENU.add(motion);

        MFMenuItem rygestop = MFMenuItem.NameEntry(10200, R.string.menu_rygestop);
        rygestop.subItems.add(MFMenuItem.FromActivity(10201, R.string.menu_rygestop_bliv_klar, ArticleListActivity.class, AndroidTools.createBundle("category_type", "BlivKlarTilRygestop", "top_image_url", "http://media.example/images/mflife/articles/img_bliv-klar-til-rygestop.jpg")));
        rygestop.subItems.add(MFMenuItem.FromActivity(10202, R.string.menu_rygestop_skaer_ned, ArticleListActivity.class, AndroidTools.createBundle("category_type", "SkaerNed", "top_image_url", "http://media.example/images/mflife/articles/img_skaer-ned.jpg")));
        rygestop.subItems.add(MFMenuItem.FromActivity(10203, R.string.menu_rygestop_kvit_cigaretterne, ArticleListActivity.class, AndroidTools.createBundle("category_type", "KvitCigaretter", "top_image_url", "http://media.example/images/mflife/articles/img_kvit-cigaretter.jpg")));
        rygestop.subItems.add(MFMenuItem.FromActivity(10204, R.string.menu_rygestop_fasthold_dit_rygestop, ArticleListActivity.class, AndroidTools.createBundle("category_type", "HoldFastIRygestop", "top_image_url", "http://media.example/images/mflife/articles/hold_fast_rygestop.jpg")));
        rygestop.subItems.add(MFMenuItem.FromActivity(10205, R.string.viden_om_vidste_du, VidsteDuActivity.class, AndroidTools.createBundle("category_type", "Rygestop")));
        MENU.add(rygestop);

        MFMenuItem wellbeing = MFMenuItem.NameEntry(10300, R.string.menu_wellbeing);
        wellbeing.subItems.add(MFMenuItem.FromActivity(10301, R.string.menu_wellbeing_overskud_i_hverdagen, ArticleListActivity.class, AndroidTools.createBundle("category_type", "OverskudIHverdagen", "top_image_url", "http://media.example/images/mflife/articles/img_tips-hverdagen.jpg")));
        wellbeing.subItems.add(MFMenuItem.FromActivity(10302, R.string.menu_wellbeing_sov_godt, ArticleListActivity.class, AndroidTools.createBundle("category_type", "SovGodt", "top_image_url", "http://media.example/images/mflife/articles/img_nattesoevn.jpg")));
        wellbeing.subItems.add(MFMenuItem.FromActivity(10303, R.string.menu_wellbeing_undgaa_stress, ArticleListActivity.class, AndroidTools.createBundle("category_type", "UndgaaStress", "top_image_url", "http://media.example/images/mflife/articles/img_feel-good.jpg")));
        wellbeing.subItems.add(MFMenuItem.FromActivity(10304, R.string.menu_wellbeing_alkohol, ArticleListActivity.class, AndroidTools.createBundle("category_type", "Alkohol", "top_image_url", "http://media.example/images/mflife/articles/img_alkohol_bobler.jpg")));
        wellbeing.subItems.add(MFMenuItem.FromActivity(10305, R.string.menu_wellbeing_mindfulness, ArticleListActivity.class, AndroidTools.createBundle("category_type", "Mindfullness", "top_image_url", "http://media.example/images/mflife/articles/img_meditation_fokus.jpg")));
        wellbeing.subItems.add(MFMenuItem.FromActivity(10306, R.string.menu_wellbeing_afspaending, ArticleListActivity.class, AndroidTools.createBundle("category_type", "AfspaendingsOevelser", "top_image_url", "http://media.example/images/mflife/articles/img_velvaere-afspaendingsovelser.jpg")));
        wellbeing.subItems.add(MFMenuItem.FromActivity(10307, R.string.menu_wellbeing_forebyg_sygdomme, ArticleListActivity.class, AndroidTools.createBundle("category_type", "ForebygSygdomme", "top_image_url", "http://media.example/images/mflife/articles/img_lette-oevelser-ondt2.jpg")));
        wellbeing.subItems.add(MFMenuItem.FromActivity(10308, R.string.viden_om_vidste_du, VidsteDuActivity.class, AndroidTools.createBundle("category_type", "Velvaere")));
        MENU.add(wellbeing);

        // TESTS is refilled in a different order than in setupOldStyleMenu, and it gains
        // TESTS_BODYAGE.
        MFMenuItems.TESTS.subItems.clear();
        MFMenuItems.TESTS.subItems.add(MFMenuItems.TESTS_SUNDHEDSTEST);
        MFMenuItems.TESTS.subItems.add(MFMenuItems.TESTS_BODYAGE);
        MFMenuItems.TESTS.subItems.add(MFMenuItems.TESTS_QUIZ);
        MFMenuItems.TESTS.subItems.add(MFMenuItems.TESTS_TEST_YOURSELF);
        MENU.add(MFMenuItems.TESTS);
        MENU.add(MFMenuItems.MAILBOX);
        MENU.add(MFMenuItems.SETTINGS);
    }

    /**
     * Sets sync.articles.extended to false before building. Like the new-style builder, it clears
     * each shared constant's subItems but appends to MENU without clearing it.
     */
    public static void setupOldStyleMenu(){
        set("sync.articles.extended", false);
        boolean USE_LEGACY_GROUPS_AND_DEBATE = SocialContent.useLegacyGroupsAndDebate();

        MENU.add(MFMenuItems.SUMMARY);
        MFMenuItems.DINDAG.subItems.clear();
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_KVIKTAST);
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_KOST);
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_MOTION);
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_VELVAERE);
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_RYGESTOP);
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.DINDAG_DIARY);
        // BURN_TABLE sits under DINDAG in this layout, whereas the new-style menu places it under
        // motion.
        MFMenuItems.DINDAG.subItems.add(MFMenuItems.BURN_TABLE);
        MENU.add(MFMenuItems.DINDAG);
        MENU.add(MFMenuItems.MAILBOX);
        MFMenuItems.SOCIAL.subItems.clear();
        MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_CHALLENGES);
        if(USE_LEGACY_GROUPS_AND_DEBATE) {
            MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_GROUPS);
            MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_DEBATE);
        } else {
            // Unlike the new-style menu, the non-legacy branch here adds no SOCIAL_DEBATE, so
            // SOCIAL ends up with four children instead of five.
            MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_VIEW_POSTS);
        }
        MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_NEWS);
        MFMenuItems.SOCIAL.subItems.add(MFMenuItems.SOCIAL_GALLERY);
        MENU.add(MFMenuItems.SOCIAL);
        MFMenuItems.COMPETITION.subItems.clear();
        MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_TASK);
        MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_STANDINGS);
        MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_POINTS);
        MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_MEDALS);
        MFMenuItems.COMPETITION.subItems.add(MFMenuItems.COMPETITION_LEGACY_RULES);
        MENU.add(MFMenuItems.COMPETITION);
        MFMenuItems.VIDEOS.subItems.clear();
        MFMenuItems.VIDEOS.subItems.add(MFMenuItems.MADBIO);
        MFMenuItems.VIDEOS.subItems.add(MFMenuItems.GENOPTRAENING);
        MENU.add(MFMenuItems.VIDEOS);
        MENU.add(MFMenuItems.RECIPES);
        MFMenuItems.STATUS.subItems.clear();
        MFMenuItems.STATUS.subItems.add(MFMenuItems.STATUS_MY_STATUS);
        MFMenuItems.STATUS.subItems.add(MFMenuItems.STATUS_GOALS);
        MFMenuItems.STATUS.subItems.add(MFMenuItems.STATUS_REMINDERS);
        MFMenuItems.STATUS.subItems.add(MFMenuItems.STATUS_WEIGHT_MEASUREMENTS);
        MENU.add(MFMenuItems.STATUS);
        MFMenuItems.TESTS.subItems.clear();
        MFMenuItems.TESTS.subItems.add(MFMenuItems.TESTS_SUNDHEDSTEST);
        MFMenuItems.TESTS.subItems.add(MFMenuItems.TESTS_TEST_YOURSELF);
        MFMenuItems.TESTS.subItems.add(MFMenuItems.TESTS_QUIZ);
        MENU.add(MFMenuItems.TESTS);
        MFMenuItems.KNOWLEDGE.subItems.clear();
        MFMenuItems.KNOWLEDGE.subItems.add(MFMenuItems.KNOWLEDGE_DID_YOU_KNOW);
        MFMenuItems.KNOWLEDGE.subItems.add(MFMenuItems.KNOWLEDGE_ARTICLES);
        MENU.add(MFMenuItems.KNOWLEDGE);
        MENU.add(MFMenuItems.EXERCISE_GUIDE);
        MENU.add(MFMenuItems.SETTINGS);
    }

    /**
     * Meant to run after one of the setup methods, because it edits the SOCIAL list those methods
     * fill. Traced on the old-style legacy list [CHALLENGES, GROUPS, DEBATE, NEWS, GALLERY], it
     * gives [CHALLENGES, VIEW_POSTS, DEBATE, NEWS, GALLERY].
     */
    public static void useNewGroups(){
        set("dashboard.old.items.socialgroups.use_new_groups_module", true);
        // remove does nothing when SOCIAL_GROUPS is absent, as it is in the non-legacy layouts.
        MFMenuItems.SOCIAL.subItems.remove(MFMenuItems.SOCIAL_GROUPS);
        // The contains check stops a second call, or a non-legacy layout that already has
        // VIEW_POSTS, from adding a duplicate.
        if(MFMenuItems.SOCIAL.subItems.contains(MFMenuItems.SOCIAL_VIEW_POSTS) == false) {
            // Index 1 puts VIEW_POSTS right after SOCIAL_CHALLENGES, which both setup methods add
            // first; an empty list here would make add throw IndexOutOfBoundsException.
            MFMenuItems.SOCIAL.subItems.add(1, MFMenuItems.SOCIAL_VIEW_POSTS);
        }
    }

    /**
     * Replaces the MENU reference, so lookups and any later setup call work on the given list.
     * Code that kept the old list keeps seeing the old contents.
     */
    public static void setSpecialMenu(List<MFMenuItem> menu){
        ApplicationConfiguration.MENU = menu;
    }
}
