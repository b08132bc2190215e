/*
 * Shows challenges in one direction, received or sent, chosen when the adapter is built, as one
 * list with two sections: a header with the active challenges under it, then a header with an
 * expand arrow above the finished ones. Each section is a SingleChallengeAdapter. The owning list
 * fragment fills them through swapActiveChallengesCursor and swapInactiveChallengesCursor as its
 * loaders finish. The finished section keeps its latest cursor but gives it to its adapter only
 * while the arrow is expanded, and toggling the arrow applies the stored cursor again. Each row
 * shows the challenge text and a sender or receiver line that is filled in asynchronously. It also
 * shows status controls that depend on direction and status code; their buttons and radio choices
 * send status updates through the challenges content.
 */
package com.weltenex.modules.social;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.UsersContent;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.ui.ListItemHeader;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

public class ChallengeAdapter extends MergeAdapter implements ListItemHeader.ExpandArrowStateChangeListener, StickyListHeadersAdapter
{
	private final ListItemHeader headerActiveChallenges;
	private final ListItemHeader headerInactiveChallenges;
	/**
	 * Starts collapsed, so finished challenges stay hidden until the user opens the header arrow.
	 */
	private boolean inactiveChallengesExpanded = false;
	/**
	 * Last cursor given to swapInactiveChallengesCursor, kept even while collapsed so expanding
	 * can show it without a new load; may be null.
	 */
	private Cursor inactiveChallengesCursor = null;
	/**
	 * True for the inbox: rows then name the sender and offer accept, reject and completion
	 * choices; false names the receiver and shows only the status text.
	 */
	private final boolean receivedChallenges;
	/**
	 * Both colours are resolved once in the constructor; the grey one colours every text of rows
	 * whose status is neither awaiting response nor accepted.
	 */
	private int color_disabled_grey;
	private int color_primary_text;
	private final LayoutInflater inflater;
	private final MFActivity activity;

	private final SingleChallengeAdapter activeChallengesAdapter;
	private final SingleChallengeAdapter inactiveChallengesAdapter;
	
	public ChallengeAdapter(final MFActivity activity, boolean receivedChallenges)
	{
		this.activity = activity;
		this.receivedChallenges = receivedChallenges;
		
		inflater = LayoutInflater.from(this.activity);
		this.color_primary_text = activity.getResources().getColor(R.color.black);
		this.color_disabled_grey = activity.getResources().getColor(R.color.disabled_grey);
		
		//Header active challenges
		headerActiveChallenges = new ListItemHeader(activity);
		// The inbox gets one fixed title; the sent view picks between two titles by whether the
		// app reports colleagues.
		headerActiveChallenges.txt.setText(receivedChallenges ? R.string.social_challenges_you_have_been_challenged : (activity.app.hasColleagues() ? R.string.social_challenges_you_have_challenged_colleague : R.string.social_challenges_you_have_challenged));
		headerActiveChallenges.setEmptyText(R.string.social_challenges_active_empty);
		
		activeChallengesAdapter = new SingleChallengeAdapter();

		//Header inactive challenges
		headerInactiveChallenges = new ListItemHeader(activity);
		headerInactiveChallenges.txt.setText(R.string.social_challenges_finished_challenges);
		// Registers this adapter as the arrow listener, so expandArrowStateChanged runs on each
		// toggle; the active header gets no arrow.
		headerInactiveChallenges.enableExpandArrow(inactiveChallengesExpanded, this);

		inactiveChallengesAdapter = new SingleChallengeAdapter();
		
		// MergeAdapter lists its pieces in the order they are added: active header, active rows,
		// finished header, finished rows.
		addView(headerActiveChallenges.outerLayout);
		addAdapter(activeChallengesAdapter);
		
		addView(headerInactiveChallenges.outerLayout);
		addAdapter(inactiveChallengesAdapter);
	}

	@Override
	public void expandArrowStateChanged(ListItemHeader header, boolean isExpanded)
	{
		inactiveChallengesExpanded = isExpanded;
		// Applies the stored cursor again so the new state takes effect at once: expanding shows
		// it, collapsing swaps in null.
		swapInactiveChallengesCursor(inactiveChallengesCursor);
	}
	
	public void swapActiveChallengesCursor(Cursor cu)
	{
		// Shows the empty text both for a null cursor and for one without rows; e.g. count 0 turns
		// it on, count 3 turns it off.
		headerActiveChallenges.showEmptyText(!(cu != null && cu.getCount() != 0));
		activeChallengesAdapter.swapCursor(cu);
	}
	
	public void swapInactiveChallengesCursor(Cursor cu)
	{
		this.inactiveChallengesCursor = cu;
		//Finished challenges are only shown while their header is expanded
		inactiveChallengesAdapter.swapCursor(!inactiveChallengesExpanded ? null : cu);
	}
	
