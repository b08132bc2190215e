/*
 * Fetches and caches the signup questions for a signup code, reads them back from that cache, and
 * asks the webservice whether a username can be taken. The ensure methods send a signupQuestions
 * request and parse the streamed reply on a background thread. A reply with no alert is stored
 * under an id derived from the signup code, and the outcome is then reported to a callback.
 * getSignupQuestions reads that same id, so it finds data only after an ensure for the same code
 * has succeeded. The progress-dialog variant wraps the plain ensure and dismisses its dialog
 * before passing either outcome on.
 */
package com.weltenex.content;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.weltenex.content.sync.appdata.ProfileDataSynchronizer.SignupQuestionsResult;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.WebserviceStreamCallback;
import com.weltenex.webservice.json.JSONTask;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/** Provides content for the signup pages */
public class SignupContent {
	/**
	 * Gives access to the webservice client and to the shared Gson instance, which both writes and
	 * reads the cached questions.
	 */
	private final WelteNexApplication app;

	public SignupContent(WelteNexApplication app) {
		this.app = app;
	}

	public static interface EnsureSignupQuestionsExistCallback {
		/** Signup questions exist and are cached */
		void signupQuestionsExist();
		
		/** Couldn't retrieve signup questions */
		void errorRetrievingSignupQuestions(WebserviceCallError error);
	}

	/** Ensure that the signup questions file has been retrieved and saved. */
	public void ensureSignupQuestionsExist(final Context context, String signupCode, final EnsureSignupQuestionsExistCallback callback) {
		// getSignupQuestions computes the same id, which is what ties the cached file to its
		// signup code.
		final String filename = ProfileDataSynchronizer.getSignupQuestionsObjectId(signupCode);

		app.webservice.callStream(context, new WebserviceStreamCallback() {
			@Override
			public JSONObject getRequestObject(int id, Object tag) {
				// A null chosen locale is sent as an empty language string instead of failing.
				JSONObject request = JSONTask.StandardRequest("signupQuestions",
						"locale", 
						WelteNexApplication.getChosenLocale() == null ? "" : WelteNexApplication.getChosenLocale().getLanguage(),
						"registration_requires_activation_code", false);
				// Only a non-empty code is added, so a request without a code omits the
				// signup_code field entirely.
				if (signupCode != null && !signupCode.equals("")) {
					try {
						request.put("signup_code", signupCode);
					}
					catch (JSONException e) {
						Log.e("", "", e);
					}
				}
				return request;
			}

			@Override
			public Object parseResultOnBackgroundThread(JsonReader reader,
					int id, Object tag) {
				// Parsing and writing the file happen here, off the main thread, so parseResult
				// only has to inspect the object already built.
				SignupQuestionsResult result = app.content.gson.fromJson(reader, SignupQuestionsResult.class);
				// A reply that carries an alert is not cached, so a refused fetch leaves any
				// questions stored earlier for this code untouched.
				if (result != null && result.alert == null) {
					GlobalFilesManager.putFileContents(context, filename, app.content.gson.toJson(result));
				}
				return result;
			}
			
			@Override
			public void parseResult(Object resultObject, int id, Object tag) {
				if (callback != null) {
					// A null result means the stream held no parsable object, and it is reported
					// as an invalid result rather than as success.
					if (resultObject == null) {
						callback.errorRetrievingSignupQuestions(WebserviceCallError.InvalidResult);
					}
					else {
						SignupQuestionsResult result = (SignupQuestionsResult)resultObject;
						// The server can answer normally and still refuse; its alert message is
						// passed on as a remote error.
						if (result.alert != null) {
							Log.e("", result.alert.message);
							callback.errorRetrievingSignupQuestions(WebserviceCallError.RemoteError(result.alert.message));
						}
						else {
							callback.signupQuestionsExist();
						}
					}
				}
			}

			@Override
			public void onError(WebserviceCallError error, int id, Object tag) {
				if (callback != null) {
					callback.errorRetrievingSignupQuestions(error);
				}
			}
		});
	}

