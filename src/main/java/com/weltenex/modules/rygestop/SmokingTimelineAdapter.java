/*
 * Binds the rows of a cursor of logged cigarettes to timeline items showing time, running number,
 * place, necessity and mood. The constructor starts with no cursor and asks app.content.rygestop
 * for the place and necessity choices, passing itself as the callback.
 * smokingPatternChoicesRetrieved stores those choices and redraws the list. bindView turns each
 * row's stored ids into labels by searching the choice arrays, so until the choices arrive every
 * row shows the platform's unknown-name text. newView builds one ViewHolder per row view, and
 * bindView reads it back through the view tag.
 */
package com.weltenex.modules.rygestop;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

public class SmokingTimelineAdapter extends CursorAdapter implements
		RygestopContent.RetrieveSmokingPatternChoicesCallback {
	/**
	 * These start as empty arrays rather than null so the lookup loops in bindView can run before
	 * the choices arrive.
	 */
	private RygestopContent.CigaretteNecessity[] cigaretteNecessities = new RygestopContent.CigaretteNecessity[0];
	private RygestopContent.CigaretteSmokingPlace[] cigaretteSmokingPlaces = new RygestopContent.CigaretteSmokingPlace[0];
	private LayoutInflater inflater;
	private final Context context;
	private final WelteNexApplication app;

	public SmokingTimelineAdapter(Context context, WelteNexApplication app) {
		super(context, null, true);
		this.context = context;
		this.app = app;
		this.inflater = LayoutInflater.from(context);

		app.content.rygestop.getSmokingPatternChoices(context, this);
	}

	@Override
	public void smokingPatternChoicesRetrieved(RygestopContent.CigaretteNecessity[] necessities,
			RygestopContent.CigaretteSmokingPlace[] places) {
		this.cigaretteNecessities = necessities;
		this.cigaretteSmokingPlaces = places;

		// Rebinds the visible rows so ids that were shown as unknown get their labels.
		notifyDataSetChanged();
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) convertView.getTag();

		long timestamp = cursor.getLong(cursor
				.getColumnIndex("timestamp_smoked"));
		int situationId = cursor.getInt(cursor.getColumnIndex("place"));
		int mood = cursor.getInt(cursor.getColumnIndex("mood"));
		int necessityId = cursor.getInt(cursor.getColumnIndex("necessity"));

		String situation = null;
		String necessity = null;

		// Linear scan with no break, so if two entries share an id the last one wins. A label such
		// as "Home" is shown as "(Home)".
		for (RygestopContent.CigaretteSmokingPlace sit : cigaretteSmokingPlaces) {
			if (sit.id == situationId) {
				situation = String.format("(%s)", sit.label);
			}
		}

		for (RygestopContent.CigaretteNecessity n : cigaretteNecessities) {
			if (n.id == necessityId) {
				necessity = n.label;
			}
		}

		// The fallback text is not wrapped in parentheses, unlike a place that was found.
		if (situation == null)
			situation = context.getString(android.R.string.unknownName);

		if (necessity == null)
			necessity = context.getString(android.R.string.unknownName);

		// withMillis returns a new DateTime that keeps the zone of the one made in newView, so the
		// hour and minute below are in that zone.
		holder.timestamp = holder.timestamp.withMillis(timestamp);

		// Zero-padded 24-hour time. For example, 9:05 becomes "09:05".
		holder.txtTime.setText(String.format("%02d:%02d",
				holder.timestamp.getHourOfDay(),
				holder.timestamp.getMinuteOfHour()));
		// Numbering follows the cursor's row order, so the first row is "#1".
		holder.txtCigaretteNumber.setText(String.format("#%d", cursor.getPosition() + 1));
		holder.txtSituation.setText(situation);
		holder.txtNecessity.setText(necessity);
		holder.txtMood.setText(Integer.toString(mood));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View convertView = inflater.inflate(
				R.layout.listitem_cigarette_timeline, parent, false);

		ViewHolder holder = new ViewHolder();

		holder.txtTime = (MFTextView) convertView.findViewById(R.id.txtTime);
		holder.txtCigaretteNumber = (MFTextView) convertView.findViewById(R.id.txtCigaretteNumber);
		holder.txtSituation = (MFTextView) convertView.findViewById(R.id.txtSituation);
		holder.txtNecessity = (MFTextView) convertView.findViewById(R.id.txtNecessity);
		holder.txtMood = (MFTextView) convertView.findViewById(R.id.txtMood);

		// Only the zone of this value matters, because bindView replaces its instant before
		// anything is displayed.
		holder.timestamp = DateTools.nowCopenhagen();

		convertView.setTag(holder);
		return convertView;
	}

	private static class ViewHolder {
		public MFTextView txtTime;
		public MFTextView txtCigaretteNumber;
		public MFTextView txtSituation;
		public MFTextView txtNecessity;
		public MFTextView txtMood;
		public DateTime timestamp;
	}
}
