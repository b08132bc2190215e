/*
 * Maps each SynchronizerType constant to a newly built synchronizer for one sync pass. Constants
 * marked as static content are served by classes from the appdata package, and per-user constants
 * by classes from the userdata package. Every constructor gets the same five sync-adapter objects
 * unchanged, so the caller's context, extras, account, provider client and SyncResult are shared
 * by whichever synchronizer is built. The caller gets back an AbstractSynchronizer and drives it
 * without knowing the concrete class.
 */
package com.weltenex.content.sync;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.appdata.ActivityBurnSynchronizer;
import com.weltenex.content.sync.appdata.ActivitySynchronizer;
import com.weltenex.content.sync.appdata.ArticleSynchronizer;
import com.weltenex.content.sync.appdata.DidYouKnowSynchronizer;
import com.weltenex.content.sync.appdata.ExerciseGuideSynchronizer;
import com.weltenex.content.sync.appdata.FoodSynchronizer;
import com.weltenex.content.sync.appdata.GenericListSynchronizer;
import com.weltenex.content.sync.appdata.GoalsPredefinedSynchronizer;
import com.weltenex.content.sync.appdata.HelpTextSynchronizer;
import com.weltenex.content.sync.appdata.NewsSynchronizer;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.weltenex.content.sync.appdata.QuizSynchronizer;
import com.weltenex.content.sync.appdata.RatingsSynchronizer;
import com.weltenex.content.sync.appdata.RecipeSynchronizer;
import com.weltenex.content.sync.appdata.ResourceSynchronizer;
import com.weltenex.content.sync.appdata.RouteSynchronizer;
import com.weltenex.content.sync.appdata.TestsSynchronizer;
import com.weltenex.content.sync.appdata.UsersSynchronizer;
import com.weltenex.content.sync.appdata.VideosSynchronizer;
import com.weltenex.content.sync.userdata.ChallengeSynchronizer;
import com.weltenex.content.sync.userdata.CompetitionSynchronizer;
import com.weltenex.content.sync.userdata.DiarySynchronizer;
import com.weltenex.content.sync.userdata.ExerciseSynchronizer;
import com.weltenex.content.sync.userdata.FavoritesSynchronizer;
import com.weltenex.content.sync.userdata.GallerySynchronizer;
import com.weltenex.content.sync.userdata.GoalSynchronizer;
import com.weltenex.content.sync.userdata.GroupsSynchronizer;
import com.weltenex.content.sync.userdata.KostSynchronizer;
import com.weltenex.content.sync.userdata.MailboxSynchronizer;
import com.weltenex.content.sync.userdata.MeasurementsSynchronizer;
import com.weltenex.content.sync.userdata.NotificationSynchronizer;
import com.weltenex.content.sync.userdata.QuizResultSynchronizer;
import com.weltenex.content.sync.userdata.RygestopSynchronizer;
import com.weltenex.content.sync.userdata.SocialScoresSynchronizer;
import com.weltenex.content.sync.userdata.SupervisorSynchronizer;
import com.weltenex.content.sync.userdata.TaskSynchronizer;
import com.weltenex.content.sync.userdata.UserRouteSynchronizer;
import com.weltenex.content.sync.userdata.WellbeingSynchronizer;

/**
 * Holds no fields, so calls are independent of each other.
 */
public class SynchronizerFactory {

//region Factory method

	public static AbstractSynchronizer getSynchronizer(SynchronizerType synchronizerType, Bundle extras, Context context, UserAccountContent.UserAccount userAccount, ContentProviderClient provider,
			SyncResult syncResult) {
		// Starts as null and stays null only when the switch falls through to default, so callers
		// must check the result for null before using it.
		AbstractSynchronizer synchronizer = null;

		// Switching on a null synchronizerType throws NullPointerException before any case is
		// tried. Every constant now declared in SynchronizerType has its own case, so a new
		// constant added there without a matching case here makes this method return null for it.
		switch (synchronizerType) {
			// Constructor arguments go in the order context, extras, userAccount, provider,
			// syncResult. This differs from this method's own parameter order, where extras comes
			// before context, so keep the constructor order when adding cases.
			case Activities:
				synchronizer = new ActivitySynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case ActivityBurn:
				synchronizer = new ActivityBurnSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Articles:
				synchronizer = new ArticleSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case DidYouKnow:
				synchronizer = new DidYouKnowSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case ExerciseGuide:
				synchronizer = new ExerciseGuideSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Food:
				synchronizer = new FoodSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case HelpTexts:
				synchronizer = new HelpTextSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case GenericList:
				synchronizer = new GenericListSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case GoalsPredefined:
				synchronizer = new GoalsPredefinedSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case News:
				synchronizer = new NewsSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case ProfileData:
				synchronizer = new ProfileDataSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Recipes:
				synchronizer = new RecipeSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Resources:
				synchronizer = new ResourceSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			// Routes builds the appdata route synchronizer, while the per-user constant UserRoutes
			// further down has its own userdata class.
			case Routes:
				synchronizer = new RouteSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Tests:
				synchronizer = new TestsSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Quizzes:
				synchronizer = new QuizSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Videos:
				synchronizer = new VideosSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Ratings:
				synchronizer = new RatingsSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			// First of the per-user cases. From here on, apart from Users, the classes come from
			// the userdata package, matching the constants declared with true in SynchronizerType.
			case Challenges:
				synchronizer = new ChallengeSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Competitions:
				synchronizer = new CompetitionSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Diary:
				synchronizer = new DiarySynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Exercise:
				synchronizer = new ExerciseSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Favorites:
				synchronizer = new FavoritesSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Gallery:
				synchronizer = new GallerySynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Goals:
				synchronizer = new GoalSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Groups:
				synchronizer = new GroupsSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Kost:
				synchronizer = new KostSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Mailbox:
				synchronizer = new MailboxSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			// The constant name and the class name differ here: MailboxSupervisors is served by
			// SupervisorSynchronizer from the userdata package.
			case MailboxSupervisors:
				synchronizer = new SupervisorSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Measurements:
				synchronizer = new MeasurementsSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Notifications:
				synchronizer = new NotificationSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Rygestop:
				synchronizer = new RygestopSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case SocialScores:
				synchronizer = new SocialScoresSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Task:
				synchronizer = new TaskSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case QuizResults:
				synchronizer = new QuizResultSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case UserRoutes:
				synchronizer = new UserRouteSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			// Users sits among the per-user cases but is built from the appdata package, which
			// matches SynchronizerType declaring it with false and so marking it as static data.
			case Users:
				synchronizer = new UsersSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			case Wellbeings:
				synchronizer = new WellbeingSynchronizer(context, extras, userAccount, provider, syncResult);
				break;
			// Reached only for a constant with no case above; nothing is built and null is
			// returned.
			default:
				break;
		}
		// Each call returns a new instance and never a cached one, so state held inside a
		// synchronizer does not carry over between sync passes.
		return synchronizer;
	}

	//endregion

}
