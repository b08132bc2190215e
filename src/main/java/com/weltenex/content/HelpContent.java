/*
 * Looks up the help text for one screen in a local content-provider table and either hands it to a
 * caller or shows it. ShowHelpText calls getHelpText with an inline callback. getHelpText queries
 * synchronously for the row whose controller name and partner id match, wraps it, and calls the
 * callback before returning. The callback then shows either an OK dialog or HelpActivity.
 */
package com.weltenex.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.HelpActivity;
import com.weltenex.database.tables.TableHelpTexts;
import com.weltenex.ui.dialogs.MFDialog;

public class HelpContent {

	/**
	 * Supplies the partner id on every query, so lookups use whatever partner is current at call
	 * time.
	 */
	private final WelteNexApplication app;

	public HelpContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * Each constant's controllerName is the value matched against the controller_name column. Most
	 * equal the constant name, but CompetitionRules maps to "competitionRules", so name() cannot
	 * replace controllerName.
	 */
	public enum HelpTextType {
		ActivityFavoritesViewController("ActivityFavoritesViewController"),
		Aktivitet("Aktivitet"),
		ArticleCategoriesViewController("ArticleCategoriesViewController"),
		ArticleViewController("ArticleViewController"),
		ArticlesInCategoryViewController("ArticlesInCategoryViewController"),
		ArtiklerSogViewController("ArtiklerSogViewController"),
		CChaleengeListViewController("CChaleengeListViewController"),
		CChaleengeSentListViewController("CChaleengeSentListViewController"),
		CChallengeViewController("CChallengeViewController"),
		ChallengeViewController("ChallengeViewController"),
		ChosenActivititesViewController(
				"ChosenActivititesViewController"), ChosenFoodViewController(
				"ChosenFoodViewController"), CompetitionViewController(
				"CompetitionViewController"), CompetitionRules(
				"competitionRules"), CorePlotStatusViewController(
				"CorePlotStatusViewController"), CreateMessageViewController(
				"CreateMessageViewController"), DagbogListViewController(
				"DagbogListViewController"), DagbogViewController(
				"DagbogViewController"), DidYouKnowViewController(
				"DidYouKnowViewController"), FoodItemViewController(
				"FoodItemViewController"), GalleryViewController(
				"GalleryViewController"), GoalListViewController(
				"GoalListViewController"), GoalViewController(
				"GoalViewController"), HilsnerListViewController(
				"HilsnerListViewController"), HilsnerNewViewController(
				"HilsnerNewViewController"), InboxMessagesController(
				"InboxMessagesController"), Indtast_din_kostViewController(
				"Indtast_din_kostViewController"), Indtast_dine_malViewController(
				"Indtast_dine_malViewController"), KostCategoriesViewController(
				"KostCategoriesViewController"), KostFavoritesViewController(
				"KostFavoritesViewController"), KostListSogViewController(
				"KostListSogViewController"), MedalsViewController(
				"MedalsViewController"), MessageViewController(
				"MessageViewController"), WelteNexTextViewController(
				"WelteNexTextViewController"), OpskriftViewController(
				"OpskriftViewController"), OpskrifterCategoriesViewController(
				"OpskrifterCategoriesViewController"), OpskrifterFavoritesViewController(
				"OpskrifterFavoritesViewController"), OpskrifterInCategoryViewController(
				"OpskrifterInCategoryViewController"), PointsViewController(
				"PointsViewController"), QuizzesListViewController(
				"QuizzesListViewController"), QuizzCategoriesViewController(
				"QuizzCategoriesViewController"), QuizResultViewController(
				"QuizResultViewController"), ReminderListViewController(
				"ReminderListViewController"), ReminderViewController(
				"ReminderViewController"), RygestopNonSmokerHealth(
				"RygestopNonSmokerHealth"), RygestopNonSmokerSummary(
				"RygestopNonSmokerSummary"), RygestopPatternRegistration(
				"RygestopPatternRegistration"), RygestopPatternTimeline(
				"RygestopPatternTimeline"), RygestopStatusCountdown(
				"RygestopStatusCountdown"), RygestopStatusSettings(
				"RygestopStatusSettings"), SegActivit("SegActivit"), SegActivitDetails(
				"SegActivitDetails"), SentMessagesController(
				"SentMessagesController"), SocialDebatListViewController(
				"SocialDebatListViewController"), SocialGroupListViewController(
				"SocialGroupListViewController"), SocialGroupViewController(
				"SocialGroupViewController"), SocialGroupsMainGroupScreenViewController(
				"SocialGroupsMainGroupScreenViewController"), SocialGroupsStatusesViewController(
				"SocialGroupsStatusesViewController"), SocialNewsListViewController(
				"SocialNewsListViewController"), SundhedsscoreViewController(
				"SundhedsscoreViewController"), UserListViewController(
				"UserListViewController"), VideosListViewController(
				"VideosListViewController"), VideosMadbioListViewController(
				"VideosMadbioListViewController"), YourDayViewController(
				"YourDayViewController");

