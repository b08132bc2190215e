package com.weltenex.activities.base;

import android.os.Bundle;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.stickyheaders.StickyListHeadersListView;

/**
 * Base class for all Activities that want to show a single listview.
 */
public abstract class MFListActivity extends MFActivity {

    private StickyListHeadersListView list;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_base);

        list = (StickyListHeadersListView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.listEmpty);
        list.setEmptyView(emptyView);
    }

    public StickyListHeadersListView getList() {
        return list;
    }

    /**
     * Sets the text of the empty view.
     * 
     * @param text
     *            Text resource id
     */
    public void setEmptyViewText(int text) {
        emptyView.setText(text);
    }

    /**
     * Sets the text of the empty view.
     * 
     * @param text
     *            Text string
     */
    public void setEmptyViewText(CharSequence text) {
        emptyView.setText(text);
    }

}
