/*
 * Binds cursor rows to list items that each show a calendar date and HTML-formatted text. The
 * caller passes in the names of the text and timestamp columns, so any cursor holding those two
 * columns can be shown. newView inflates a row and tags it with a ViewHolder, and bindView, which
 * also runs for recycled rows, reads that tag to fill in the current row's values.
 */
package com.weltenex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.R;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;
import com.selrolor.ui.CalendarDateView;

public class CalendarArticleAdapter extends CursorAdapter {

    private Context context;
    private LayoutInflater inflater;
    private final String columnName;
    private final String columnTimestamp;

    public CalendarArticleAdapter(Context context, String columnName, String columnTimestamp) {
        // Starts with no cursor, so no rows appear until one is supplied; the flag registers a
        // content observer on the cursor so changes to its data trigger a refresh.
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.context = context;
        this.columnName = columnName;
        this.columnTimestamp = columnTimestamp;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // The column index is looked up by name on every bind, and the stored long is passed
        // through DateTools.millisCopenhagen before it is shown.
        holder.calendarDateView.setDate(DateTools.millisCopenhagen(cursor.getLong(cursor.getColumnIndex(columnTimestamp))));
        // Html.fromHtml turns markup in the stored text into styled text instead of showing the
        // tags.
        holder.text.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex(columnName))));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.listitem_calendar_article, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.calendarDateView = (CalendarDateView) v.findViewById(R.id.calendarDateView);
        holder.text = (MFTextView) v.findViewById(R.id.text);
        v.setTag(holder);
        return v;
    }

    private static class ViewHolder {
        CalendarDateView calendarDateView;
        MFTextView text;
    }
}
