/*
 * Wraps the web service calls and local lookups behind the current user's profile screens. A
 * picture upload takes two steps: a "profileUpload" request sends the image size, the bitmap is
 * JPEG-compressed on the background thread, and the bytes are posted to the upload_url the server
 * returns. Name, password, goal and motivation changes all build a "loginProfileUpdate" request
 * and share one callback factory. On success that callback replaces the stored login profile and,
 * when the username changed, removes the old system account. Goal and motivation choices are read
 * asynchronously from local tables filtered by the app's partner id.
 */
package com.weltenex.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.auth.ProfileManager;
import com.weltenex.database.tables.TableProfileGoalPossibilities;
import com.weltenex.database.tables.TableProfileMotivationAnswers;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.HttpTools;
import com.selrolor.tools.StringTools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Content provider for profile data: goal, motivation and profile picture */
public class ProfileContent {
	private final WelteNexApplication app;

	public ProfileContent(WelteNexApplication app) {
		this.app = app;
	}

	public interface UploadProfilePictureCallback {
		void profilePictureUploaded();

		void profilePictureUploadError();
	}

	/** Upload a profile picture */
	public void uploadProfilePicture(Context context, final Bitmap image,
			final UploadProfilePictureCallback callback) {
		app.webservice.call(context, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int id, Object tag) {
				// The request describes the whole bitmap, with origin 0,0 and its full width and
				// height. The pixel data is not part of this request; it is posted separately once
				// the server answers.
				return JSONTask.StandardRequest("profileUpload", "x", 0, "y",
						0, "width", image.getWidth(), "height",
						image.getHeight());
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject resultObject,
					int id, Object tag) {
				// Compression runs here, on the background thread, at JPEG quality 90. The
				// resulting byte array reaches parseResult as its Object argument.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.JPEG, 90, os);
				return os.toByteArray();
			}

			@Override
			public void parseResult(JSONObject resultObject, Object o, int id,
					Object tag) {
				byte[] compressedImage = (byte[]) o;
				// The target URL exists only in the first response, so the post has to be chained
				// from here. From this point the outcome of the post, not the web service result,
				// decides which callback fires.
				String uploadUrl = resultObject.optString("upload_url");
				HttpTools.post(uploadUrl, compressedImage, "image/jpeg",
						new HttpTools.HttpPostCallback() {
							@Override
							public void postSuccess() {
								if (callback != null) {
									callback.profilePictureUploaded();
								}
							}

							@Override
							public void postError() {
								if (callback != null) {
									callback.profilePictureUploadError();
								}
							}
						});
			}

			@Override
			public void onError(WebserviceCallError error, int id, Object tag) {
				// A failure of the first request reports the same upload error as a failed post,
				// so callers cannot tell the two steps apart.
				if (callback != null) {
					callback.profilePictureUploadError();
				}
			}
		});
	}

	public interface DeleteProfilePictureCallback {
		void profilePictureDeleted();

		void profilePictureDeleteError();
	}

	/** Deletes the currently set profile picture */
	public void deleteProfilePicture(Context context,
			final DeleteProfilePictureCallback callback) {
		app.webservice.call(context, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int id, Object tag) {
				// Deleting reuses the "profileUpload" action with an operation flag. The response
				// carries nothing the client needs, so the background parse returns null.
				return JSONTask.StandardRequest("profileUpload", "operation",
						"delete");
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject resultObject,
					int id, Object tag) {
				return null;
			}

			@Override
			public void parseResult(JSONObject resultObject, Object o, int id,
					Object tag) {
				if (callback != null) {
					callback.profilePictureDeleted();
				}
			}

			@Override
			public void onError(WebserviceCallError error, int id, Object tag) {
				if (callback != null) {
					callback.profilePictureDeleteError();
				}
			}
		});
	}

	/** Construct a web as service callback to update the login profile */
	public WebserviceCallback createLoginProfileUpdateCallback(
			final JSONObject request, final UpdateProfileDataCallback callback,
			final String newHashedPassword) {
		// With Username credentials the new name is read from "new_username", otherwise from
		// "email". If the key is absent it falls back to the current username. For example, a
		// password-only request yields the current name, which makes createNewSyncAccount false.
		final String newUsername = request.optString(
				ProfileManager.getLoginCredentials() == ProfileManager.LoginCredentials.Username ? "new_username"
						: "email", app.profileManager.getCurrentUsername());
		// This flag is fixed when the callback is built, before the call is made, so it compares
		// against the username as it was at request time.
		final boolean createNewSyncAccount = !newUsername
				.equals(app.profileManager.getCurrentUsername());

		return new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int id, Object tag) {
				return request;
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject resultObject,
					int id, Object tag) {
				// The stored login profile is replaced only when the response has no "errors" key.
				// An error response leaves local state untouched and is reported in parseResult
				// instead.
				if (!resultObject.has("errors")) {
					final LoginProfile newLoginProfile;
					// A password change supplies its new hash. Every other update carries over the
					// current profile's hash so that the stored credentials stay matched.
					if (newHashedPassword != null) {
						newLoginProfile = new LoginProfile(resultObject,
								newHashedPassword);
					} else {
						newLoginProfile = new LoginProfile(
								resultObject,
								app.profileManager.getCurrentLoginProfile().hashedPassword);
					}
					// When the username changed, the system account registered under the old name
					// is removed, with no completion callback, before the new profile is stored.
					if (createNewSyncAccount) {
						AccountManager am = AccountManager.get(app);
						Account syncAccount = app.profileManager
								.getCurrentUserAccount().account;
						am.removeAccount(syncAccount, null, null);
					}
					app.profileManager
							.updateCurrentLoginProfile(newLoginProfile);
				}
				return null;
			}

			@Override
			public void parseResult(JSONObject resultObject, Object o, int id,
					Object tag) {
				if (callback != null) {
					if (resultObject.has("errors")) {
						// Every value of every error object becomes one message line. For example,
						// [{"email":"taken"},{"mobile":"bad","a":"b"}] gives three lines joined
						// with "\n". Within one object, the order follows its key iterator.
						List<String> errorList = new ArrayList<String>();
						JSONArray errors = resultObject.optJSONArray("errors");
						for (int i = 0; i < errors.length(); i++) {
							JSONObject error = errors.optJSONObject(i);
							@SuppressWarnings("unchecked")
							Iterator<String> it = error.keys();
							while (it.hasNext()) {
								String key = it.next();
								errorList.add(error.optString(key));
							}
						}

						// An "errors" entry that yields no messages is reported as InvalidResult
						// rather than as an empty remote error.
						if (errorList.size() > 0) {
							String errorString = StringTools.Join(
									errorList.toArray(new String[errorList
											.size()]), "\n");
							callback.profileDataUpdateError(WebserviceCallError
									.RemoteError(errorString));
						} else {
							callback.profileDataUpdateError(WebserviceCallError.InvalidResult);
						}
					} else {
						callback.profileDataUpdated();
					}
				}
			}

			@Override
			public void onError(WebserviceCallError error, int id, Object tag) {
				if (callback != null) {
					callback.profileDataUpdateError(error);
				}
			}
		};
	}

	/** Callback for updating profile data */
	public interface UpdateProfileDataCallback {
		void profileDataUpdated();

		void profileDataUpdateError(WebserviceCallError error);
	}

	/** Update profile data. Only the actually provided data will be updated. */
	public void updateProfileData(Context context, String username,
			String firstname, String lastname, long birthdate, String mobile,
			String email, Boolean smoker, UpdateProfileDataCallback callback) {
		// First name, last name, birthday and email always go through StandardRequest as given.
		// Mobile, username and smoker are added below only when they are non-null.
		JSONObject request = JSONTask.StandardRequest("loginProfileUpdate",
				"firstname", firstname, "lastname", lastname, "birthday",
				birthdate, "email", email);

		try {
			if (mobile != null) {
				request.put("mobile", mobile);
			}
			if (username != null) {
				request.put("new_username", username);
			}
			if (smoker != null) {
				request.put("smoking", smoker);
			}
		} catch (Exception e) {
			app.logError(e);
		}

		// Passing a null hash makes the shared callback keep the current profile's password hash.
		app.webservice.call(context,
				createLoginProfileUpdateCallback(request, callback, null));
	}

	/** Change password */
	public void changePassword(Context context, String newHashedPassword,
			UpdateProfileDataCallback callback) {
		JSONObject request = JSONTask.StandardRequest("loginProfileUpdate",
				"new_password", newHashedPassword);

		// The new hash is handed to the callback so that the rebuilt LoginProfile stores it
		// instead of the old one.
		app.webservice.call(context, createLoginProfileUpdateCallback(request,
				callback, newHashedPassword));
	}

	/** Change goal and motivation */
	public void changeGoalAndMotivation(Context context,
			GoalPossibility goal,
			MotivationAnswer motivation, Double desiredWeight,
			Integer desiredTimeperiod,
			UpdateProfileDataCallback callback) {
		// When neither goal nor motivation is given, success is reported at once without a network
		// call. On this path callback is called without a null check, so it must not be null.
		if (goal == null && motivation == null) {
			callback.profileDataUpdated();
			return;
		}

		JSONObject request = JSONTask.StandardRequest("loginProfileUpdate");
		try {
			if (goal != null) {
				request.put("goal", goal.id);
				if (goal.requires_weight_details) {
					// IllegalArgumentException is not caught by the JSONException handler below,
					// so it reaches the caller and no request is sent.
					if (desiredWeight == null || desiredTimeperiod == null) {
						throw new IllegalArgumentException(
								"Goal requires weight details and desired weight and/or timeframe is null!");
					}
					request.put("desired_weight", desiredWeight);
					request.put("timeframe", desiredTimeperiod);
				}
			}
			if (motivation != null) {
				request.put("motivation", motivation.id);
			}
		} catch (JSONException e) {
			app.logError(e);
		}

		app.webservice.call(context,
				createLoginProfileUpdateCallback(request, callback, null));
	}

	/**
	 * Holds one row of the goal table. toString returns the label so that the object can be
	 * displayed directly.
	 */
	public static class GoalPossibility {
		public final int id;
		public final boolean requires_weight_details;
		public final String label;
		
		public GoalPossibility(int id, boolean requires_weight_details, String label) {
			this.id = id;
			this.requires_weight_details = requires_weight_details;
			this.label = label;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}

	public interface GetGoalPossibilitiesCallback {
		void goalPossibilitiesRetrieved(GoalPossibility[] goals);
	}

	/** Returns all possible goals */
	public void getGoalPossibilities(Context context,
			final GetGoalPossibilitiesCallback callback) {
		// With a null callback, no query is run at all.
		if (callback != null) {
			new QueryBuilder(TableProfileGoalPossibilities._CONTENT_URI)
					.select(TableProfileGoalPossibilities._ALL_FIELDS)
					.wherePartnerId(app.getPartnerId())
					.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
						@Override
						public void queryCompleted(Cursor cursor) {
							// The array is sized from the cursor's row count and filled in cursor
							// order. A nonzero requires_weight_details column maps to true.
							GoalPossibility[] result = new GoalPossibility[cursor
									.getCount()];
							int index = 0;
							while (cursor.moveToNext()) {
								result[index++] = new GoalPossibility(
										cursor.getInt(cursor
												.getColumnIndex("_id")),
										cursor.getInt(cursor
												.getColumnIndex("requires_weight_details")) != 0,
										cursor.getString(cursor
												.getColumnIndex("label")));
							}
							callback.goalPossibilitiesRetrieved(result);
						}
					});
		}
	}

	/**
	 * Holds one row of the motivation table, and toString yields the answer text.
	 */
	public static class MotivationAnswer {
		public final int id;
		public final String answer;

		public MotivationAnswer(int id, String answer) {
			this.id = id;
			this.answer = answer;
		}

		@Override
		public String toString() {
			return answer;
		}
	}

	public interface GetMotivationAnswersCallback {
		void motivationAnswersRetrieved(MotivationAnswer[] answers);
	}

	/** Returns all possible motivations */
	public void getMotivationAnswers(Context context,
			final GetMotivationAnswersCallback callback) {
		if (callback != null) {
			new QueryBuilder(TableProfileMotivationAnswers._CONTENT_URI)
					.select(TableProfileMotivationAnswers._ALL_FIELDS)
					.wherePartnerId(app.getPartnerId())
					.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
						@Override
						public void queryCompleted(Cursor cursor) {
							// This uses the same sizing and fill as the goal lookup, with the
							// "_id" and "answer" columns mapped to each entry.
							MotivationAnswer[] result = new MotivationAnswer[cursor
									.getCount()];
							int index = 0;
							while (cursor.moveToNext()) {
								result[index++] = new MotivationAnswer(
										cursor.getInt(cursor
												.getColumnIndex("_id")),
										cursor.getString(cursor
												.getColumnIndex("answer")));
							}
							callback.motivationAnswersRetrieved(result);
						}
					});
		}
	}
}
