/*
 * Builds the form for sending a challenge. The receiver spinner holds every user of the same
 * partner except the current one, and the category spinner is filled from the categories available
 * now and again when a refresh arrives. Each category choice refills the challenge spinner. On
 * send, a non-empty own text wins over the chosen predefined challenge when free text is allowed.
 * The button stays disabled until the request's callback enables it again, and on success the text
 * is cleared and the hosting activity is notified through its listener.
 */
package com.weltenex.modules.social;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.adapters.UserSpinnerAdapter;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UsersContent;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.database.tables.TableUsers;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.webservice.WebserviceCallError;

import java.util.Arrays;

/**
 * Sends a new challenge: the receiver is one of the known users, the text one of the predefined
 * challenges (cChallengeDetails) or, where the configuration allows it, a text of the user's own.
 */
public class ChallengesNewFragment extends MFFragment implements View.OnClickListener, SocialContent.GetChallengeCategoriesAndRefreshCallback {

	/**
	 * Configuration key read in onCreateView; its default there is true, so free text is allowed
	 * unless the configuration turns it off.
	 */
	public static final String CONFIG_ALLOW_FREE_TEXT_CHALLENGES = "social.challenges.allow_free_text_challenges";

	public interface ChallengesNewFragmentListener {
		void newChallengeCreated();
	}

	private ChallengesNewFragmentListener mListener;
	private boolean mAllowFreeText;
	private Spinner spinnerReceiver, spinnerCategory, spinnerChallenge;
	private MFEditText edtText;
	private MFButton btnSend;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement ChallengesNewFragmentListener, or this cast throws
		// ClassCastException when the fragment attaches.
		mListener = (ChallengesNewFragmentListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_social_challenge_new, container, false);
		spinnerReceiver = (Spinner) rootView.findViewById(R.id.spinnerChallengeReceiver);
		spinnerCategory = (Spinner) rootView.findViewById(R.id.spinnerChallengeCategory);
		spinnerChallenge = (Spinner) rootView.findViewById(R.id.spinnerChallengeText);
		edtText = (MFEditText) rootView.findViewById(R.id.edtChallengeText);
		btnSend = (MFButton) rootView.findViewById(R.id.btnChallengeSend);
		MFTextView txtNoReceivers = (MFTextView) rootView.findViewById(R.id.txtChallengeNoReceivers);

		mAllowFreeText = ApplicationConfiguration.getBoolean(CONFIG_ALLOW_FREE_TEXT_CHALLENGES, true);
		edtText.setVisibility(mAllowFreeText ? View.VISIBLE : View.GONE);

		UsersContent.UserInfo[] receivers = getReceivers();
		spinnerReceiver.setAdapter(new UserSpinnerAdapter(getActivity(), receivers));
		// With no receivers a notice is shown and the send button stays disabled, so a send cannot
		// start from an empty receiver list.
		txtNoReceivers.setVisibility(receivers.length == 0 ? View.VISIBLE : View.GONE);
		btnSend.setEnabled(receivers.length > 0);
		btnSend.setOnClickListener(this);

		spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SocialContent.ChallengeArticleCategoryItem category = (SocialContent.ChallengeArticleCategoryItem) parent.getItemAtPosition(position);
				spinnerChallenge.setAdapter(createSpinnerAdapter(category.articles));
			}

			public void onNothingSelected(AdapterView<?> parent) {
				spinnerChallenge.setAdapter(null);
			}
		});
		// Shows the categories available now; the same call may later deliver refreshed ones
		// through challengeCategoriesRefreshed, or report a failure through error.
		setCategories(app.content.social.getChallengeCategoriesAndRefresh(activity, this));

		return rootView;
	}

	/** Everybody the app knows of, except the user. */
	private UsersContent.UserInfo[] getReceivers() {
		Cursor c = new QueryBuilder(TableUsers._CONTENT_URI)
				.select("_id")
				.wherePartnerId(app.getPartnerId())
				.whereColumnNotEquals("_id", app.getUserId_2())
				.query(app);
		// The array is sized by the cursor's row count and filled in row order before the users
		// are looked up and sorted.
		long[] ids = new long[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			ids[i++] = c.getLong(0);
		}
		c.close();

		UsersContent.UserInfo[] users = app.content.users.getUsersInfoFromId(ids, app.getPartnerId());
		// Arrays.sort on objects uses their natural ordering, so the receivers appear in the order
		// defined by UserInfo's compareTo.
		Arrays.sort(users);
		return users;
	}

	private <T> ArrayAdapter<T> createSpinnerAdapter(T[] items) {
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(getActivity(), R.layout.spinneritem_simple, R.id.txt, items);
		adapter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		return adapter;
	}

	private void setCategories(SocialContent.ChallengeArticleCategoryItem[] categories) {
		// A category array of null leaves the spinner unchanged. The callback is also ignored
		// while the view, and with it the spinner, has not been created.
		if (categories != null && spinnerCategory != null) {
			spinnerCategory.setAdapter(createSpinnerAdapter(categories));
		}
	}

	@Override
	public void challengeCategoriesRefreshed(SocialContent.ChallengeArticleCategoryItem[] categories) {
		setCategories(categories);
	}

	@Override
	public void error(WebserviceCallError error) {
		// A failed refresh is reported only when it leaves nothing to send: no categories loaded
		// and no free text allowed.
		if (spinnerCategory != null && spinnerCategory.getCount() == 0 && !mAllowFreeText) {
			app.informUserOfError(activity, error);
		}
	}

	private String getChallengeText() {
		// Example: with free text allowed, "  Run 5 km " becomes "Run 5 km" and is sent instead of
		// the spinner choice. Text that is only whitespace falls through to the selected
		// challenge.
		String ownText = edtText.getText().toString().trim();
		if (mAllowFreeText && !TextUtils.isEmpty(ownText)) {
			return ownText;
		}
		SocialContent.ChallengeArticleItem challenge = (SocialContent.ChallengeArticleItem) spinnerChallenge.getSelectedItem();
		return (challenge != null) ? challenge.name : null;
	}

	@Override
	public void onClick(View v) {
		UsersContent.UserInfo receiver = (UsersContent.UserInfo) spinnerReceiver.getSelectedItem();
		String text = getChallengeText();
		// Both a receiver and a non-empty text are required; otherwise a short toast asks for the
		// missing input and no request is sent.
		if (receiver == null || TextUtils.isEmpty(text)) {
			Toast.makeText(activity, R.string.social_challenges_new_missing, Toast.LENGTH_SHORT).show();
			return;
		}

		// Disabling the button blocks a second send while the request runs; both callback branches
		// enable it again.
		btnSend.setEnabled(false);
		app.content.social.challenges.createChallenge(activity, receiver.id, text, new ChallengesContent.CreateChallengeCallback() {
			@Override
			public void challengeOperationCompleted() {
				btnSend.setEnabled(true);
				edtText.setText("");
				Toast.makeText(activity, R.string.social_challenges_new_sent, Toast.LENGTH_SHORT).show();
				mListener.newChallengeCreated();
			}

			@Override
			public void error(WebserviceCallError error) {
				btnSend.setEnabled(true);
				app.informUserOfError(activity, error);
			}
		});
	}
}
