/*
 * Keeps the values collected across the signup screens in static fields, so any class in the
 * process can write or read them without passing objects around. The static initializer runs
 * clear() and empties the two question strings. clear() resets every answer field, which is how a
 * finished signup avoids leaking into the next one. fillUp writes fixed sample values into a
 * subset of the fields.
 */
package com.weltenex.modules.signup;

import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

/**
 * A static class that contains information about the signup for all activities etc
 */
public class SignupInformation {
	public static String fornavn;
	public static String efternavn;
	public static String mobil;
	public static DateMidnight birthday;
	public static Boolean male;
	public static String signupCode;
	public static String brugernavn;
	public static String user_type;
	public static String email;
	public static String email_2;
	public static String kodeord;
	public static String kodeord_2;
	public static Double hoejde;
	public static Double vaegt;
	public static Boolean ryger;
	public static ProfileDataSynchronizer.SignupQuestionsResult.Team team;
	public static ProfileDataSynchronizer.SignupQuestionsResult.Goal goal;
	public static Double oensket_slutvaegt;
	public static Double oensket_varighed;
	public static ProfileDataSynchronizer.SignupQuestionsResult.MotivationAnswer motivation;
	public static Long[] question_answers;
	public static DateMidnight sober_date;

	/**
	 * Emptied only by the static initializer; clear() does not touch these two, so values set
	 * elsewhere survive a reset.
	 */
	public static String SIGNUP_QUESTION_GOAL_QUESTION;
	public static String SIGNUP_QUESTION_SMOKING_QUESTION;

	static {
		clear();
		SIGNUP_QUESTION_GOAL_QUESTION = "";
		SIGNUP_QUESTION_SMOKING_QUESTION = "";
	}

	/**
	 * Text fields go back to empty strings; boxed numbers, booleans, dates, selections and the
	 * answer array go back to null.
	 */
	public static void clear() {
		fornavn = "";
		efternavn = "";
		mobil = "";
		male = null;
		birthday = null;
		signupCode = "";
		brugernavn = "";
		user_type = null;
		email = "";
		email_2 = "";
		kodeord = "";
		kodeord_2 = "";
		hoejde = null;
		vaegt = null;
		ryger = null;
		team = null;
		goal = null;
		oensket_slutvaegt = null;
		oensket_varighed = null;
		motivation = null;
		question_answers = null;
		sober_date = null;
	}

	/**
	 * Leaves user_type, signupCode, hoejde, vaegt, team, goal, motivation, question_answers and
	 * sober_date as they were.
	 */
	private static void fillUp() {
		fornavn = "Test";
		efternavn = "Person";
		mobil = "00000000";
		// Midnight today in Copenhagen minus 18 years, e.g. a call on 10 March gives 10 March
		// eighteen years earlier.
		birthday = DateTools.midnightTodayCopenhagen().minusYears(18);
		male = true;
		brugernavn = "testuser";
		email = "testuser@mail.example";
		email_2 = "testuser@mail.example";
		kodeord = "PASSWORD_PLACEHOLDER";
		kodeord_2 = "PASSWORD_PLACEHOLDER";
		ryger = false;
		oensket_slutvaegt = 69d;
		oensket_varighed = 10d;
	}
}
