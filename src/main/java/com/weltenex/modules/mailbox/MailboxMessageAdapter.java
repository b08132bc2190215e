/*
 * Binds rows of a mailbox messages cursor to list items showing the subject, an HTML-rendered
 * message preview and the relative creation time, greying the subject of read messages. newView
 * inflates a row once and stores its views in a ViewHolder tag, which bindView reuses for every
 * recycled row. The header methods meet the sticky-header interface with one shared header id and
 * no header view.
 */
package com.weltenex.modules.mailbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.R;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.ui.MFTextView;

public class MailboxMessageAdapter extends CursorAdapter implements StickyListHeadersAdapter {

	private LayoutInflater inflater;
	private Context context;

	public MailboxMessageAdapter(Context context) {
		// Starts with no cursor; the activity supplies cursors through swapCursor once its loaders
		// finish.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public Cursor getItem(int position) {
		// The parent returns the cursor moved to the given row; the cast lets callers read columns
		// directly.
		return (Cursor)super.getItem(position);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.txtTitle.setText(cursor.getString(cursor.getColumnIndex("subject")));

		// The read flag is stored as an integer, and any non-zero value counts as read.
		boolean isRead = cursor.getInt(cursor.getColumnIndex("read")) != 0;
		if(isRead) {
			holder.txtTitle.setTextColor(Color.GRAY);
		} else {
			// Recycled rows may have been greyed, so unread rows restore the colors saved in
			// newView.
			holder.txtTitle.setTextColor(holder.titleColors);
		}

		String description = cursor.getString(cursor.getColumnIndex("message"));
		if(description != null) {
			holder.txtDescription.setText(Html.fromHtml(description));
		}

		holder.txtDate.setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(cursor.getColumnIndex("timestamp_created")), System.currentTimeMillis(), 60000));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.listitem_date_article_description, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.txtTitle = (MFTextView) view.findViewById(R.id.txtTitle);
		// Captured before any bindView call changes the title color.
		holder.titleColors = holder.txtTitle.getTextColors();
		holder.txtDescription = (MFTextView) view.findViewById(R.id.txtDescription);
		holder.txtDate = (MFTextView) view.findViewById(R.id.txtDate);
		view.setTag(holder);
		return view;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public long getHeaderId(int position) {
		// Every row shares header id 0.
		return 0;
	}

	private static class ViewHolder {
		MFTextView txtTitle;
		MFTextView txtDescription;
		MFTextView txtDate;
		ColorStateList titleColors;
	}
}
