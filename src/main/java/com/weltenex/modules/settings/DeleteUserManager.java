/*
 * Deletes the signed-in user's profile after two confirmations. First a password dialog: the entry
 * is SHA1-hashed and compared with the password field of the standard "loginProfileDelete"
 * request. Then a yes/no dialog. Confirming calls deleteUserAndLogOutTheBastard, which shows a
 * toast, sends that same standard request through a JSONTask and logs the user out through the
 * application object once a result arrives.
 */
package com.weltenex.modules.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONCallbackListener;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.StringTools;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteUserManager
{
	public static void showConfirmationDialogs(final Context context, final WelteNexApplication app)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		
		alert.setTitle(R.string.er_du_sikker_p_du_vil_slette_din_bruger);
		alert.setMessage(context.getString(R.string.really_delete, WelteNexApplication.APP_NAME));
		
		// Set an EditText view to get user input 
		final EditText input = new EditText(context);
		// The input type and the transformation method together mask the typed characters as dots.
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		alert.setView(input);

		alert.setPositiveButton(R.string.slet, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					String value = input.getText().toString();
					// The entry is hashed so it can be compared with the stored password in its
					// hashed form.
					value = StringTools.SHA1(value);
					// getString throws JSONException if the request has no password field; the
					// catch below handles it, so no second dialog opens.
					String currentPasswordBygoosh = JSONTask.StandardRequest("loginProfileDelete").getString("password");
					
					// On a mismatch the dialog simply closes with no message.
					if(currentPasswordBygoosh.equals(value))
					{
						MFDialog.showYesNoDialog(context, R.string.er_du_helt_sikker_
								, R.string.tryk_ja_for_at_slette_din_profil_og_logge_ud_
								, new Runnable()
								{
	
									@Override
									public void run()
									{
										// Confirming here is the only path from the dialogs to
										// deletion.
										deleteUserAndLogOutTheBastard(context, app);
									}
								}
								, new Runnable()
								{
	
									// The "no" choice does nothing beyond closing the dialog.
									@Override
									public void run()
									{
										
									}
								}
						);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton(R.string.annuller, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});

		alert.show();
	}
	public static void deleteUserAndLogOutTheBastard(final Context context, final WelteNexApplication app)
	{
		Toast.makeText(context, "Deleting profile, please wait", Toast.LENGTH_SHORT).show();
		// Id 0 and a null tag are handed back to each callback.
		JSONTask deleteTask = new JSONTask(context, 0, null, new JSONCallbackListener()
		{
			@Override
			public Object parseResultOnBackgroundThread(JSONObject resultObject, int id, Object tag)
			{
				// No background parsing is done, so processedObject in parseResult is null.
				return null;
			}
			@Override
			public void parseResult(JSONObject resultObject, Object processedObject, int id, Object tag)
			{
				Toast.makeText(context, R.string.profil_slettet_, Toast.LENGTH_SHORT).show();
				// Logout happens only after a result arrives; onError leaves the user logged in
				// and shows nothing.
				app.userLogout();
			}
			@Override
			public void onError(JSONCall.JSONCallError error, int id, Object tag)
			{
			}

			@Override
			public JSONObject getRequestObject(int id, Object tag)
			{
				JSONObject requestObject = null;
				try
				{
					// This is the same standard request whose password was checked; if building it
					// throws, null is returned.
					requestObject = JSONTask.StandardRequest("loginProfileDelete");
				}
				catch (Exception e)
				{
				  
				}
				return requestObject; 
			}
		});
		
		deleteTask.execute();
	}
}
