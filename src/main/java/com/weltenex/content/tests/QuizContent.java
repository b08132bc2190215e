/*
 * Reads quizzes, their questions, answer options and result texts from local content tables, and
 * records a user's finished quiz answers. Quiz rows become Quiz objects through fromCursor. Each
 * Quiz then loads its questions and results on first request and keeps them, and each Question
 * does the same for its answers. Submitting answers stores them as JSON in a user-results row with
 * an asynchronous insert, then starts a sync with a QuizResultSynchronizer and calls the caller's
 * callback when that sync ends. The quiz whose type is SUNDHEDSSCORE is found within the current
 * partner, and the latest stored result for it, or for any quiz id, is read back newest first.
 */
package com.weltenex.content.tests;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.ContentManager;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.QuizResultSynchronizer;
import com.weltenex.database.tables.TableQuizCategories;
import com.weltenex.database.tables.TableQuizQuestionAnswers;
import com.weltenex.database.tables.TableQuizQuestions;
import com.weltenex.database.tables.TableQuizResults;
import com.weltenex.database.tables.TableQuizUserResults;
import com.weltenex.database.tables.TableQuizzes;
import com.selrolor.tools.DateTools;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the application, which supplies the user id, partner id, content manager and sync starter
 * used by the instance methods; the nested Quiz and QuizCategory types are built from cursor rows
 * and can be used without an instance.
 */
public class QuizContent {

	/**
	 * ID of the (pseudo) "Favorite" quiz category.
	 */
	public static final long QUIZ_CATEGORY_FAVORITE_ID = -10000;
	
	private final WelteNexApplication app;

	public QuizContent(WelteNexApplication app) {
		this.app = app;
	}
	
	public static interface StoreQuizResultsCallback {
		void quizResultsReported();
	}

