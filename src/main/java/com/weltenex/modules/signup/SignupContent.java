/*
 * Sends a caller-built signup JSON request through the application's webservice and reduces the
 * reply to one of two callbacks. The request object is returned unchanged and no background
 * parsing is done. parseResult reports success only for a true "success" field; otherwise it
 * builds a message from an "errors" array, an "Alert" object, or null. Transport failures report
 * the error's own message. A separate helper shows a confirmation dialog that returns the new
 * credentials to the calling activity and then clears SignupInformation.
 */
package com.weltenex.modules.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.selrolor.tools.StringTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignupContent {

	/**
	 * Receives the outcome of performSignup; onError can be given null when a failed reply has
	 * neither an "errors" array nor an "Alert" object.
	 */
	public interface SignupCallbacks {
		void onSuccess();

		void onError(String errorMessage);
	}

	public static void performSignup(final Context context, WelteNexApplication app, final JSONObject signupRequest, final SignupCallbacks callback) {
		app.webservice.call(context, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int requestCode, Object state) {
				return signupRequest;
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject resultObject, int requestCode, Object state) {
				// Because this returns null, extraData in parseResult is always null and the reply
				// is read straight from resultObject.
				return null; // not needed
			}

			@Override
			public void parseResult(JSONObject resultObject, Object extraData, int requestCode, Object state) {
				// A missing "success" key and a false value both fall through to the error branch.
				if (resultObject.has("success") && resultObject.optBoolean("success")) {
					callback.onSuccess();
				}
				else {
					String errorText;
					if (resultObject.has("errors")) {
						JSONArray errors = resultObject.optJSONArray("errors");

						String[] errorStrings = new String[errors.length()];
						for (int i = 0; i < errors.length(); i++) {
							JSONObject error = errors.optJSONObject(i);
							// Each error entry is an object, and the value under its first key is
							// used whatever that key is, e.g. {"email":"Taken"} contributes
							// "Taken"; the texts are joined with ".\n".
							errorStrings[i] = error.optString(error.names().optString(0));
						}
						errorText = StringTools.Join(errorStrings, ".\n");
					}
					else if (resultObject.has("Alert")) {
						// Used only when there is no "errors" array: the message field of the
						// "Alert" object.
						errorText = resultObject.optJSONObject("Alert").optString("message");
					}
					else {
						errorText = null;
					}

					callback.onError(errorText);
				}
			}

			@Override
			public void onError(WebserviceCallError error, int requestCode, Object state) {
				// Transport or service failures reach the same onError as rejected signups,
				// carrying the error's message.
				callback.onError(error.getErrorMessage());
			}
		});
	}

	public static void showSignupSuccessDialogAndRedirectToLogin(final MFActivity activity, final String username, final String hashedPassword) {
		MFDialog.showOKDialog(activity, activity.getString(R.string.signup_title), activity.getString(R.string.signup_complete_format, WelteNexApplication.APP_NAME),
													new Runnable() {

														@Override
														public void run() {
															Bundle extras = new Bundle();
															extras.putString("username", username);
															extras.putString("hashedPassword", hashedPassword);

															Intent intent = new Intent();
															intent.putExtras(extras);
															// The extras carry the new credentials to whichever
															// activity started this one for a result; finish()
															// closes it so that result is delivered.
															activity.setResult(Activity.RESULT_OK, intent);
															activity.finish();

															// clear the collected signup information
															SignupInformation.clear();
														}
													});
	}
}