	/** Use this method only after an ensure has been completed */
	public SignupQuestionsResult getSignupQuestions(Context context, String signupCode) {
		try {
			// A read or parse failure is logged and falls through to return null, so callers must
			// handle a null result.
			return app.content.gson.fromJson(GlobalFilesManager.getFileContents(context, ProfileDataSynchronizer.getSignupQuestionsObjectId(signupCode)), SignupQuestionsResult.class);
		} catch (JsonSyntaxException e) {
			app.logError(e);
		} catch (FileNotFoundException e) {
			app.logError(e);
		}
		
		return null;
	}
	
	/** Like the other method, ensureSignupQuestions, but displays a progress dialog while waiting.
	 * The callback is called after the dialog has been dismissed. */
	public void ensureSignupQuestionsExistWithProgressDialog(final Context context, String signupCode, final EnsureSignupQuestionsExistCallback callback) {
		// The dialog is shown before the request starts and is dismissed in both outcomes before
		// the caller's callback runs.
		final AlertDialog waitingForSignupQuestionsDialog = MFDialog.showInderminateProgressDialog(context, context.getString(R.string.vent_venligst), context.getString(R.string.henter_data));
		this.ensureSignupQuestionsExist(context, signupCode, new EnsureSignupQuestionsExistCallback() {
			@Override
			public void signupQuestionsExist() {
				// The isShowing check skips dismissing a dialog that is already closed.
				if (waitingForSignupQuestionsDialog.isShowing()) waitingForSignupQuestionsDialog.dismiss();
				if (callback != null) callback.signupQuestionsExist();
			}
			
			@Override
			public void errorRetrievingSignupQuestions(final WebserviceCallError error) {
				if (waitingForSignupQuestionsDialog.isShowing()) waitingForSignupQuestionsDialog.dismiss();
				if (callback != null) callback.errorRetrievingSignupQuestions(error);
			}
		});
	}

	public static interface CheckUsernameValidityCallback {
		void onUsernameValidityResult(String username, boolean valid, String message);
	}

	/**
	 * Check if a username exists and if it is available to be chosen.
	 * The callback will be called with the result.
	 */
	public void checkUsernameValidity(Context context, final String username, final String signupCode, final CheckUsernameValidityCallback callback) {
		// With no callback there is nobody to receive the answer, so no request is made.
		if (callback != null) {
			app.webservice.call(context, new WebserviceCallback() {
				@Override
				public JSONObject getRequestObject(int id, Object tag) {
					// TextUtils.isEmpty treats both null and "" as no code.
					return TextUtils.isEmpty(signupCode) ? JSONTask.StandardRequest("validate", "username", username) : JSONTask.StandardRequest("validate", "username", username, "signup_code", signupCode);
				}
	
				@Override
				public Object parseResultOnBackgroundThread(
						JSONObject resultObject, int id, Object tag) {
					// Nothing is prepared in the background; parseResult reads the raw JSON object
					// directly.
					return null;
				}
	
				@Override
				public void parseResult(JSONObject resultObject, Object o,
						int id, Object tag) {
					boolean valid;
					String message;
					// Any "errors" key marks the name invalid. Only the first error entry is
					// inspected, and its "brugernavn" text wins over "username". Failing both, the
					// whole entry is used as JSON text, and a generic message is used if the entry
					// is missing.
					if (resultObject != null && resultObject.has("errors")) {
						JSONObject error = resultObject.optJSONArray("errors").optJSONObject(0);
						valid = false;
						if (error != null && error.has("brugernavn")) {
							message = error.optString("brugernavn");
						} else if (error != null && error.has("username")) {
							message = error.optString("username");
						} else if (error != null) {
							message = error.toString();
						}
						else {
							message = app.getString(R.string.error_unknown);
						}
					}
					else {
						// A reply without errors, including a null reply, counts as a valid
						// username with no message.
						message = null;
						valid = true;
					}
						
					callback.onUsernameValidityResult(username, valid, message);
				}
	
				@Override
				public void onError(WebserviceCallError error, int id, Object tag) {
					// Transport failures are reported as invalid with the error's message, so
					// callers can tell them from a rejected name only by that message.
					callback.onUsernameValidityResult(username, false, error.getErrorMessage());
				}
			});
		}
	}

}
