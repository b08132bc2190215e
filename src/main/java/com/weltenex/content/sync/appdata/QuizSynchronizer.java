/*
 * Pulls quiz and test content from a web service into local content-provider tables during account
 * sync, and never pushes anything back. pull queues up to five bulk requests, each only when the
 * stored timestamp for its content id is older than seven days. Each request carries that content
 * id as user data, so the single shared callback can tell the responses apart. For the two listing
 * requests the callback upserts categories and rewrites the quizzes that changed; the
 * health-score, diabetes and body-age branches each store one quiz plus the user's latest result.
 * Old rows are deleted before new rows are bulk-inserted, and timestamps are saved last, so a run
 * that throws earlier is retried on the next sync.
 */
package com.weltenex.content.sync.appdata;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.content.tests.QuizContent;
import com.weltenex.database.tables.TableQuizCategories;
import com.weltenex.database.tables.TableQuizQuestionAnswers;
import com.weltenex.database.tables.TableQuizQuestions;
import com.weltenex.database.tables.TableQuizResults;
import com.weltenex.database.tables.TableQuizUserResults;
import com.weltenex.database.tables.TableQuizzes;
import com.weltenex.modules.tests.TestsContent;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync unit for the Quizzes type; all of its work happens in pull and in the response callback.
 */
public class QuizSynchronizer extends AbstractSynchronizer {
	/**
	 * Each content id serves two roles: it is the key for the stored last-updated timestamps, and
	 * it is the user data that routes a response to its branch in the callback.
	 */
	public final static String CONTENT_ID_QUIZZES = "tests_quizzes_regular";
	public final static String CONTENT_ID_TESTS = "tests_quizzes_tests";
	public final static String CONTENT_ID_SUNDHEDSTEST = "tests_quizzes_sundhedstest";
	public final static String CONTENT_ID_BODYAGE = "tests_quizzes_bodyage";
	public final static String CONTENT_ID_NOVO = "novo_quizzes_sundhedstest";
	/**
	 * 60 * 60 * 24 * 7 = 604800 seconds, which is seven days; pull compares every timestamp
	 * against this age.
	 */
	public final static long SECONDS_BEFORE_STALE = 60 * 60 * 24 * 7;