	/**
	 * Builds a JSON object whose answers array holds one questionId/answerId pair per map entry,
	 * in the map's iteration order; an empty map gives an empty array. A JSONException is logged
	 * and the row is still stored with whatever JSON was built before it.
	 */
	public void storeQuizResults(Activity activity, long quizId, Map<Integer, Integer> chosenAnswers, final StoreQuizResultsCallback callback) {
		// prepare JSON payload
		final JSONObject answersJson = new JSONObject();
		final JSONArray answersJsonArray = new JSONArray();
		
		try {
			for(Map.Entry<Integer, Integer> chosenAnswer : chosenAnswers.entrySet()) {
				final JSONObject singleAnswerJson = new JSONObject();
				singleAnswerJson.put("questionId", chosenAnswer.getKey());
				singleAnswerJson.put("answerId", chosenAnswer.getValue());
				answersJsonArray.put(singleAnswerJson);
			}
			
			answersJson.put("answers", answersJsonArray);
		} catch (JSONException e) {
			app.logError(e);
		}
		
		// The finish time is stored as epoch milliseconds in timestamp_finished, the column the
		// latest-result queries sort on.
		final long timestamp_finished = DateTools.nowCopenhagen().getMillis();
		
		// store to local db
		final ContentValues values = new ContentValues();
		values.put("user_id", app.getUserId_2());
		values.put("quiz_id", quizId);
		values.put("quiz_type", "QUIZ");
		values.put("answers", answersJson.toString());
		values.put("timestamp_finished", timestamp_finished);
		values.put("remote_state", 1);
		
		// The sync starts only inside insertCompleted, so the synchronizer runs after the new row
		// exists in the local table.
		app.content.asyncInsert(TableQuizUserResults._CONTENT_URI, values, new ContentManager.AsyncInsertCallback() {
			
			@Override
			public void insertCompleted() {
				// trigger sync, callback when done
				app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
					@Override
					public void syncDoneOrErrorMessage(
							String optionalErrorMessage) {
						// Called whether or not optionalErrorMessage is set, so the callback only
						// means the sync has ended, not that the upload succeeded.
						callback.quizResultsReported();
					}
				}, new QuizResultSynchronizer(app));
			}
		});
	}
	
	/**
	 * Immutable quiz metadata from one row of the quizzes table, plus questions and results that
	 * are loaded on demand.
	 */
	public static class Quiz {
		
		/**
		 * Null until the first getQuestions or getResults call. After that call the stored array
		 * is returned without a new query, so later database changes are not seen by this
		 * instance.
		 */
		private Question[] questions;
		private Result[] results;
		
		public final long id;
		public final int categoryId;
		public final String title;
		public final String imageUrl;
		public final String imageUrlLarge;
		public final Date timestamp_modified;
		public final String type;
		public final String intro;
		public final ResponseType responseType;
		public final String articleText;
		public final String articleTitle;
		
		public Quiz(long id, int categoryId, String title, String imageUrl, String imageUrlLarge, Date timestamp_modified, String type, String intro, String articleText, String articleTitle, ResponseType responseType) {
			this.id = id;
			this.categoryId = categoryId;
			this.title = title;
			this.imageUrl = imageUrl;
			this.imageUrlLarge = imageUrlLarge;
			this.timestamp_modified = timestamp_modified;
			this.type = type;
			this.intro = intro;
			this.responseType = responseType;
			this.articleText = articleText;
			this.articleTitle = articleTitle;
		}
		
		/**
		 * Loads this quiz's questions sorted by order_by. The array is sized from the cursor's row
		 * count, so every slot is filled once the loop ends. The Context is only used on the first
		 * call.
		 */
		public Question[] getQuestions(Context context) {
			if(questions == null) {
				final Cursor c = new QueryBuilder(TableQuizQuestions._CONTENT_URI)
						.select(TableQuizQuestions._ALL_FIELDS)
						.ignoreNoIds()
						.whereColumnEquals("quizId", id)
						.orderBy("order_by")
						.query(context);
				
				questions = new Question[c.getCount()];
				int questionIndex = 0;
				
				while(c.moveToNext()) {
					final int questionId = c.getInt(c.getColumnIndex("_id"));
					final String question = c.getString(c.getColumnIndex("question"));
					final String answerComment = c.getString(c.getColumnIndex("answer_comment"));
					final int order_by = c.getInt(c.getColumnIndex("order_by"));
					final String image_connected_to_question = c.getString(c.getColumnIndex("image_connected_to_question"));
					
					questions[questionIndex++] = new Question(questionId, question, answerComment, order_by, image_connected_to_question);
				}
				c.close();
				
				return questions;
			}
			else {
				return questions;
			}
		}
		
		/**
		 * Loads all result rows for this quiz. There is no ORDER BY, so the array order is
		 * whatever the provider returns. Column indices are looked up once before the loop instead
		 * of once per row.
		 */
		public Result[] getResults(Context context) {
			if(results == null) {
				final Cursor c = new QueryBuilder(TableQuizResults._CONTENT_URI)
						.select(TableQuizResults._ALL_FIELDS)
						.ignoreNoIds()
						.whereColumnEquals("quizId", id)
						.query(context);
				
				// get column indices
				final int columnIndexId = c.getColumnIndex("_id");
				final int columnIndexResult = c.getColumnIndex("result");
				final int columnIndexMinPoint = c.getColumnIndex("min_point");
				final int columnIndexMostAnsweredPoints = c.getColumnIndex("most_answered_points");
				final int columnIndexMinPercent = c.getColumnIndex("min_percent");
				
				results = new Result[c.getCount()];
				int resultIndex = 0;
				
				while(c.moveToNext()) {
					
					final int resultId = c.getInt(columnIndexId);
					final String result = c.getString(columnIndexResult);
					// The isNull checks keep a missing threshold as null rather than a number, so
					// a Result can tell "no threshold" apart from a threshold of 0.
					final Integer minPoint = c.isNull(columnIndexMinPoint) ? null : c.getInt(columnIndexMinPoint);
					final Integer mostAnsweredPoints = c.isNull(columnIndexMostAnsweredPoints) ? null : c.getInt(columnIndexMostAnsweredPoints);
					final Integer minPercent = c.isNull(columnIndexMinPercent) ? null : c.getInt(columnIndexMinPercent);
					
					results[resultIndex++] = new Result(resultId, result, minPoint, mostAnsweredPoints, minPercent);
				}
				c.close();
				
				return results;
			}
			else {
				return results;
			}
		}
		
		/**
		 * Looks up one quiz by id within a partner. This returns null when no row matches, because
		 * fromCursor does the first move itself and reports an empty cursor as null.
		 */
		public static Quiz fromId(Context context, long id, int partnerId) {
			final Cursor cursor = new QueryBuilder(TableQuizzes._CONTENT_URI)
					.select(TableQuizzes._ALL_FIELDS)
					.wherePartnerId(partnerId)
					.whereId(id)
					.query(context);
			
			final Quiz result = fromCursor(cursor);
			
			cursor.close();
			
			return result;
		}
		
		/**
		 * Reads the current row, or first moves to the first row when the cursor is still before
		 * it (position -1). It logs and returns null when that move finds no row. On success the
		 * cursor is closed before the Quiz is returned, so a caller cannot read further rows from
		 * it.
		 */
		public static Quiz fromCursor(Cursor cursor) {
			if(cursor.getPosition() == -1 && !cursor.moveToNext()) {
				// cursor is exhausted
				WelteNexApplication.LogError("Quiz.fromCursor: cursor exhausted");
				return null;
			}
			
			final int columnIndexImageUrlLarge = cursor.getColumnIndex("image_url_large");
			
			final int _ID = cursor.getInt(cursor.getColumnIndex("_id"));
			final int categoryId = cursor.getInt(cursor.getColumnIndex("categoryId"));
			final String title = cursor.getString(cursor.getColumnIndex("title"));
			final String image_url = cursor.getString(cursor.getColumnIndex("image_url"));
			// image_url_large is checked for NULL explicitly, so a quiz without a large image gets
			// a null imageUrlLarge.
			final String image_url_large = cursor.isNull(columnIndexImageUrlLarge) ? null : cursor.getString(columnIndexImageUrlLarge);
			// The stored long is passed straight to Date, which treats it as milliseconds since
			// the epoch.
			final Date timestamp_modified = new Date(cursor.getLong(cursor.getColumnIndex("timestamp_modified")));
			final String type = cursor.getString(cursor.getColumnIndex("type"));
			final String intro = cursor.getString(cursor.getColumnIndex("intro"));
			final String articleText = cursor.getString(cursor.getColumnIndex("article_text"));
			final String articleTitle = cursor.getString(cursor.getColumnIndex("article_title"));
			
			ResponseType responseType = null;

			final int responseTypeColumnIndex = cursor.getColumnIndex("response_type");
			// A NULL response_type leaves responseType null. An id that ResponseType.fromId does
			// not know also yields null.
			if(!cursor.isNull(responseTypeColumnIndex)) {
				responseType = ResponseType.fromId(cursor.getInt(responseTypeColumnIndex));
			}

			cursor.close();

			return new Quiz(_ID, categoryId, title, image_url, image_url_large, timestamp_modified, type, intro, articleText, articleTitle, responseType);
		}

		/**
		 * Picks the result text with the highest min_percent that does not exceed percentCorrect.
		 * For example, with thresholds 0, 50 and 80 and a value of 65, rows 0 and 50 qualify, the
		 * DESC order puts 50 first, and its text is returned. If the value is below every
		 * threshold, the result is null.
		 */
		public String getResultStringForPercent(Context context,
				double percentCorrect) {
			
			final Cursor cursor = new QueryBuilder(TableQuizResults._CONTENT_URI)
					.select("result")
					.ignoreNoIds()
					.whereColumnEquals("quizId", id)
					.addSelection("min_percent" + "<=?", percentCorrect)
					.orderBy("min_percent" + " DESC")
					.query(context);
			
			String result = null;
			
			if(cursor.moveToNext()) {
				result = cursor.getString(0);
			}
			
			cursor.close();
			
			return result;
		}
		
		/**
		 * Same rule as the percent lookup but on min_point. For example, with thresholds 0, 10 and
		 * 20 and 15 points, the text of the row with 10 is returned; fewer points than the lowest
		 * threshold give null.
		 */
		public String getResultStringForPoints(Context context,
				int points) {
			
			final Cursor cursor = new QueryBuilder(TableQuizResults._CONTENT_URI)
					.select("result")
					.ignoreNoIds()
					.whereColumnEquals("quizId", id)
					.addSelection("min_point" + "<=?", points)
					.orderBy("min_point" + " DESC")
					.query(context);
			
			String result = null;
			
			if(cursor.moveToNext()) {
				result = cursor.getString(0);
			}
			
			cursor.close();
			
			return result;
		}
		
		/**
		 * Needs an exact match on most_answered_points rather than a threshold. With no ORDER BY,
		 * if several rows match, the first row the provider returns wins; no match gives null.
		 */
		public String getResultStringForAnswerIndex(Context context,
				int answerIndex) {
			
			final Cursor cursor = new QueryBuilder(TableQuizResults._CONTENT_URI)
					.select("result")
					.ignoreNoIds()
					.whereColumnEquals("quizId", id)
					.addSelection("most_answered_points" + "=?", answerIndex)
					.query(context);
			
			String result = null;
			
			if(cursor.moveToNext()) {
				result = cursor.getString(0);
			}
			
			cursor.close();
			
			return result;
		}

		/**
		 * Maps the numeric response_type column of a quiz row to a constant through each
		 * constant's id.
		 */
		public static enum ResponseType {
			
			Test(1),
			AnswerIndexBased(2),
			Sparetest(3),
			TestDigSelvMotion(4),
			minPointsBased(5),
			;
			
			ResponseType(int id) {
				this.id = id;
			}

			public final int id;

			/**
			 * Linear scan over all constants. It returns null for an id that no constant carries.
			 */
			public static ResponseType fromId(int id) {
				for(ResponseType value : values()) {
					if(value.id == id) {
						return value;
					}
				}
				
				return null;
			}
		}

		/**
		 * Inner class, so each Question is tied to the Quiz whose getQuestions created it.
		 */
		public class Question {
			
			private Answer[] answers;
			
			public final int id;
			public final String question;
			public final String answerComment;
			public final int order;
			public final String question_image_url;

			public Question(int id, String question, String answerComment, int order, String question_image_url) {
				this.id = id;
				this.question = question;
				this.answerComment = answerComment;
				this.order = order;
				this.question_image_url = question_image_url;
			}

			/**
			 * Loads and keeps this question's answer options, in the same way as the Quiz caches.
			 * There is no ORDER BY, so answer order follows the provider's row order.
			 */
			public Answer[] getAnswers(Context context) {
				if(answers == null) {
					final Cursor c = new QueryBuilder(TableQuizQuestionAnswers._CONTENT_URI)
							.ignoreNoIds()
							.select(TableQuizQuestionAnswers._ALL_FIELDS)
							.whereColumnEquals("quiz_question_id", id)
							.query(context);
					
					this.answers = new Answer[c.getCount()];
					int answerIndex = 0;

					while(c.moveToNext()) {
						final int answerId = c.getInt(c.getColumnIndex("_id"));
						final String answer = c.getString(c.getColumnIndex("answer"));

						final int columnIndexPoint = c.getColumnIndex("point");
						final Integer points = c.isNull(columnIndexPoint) ? null : c.getInt(columnIndexPoint);

						final int columnIndexCorrectAnswer = c.getColumnIndex("correct_answer");
						// correct_answer is read as an integer: any nonzero value means true, 0
						// means false, and NULL stays null.
						final Boolean correctAnswer = c.isNull(columnIndexCorrectAnswer) ? null : c.getInt(columnIndexCorrectAnswer) != 0;
						
						final int columnIndexAdvice = c.getColumnIndex("advice");
						final String advice = c.isNull(columnIndexAdvice) ? null : c.getString(columnIndexAdvice);
						
						this.answers[answerIndex++] = new Answer(answerId, answer, points, correctAnswer, advice);
					}

					c.close();

					return answers;
				}
				else {
					return answers;
				}
			}

			public class Answer {
				public final int id;
				public final String answer;
				public final Integer points;
				public final Boolean correctAnswer;
				public final String advice;

				public Answer(int id, String answer, Integer points, Boolean correctAnswer, String advice) {
					this.id = id;
					this.answer = answer;
					this.points = points;
					this.correctAnswer = correctAnswer;
					this.advice = advice;
				}
			}
		}
		
		/**
		 * One possible outcome text for a quiz. Each threshold field is null when its column is
		 * NULL. The getResultStringFor methods query the table directly instead of using these
		 * objects.
		 */
		public class Result {
			
			public final int id;
			public final String result;
			public final Integer minPoint;
			public final Integer mostAnsweredPoints;
			public final Integer minPercent;

			public Result(int id, String result, Integer minPoint, Integer mostAnsweredPoints, Integer minPercent) {
				this.id = id;
				this.result = result;
				this.minPoint = minPoint;
				this.mostAnsweredPoints = mostAnsweredPoints;
				this.minPercent = minPercent;
			}
		}
	}
	
	// SUNDHEDSTEST
	
	public Quiz getSundhedstest() {
		// Finds the current partner's quiz whose type is SUNDHEDSSCORE. If several match,
		// fromCursor takes the first row.
		final Cursor c = new QueryBuilder(TableQuizzes._CONTENT_URI)
				.select(TableQuizzes._ALL_FIELDS)
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("type", "SUNDHEDSSCORE")
				.query(app);
		
		final Quiz result;
		
		// fromCursor closes the cursor once it builds a Quiz, so only the empty case closes it
		// here.
		if(c.getCount() > 0) {
			result = Quiz.fromCursor(c);
		}
		else {
			c.close();
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Follows the same JSON, insert and sync steps as storeQuizResults. It also adds last_score
	 * and last_score_percent to the JSON and files the row under the SUNDHEDSSCORE quiz id and
	 * type.
	 */
	public void storeSundhedstestResults(Activity activity, Map<Integer, Integer> chosenAnswers, int score, final StoreQuizResultsCallback callback) {
		// prepare JSON payload
		final JSONObject answersJson = new JSONObject();
		final JSONArray answersJsonArray = new JSONArray();
		
		try {
			for(Map.Entry<Integer, Integer> chosenAnswer : chosenAnswers.entrySet()) {
				final JSONObject singleAnswerJson = new JSONObject();
				singleAnswerJson.put("questionId", chosenAnswer.getKey());
				singleAnswerJson.put("answerId", chosenAnswer.getValue());
				answersJsonArray.put(singleAnswerJson);
			}
			
			answersJson.put("answers", answersJsonArray);
			
			
			final double last_score_percent = score / 10;
			answersJson.put("last_score", score);
			answersJson.put("last_score_percent", last_score_percent);
		} catch (JSONException e) {
			app.logError(e);
		}
		
		final long timestamp_finished = DateTools.nowCopenhagen().getMillis();
		
		// store to local db
		final ContentValues values = new ContentValues();
		values.put("user_id", app.getUserId_2());
		// This runs a synchronous lookup. When no SUNDHEDSSCORE quiz exists it returns null, and
		// the quiz_id column is stored as null.
		values.put("quiz_id", getSundhedsscoreQuizId());
		values.put("quiz_type", "SUNDHEDSSCORE");
		values.put("answers", answersJson.toString());
		values.put("timestamp_finished", timestamp_finished);
		values.put("remote_state", 1);
		
		app.content.asyncInsert(TableQuizUserResults._CONTENT_URI, values, new ContentManager.AsyncInsertCallback() {
			
			@Override
			public void insertCompleted() {
				// trigger sync, callback when done
				app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
					@Override
					public void syncDoneOrErrorMessage(
							String optionalErrorMessage) {
						callback.quizResultsReported();
					}
				}, new QuizResultSynchronizer(app));
			}
		});
	}
	
	/**
	 * Returns the _id of the first matching quiz row for the current partner, or null when none
	 * matches.
	 */
	public Integer getSundhedsscoreQuizId() {
		Integer result = null;
		
		final Cursor c = new QueryBuilder(TableQuizzes._CONTENT_URI)
				.select("_id")
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("type", "SUNDHEDSSCORE")
				.query(app);
		
		if(c.moveToNext()) {
			result = c.getInt(0);
		}
		
		c.close();
		
		return result;
	}
	
	/**
	 * For each query, one of the two methods is called, once: either the newest result or the
	 * absence of a usable one.
	 */
	public static interface GetQuizResultCallback {
		void quizResultRetrieved(JSONObject quizAnswers, long timestamp_finished);
		void noQuizResultsFound();
	}
	
	/**
	 * Asynchronously reads the current user's SUNDHEDSSCORE results, newest first, and passes the
	 * parsed answers JSON and finish time of the newest row to the callback. An answers value that
	 * fails to parse is logged and reported as noQuizResultsFound. With a null callback no query
	 * is run.
	 */
	public void getLatestSundhedsscoreResult(Context context, final GetQuizResultCallback callback) {
		if(callback == null) return;
		
		new QueryBuilder(TableQuizUserResults._CONTENT_URI)
		.select(TableQuizUserResults._ALL_FIELDS)
		.whereUserId(app.getUserId_2())
		.whereColumnEquals("quiz_type", "SUNDHEDSSCORE")
		.orderBy("timestamp_finished" + " DESC")
		.queryAsync(app, new QueryBuilder.AsyncQueryCallback() {

			@Override
			public void queryCompleted(Cursor cursor) {
				
				if(cursor.getCount() == 0) {
					// no sundhedsscore test found
					callback.noQuizResultsFound();
				}
				else {
					// On a fresh cursor this moves to the first row, which is the newest result
					// because of the DESC ordering on timestamp_finished.
					cursor.moveToNext();

					final String answersObjectJson = cursor.getString(cursor.getColumnIndex("answers"));
					final long timestamp_finished = cursor.getLong(cursor.getColumnIndex("timestamp_finished"));

					try {
						final JSONObject answersObject = new JSONObject(answersObjectJson);
						callback.quizResultRetrieved(answersObject, timestamp_finished);
					} catch (JSONException e) {
						app.logError(e);
						callback.noQuizResultsFound();
					}
					
					cursor.close();
				}
			}
		});
	}
	
	/**
	 * Same as getLatestSundhedsscoreResult, but selects the current user's rows by quiz_id instead
	 * of by quiz_type.
	 */
	public void getLatestQuizScoreResult(Context context, long quizId, final GetQuizResultCallback callback) {
		if(callback == null) return;
		
		new QueryBuilder(TableQuizUserResults._CONTENT_URI)
		.select(TableQuizUserResults._ALL_FIELDS)
		.whereUserId(app.getUserId_2())
		.whereColumnEquals("quiz_id", quizId)
		.orderBy("timestamp_finished" + " DESC")
		.queryAsync(app, new QueryBuilder.AsyncQueryCallback() {

			@Override
			public void queryCompleted(Cursor cursor) {
				
				if(cursor.getCount() == 0) {
					// no test results found
					callback.noQuizResultsFound();
				}
				else {
					cursor.moveToNext();

					final String answersObjectJson = cursor.getString(cursor.getColumnIndex("answers"));
					final long timestamp_finished = cursor.getLong(cursor.getColumnIndex("timestamp_finished"));

					try {
						final JSONObject answersObject = new JSONObject(answersObjectJson);
						callback.quizResultRetrieved(answersObject, timestamp_finished);
					} catch (JSONException e) {
						app.logError(e);
						callback.noQuizResultsFound();
					}
					
					cursor.close();
				}
			}
		});
	}

	/**
	 * Loads one category by id within the current partner, or null when none matches. The cursor
	 * is moved before fromCursor, so fromCursor reads that row and does not move again.
	 */
	public QuizCategory getQuizCategoryFromId(int categoryId) {
		final Cursor c = new QueryBuilder(TableQuizCategories._CONTENT_URI)
				.select(TableQuizCategories._ALL_FIELDS)
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("_id", categoryId)
				.query(app);
		
		QuizCategory result = null;
		
		if(c.moveToNext()) {
			result = QuizCategory.fromCursor(c);
		}
		
		c.close();
		
		return result;
	}
	
	/**
	 * Id and display name from one row of the quiz categories table.
	 */
	public static class QuizCategory {
		public final int id;
		public final String name;

		public QuizCategory(int id, String name) {
			this.id = id;
			this.name = name;
		}
		
		
		/**
		 * Follows the same positioning rule as Quiz.fromCursor. Unlike that method, it neither
		 * logs on an empty cursor nor closes the cursor, so the caller stays responsible for
		 * closing it.
		 */
		public static QuizCategory fromCursor(Cursor cursor) {
			if(cursor.getPosition() == -1 && !cursor.moveToNext()) {
				// cursor is exhausted
				return null;
			}

			final int id = cursor.getInt(cursor.getColumnIndex("_id"));
			final String name = cursor.getString(cursor.getColumnIndex("name"));

			return new QuizCategory(id, name);
		}


		/**
		 * Does the same lookup as getQuizCategoryFromId, but with a caller-supplied Context and
		 * partner id, so it does not need a QuizContent instance.
		 */
		public static QuizCategory fromId(Context context, int categoryId, int partnerId) {
			QuizCategory result = null;
			
			final Cursor c = new QueryBuilder(TableQuizCategories._CONTENT_URI)
					.select(TableQuizCategories._ALL_FIELDS)
					.wherePartnerId(partnerId)
					.whereColumnEquals("_id", categoryId)
					.query(context);
			
			if(c.moveToNext()) {
				result = QuizCategory.fromCursor(c);
			}
			
			c.close();
			
			return result;
		}
	}
}
