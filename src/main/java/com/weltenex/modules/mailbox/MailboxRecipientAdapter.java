/*
 * Adapts a database cursor of mailbox recipients into dropdown rows that show each recipient's
 * name. The caller passes the column indexes, which must match whichever cursor is swapped in
 * later. newView inflates a row and tags it with a ViewHolder that bindView reuses to set the name
 * text. getRecipientType and getRecipientId read the other columns for a chosen position.
 */
package com.weltenex.modules.mailbox;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.FrameLayout;

import com.weltenex.R;
import com.weltenex.ui.MFTextView;

public class MailboxRecipientAdapter extends CursorAdapter implements Filterable {

	private final int columnIndexRecipientType;
	private final int columnIndexRecipientId;
	private final int columnIndexName;
	private LayoutInflater inflater;

	public MailboxRecipientAdapter(Context context, int columnIndexRecipientType, int columnIndexRecipientId, int columnIndexName) {
		// Begins with a null cursor, so the list is empty until one is supplied; true enables
		// automatic requery.
		super(context, null, true);
		this.columnIndexRecipientType = columnIndexRecipientType;
		this.columnIndexRecipientId = columnIndexRecipientId;
		this.columnIndexName = columnIndexName;
		this.inflater = LayoutInflater.from(context);
	}

	private static class ViewHolder {
		public final MFTextView txt;

		public ViewHolder(MFTextView txt) {
			this.txt = txt;
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag set in newView lets each rebind skip findViewById.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.txt.setText(cursor.getString(columnIndexName));
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		// Filtering and selection use this name as the row's text form.
		return cursor.getString(columnIndexName);
	}

	public int getRecipientType(int position) {
		// getItem moves the shared cursor to the position and returns it, so the read must come
		// before any other move.
		return ((Cursor) getItem(position)).getInt(columnIndexRecipientType);
	}

	public long getRecipientId(int position) {
		return ((Cursor) getItem(position)).getLong(columnIndexRecipientId);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.spinneritem_simple_dropdown, parent, false);
		MFTextView txt = (MFTextView) layout.findViewById(R.id.txt);
		layout.setTag(new ViewHolder(txt));
		return layout;
	}
}