	@Override
	public boolean isEmpty()
	{
		// Always false, so a list using this adapter never treats it as empty and the headers stay
		// visible even when both cursors are null or empty.
		return false;
	}
	
	private class SingleChallengeAdapter extends CursorAdapter 
	{
		public SingleChallengeAdapter() 
		{
			// Starts without a cursor and registers a content observer on each cursor it is given
			// later.
			super(activity, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}
	
		@Override
		public Cursor getItem(int position) 
		{
			return (Cursor)super.getItem(position);
		}
		
		@Override
		public void bindView(View row, Context context, Cursor cu) 
		{
			// The holder comes from newView; rows are reused, so every optional view touched below
			// must be reset on each binding.
			final ViewHolder holder = (ViewHolder) row.getTag();
			
			//Set challenge name
			final String text = cu.getString(cu.getColumnIndex("text"));
			holder.name.setText(text);
			
			// Hide all optional parts first; each branch below turns on only the ones it needs, so
			// a reused row never keeps controls from its previous challenge.
			holder.relativeLayoutButtons.setVisibility(View.GONE);
			holder.relativeLayoutStatus.setVisibility(View.GONE);
			holder.radioGroup.setVisibility(View.GONE);
			
			final int challengeId = cu.getInt(cu.getColumnIndex("remote_id"));
			final long receiverId = cu.getLong(cu.getColumnIndex("receiver_id"));
			// The creation time is formatted once and shared by the placeholder line and both user
			// lookups.
			final String date = DateTools.formatDateNumbers(cu.getLong(cu.getColumnIndex("timestamp_created")));
			int status = cu.getInt(cu.getColumnIndex("status"));
			
			// Fills the info line with the date and a blank name before the lookup answers, so a
			// reused row does not show the previous challenge's user meanwhile.
			usernameReceived(holder, "", date);

			//Setup dependent on receiver/sender
			if (receivedChallenges) //Setup for received challenges
			{
				// Inbox rows name whoever sent the challenge; the lookup may answer later, and
				// when it finds no user the numeric id is shown instead.
				final long senderId = cu.getLong(cu.getColumnIndex("sender_id"));
				((MFActivity)activity).app.content.users.getUserInfo(activity, senderId, new UsersContent.GetUserInfoCallback() 
				{
					@Override
					public void userInfoReceived(UsersContent.UserInfo user) {
						usernameReceived(holder, user.displayName, date);
					}
					
					@Override
					public void noUserInfoReceived(long userId) {
						usernameReceived(holder, Long.toString(userId), date);
					}
				});
				
				// Status 0 shows the accept and reject buttons plus the status line; accept sends
				// status 1 and reject status 2 for this challenge's remote id.
				if (status == 0)
				{
					holder.relativeLayoutButtons.setVisibility(View.VISIBLE);
					holder.relativeLayoutStatus.setVisibility(View.VISIBLE);

					holder.btnAccept.setOnClickListener(makeOnClickListener(challengeId, 1));
					holder.btnReject.setOnClickListener(makeOnClickListener(challengeId, 2));
					holder.txtStatus.setText(String.format(context.getString(R.string.social_challenges_status_format), 
							((MFActivity)activity).app.content.social.getChallengeStatusString(status)));
				}
				else if (status == ChallengesContent.ChallengeStatus.Rejected.statusCode)
				{
					holder.relativeLayoutStatus.setVisibility(View.VISIBLE);
					holder.txtStatus.setText(R.string.social_challenges_receiver_rejected);
				}
				else
				{
					// Any other status shows the three completion radio buttons.
					holder.radioGroup.setVisibility(View.VISIBLE);
					boolean challengeIsActive = false;
					
					// Codes 3, 4 and 5 are the three radio choices; a row already set to one of
					// them is shown read-only with no listener.
					if (status == 3 ||
							status == 4 ||
							status == 5)
					{
						//Don't handle click event for completed challenges
						holder.radioGroup.setOnCheckedChangeListener(null);
					}
					else //Challenge is still active
					{
						challengeIsActive = true;
						holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
						{
							@Override
							public void onCheckedChanged(RadioGroup group, int checkedId) 
							{
								int newStatus;
								// Maps the checked button to its code: not complete 3, partially
								// complete 4, complete 5; with none checked nothing is sent.
								if (holder.radioNotComplete.isChecked())
									newStatus = 3;
								else if (holder.radioPartiallyComplete.isChecked())
									newStatus = 4;
								else if (holder.radioComplete.isChecked())
									newStatus = 5;
								else
									return;								
								
								((MFActivity)activity).app.content.social.challenges.updateChallenge(activity, challengeId, newStatus, null);
							}
						});
					}

					// The radios can only be changed while the challenge is still open; finished
					// rows just display their result.
					holder.radioNotComplete.setEnabled(challengeIsActive);
					holder.radioPartiallyComplete.setEnabled(challengeIsActive);
					holder.radioComplete.setEnabled(challengeIsActive);
					
					// Checks the one button matching the status; for any code other than 3, 4 or 5
					// all three end up unchecked.
					holder.radioNotComplete.setChecked(status == 3);
					holder.radioPartiallyComplete.setChecked(status == 4);
					holder.radioComplete.setChecked(status == 5);					
				
				}
			}
			else //Setup for sent challenges
			{
				// Sent rows always show the status text and never the buttons or radios.
				holder.relativeLayoutStatus.setVisibility(View.VISIBLE);
				((MFActivity)activity).app.content.users.getUserInfo(activity, receiverId, new UsersContent.GetUserInfoCallback() 
				{
					@Override
					public void userInfoReceived(UsersContent.UserInfo user) {
						usernameReceived(holder, user.displayName, date);
					}
					
					@Override
					public void noUserInfoReceived(long userId) {
						usernameReceived(holder, Long.toString(userId), date);
					}
				});

				holder.txtStatus.setText(String.format(context.getString(R.string.social_challenges_status_format), 
						((MFActivity)activity).app.content.social.getChallengeStatusString(status)));
			}
			
			// Only awaiting-response and accepted rows get normal colours; every other status
			// greys the name, info and status text.
			boolean statusSuitableForShowingAsActive = status == ChallengesContent.ChallengeStatus.AwaitingResponse.statusCode || 
					status == ChallengesContent.ChallengeStatus.Accepted.statusCode;
			holder.name.setTextColor(statusSuitableForShowingAsActive ? Color.BLACK : color_disabled_grey);
			holder.info.setTextColor(statusSuitableForShowingAsActive ? color_primary_text : color_disabled_grey);
			holder.txtStatus.setTextColor(statusSuitableForShowingAsActive ? color_primary_text : color_disabled_grey);			
		}

