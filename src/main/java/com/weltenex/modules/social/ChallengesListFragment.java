/*
 * Lists challenges in one direction, received or sent, chosen by a boolean argument. For each
 * direction, two cursor loaders on the activity's loader manager query the local challenges table,
 * one for active and one for finished challenges. onLoadFinished hands each cursor to the matching
 * section of a ChallengeAdapter. The direction is read in onCreate when arguments exist at
 * creation. It is also read in the setArguments override, which the bottom-bar activity calls from
 * its tab click actions and which builds a new adapter and starts the loaders on a later handler
 * turn. The options menu opens a help text chosen by direction.
 */
package com.weltenex.modules.social;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.database.tables.TableSocialChallenges;
import com.weltenex.fragments.base.MFListFragment;

public class ChallengesListFragment extends MFListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private ChallengeAdapter mAdapter;

	public static final String EXTRA_IS_RECEIVED_CHALLENGES = "is_received";
	private boolean mIsReceivedChallenges = false;
	
	/**
	 * Bundle read by onCreate and setArguments; true selects received challenges.
	 */
	public static final Bundle createBundle(boolean isReceivedChallenges)
	{
		Bundle b = new Bundle();
		b.putBoolean(EXTRA_IS_RECEIVED_CHALLENGES, isReceivedChallenges);
		return b;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setEmptyView = false;
		setHasOptionsMenu(true);
		
		// Without arguments no adapter or loader is created here; setArguments has to supply them
		// later.
		if (getArguments() == null)
			return;
		
		mIsReceivedChallenges = getArguments() != null && getArguments().getBoolean(EXTRA_IS_RECEIVED_CHALLENGES, false) == true;
		mAdapter = new ChallengeAdapter(activity, mIsReceivedChallenges);
		
		if (mIsReceivedChallenges)
		{
    		// initLoader reuses an existing loader with the same id and delivers its last cursor
    		// again, so a new adapter can be filled without a new query.
    		activity.getSupportLoaderManager().initLoader(ChallengesActivity.LOADER_RECEIVED_ACTIVE, null, this);
    		activity.getSupportLoaderManager().initLoader(ChallengesActivity.LOADER_RECEIVED_FINISHED, null, this);
		}
    	else
		{
    		activity.getSupportLoaderManager().initLoader(ChallengesActivity.LOADER_SENT_ACTIVE, null, this);
    		activity.getSupportLoaderManager().initLoader(ChallengesActivity.LOADER_SENT_FINISHED, null, this);
		}
	}
	
	@Override
	public void setArguments(Bundle b) 
	{
		// A null bundle leaves the current direction and adapter unchanged; otherwise each call
		// creates a new adapter, which the next onLoadFinished installs in the list.
		if (b == null)
			return;
		
		mIsReceivedChallenges = b != null && b.getBoolean(EXTRA_IS_RECEIVED_CHALLENGES, false) == true;
		mAdapter = new ChallengeAdapter(activity, mIsReceivedChallenges);
		
		// The loaders start from the handler's queue, after this call has returned, rather than
		// inside it.
		handler.post(new Runnable() {
			public void run() {
				if (mIsReceivedChallenges)
				{
		    		activity.getSupportLoaderManager().initLoader(ChallengesActivity.LOADER_RECEIVED_ACTIVE, null, ChallengesListFragment.this);
		    		activity.getSupportLoaderManager().initLoader(ChallengesActivity.LOADER_RECEIVED_FINISHED, null, ChallengesListFragment.this);
				}
		    	else
				{
		    		activity.getSupportLoaderManager().initLoader(ChallengesActivity.LOADER_SENT_ACTIVE, null, ChallengesListFragment.this);
		    		activity.getSupportLoaderManager().initLoader(ChallengesActivity.LOADER_SENT_FINISHED, null, ChallengesListFragment.this);
				}
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.help, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean r;
		int id = menuItem.getItemId();
		if (id == R.id.help) {
			//Show help
			app.content.help.ShowHelpText(getActivity(), (mIsReceivedChallenges ? HelpContent.HelpTextType.CChaleengeListViewController : HelpContent.HelpTextType.CChaleengeSentListViewController));
			r = true;
		} else {
			r = super.onOptionsItemSelected(menuItem);
		}
		return r;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int type, Bundle bundle) 
	{
		// Every query is limited to the current user and to that user's side of the challenge,
		// receiver_id for received and sender_id for sent, newest first. Active loaders take
		// awaiting-response and accepted statuses; finished ones take rejected, not completed,
		// partially completed and completed. Only the received queries also exclude remote state
		// 4. An unknown id returns null.
		CursorLoader loader = null;
		
		switch (type)
		{
			case ChallengesActivity.LOADER_RECEIVED_ACTIVE:
				loader = new QueryBuilder(TableSocialChallenges._CONTENT_URI).select(TableSocialChallenges._ALL_FIELDS)
				.whereUserId(app.getUserId_2()).whereColumnEquals("receiver_id", app.getUserId_2())
				.whereColumnValueInSet("status", new int[] {ChallengesContent.ChallengeStatus.AwaitingResponse.statusCode, ChallengesContent.ChallengeStatus.Accepted.statusCode })
				.whereRemoteStateNotEquals(4)
				.orderBy("timestamp_created DESC")
				.createCursorLoader(app);
				break;

			case ChallengesActivity.LOADER_RECEIVED_FINISHED:
				loader = new QueryBuilder(TableSocialChallenges._CONTENT_URI).select(TableSocialChallenges._ALL_FIELDS)
				.whereUserId(app.getUserId_2()).whereColumnEquals("receiver_id", app.getUserId_2())
				.whereColumnValueInSet("status", new int[] {
						ChallengesContent.ChallengeStatus.Rejected.statusCode,
						ChallengesContent.ChallengeStatus.NotCompleted.statusCode, 
						ChallengesContent.ChallengeStatus.PartiallyCompleted.statusCode,
						ChallengesContent.ChallengeStatus.Completed.statusCode })
				.whereRemoteStateNotEquals(4)
				.orderBy("timestamp_created DESC")
				.createCursorLoader(app);
			break;

			case ChallengesActivity.LOADER_SENT_ACTIVE:
				loader = new QueryBuilder(TableSocialChallenges._CONTENT_URI).select(TableSocialChallenges._ALL_FIELDS)
				.whereUserId(app.getUserId_2()).whereColumnEquals("sender_id", app.getUserId_2())
				.whereColumnValueInSet("status", new int[] {ChallengesContent.ChallengeStatus.AwaitingResponse.statusCode, ChallengesContent.ChallengeStatus.Accepted.statusCode })
				.orderBy("timestamp_created DESC")
				.createCursorLoader(app);
			break;
			
			case ChallengesActivity.LOADER_SENT_FINISHED:
			loader = new QueryBuilder(TableSocialChallenges._CONTENT_URI).select(TableSocialChallenges._ALL_FIELDS)
				.whereUserId(app.getUserId_2()).whereColumnEquals("sender_id", app.getUserId_2())
				.whereColumnValueInSet("status", new int[] {
							ChallengesContent.ChallengeStatus.Rejected.statusCode,
							ChallengesContent.ChallengeStatus.NotCompleted.statusCode, 
							ChallengesContent.ChallengeStatus.PartiallyCompleted.statusCode,
							ChallengesContent.ChallengeStatus.Completed.statusCode })
				.orderBy("timestamp_created DESC")
				.createCursorLoader(app);
			break;
		}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// Routes by loader id: both active ids feed the upper section and both finished ids feed
		// the lower one.
		switch (loader.getId())
		{
			case ChallengesActivity.LOADER_RECEIVED_ACTIVE:
			case ChallengesActivity.LOADER_SENT_ACTIVE:
				mAdapter.swapActiveChallengesCursor(cursor);
				break;

			case ChallengesActivity.LOADER_RECEIVED_FINISHED:
			case ChallengesActivity.LOADER_SENT_FINISHED:
				mAdapter.swapInactiveChallengesCursor(cursor);
				break;
		}
		
	    // Posted rather than called directly and repeated after every load, so the list gets
	    // whichever adapter mAdapter holds when the runnable runs.
	    handler.post(new Runnable() {
			public void run() {
			    setListAdapter(mAdapter);
			}
		});
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
	}

	/**
	 * Created along with the fragment, so it posts to the looper of the thread that constructs the
	 * fragment.
	 */
	Handler handler = new Handler(); 
}