		public final String controllerName;

		private HelpTextType(String controllerName) {
			this.controllerName = controllerName;
		}
	}

	/**
	 * Holds one fetched row. The title may be an empty string, which ShowHelpText treats as having
	 * no title.
	 */
	public static class HelpText {
		public final String title;
		public final String text;

		public HelpText(String title, String text) {
			this.title = title;
			this.text = text;
		}
	}

	/**
	 * Called synchronously on the caller's thread, before getHelpText returns. It receives null
	 * when no matching row exists.
	 */
	public interface GetHelpTextCallback {
		public void helpTextReceived(HelpText helpText);
	}

	/**
	 * With a null callback nothing runs, not even the query. The cursor is read by position, so
	 * index 0 is content and index 1 is title, following the select order below.
	 */
	public void getHelpText(Context context, HelpTextType helpTextType,
			final GetHelpTextCallback callback) {
		if (callback != null) {
			Cursor c = new QueryBuilder(TableHelpTexts._CONTENT_URI).select(
					"content",
					"title").wherePartnerId(
					app.getPartnerId()).whereColumnEquals(
					"controller_name",
					helpTextType.controllerName).query(context);

			HelpText result = null;
			// Only the first matching row is used; any further rows for the same controller and
			// partner are ignored.
			if (c.moveToNext()) {
				String content = c.getString(0);
				String title = c.getString(1);
				// The constructor takes title first, so the order here is the reverse of the
				// column order.
				result = new HelpText(title, content);
			}
			// The cursor is closed before the callback runs, so the callback only ever sees the
			// copied strings.
			c.close();

			callback.helpTextReceived(result);
		}
	}

	public void ShowHelpText(final Activity activity,
			HelpTextType helpTextType, final int customTitleRes) {
		getHelpText(activity, helpTextType, new GetHelpTextCallback() {

			@Override
			public void helpTextReceived(HelpText helpText) {
				// A missing row shows a simple OK dialog with a fixed message instead of opening
				// the help screen.
				if (helpText == null) {
					MFDialog.showOKDialog(activity,
							R.string.help_text_doesnt_exist);
				} else {
					Intent i = new Intent(activity, HelpActivity.class);
					i.putExtra("helpText", helpText.text);
					// An empty title adds no "title" extra, so HelpActivity gets the extra only
					// when there is real title text.
					if (!helpText.title.equals("")) {
						i.putExtra("title", helpText.title);
					}
					// Zero or less means no custom title, since the two-argument overload passes
					// 0. For example, passing a layout string id adds an "activityTitleId" extra
					// holding that id.
					if (customTitleRes > 0) {
						i.putExtra("activityTitleId", customTitleRes);
					}
					activity.startActivity(i);
				}

			}
		});
	}

	/**
	 * Shows help with no custom activity title by passing 0, which the check in the three-argument
	 * version skips.
	 */
	public void ShowHelpText(final Activity activity,
			HelpTextType helpTextType) {
		ShowHelpText(activity, helpTextType, 0);
	}

}
