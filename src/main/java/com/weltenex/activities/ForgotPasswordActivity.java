/*
 * Sends a password reset request for the typed login id and shows the webservice's reply in a
 * dialog. Both the keyboard's send action and the send button call the same method, which trims
 * the input, refuses an empty field, hides the keyboard and calls the webservice with a progress
 * text. A reply is turned into one message: the joined error texts, else the alert's message, else
 * a default string. The success flag chooses the dialog, and only the success dialog closes the
 * screen once confirmed; transport errors go to the application's error reporting instead.
 */
package com.weltenex.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.auth.ProfileManager;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.StringTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user ask the webservice for a new password, by the e-mail address or username he logs in with.
 */
public class ForgotPasswordActivity extends MFActivity {

	private MFEditText editLoginId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs, so the screen opens without a logged in user.
		setActivityRequiresLogin(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);

		editLoginId = (MFEditText) findViewById(R.id.editForgotPasswordLoginId);
		// The hint follows the kind of login id the app accepts; any other value falls back to the
		// combined e-mail or username hint.
		switch (ProfileManager.getLoginCredentials()) {
			case Email:
				editLoginId.setHint(R.string.login_enter_email);
				break;
			case Username:
				editLoginId.setHint(R.string.login_enter_username);
				break;
			default:
				editLoginId.setHint(R.string.login_enter_email_or_username);
				break;
		}
		editLoginId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the send action starts the request; returning false for other actions
				// leaves them to the field's normal handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendRequest();
					return true;
				}
				return false;
			}
		});

		((MFButton) findViewById(R.id.btnForgotPasswordSend)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRequest();
			}
		});
	}

	private void sendRequest() {
		// Trimming makes a field of only spaces count as empty, so it gets the required-field
		// dialog instead of a request.
		final String loginId = editLoginId.getText().toString().trim();
		if (loginId.length() == 0) {
			MFDialog.showOKDialog(this, R.string.forgot_password_title, R.string.forgot_password_field_required);
			return;
		}
		hideKeyboard();

		app.webservice.call(this, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int id, Object tag) {
				// The id is always sent under the key "username", whichever kind of id the hint
				// asked for.
				return JSONTask.StandardRequest("forgotPassword", "username", loginId);
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject resultObject, int id, Object tag) {
				// Nothing is parsed in the background; parseResult works on the raw result object.
				return null; // not needed
			}

			@Override
			public void parseResult(JSONObject resultObject, Object parsedResult, int id, Object tag) {
				showAnswer(resultObject);
			}

			@Override
			public void onError(WebserviceCallError error, int id, Object tag) {
				app.informUserOfError(ForgotPasswordActivity.this, error);
			}
		}, getString(R.string.forgot_password_sending));
	}

	private void showAnswer(JSONObject result) {
		String message = null;
		if (result.has("errors")) {
			JSONArray errors = result.optJSONArray("errors");
			// Each error is an object whose first key's value is taken as its text; the texts are
			// joined with ".\n" between them.
			String[] errorStrings = new String[errors.length()];
			for (int i = 0; i < errors.length(); i++) {
				JSONObject error = errors.optJSONObject(i);
				errorStrings[i] = error.optString(error.names().optString(0));
			}
			message = StringTools.Join(errorStrings, ".\n");
		} else if (result.has("Alert")) {
			message = result.optJSONObject("Alert").optString("message");
		}

		// A message from the reply replaces the default text in both branches; only on success
		// does the OK button finish the activity.
		if (result.optBoolean("success")) {
			MFDialog.showOKDialog(this, getString(R.string.forgot_password_title),
					message != null ? message : getString(R.string.forgot_password_sent), new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
		} else {
			MFDialog.showOKDialog(this, getString(R.string.forgot_password_title),
					message != null ? message : getString(R.string.error_unknown));
		}
	}

	@Override
	public String getNameForStatistics() {
		return "Glemt adgangskode";
	}
}
