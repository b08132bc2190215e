/*
 * Feeds a spinner with an array of competition step activities, one row per array element, showing
 * each activity's name and its steps-per-minute figure. Positions map straight to array indices,
 * and item ids come from each activity's own id field. getView inflates a row only when no
 * recycled view is given and caches the row's two text views in a ViewHolder stored as the view's
 * tag. Later binds read the holder back from the tag instead of searching the layout again.
 */
package com.weltenex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.weltenex.R;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.ui.MFTextView;

public class ActivityForMinutesAdapter extends BaseAdapter implements SpinnerAdapter {

    private CompetitionContent.CompetitionStepActivity[] mActivities;
    private final LayoutInflater mInflater;

    public ActivityForMinutesAdapter(Context context, CompetitionContent.CompetitionStepActivity[] activities) {
        this.mInflater = LayoutInflater.from(context);
        this.mActivities = activities;
    }

    @Override
    public int getCount() {
        // A null array gives zero rows, so the spinner shows nothing; the other accessors index
        // the array directly and expect a position from 0 to length-1.
        return mActivities != null ? mActivities.length : 0;
    }

    @Override
    public CompetitionContent.CompetitionStepActivity getItem(int i) {
        return mActivities[i];
    }

    @Override
    public long getItemId(int i) {
        return mActivities[i].id;
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getStepsPrMinuteForActivity(int i) {
        return mActivities[i].steps_pr_minute;
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getPositionForUserId(long id) {
        // Linear scan that returns the first matching index, so with duplicate ids the earliest
        // position wins; -1 means no activity has that id.
        for (int i = 0; i < mActivities.length; i++) {
            if (mActivities[i].id == id)
                return i;
        }
        return -1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Only freshly inflated rows get a holder tag, and recycled rows already carry one, so the
        // cast below holds for every view this method returns.
        if (view == null) {
            view = mInflater.inflate(R.layout.spinneritem_activity, viewGroup, false);
            view.setTag(ViewHolder.create((RelativeLayout) view));
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        CompetitionContent.CompetitionStepActivity aItem = getItem(i);
        holder.txtName.setText(aItem.name);
        // A rate of 120 steps per minute is shown as "(120/m)".
        holder.txtStepsPrMinute.setText("(" + aItem.steps_pr_minute + "/m)");

        return view;
    }

    /**
     * Holds the row's text views so that rebinding a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public final MFTextView txtName;
        public final MFTextView txtStepsPrMinute;

        private ViewHolder(MFTextView txtName, MFTextView txtStepsPrMinute) {
            this.txtName = txtName;
            this.txtStepsPrMinute = txtStepsPrMinute;
        }

        public static ViewHolder create(RelativeLayout holder) {
            MFTextView txtName = (MFTextView) holder.findViewById(R.id.txtName);
            MFTextView txtStepsPrMinute = (MFTextView) holder.findViewById(R.id.txtStepsPrMinute);
            return new ViewHolder(txtName, txtStepsPrMinute);
        }
    }
}
