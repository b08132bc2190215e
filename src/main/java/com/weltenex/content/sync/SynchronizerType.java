/*
 * Lists each kind of data the sync adapter can synchronize, marks it as static content or per-user
 * data, and names the subset used for an initial sync.
 */
package com.weltenex.content.sync;

import java.util.ArrayList;

public enum SynchronizerType {
	Activities(false),
	ActivityBurn(false),
	Articles(false),
	DidYouKnow(false),
	ExerciseGuide(false),
	Food(false),
	HelpTexts(false),
	GenericList(false),
	GoalsPredefined(false),
	News(false),
	ProfileData(false),
	Recipes(false),
	Resources(false),
	Routes(false),
	Tests(false),
	Quizzes(false),
	Videos(false),
	Ratings(false),

	Challenges(true),
	Competitions(true),
	Diary(true),
	Exercise(true),
	Favorites(true),
	Gallery(true),
	Goals(true),
	Groups(true),
	Kost(true),
	Mailbox(true),
	MailboxSupervisors(true),
	Measurements(true),
	Notifications(true),
	Rygestop(true),
	SocialScores(true),
	Task(true),
	QuizResults(true),
	UserRoutes(true),
	Users(false),
	Wellbeings(true);

	/**
	 * Holds the negation of the constructor argument, so every constant passed false, Users
	 * included, has staticData true.
	 */
	public final boolean staticData;

	SynchronizerType(boolean userData) {
		this.staticData = !userData;
	}

	/**
	 * Builds a new list on each call, with 24 types in a fixed order and the ten static types
	 * first. Types such as ActivityBurn, Recipes and Diary are left out.
	 */
	public static ArrayList<SynchronizerType> getInititialSyncItems() {
		ArrayList<SynchronizerType> list = new ArrayList<SynchronizerType>();

		// Static data
		list.add(Activities);
		list.add(Articles);
		list.add(DidYouKnow);
		list.add(Food);
		list.add(GenericList);
		list.add(GoalsPredefined);
		list.add(ProfileData);
		list.add(Resources);
		list.add(Tests);
		list.add(Quizzes);

		list.add(Challenges);
		list.add(Competitions);
		list.add(Exercise);
		list.add(Goals);
		list.add(Kost);
		list.add(Mailbox);
		list.add(MailboxSupervisors);
		list.add(Measurements);
		list.add(Notifications);
		list.add(Rygestop);
		list.add(SocialScores);
		list.add(Task);
		list.add(QuizResults);

		list.add(Wellbeings);

		return list;
	}
}
