/*
 * Dashboard tile for the current competition task, made of a bold coloured title placed above a
 * body text. refresh fetches the current task item asynchronously and shows one of three things: a
 * status message, the task's own title and question, or the general description. populate must
 * have created both views before the result arrives. Click id 1000 opens the
 * COMPETITION_LEGACY_TASK menu entry in a new task.
 */
package com.weltenex.modules.dashboard.old.items;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.competition.legacy.TaskContent;
import com.weltenex.modules.competition.legacy.TaskActivity;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem;
import com.weltenex.ui.MFTextView;

public class OldCompetitionTaskDashboardItem extends OldDashboardItem {

	private MFTextView txt;
	private MFTextView title;

	public OldCompetitionTaskDashboardItem(final OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
		super(activity, app, adapter);
		this.setTitle(R.string.dashboard_competition_task_title);
		this.setIconRes(R.drawable.old_dash_competition_task);
	}

	@Override
	public Type getType() {
		return Type.COMPETITON_TASK;
	}

	@Override
	public void refresh(final RefreshDashboardItemCallback callback) {
		this.app.content.competition.task.getCurrentTaskItem(activity, new TaskContent.GetCurrentTaskItemCallback() {
			public void getCurrentTaskItemCompleted(TaskContent.TaskItem taskItem) {
				// The title is hidden on every refresh and shown again only in the branch that
				// displays the task question.
				title.setVisibility(View.GONE);
				// Details are shown when the user has opened TaskActivity before, or when the
				// status is neither NoTask nor AwaitingResponse. A null item always gets the
				// description.
				if (taskItem != null
						&& (app.content.hasUserVisitedActivity(TaskActivity.class)
								|| (taskItem.status != TaskContent.TaskStatus.NoTask && taskItem.status != TaskContent.TaskStatus.AwaitingResponse))) {
					int textRes = 0;
					// A status with no case here, such as AwaitingResponse once TaskActivity has
					// been visited, leaves textRes at 0.
					switch (taskItem.status) {
					case NoTask:
						textRes = R.string.dashboard_competition_task_none;
						break;
					case Accepted:
						textRes = R.string.dashboard_competition_task_accepted;
						break;
					case Rejected:
						textRes = R.string.dashboard_competition_task_rejected;
						break;
					case NotCompleted:
						textRes = R.string.dashboard_competition_task_not_completed;
						break;
					case PartiallyCompleted:
						textRes = R.string.dashboard_competition_task_completed_partially;
						break;
					case Completed:
						textRes = R.string.dashboard_competition_task_completed;
						break;
					}
					// A value of 0 means no status message applies, so the task title and up to
					// two lines of its question are shown instead.
					if (textRes != 0) {
						setSpannableColorString(txt, "|", textRes);
					}
					else {
						title.setVisibility(View.VISIBLE);
						title.setText(taskItem.title);
						txt.setMaxLines(2);
						txt.setText(taskItem.question);
					}
					callback.refreshed();
				}
				else {
					setSpannableColorString(txt, "|", R.string.dashboard_competition_task_description);
					callback.refreshed();
				}
			}
		});
	}

	@Override
	public void populate(RelativeLayout layout, LayoutInflater inflater) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		title = new MFTextView(activity);
		// The fixed id lets the body text be placed below the title through a RelativeLayout rule.
		title.setId(0xdeadbeef);
		title.setTextColor(activity.getResources().getColor(R.color.dashboard_colored_text));
		title.setTypeface(Typeface.DEFAULT_BOLD);
		layout.addView(title, lp);

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		txt = new MFTextView(activity);
		// Question text longer than the two lines allowed in refresh is cut off with an ellipsis
		// at the end.
		txt.setEllipsize(TextUtils.TruncateAt.END);
		lp.addRule(RelativeLayout.BELOW, title.getId());		
		layout.addView(txt, lp);
	}
	
	@Override
	public void click(int clickId) {
		if (clickId == 1000) {
			activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_TASK);
		}
	}

}
