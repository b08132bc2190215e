package com.weltenex.modules.social;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.GroupsSynchronizer;

/**
 * The debate: the topics of the groups the user follows, or of one group (extra "groupId").
 * A topic opens its comments in {@link ViewPostCommentsActivity}; a group name narrows the list to that group.
 */
public class TopicListActivity extends MFActivity implements PostListFragment.Callbacks {

	public static final String EXTRA_GROUP_ID = "groupId";

	private PostListFragment postListFragment;
	private Long startGroupId = null;
	private Long shownGroupId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.menu_social_debate);

		// Notifications pass the group id as an int, other callers as a long
		Object groupIdExtra = getIntent().getExtras() != null ? getIntent().getExtras().get(EXTRA_GROUP_ID) : null;
		if (groupIdExtra instanceof Number) {
			startGroupId = ((Number) groupIdExtra).longValue();
		}

		postListFragment = (PostListFragment) setContentFragment(PostListFragment.class, null);

		// The fragment is created once its transaction has run
		new Handler().post(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					showGroup(startGroupId);
				}
			}
		});

		app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
				if (!isFinishing()) {
					showGroup(shownGroupId);
				}
			}
		}, new GroupsSynchronizer(app));
	}

	private void showGroup(Long groupId) {
		shownGroupId = groupId;
		GroupsContent.DebatGroup group = (groupId == null) ? null : app.content.social.groups.getGroup(groupId);
		actionBarSetSubtitle(group != null ? group.title : null);
		postListFragment.setGroupIds(groupId);
	}

	@Override
	public void postClicked(GroupsContent.DebatTopic topic) {
		Intent intent = new Intent(this, ViewPostCommentsActivity.class);
		intent.putExtra(ViewPostCommentsActivity.EXTRA_THREAD_ID, topic.id);
		startActivity(intent);
	}

	@Override
	public void groupClicked(long groupId) {
		showGroup(groupId);
	}

	@Override
	public void scrolled() {
	}

	@Override
	public void onBackPressed() {
		if (shownGroupId != null && startGroupId == null) {
			showGroup(null);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public String getNameForStatistics() {
		return "Social: Debat";
	}
}
