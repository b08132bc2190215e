/*
 * Routes a link string or Uri either to a screen inside the app or to the system's ACTION_VIEW
 * handler. handleLink parses the string and passes it to handleUrl, which checks the host. Only
 * links whose host equals ApplicationConfiguration.WEBSITE_HOSTNAME are inspected further, by
 * their first and second path segments and their query parameters. Any link that no branch
 * recognises, and any numeric parameter that fails to parse, falls back to handleRegularLink.
 */
package com.weltenex.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.weltenex.WelteNexApplication;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.modules.exercise.ExerciseGuideCategoryListActivity;
import com.weltenex.modules.exercise.ExerciseGuideListActivity;
import com.weltenex.modules.recipes.RecipeListActivity;
import com.selrolor.tools.AndroidTools;

public class LinkHandler {

	public static void handleLink(Context context, String link) {
		WelteNexApplication.LogDebug("handleLink %s", link);
		Uri uri = Uri.parse(link);
		handleUrl(context, uri);
	}

	/**
	 * TextUtils.equals tolerates a null host, so a Uri without one is compared here rather than
	 * throwing.
	 */
	public static void handleUrl(Context context, Uri uri) {
		WelteNexApplication.LogDebug("handleUrl %s", uri.getHost());
		if (TextUtils.equals(uri.getHost(),
				ApplicationConfiguration.WEBSITE_HOSTNAME)) {
			handleInternalLink(context, uri);
		} else {
			handleRegularLink(context, uri);
		}
	}

	private static void handleRegularLink(Context context, Uri uri) {
		WelteNexApplication.LogDebug("handleRegularLink %s",
				uri.toString());
		// Every fallback branch ends here, handing the unchanged Uri to whatever activity resolves
		// ACTION_VIEW for it.
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	private static void handleInternalLink(Context context, Uri uri) {
		// A bare host with no path has no segment to dispatch on, so it opens externally.
		if (uri.getPathSegments().size() == 0) {
			handleRegularLink(context, uri);
			return;
		}

		String firstPathComponent = uri.getPathSegments().get(0);
		WelteNexApplication.LogDebug("handleInternalLink %s",
				firstPathComponent);
		// Segment matching uses String.equals and is therefore case-sensitive: a path starting
		// with /Kost/ opens externally.
		if (firstPathComponent.equals("kost")) {
			handleInternalKostLink(context, uri);
		} else if (firstPathComponent.equals("motion")) {
			handleInternalMotionLink(context, uri);
		} else {
			handleRegularLink(context, uri);
		}
	}

	private static void handleInternalKostLink(Context context, Uri uri) {
		// Only /kost with nothing after it opens externally; /kost/Opskrifter.aspx goes on to the
		// recipe check.
		if (uri.getPathSegments().size() == 1) {
			handleRegularLink(context, uri);
			return;
		}

		String secondPathComponent = uri.getPathSegments().get(1);
		WelteNexApplication.LogDebug("handleInternalKostLink %s",
				secondPathComponent);
		if (secondPathComponent.equals("Opskrifter.aspx")) {
			// Without cat the full recipe list opens. With cat=12 the list opens with a Bundle
			// holding category_id = 12L, a long.
			String cat = uri.getQueryParameter("cat");
			if (cat == null) {
				MFActivity.startActivityInNewTask(context,
						MFMenuItems.RECIPES, RecipeListActivity.class, null);
			} else {
				try {
					long categoryId = Long
							.parseLong(uri.getQueryParameter("cat"));
					MFActivity.startActivityInNewTask(context,
							MFMenuItems.RECIPES, RecipeListActivity.class,
							AndroidTools.createBundle("category_id", categoryId));
				} catch (NumberFormatException e) {
					// A non-numeric value such as cat=abc is logged, and the link then opens
					// through handleRegularLink instead of in the app.
					WelteNexApplication.LogError(e);
					handleRegularLink(context, uri);
				}
			}
		} else {
			handleRegularLink(context, uri);
		}
	}

	private static void handleInternalMotionLink(Context context, Uri uri) {
		if (uri.getPathSegments().size() == 1) {
			handleRegularLink(context, uri);
			return;
		}

		String secondPathComponent = uri.getPathSegments().get(1);
		WelteNexApplication.LogDebug("handleInternalMotionLink %s",
				secondPathComponent);
		if (secondPathComponent.equals("Oevelsesbibliotek.aspx")) {
			String item = uri.getQueryParameter("item");
			String cat = uri.getQueryParameter("cat");
			// item takes precedence over cat: ?item=5&cat=2 opens ExerciseGuideListActivity with
			// articleId 5 and ignores cat.
			if (item != null) {
				try {
					long articleId = Long
							.parseLong(uri.getQueryParameter("item"));
					MFActivity
							.startActivityInNewTask(context,
									MFMenuItems.EXERCISE_GUIDE,
									ExerciseGuideListActivity.class,
									AndroidTools.createBundle("articleId", articleId));
				} catch (NumberFormatException e) {
					WelteNexApplication.LogError(e);
					handleRegularLink(context, uri);
				}
			} else if (cat != null) {
				try {
					// Unlike the recipe branch, the exercise category id is parsed and bundled as
					// an int, so a value above Integer.MAX_VALUE fails here and falls back to
					// handleRegularLink.
					int categoryId = Integer.parseInt(uri
							.getQueryParameter("cat"));
					MFActivity
							.startActivityInNewTask(context,
									MFMenuItems.EXERCISE_GUIDE,
									ExerciseGuideListActivity.class,
									AndroidTools.createBundle("category_id", categoryId));
				} catch (NumberFormatException e) {
					WelteNexApplication.LogError(e);
					handleRegularLink(context, uri);
				}
			} else {
				// With neither item nor cat, the category overview opens rather than the exercise
				// list.
				MFActivity.startActivityInNewTask(context,
						MFMenuItems.EXERCISE_GUIDE,
						ExerciseGuideCategoryListActivity.class, null);
			}
		} else {
			handleRegularLink(context, uri);
		}
	}
}