		protected class ViewHolder
		{
			public MFTextView name;
			public MFTextView info;
			public RelativeLayout relativeLayoutStatus;
			public MFTextView txtStatus;
			public RelativeLayout relativeLayoutButtons;
			public MFButton btnAccept;
			public MFButton btnReject;
			public RadioGroup radioGroup;
			public RadioButton radioNotComplete;
			public RadioButton radioPartiallyComplete;
			public RadioButton radioComplete;
		}
		
		/**
		 * Called once with a blank name during binding and again from the user lookup; the format
		 * takes the name then the date, with "from" wording for the inbox and "to" wording for
		 * sent challenges.
		 */
		public void usernameReceived(ViewHolder holder, String username, String date)
		{
			if (receivedChallenges)
				holder.info.setText(String.format(activity.getString(R.string.social_challenges_sent_from_format), 
					username, date));
			else
				holder.info.setText(String.format(activity.getString(R.string.social_challenges_sent_to_format), 
					username, date));				
		}
		
		/**
		 * Captures the remote id and target status, so each binding replaces the row's old
		 * listener with one for the current challenge.
		 */
		private View.OnClickListener makeOnClickListener(final int remoteId, final int status) 
		{ 
			return new View.OnClickListener() { 
				public void onClick(View v) 
				{ 
					((WelteNexApplication)activity.getApplication()).content.social.challenges.updateChallenge(activity, remoteId, status, null);
				} 
			}; 
		} 
		
		@Override
		public View newView(Context cx, Cursor cu, ViewGroup parent)
		{
			final View row = inflater.inflate(R.layout.listitem_social_challenge, parent, false);
			
			ViewHolder h = new ViewHolder();
			h.name = (MFTextView) row.findViewById(R.id.txtName);
			h.info = (MFTextView) row.findViewById(R.id.txtInfo);

			h.relativeLayoutStatus = (RelativeLayout) row.findViewById(R.id.relativeLayoutStatus);
			h.txtStatus = (MFTextView) row.findViewById(R.id.txtStatus);
			
			h.relativeLayoutButtons = (RelativeLayout) row.findViewById(R.id.relativeLayoutButtons);
			h.btnAccept = (MFButton) row.findViewById(R.id.btnAccept);
			h.btnReject = (MFButton) row.findViewById(R.id.btnReject);
			
			h.radioGroup = (RadioGroup) row.findViewById(R.id.radioGroup);
			h.radioNotComplete = (RadioButton) row.findViewById(R.id.radioNotComplete);
			h.radioPartiallyComplete = (RadioButton) row.findViewById(R.id.radioPartiallyComplete);
			h.radioComplete = (RadioButton) row.findViewById(R.id.radioComplete);
			
		    row.setClickable(false); //Do not handle click!										
			// Stored so bindView can read the holder back from the reused row.
			row.setTag(h);
			
			return row;
		}
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Not used
		return null;
	}

	@Override
	public long getHeaderId(int position) {
		// Not used
		return 0;
	}
}
