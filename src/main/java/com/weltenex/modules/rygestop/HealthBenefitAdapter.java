/*
 * Feeds an array of health-benefit entries to a sticky-header list. Each row shows how far the
 * time since quitting has progressed toward the time that benefit needs. Callers replace the array
 * with setObjects and the elapsed seconds with setTimeSinceSmokingQuit, and both make the list
 * rebind its rows through getView. Rows are recycled through a ViewHolder kept in each view's tag.
 * Headers are not used, since every position shares header id 0 and getHeaderView returns null.
 */
package com.weltenex.modules.rygestop;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.weltenex.R;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.ui.MFCheckBox;
import com.weltenex.ui.MFTextView;

public class HealthBenefitAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final LayoutInflater inflater;

    private RygestopContent.HealthBenefit[] objects;
    /**
     * Shared by every row. While it is still 0, every row shows 0%.
     */
    private int secondsSinceSmokingQuit = 0;

    public HealthBenefitAdapter(final Context context, RygestopContent.HealthBenefit[] objects) {
    	this.objects = objects;
        inflater = LayoutInflater.from(context);
    }

    public RygestopContent.HealthBenefit[] getObjects() {
		return objects;
	}

	public void setObjects(final RygestopContent.HealthBenefit[] objects) {
		this.objects = objects;
		notifyDataSetChanged();
	}

	public void setTimeSinceSmokingQuit(final int seconds) {
		this.secondsSinceSmokingQuit = seconds;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// An empty array gives an empty list.
		return objects.length;
	}

	@Override
	public Object getItem(final int position) {
		return objects[position];
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * Rows are display-only, so no row reacts to taps or selection.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(final int position) {
		return false;
	}

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = convertView;

        final ViewHolder holder;
        // Without a recycled view, the row is inflated once and its child views are cached in the
        // holder, so later rebinds skip findViewById.
        if (v == null) {
            // Inflate the list item layout
        	v = inflater.inflate(R.layout.listitem_rygestop_health_benefit, parent, false);

            // Setup holder
            holder = new ViewHolder();
            holder.checkmark = (MFCheckBox) v.findViewById(R.id.checkmark);
            try
            {
            	// Disable checkbox
            	holder.checkmark.setReadOnly(true);
            }
            catch (Exception ex)
            {
            	Log.e("", "", ex);
            }
            holder.txtTitle = (MFTextView) v.findViewById(R.id.txtTitle);
            holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            holder.txtPercent = (MFTextView) v.findViewById(R.id.txtPercent);
            holder.txtDescription = (MFTextView) v.findViewById(R.id.txtDescription);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final RygestopContent.HealthBenefit benefit = objects[position];

        // Progress is elapsed seconds divided by required seconds times 100, clamped to 0..100.
        // For example, 3600 s against 7200 s gives 50, and 10000 s against 7200 s gives 138 and is
        // clamped to 100. The float division means a required time of 0 gives Infinity (shown as
        // 100), or NaN when elapsed is also 0 (cast to 0).
        int percent = Math.max(0, Math.min(100, (int)((float)secondsSinceSmokingQuit / (float)benefit.secondsAfterStopping * 100.0f)));
        // The checkmark appears only when progress is exactly 100. INVISIBLE keeps its space, so
        // row layouts stay aligned.
        holder.checkmark.setVisibility(percent == 100 ? View.VISIBLE : View.INVISIBLE);
        holder.progressBar.setProgress(percent);
        holder.txtPercent.setText(String.format("%d%%", percent));
        holder.txtTitle.setText(benefit.timeAfter);
        holder.txtDescription.setText(benefit.text);

        return v;
    }

    @Override
    public long getHeaderId(final int position) {
        // A single header id puts all rows in one group.
        return 0;
    }

    @Override
    public View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
    	// No headers
    	return null;
    }

    private static class ViewHolder {
        public MFCheckBox checkmark;
        public ProgressBar progressBar;
        public MFTextView txtTitle;
		public MFTextView txtPercent;
		public MFTextView txtDescription;
    }
}
