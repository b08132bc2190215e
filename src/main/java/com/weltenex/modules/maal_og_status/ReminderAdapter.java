/*
 * Binds reminder rows from a Cursor to list items that show the reminder's text and a description
 * built from its time, date and repetition string. The adapter starts with no cursor; the cursor
 * arrives later through swapCursor. getId and getName read a single column from the row at a list
 * position. For sticky headers it returns a null header view and the same header id for every row.
 */
package com.weltenex.modules.maal_og_status;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter til reminders til under Status modulet.
 */
public class ReminderAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    private LayoutInflater inflater;

    /**
     * Caches a row's two text views so bindView does not repeat findViewById lookups.
     */
    protected static class ViewHolder {
        public MFTextView name;
        public MFTextView description;
    }

    protected Activity activity;

    public ReminderAdapter(Activity activity) {
        // Starts with no cursor. Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, so the
        // adapter watches the cursor for content changes.
        super(activity, null, 2);

        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
    }

    public int getId(int index){
    	// getItem moves the cursor to index before "_id" is read, so the value belongs to that
    	// row.
    	Cursor c = getItem(index);
        int id = c.getInt(c.getColumnIndex("_id"));
        return id;
    }
    
    @Override
    public Cursor getItem(int position) {
    	return (Cursor)super.getItem(position);
    }
    
    public String getName(int index){
    	Cursor c = getItem(index);
    	
    	String text = c.getString(c.getColumnIndex("text"));
		return text;
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();
        
        // Navn
        String text = cursor.getString(cursor.getColumnIndex("text"));
        holder.name.setText(text);
        
        // Beskrivelse: klokkeslæt + dato + gentagelse.
    
        long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
        
        // The timestamp is read as epoch milliseconds, giving a description such as "kl. 14:05 /
        // date / repetition". A new formatter is created on every bind.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", WelteNexApplication.getLocale());
        String klokkeslaet = String.format("kl. %s", formatter.format(new Date(time)));
        String dato = DateTools.formatDateNumbers(time);
        
        String repetitionString = cursor.getString(cursor.getColumnIndex("repetition_string"));
        String beskrivelse = String.format("%s / %s / %s", klokkeslaet, dato, repetitionString);
        
        holder.description.setText(beskrivelse);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.listitem_reminder, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.name = (MFTextView)view.findViewById(R.id.txtName);
        holder.description = (MFTextView)view.findViewById(R.id.txtDescription);
        
        // bindView reads this tag back, so every view passed to it must come from newView.
        view.setTag(holder);
        
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Every position returns 0, so all rows fall under one header.
     */
    @Override
    public long getHeaderId(int position) {
        return 0;
    }

}
