/*
 * Dashboard tile for exercise. When useDescription holds, refresh shows a fixed description.
 * Otherwise it fetches today's bonus blocks asynchronously and writes them into the text view
 * created by populate. Click id 1000 opens the DINDAG_MOTION menu entry in a new task.
 */
package com.weltenex.modules.dashboard.old.items;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

public class OldExerciseDashboardItem extends OldDashboardItem {

	/**
	 * Formats the bonus block count with the pattern #.# before it is placed into the display
	 * string.
	 */
	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");	
	private MFTextView txt;
	
	public OldExerciseDashboardItem(final OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
		super(activity, app, adapter);
		this.setTitle(R.string.dashboard_exercise_title);
		this.setIconRes(R.drawable.old_dash_exercise);
	}
	
	@Override
	public Type getType() {
		return Type.EXERCISE;
	}

	@Override
	public void refresh(final RefreshDashboardItemCallback callback) {
		if (this.useDescription()) {
			setSpannableColorString(this.txt, "|", R.string.dashboard_exercise_description);
			// The description branch finishes synchronously, so refreshed is called before refresh
			// returns. The other branch calls it only when the lookup answers.
			callback.refreshed();
		}
		else {
			// The day is passed as the millisecond value of DateTools.midnightTodayCopenhagen. The
			// answer is a double, which is why it goes through oneDecimal.
			this.app.content.din_dag.exercise.getBonusBlocksForDay(activity, DateTools.midnightTodayCopenhagen().getMillis(), new ExerciseContent.GetBonusBlocksForDayCallback() {
				public void bonusBlocksForDayRetrieved(double bonusBlocks) {
					setSpannableColorString(txt, "|", R.string.dashboard_exercise_bonus_blocks_format, oneDecimal.format(bonusBlocks));
					callback.refreshed();
				}
			});
		}
	}

	@Override
	public void populate(RelativeLayout layout, LayoutInflater inflater) {
		this.txt = new MFTextView(this.activity);
		layout.addView(txt);
	}
	
	@Override
	public void click(int clickId) {
		if (clickId == 1000) {
			activity.startActivityInNewTask(MFMenuItems.DINDAG_MOTION);
		}
	}

}