	public QuizSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount account, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, account, provider, syncResult);
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Quizzes;
	}

	@Override
	public void push(SyncResult syncResult, final BulkRequest bulkRequest) throws RemoteException {
		// Nothing to do here
	}

	/**
	 * Shared handler for every request queued in pull. userData is the content id given to
	 * addRequest and selects the branch; any other value falls through every branch and nothing is
	 * written.
	 */
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject request, Object userData, JsonReader response) throws Throwable {
			// The quiz and test listings share one branch and differ only in the request's type
			// and the content id used for the timestamp.
			if (CONTENT_ID_QUIZZES.equals(userData) || CONTENT_ID_TESTS.equals(userData)) {
				ListQuizzes2Result result = null;
				// A parse failure is logged and leaves result null, so the response is dropped: no
				// rows change, no timestamp is saved and no parse exception is counted.
				try {
					result = getHelper().getGsonObject(response, ListQuizzes2Result.class);
				} catch (Throwable ex) {
					Log.e("", "", ex);
				}

				if (result != null) {
					// The request's type limits both the category update and the deletion of
					// quizzes missing from this listing to the type that was requested.
					String quizType = request.optString("type");
					if (quizType == null) {
						syncResult.stats.numParseExceptions += 1;
						return;
					}

					// quizIds gets every listed quiz, so leftover deletion keeps unchanged ones;
					// updatedQuizIds gets only quizzes modified since the last run, and only those
					// are rebuilt.
					Set<Integer> quizIds = new HashSet<Integer>();
					Set<Integer> updatedQuizIds = new HashSet<Integer>();
					List<ContentValues> newQuizzes = new ArrayList<ContentValues>();

					// The running maximum starts at the stored value and is saved after the
					// inserts, so it never moves backward and stays a server modification time
					// rather than the device clock.
					long timestamp_last_update = getHelper().getStaticContentLastUpdated((String)userData);
					long timestamp_modified_last = timestamp_last_update;

					List<ContentValues> newQuizResults = new ArrayList<ContentValues>();
					Set<Integer> questionIds = new HashSet<Integer>();
					List<ContentValues> newQuizQuestions = new ArrayList<ContentValues>();
					Set<Integer> answerIds = new HashSet<Integer>();
					List<ContentValues> newQuizQuestionAnswers = new ArrayList<ContentValues>();

					// A response without groups is counted as a parse exception and leaves the
					// tables and the timestamp untouched.
					if (result.groups != null) {
						for (Category category : result.groups) {
							ContentValues categoryData = new ContentValues(4);
							int categoryId;
							// Categories with the motion subtype get the partner's fixed motion
							// category id in place of the server id, so their quizzes point at
							// that local id.
							if ("motion".equals(category.subtype)) {
								categoryId = TestsContent.getTestsMotionCategoryId(getUserAccount().partnerId);
							} else {
								categoryId = category.id;
							}

							categoryData.put("_id", categoryId);
							categoryData.put("partner_id", getUserAccount().partnerId);
							categoryData.put("image_url", category.image_url);
							categoryData.put("name", category.name);
							// A missing rank is stored as 0.
							categoryData.put("rank", category.rank == null ? 0 : category.rank);
							categoryData.put("type", category.type);

							// Try to update any existing category
							if (new QueryBuilder(TableQuizCategories._CONTENT_URI).wherePartnerId(getUserAccount().partnerId).whereColumnEquals("_id", categoryId).whereColumnEquals("type", quizType).update(getProvider(), categoryData) == 0) {
								// Insert if there is no category
								getProvider().getContentResolver().insert(TableQuizCategories._CONTENT_URI, categoryData);
							}

							if (category.quizzes != null) {
								for (GetQuizResult quiz : category.quizzes) {
									// Recorded before the change check, so a listed but unchanged
									// quiz survives the deletion of leftovers.
									quizIds.add(quiz.id);

									// Example: with a stored value of 1000 and quizzes modified at
									// 900, 1200 and 1100, the last two are rebuilt and the value
									// saved at the end becomes 1200.
									if (quiz.timestamp_modified > timestamp_last_update) {
										updatedQuizIds.add(quiz.id);
										timestamp_modified_last = Math.max(quiz.timestamp_modified, timestamp_modified_last);

										ContentValues quizData = new ContentValues(12);
										// The quiz, question and answer rows carry this
										// insert-or-replace flag, while the result rows do not;
										// results are instead removed ahead of the bulk insert.
										quizData.put("__sql_insert_or_replace", true);
										quizData.put("_id", quiz.id);
										quizData.put("partner_id", getUserAccount().partnerId);
										quizData.put("categoryId", categoryId);
										quizData.put("title", quiz.title);
										quizData.put("image_url", quiz.image_url);
										quizData.put("image_url_large", quiz.image_url_large);
										quizData.put("timestamp_modified", quiz.timestamp_modified);
										quizData.put("rank_priority", quiz.rank == null ? 0 : quiz.rank);
										quizData.put("type", quiz.type);
										quizData.put("intro", quiz.intro == null ? "" : quiz.intro);

										// Only TEST quizzes store a response type; an unknown or
										// missing name makes parseResponseType return null, and
										// then the column is left out.
										if ("TEST".equals(quiz.type)) {
											QuizContent.Quiz.ResponseType responseType = parseResponseType(quiz.response_type);
											if (responseType != null) {
												quizData.put("response_type", responseType.id);
											}
										}

										quizData.put("rating", quiz.rating);

										newQuizzes.add(quizData);

										// Results
										for (Result quizResult : quiz.results) {
											// Result rows have no _id, so the results of each
											// updated quiz are deleted in bulk below and then
											// inserted anew.
											ContentValues resultData = new ContentValues(5);
											resultData.put("quizId", quiz.id);
											resultData.put("result", quizResult.result);
											resultData.put("min_point", quizResult.minPoint);
											resultData.put("most_answered_points", quizResult.mostAnsweredPoints);
											resultData.put("min_percent", quizResult.minPercent);
											newQuizResults.add(resultData);
										}

										// Parse questions
										int order_by = 0;
										// order_by restarts at 0 for each quiz and follows the
										// server's list order, so the third question gets 2.
										for (Question question : quiz.questions) {
											questionIds.add(question.questionId);

											ContentValues questionData = new ContentValues(6);
											questionData.put("__sql_insert_or_replace", true);
											questionData.put("_id", question.questionId);
											questionData.put("quizId", quiz.id);
											questionData.put("question", question.question);
											questionData.put("answer_comment", question.answerComment);
											questionData.put("order_by", order_by++);
											newQuizQuestions.add(questionData);

											// Parse answers
											for (Answer answerItem : question.answers) {
												// Collected across all updated quizzes; the answer
												// cleanup below keeps only ids seen here.
												answerIds.add(answerItem.answerId);

												ContentValues answerData = new ContentValues(7);
												answerData.put("__sql_insert_or_replace", true);
												answerData.put("_id", answerItem.answerId);
												answerData.put("quiz_question_id", question.questionId);
												answerData.put("answer", answerItem.answer);
												answerData.put("point", answerItem.point);

												// true is stored as 1 and false as 0; when the flag
												// is absent the column is not written at all.
												if (answerItem.correctAnswer != null) {
													answerData.put("correct_answer", answerItem.correctAnswer ? 1 : 0);
												}

												answerData.put("advice", answerItem.advice);
												newQuizQuestionAnswers.add(answerData);
											}
										}
									}
								}
							}
						}

						// Delete left overs
						Integer[] quizIdsArray = quizIds.toArray(new Integer[quizIds.size()]);
						// Removes this partner's quizzes of the requested type that the listing no
						// longer contains, whether or not they changed.
						new QueryBuilder(TableQuizzes._CONTENT_URI).wherePartnerId(getUserAccount().partnerId).whereColumnEquals("type", quizType).whereColumnValueNotInSet("_id", quizIdsArray).delete(getProvider());

						// Delete old results
						Integer[] updatedQuizIdsArray = updatedQuizIds.toArray(new Integer[updatedQuizIds.size()]);							
						// Only changed quizzes lose their results; unchanged quizzes keep theirs
						// because no new rows are built for them.
						new QueryBuilder(TableQuizResults._CONTENT_URI).ignoreNoIds().whereColumnValueInSet("quizId", updatedQuizIdsArray).delete(getProvider());

						// Delete old questions
						Integer[] questionIdsArray = questionIds.toArray(new Integer[questionIds.size()]);
						// Questions of changed quizzes whose ids disappeared are removed;
						// questions that remain are overwritten by the insert-or-replace rows.
						new QueryBuilder(TableQuizQuestions._CONTENT_URI).ignoreNoIds().whereColumnValueInSet("quizId", updatedQuizIdsArray).whereColumnValueNotInSet("_id", questionIdsArray).delete(getProvider());
						// Answers are matched through the surviving question ids and removed when
						// their own id is no longer listed.
						new QueryBuilder(TableQuizQuestionAnswers._CONTENT_URI).ignoreNoIds().whereColumnValueInSet("quiz_question_id", questionIdsArray).whereColumnValueNotInSet("_id", answerIds.toArray(new Integer[answerIds.size()])).delete(getProvider());

						// Insert quizzes to database
						getProvider().getContentResolver().bulkInsert(TableQuizzes._CONTENT_URI, newQuizzes.toArray(new ContentValues[newQuizzes.size()]));
						
						// Insert quiz results to database
						getProvider().getContentResolver().bulkInsert(TableQuizResults._CONTENT_URI, newQuizResults.toArray(new ContentValues[newQuizResults.size()]));
						
						// Insert questions/answers to database
						getProvider().getContentResolver().bulkInsert(TableQuizQuestions._CONTENT_URI, newQuizQuestions.toArray(new ContentValues[newQuizQuestions.size()]));
						// Inserts follow every delete; if this order were reversed, the fresh
						// result rows would be wiped by the quizId delete.
						getProvider().getContentResolver().bulkInsert(TableQuizQuestionAnswers._CONTENT_URI, newQuizQuestionAnswers.toArray(new ContentValues[newQuizQuestionAnswers.size()]));

						// Update timestamp
						getHelper().setStaticContentLastUpdated((String)userData, timestamp_modified_last);
					} else {
						// Same outcome as a null groups list: one parse exception, and nothing
						// else changes.
						syncResult.stats.numParseExceptions += 1;
					}
				}
			} else if (CONTENT_ID_SUNDHEDSTEST.equals(userData)) {
				// Parse
				GetQuizResult result = getHelper().getGsonObject(response, GetQuizResult.class);
				// Parse errors in this branch are not caught and leave the callback; a null result
				// returns without saving any timestamp.
				if (result == null) {
					return;
				}

				long timestamp_modified = result.timestamp_modified;
				List<ContentValues> newQuizResults = new ArrayList<ContentValues>();
				Set<Integer> questionIds = new HashSet<Integer>();
				List<ContentValues> newQuizQuestions = new ArrayList<ContentValues>();
				Set<Integer> answerIds = new HashSet<Integer>();
				List<ContentValues> newQuizQuestionAnswers = new ArrayList<ContentValues>();

				// Quiz
				ContentValues quizData = new ContentValues(8);
				// Unlike the listing rows, this row carries no insert-or-replace flag and is
				// stored by the update-then-insert step below.
				quizData.put("_id", result.id);
				quizData.put("partner_id", getUserAccount().partnerId);
				quizData.put("title", result.title);
				quizData.put("image_url", result.image_url);
				quizData.put("timestamp_modified", timestamp_modified);
				quizData.put("type", result.type);
				quizData.put("intro", result.intro);
				quizData.put("rating", result.rating);
				quizData.put("rank_priority", result.rank == null ? 0 : result.rank);

				// The row is matched by partner and the fixed SUNDHEDSSCORE type, not by _id, and
				// the update also writes the server's _id into that row.
				if (new QueryBuilder(TableQuizzes._CONTENT_URI).wherePartnerId(getUserAccount().partnerId).whereColumnEquals("type", "SUNDHEDSSCORE").update(getProvider(), quizData) == 0) {
					// Insert quizzes to database
					getProvider().getContentResolver().insert(TableQuizzes._CONTENT_URI, quizData);
				}

				// Add results
				for (Result quizResult : result.results) {
					// This test stores only the result text and min_percent for each result.
					ContentValues resultData = new ContentValues(3);
					resultData.put("quizId", result.id);
					resultData.put("result", quizResult.result);
					resultData.put("min_percent", quizResult.minPercent);
					newQuizResults.add(resultData);
				}

				// Parse questions
				int order_by = 0;
				// Questions and answers are handled as in the listing branch, except that here the
				// points field is read instead of point.
				for (Question question : result.questions) {
					questionIds.add(question.questionId);

					ContentValues questionData = new ContentValues(6);
					questionData.put("__sql_insert_or_replace", true);
					questionData.put("_id", question.questionId);
					questionData.put("quizId", result.id);
					questionData.put("question", question.question);
					questionData.put("answer_comment", question.answerComment);
					questionData.put("order_by", order_by++);
					newQuizQuestions.add(questionData);

					// Parse answers
					for (Answer answerItem : question.answers) {
						answerIds.add(answerItem.answerId);

						ContentValues answerData = new ContentValues(6);
						answerData.put("__sql_insert_or_replace", true);
						answerData.put("_id", answerItem.answerId);
						answerData.put("quiz_question_id", question.questionId);
						answerData.put("answer", answerItem.answer);
						answerData.put("point", answerItem.points);
						answerData.put("advice", answerItem.advice);
						newQuizQuestionAnswers.add(answerData);
					}
				}

				// Parse user answers
				if (result.user_answers != null) {
					// The finish time of the user's last attempt serves as a key for recognising a
					// result that is already stored.
					long userTimestamp = result.user_timestamp;
					// Counts stored results for this user and quiz type with exactly this finish
					// time; a nonzero count means this attempt is already stored and is skipped.
					int quizGotten = new QueryBuilder(TableQuizUserResults._CONTENT_URI).whereUserId(getUserAccount().id)
							.whereColumnEquals("quiz_type", result.type)
							.whereColumnEquals("timestamp_finished", userTimestamp)
							.queryCount(getProvider());

					// If the quiz with this timestamp has not been gotten yet
					if (quizGotten == 0) {
						// Stored JSON has the form last_score, last_score_percent and an answers
						// array of questionId/answerId pairs.
						JSONObject obj = new JSONObject();

						try {
							obj.put("last_score", result.last_score);
							obj.put("last_score_percent", result.last_score_percent);

							JSONArray answersArr = new JSONArray();
							// The two lists are paired by index, so answerIds must be at least as
							// long as questionIds; for example, [5, 6] and [11, 14] give the pairs
							// 5→11 and 6→14.
							for (int i = 0; i < result.user_answers.questionIds.size(); i++) {
								JSONObject userAnswer = new JSONObject();
								userAnswer.put("questionId", result.user_answers.questionIds.get(i));
								userAnswer.put("answerId", result.user_answers.answerIds.get(i));
								answersArr.put(userAnswer);
							}
							obj.put("answers", answersArr);

							ContentValues userAnswerData = new ContentValues();
							userAnswerData.put("user_id", getUserAccount().id);
							userAnswerData.put("quiz_id", result.id);
							userAnswerData.put("quiz_type", result.type);
							userAnswerData.put("answers", obj.toString());
							userAnswerData.put("timestamp_finished", userTimestamp);
							// remote_state 0 marks a row that came from the server.
							userAnswerData.put("remote_state", 0);

							// The update is keyed on user and quiz type, not on the finish time,
							// so each user keeps one row per type and a newer attempt overwrites
							// it.
							if (new QueryBuilder(TableQuizUserResults._CONTENT_URI).whereColumnEquals("quiz_type", result.type).whereUserId(getUserAccount().id).update(getProvider(), userAnswerData) == 0) {
								// Insert user result to database
								getProvider().getContentResolver().insert(TableQuizUserResults._CONTENT_URI, userAnswerData);
							}
						} catch (JSONException e) {
							// A JSON failure skips only the user result; the quiz content below is
							// still written.
							WelteNexApplication.LogError(e);
						}
					}
				}

				// Delete left overs
				new QueryBuilder(TableQuizResults._CONTENT_URI).ignoreNoIds().whereColumnEquals("quizId", result.id).delete(getProvider());
				// Results of this quiz were removed just above because they have no ids; questions
				// of this quiz that were not returned are removed here.
				Integer[] questionIdsArray = questionIds.toArray(new Integer[questionIds.size()]);
				new QueryBuilder(TableQuizQuestions._CONTENT_URI).ignoreNoIds().whereColumnEquals("quizId", result.id).whereColumnValueNotInSet("_id", questionIdsArray).delete(getProvider());
				// Answers of the returned questions whose ids are no longer listed are removed
				// before the new rows go in.
				new QueryBuilder(TableQuizQuestionAnswers._CONTENT_URI).ignoreNoIds().whereColumnValueInSet("quiz_question_id", questionIdsArray).whereColumnValueNotInSet("_id", answerIds.toArray(new Integer[answerIds.size()])).delete(getProvider());

				// Insert quiz results to database
				getProvider().getContentResolver().bulkInsert(TableQuizResults._CONTENT_URI, newQuizResults.toArray(new ContentValues[newQuizResults.size()]));

				// Insert quiz questions to database
				getProvider().getContentResolver().bulkInsert(TableQuizQuestions._CONTENT_URI, newQuizQuestions.toArray(new ContentValues[newQuizQuestions.size()]));

				// Insert quiz question answers to database
				getProvider().getContentResolver().bulkInsert(TableQuizQuestionAnswers._CONTENT_URI, newQuizQuestionAnswers.toArray(new ContentValues[newQuizQuestionAnswers.size()]));

				// Save last update timestamp
				getHelper().setStaticContentLastUpdatedNow(CONTENT_ID_SUNDHEDSTEST);
				// Both timestamps are set to now, since this response holds shared quiz content
				// and the user's own result.
				getHelper().setUserContentLastUpdatedNow(CONTENT_ID_SUNDHEDSTEST);
			} else if (CONTENT_ID_NOVO.equals(userData)) {
				// The whole branch is guarded, so any exception is logged and skips the timestamp
				// saves, which makes the next sync ask again.
				try {
					// Parse
					GetQuizResult result = getHelper().getGsonObject(response, GetQuizResult.class);
					if (result == null) {
						return;
					}

					long timestamp_modified = result.timestamp_modified;
					List<ContentValues> newQuizResults = new ArrayList<ContentValues>();
					Set<Integer> questionIds = new HashSet<Integer>();
					List<ContentValues> newQuizQuestions = new ArrayList<ContentValues>();
					Set<Integer> answerIds = new HashSet<Integer>();
					List<ContentValues> newQuizQuestionAnswers = new ArrayList<ContentValues>();

					// Quiz
					ContentValues quizData = new ContentValues(8);
					quizData.put("_id", result.id);
					quizData.put("partner_id", getUserAccount().partnerId);
					quizData.put("title", result.title);
					quizData.put("image_url", result.image_url);
					quizData.put("timestamp_modified", timestamp_modified);
					// Unlike the health-score branch, missing type and intro fall back to empty
					// strings.
					quizData.put("type", result.type == null ? "" : result.type);
					quizData.put("intro", result.intro == null ? "" : result.intro);
					quizData.put("rating", result.rating);
					quizData.put("rank_priority", result.rank == null ? 0 : result.rank);

					// An attached article adds its text and title to the quiz row.
					if (result.article != null) {
						quizData.put("article_text", result.article.text);
						quizData.put("article_title", result.article.title);
					}

					// Matched by partner and the fixed NOVODIABETES type rather than by _id, as in
					// the health-score branch.
					if (new QueryBuilder(TableQuizzes._CONTENT_URI).wherePartnerId(getUserAccount().partnerId).whereColumnEquals("type", "NOVODIABETES").update(getProvider(), quizData) == 0) {
						// Insert quizzes to database
						getProvider().getContentResolver().insert(TableQuizzes._CONTENT_URI, quizData);
					}

					// Results, questions and answers may each be absent here; the loops are
					// skipped and the cleanup below still runs with empty sets.
					if (result.results != null) {
						// Add results
						for (Result quizResult : result.results) {
							ContentValues resultData = new ContentValues(5);
							resultData.put("quizId", result.id);
							resultData.put("result", quizResult.result);
							resultData.put("min_point", quizResult.minPoint);
							resultData.put("most_answered_points", quizResult.mostAnsweredPoints);
							resultData.put("min_percent", quizResult.minPercent);
							newQuizResults.add(resultData);
						}
					}

					if (result.questions != null) {
						// Parse questions
						int order_by = 0;
						for (Question question : result.questions) {
							questionIds.add(question.questionId);

							ContentValues questionData = new ContentValues(6);
							questionData.put("__sql_insert_or_replace", true);
							questionData.put("_id", question.questionId);
							questionData.put("quizId", result.id);
							questionData.put("question", question.question);
							questionData.put("answer_comment", question.answerComment);
							questionData.put("order_by", order_by++);
							// Each question may carry its own image URL.
							questionData.put("image_connected_to_question", question.question_image_url);

							newQuizQuestions.add(questionData);

							// Parse answers
							if (question.answers != null) {
								for (Answer answerItem : question.answers) {
									answerIds.add(answerItem.answerId);

									// Answers in this test store no advice or correctness flag.
									ContentValues answerData = new ContentValues(5);
									answerData.put("__sql_insert_or_replace", true);
									answerData.put("_id", answerItem.answerId);
									answerData.put("quiz_question_id", question.questionId);
									answerData.put("answer", answerItem.answer);
									answerData.put("point", answerItem.points);
									newQuizQuestionAnswers.add(answerData);
								}
							}
						}
					}

					// Parse user answers
					if (result.user_answers != null) {
						long userTimestamp = result.user_timestamp;
						// Same duplicate check and JSON building as the health-score branch, keyed
						// on user, type and finish time.
						int quizGotten = new QueryBuilder(TableQuizUserResults._CONTENT_URI).whereUserId(getUserAccount().id)
								.whereColumnEquals("quiz_type", result.type)
								.whereColumnEquals("timestamp_finished", userTimestamp)
								.queryCount(getProvider());

						// If the quiz with this timestamp has not been gotten yet
						if (quizGotten == 0) {
							JSONObject obj = new JSONObject();

							try {
								obj.put("last_score", result.last_score);
								obj.put("last_score_percent", result.last_score_percent);

								JSONArray answersArr = new JSONArray();
								for (int i = 0; i < result.user_answers.questionIds.size(); i++) {
									JSONObject userAnswer = new JSONObject();
									userAnswer.put("questionId", result.user_answers.questionIds.get(i));
									userAnswer.put("answerId", result.user_answers.answerIds.get(i));
									answersArr.put(userAnswer);
								}
								obj.put("answers", answersArr);

								ContentValues userAnswerData = new ContentValues();
								userAnswerData.put("user_id", getUserAccount().id);
								userAnswerData.put("quiz_id", result.id);
								userAnswerData.put("quiz_type", result.type);
								userAnswerData.put("answers", obj.toString());
								userAnswerData.put("timestamp_finished", userTimestamp);
								userAnswerData.put("remote_state", 0);

								// One row per user and quiz type, replaced by newer attempts.
								if (new QueryBuilder(TableQuizUserResults._CONTENT_URI).whereColumnEquals("quiz_type", result.type).whereUserId(getUserAccount().id).update(getProvider(), userAnswerData) == 0) {
									// Insert user result to database
									getProvider().getContentResolver().insert(TableQuizUserResults._CONTENT_URI, userAnswerData);
								}
							} catch (JSONException e) {
								WelteNexApplication.LogError(e);
							}
						}
					}

					// Delete left overs
					new QueryBuilder(TableQuizResults._CONTENT_URI).ignoreNoIds().whereColumnEquals("quizId", result.id).delete(getProvider());
					Integer[] questionIdsArray = questionIds.toArray(new Integer[questionIds.size()]);
					new QueryBuilder(TableQuizQuestions._CONTENT_URI).ignoreNoIds().whereColumnEquals("quizId", result.id).whereColumnValueNotInSet("_id", questionIdsArray).delete(getProvider());
					new QueryBuilder(TableQuizQuestionAnswers._CONTENT_URI).ignoreNoIds().whereColumnValueInSet("quiz_question_id", questionIdsArray).whereColumnValueNotInSet("_id", answerIds.toArray(new Integer[answerIds.size()])).delete(getProvider());

					// Insert quiz results to database
					getProvider().getContentResolver().bulkInsert(TableQuizResults._CONTENT_URI, newQuizResults.toArray(new ContentValues[newQuizResults.size()]));

					// Insert quiz questions to database
					getProvider().getContentResolver().bulkInsert(TableQuizQuestions._CONTENT_URI, newQuizQuestions.toArray(new ContentValues[newQuizQuestions.size()]));

					// Insert quiz question answers to database
					getProvider().getContentResolver().bulkInsert(TableQuizQuestionAnswers._CONTENT_URI, newQuizQuestionAnswers.toArray(new ContentValues[newQuizQuestionAnswers.size()]));

					// Save last update timestamp
					getHelper().setStaticContentLastUpdatedNow(CONTENT_ID_NOVO);
					// Reached only when every step above succeeded.
					getHelper().setUserContentLastUpdatedNow(CONTENT_ID_NOVO);
				} catch (Exception ex) {
					Log.e("", "", ex);
				}
			} else if (CONTENT_ID_BODYAGE.equals(userData)) {
				// Parse
				GetQuizResult result = getHelper().getGsonObject(response, GetQuizResult.class);
				// Body-age data is used only when both questions and results are present;
				// otherwise nothing is written and no timestamp is saved.
				if (result == null || result.questions == null || result.results == null) {
					return;
				}
				
				// Top-level questions and answers are kept apart from the triggered ones, which
				// the answers unlock; all of them go to the same two tables.
				ArrayList<ContentValues> questions = new ArrayList<ContentValues>();
				ArrayList<ContentValues> answers = new ArrayList<ContentValues>();
				ArrayList<ContentValues> questionTrigger = new ArrayList<ContentValues>();
				ArrayList<ContentValues> answerTrigger = new ArrayList<ContentValues>();
				ArrayList<ContentValues> results = new ArrayList<ContentValues>();
				
				// Update test
				ContentValues test = new ContentValues(9);
				// The quiz row is written directly with insert-or-replace by _id, with no
				// update-first step.
				test.put("__sql_insert_or_replace", true);
				test.put("_id", result.id);
				// If reading the partner id throws, the failure is reported and logged, and the
				// row is written without a partner_id.
				try {
					test.put("partner_id", getUserAccount().partnerId);
				} catch (Exception ex) {
					Mint.logException(ex);
					Log.e("", "", ex);
				}
				test.put("title", result.title);
				// This quiz always stores an empty image URL.
				test.put("image_url", "");
				test.put("timestamp_modified", result.timestamp_modified);
				test.put("rating", result.rating);
				test.put("type", result.type);
				test.put("intro", result.intro);
				test.put("rank_priority", result.rank == null ? 0 : result.rank);
				getProvider().getContentResolver().insert(TableQuizzes._CONTENT_URI, test);
				
				
				int i=0;
				
				// Questions and answers
				for (Question questionItem : result.questions) {
					ContentValues question = new ContentValues(7);
					question.put("__sql_insert_or_replace", true);
					question.put("_id", questionItem.questionId);
					question.put("quizId", result.id);
					question.put("question", questionItem.question);
					question.put("minimum_age_required", questionItem.minimum_age_required);
					// Gender text is mapped to 1, 2 or 0 by getGenderInt.
					question.put("gender", getGenderInt(questionItem.gender));
					// i numbers only the top-level questions, so triggered questions do not shift
					// their order.
					question.put("order_by", i);
					questions.add(question);
					++i;
					
					for (Answer answerItem : questionItem.answers) {
						ContentValues answer = new ContentValues(8);
						answer.put("__sql_insert_or_replace", true);
						answer.put("_id", answerItem.answerId);
						answer.put("quiz_question_id", questionItem.questionId);
						answer.put("answer", answerItem.answer);
						answer.put("point", answerItem.points);
						answer.put("minimum_age_required", answerItem.minimum_age_required);
						answer.put("gender", getGenderInt(answerItem.gender));
						answers.add(answer);
						
						// Question trigger
						if (answerItem.questions != null) {
							for (Question trig : answerItem.questions) {
								ContentValues qt = new ContentValues(8);
								qt.put("__sql_insert_or_replace", true);
								qt.put("_id", trig.questionId);
								qt.put("quizId", result.id);
								qt.put("question", trig.question);
								qt.put("answer_trigger_id", answerItem.answerId);
								qt.put("minimum_age_required", trig.minimum_age_required);
								qt.put("gender", getGenderInt(trig.gender));
								qt.put("order_by", 0);
								questionTrigger.add(qt);
								
								// Answers trigger
								for (Answer qa : trig.answers) {
									ContentValues ta = new ContentValues(8);
									ta.put("__sql_insert_or_replace", true);
									ta.put("_id", qa.answerId);
									ta.put("quiz_question_id", trig.questionId);
									ta.put("answer", qa.answer);
									ta.put("point", qa.points);
									ta.put("minimum_age_required", qa.minimum_age_required);
									ta.put("gender", getGenderInt(qa.gender));
									answerTrigger.add(ta);
								}
							}
						}
					}
				}
				
				// Results
				for (Result quizResult : result.results) {
					// These result rows carry the insert-or-replace flag, and this branch deletes
					// nothing, so rows from earlier runs whose ids are gone stay in place.
					ContentValues res = new ContentValues(4);
					res.put("__sql_insert_or_replace", true);
					res.put("quizId", result.id);
					res.put("result", quizResult.result);
					res.put("min_point", quizResult.minPoint);
					results.add(res);
				}
				
				// A failed bulk insert is logged and the branch continues, so the timestamps below
				// are still saved.
				try {
					getProvider().getContentResolver().bulkInsert(TableQuizQuestions._CONTENT_URI, questions.toArray(new ContentValues[questions.size()]));
					getProvider().getContentResolver().bulkInsert(TableQuizQuestionAnswers._CONTENT_URI, answers.toArray(new ContentValues[answers.size()]));
					getProvider().getContentResolver().bulkInsert(TableQuizQuestions._CONTENT_URI, questionTrigger.toArray(new ContentValues[questionTrigger.size()]));
					getProvider().getContentResolver().bulkInsert(TableQuizQuestionAnswers._CONTENT_URI, answerTrigger.toArray(new ContentValues[answerTrigger.size()]));
					getProvider().getContentResolver().bulkInsert(TableQuizResults._CONTENT_URI, results.toArray(new ContentValues[results.size()]));
				} catch (Exception ex) {
					Log.e("", "", ex);
				}
				
				// Update age
				if (result.last_score_timestamp >= 0) {
					// last_score_timestamp defaults to -1, so a user row is written only when the
					// response sets a finish time of zero or more.
					ContentValues userAnswerData = new ContentValues();
					userAnswerData.put("user_id", getUserAccount().id);
					userAnswerData.put("quiz_id", result.id);
					userAnswerData.put("quiz_type", "BODYAGE");
					// Body age keeps an empty answers object and puts the score in its own column.
					userAnswerData.put("answers", "{}");
					userAnswerData.put("score", result.last_score);
					userAnswerData.put("timestamp_finished", result.last_score_timestamp);
					userAnswerData.put("remote_state", 0);

					// One BODYAGE row per user, overwritten on each sync that carries a score.
					if (new QueryBuilder(TableQuizUserResults._CONTENT_URI)
							.whereUserId(getUserAccount().id)
							.whereColumnEquals("quiz_type", "BODYAGE")
							.update(getProvider(), userAnswerData) == 0) {
						// Insert user result to database
						getProvider().getContentResolver().insert(TableQuizUserResults._CONTENT_URI, userAnswerData);
					}
				}

				// Save last update timestamp
				getHelper().setStaticContentLastUpdatedNow(CONTENT_ID_BODYAGE);
				// Both timestamps are saved even if the inserts above failed.
				getHelper().setUserContentLastUpdatedNow(CONTENT_ID_BODYAGE);
			}
		}
	};
	
	/**
	 * Returns the enum constant whose name matches exactly; a null name or an unknown one such as
	 * "foo" gives null instead of an exception.
	 */
	private static QuizContent.Quiz.ResponseType parseResponseType(String name) {
		if (name == null) {
			return null;
		}
		try {
			return QuizContent.Quiz.ResponseType.valueOf(name);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * Case-sensitive: "male" gives 1 and "female" gives 2, while null, "Male" or anything else
	 * gives 0.
	 */
	private int getGenderInt(String gender) {
		if ("male".equals(gender)) {
			return 1;
		} else if ("female".equals(gender)) {
			return 2;
		}
		return 0;
	}

	/**
	 * Each check decides on its own whether to queue a request, so one sync can queue anywhere
	 * from zero to five of them.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Checks every 7 days
		if (getHelper().staticContentIsOlderThan(CONTENT_ID_QUIZZES, SECONDS_BEFORE_STALE)) {
			// The two listings depend only on static staleness, since they carry no user data.
			bulkRequest.addRequest(this, "listQuizzes2", new Object[] { "type", "QUIZ", "full", true }, pullBulkCallback, CONTENT_ID_QUIZZES);
		}
		
		if (getHelper().staticContentIsOlderThan(CONTENT_ID_TESTS, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "listQuizzes2", new Object[] { "type", "TEST", "full", true }, pullBulkCallback, CONTENT_ID_TESTS);
		}
		
		// Checks every 7 days if there is a big test available
		if (getHelper().userContentIsOlderThan(CONTENT_ID_SUNDHEDSTEST, SECONDS_BEFORE_STALE) || getHelper().staticContentIsOlderThan(CONTENT_ID_SUNDHEDSTEST, SECONDS_BEFORE_STALE)) {
			// Queued when either the user timestamp or the static timestamp is older than seven
			// days; the callback refreshes both together.
			bulkRequest.addRequest(this, "getQuiz", new Object[] { "type", "SUNDHEDSSCORE" }, pullBulkCallback, CONTENT_ID_SUNDHEDSTEST);
		}
		
		// Checks every 7 days if there is a big test available
		if (getHelper().userContentIsOlderThan(CONTENT_ID_NOVO, SECONDS_BEFORE_STALE) || getHelper().staticContentIsOlderThan(CONTENT_ID_NOVO, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "getQuiz", new Object[] { "type", "NOVODIABETES" }, pullBulkCallback, CONTENT_ID_NOVO);
		}
		
		// Checks every 7 days if there is a body age test available
		if (getHelper().userContentIsOlderThan(CONTENT_ID_BODYAGE, SECONDS_BEFORE_STALE) || getHelper().staticContentIsOlderThan(CONTENT_ID_BODYAGE, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "getQuiz", new Object[] { "type", "BODYAGE" }, pullBulkCallback, CONTENT_ID_BODYAGE);
		}
	}

	/* JSON */
	private static class UserAnswers {
		/**
		 * Parallel lists: entry i of questionIds goes with entry i of answerIds.
		 */
		public List<Integer> questionIds;
		public List<Integer> answerIds;
	}

	private static class Category {
		/**
		 * Nullable, so a missing rank can be told apart and stored as 0.
		 */
		public Integer rank;
		public int id;
		public String name;
		public String type;
		public String subtype;
		public String image_url;
		public List<GetQuizResult> quizzes;
	}

	/**
	 * The Integer fields stay null when the response omits them, and ContentValues then stores a
	 * null column.
	 */
	private static class Result {
		public String result;
		public Integer minPoint = null;
		public Integer mostAnsweredPoints = null;
		public Integer minPercent = null;
		public Article article;
	}
	
	private static class Article {
		public String text;
		public String title;
	}

	private static class Answer {
		public int answerId;
		public String answer;
		/**
		 * The listing branch reads point, while the single-quiz branches read points.
		 */
		public Integer point = null;
		public Integer points = null;
		public Boolean correctAnswer = null;
		public String advice = null;

		// BodyAge
		public int minimum_age_required;
		public String gender;
		/**
		 * Follow-up questions that this answer triggers in the body-age test.
		 */
		public List<Question> questions;
	}

	private static class Question {
		public int questionId;
		public String question;
		public String answerComment;
		public List<Answer> answers;
		public String question_image_url;
		
		// BodyAge
		public int minimum_age_required;
		public String gender;
	}

	/**
	 * The initial values apply whenever the parsed response leaves a field unset.
	 */
	private static class GetQuizResult extends ContentHelper.WebserviceResult {
		public int id;
		Integer rank;
		public String title = "";
		public String image_url = "";
		public String image_url_large;
		public long timestamp_modified;
		public String type = "";
		public String intro = "";
		public String response_type;
		public List<Question> questions;
		public List<Result> results;
		public UserAnswers user_answers;
		/**
		 * -1 is the value kept when the response sends no score.
		 */
		public int last_score = -1;
		public double last_score_percent;
		public long user_timestamp;
		public double rating;
		
		// BodyAge
		public long last_score_timestamp = -1;

		// Novo diabetes test
		public Article article;
	}

	/**
	 * Top-level listing response: categories, each holding its quizzes.
	 */
	private static class ListQuizzes2Result extends ContentHelper.WebserviceResult {
		public List<Category> groups;
	}
}
