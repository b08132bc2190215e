/*
 * Builds a plain sticky-header list screen with an empty-text view, without the search, day
 * navigation or loading wheel of the other list base. As there, each setter stores its value and
 * applies it at once when the list exists. onCreateView applies all stored values to the newly
 * inflated views before calling the customizeViews hook. The empty view is always attached to the
 * list.
 */
package com.weltenex.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.stickyheaders.StickyListHeadersListView;

/**
 * Base fragment showing a sticky header list.
 */
public abstract class MFStickyHeadersListFragment
    extends
        MFFragment
{
    
    // MEMBER VARIABLES
    private StickyListHeadersListView mListView;
    private TextView mEmptyView;
    
    // LIFECYCLE
    
    @Override
    public final View onCreateView( LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState )
    {
        FrameLayout fl =
            (FrameLayout) inflater.inflate( R.layout.fragment_list_stickyheaders_base, container,
                false );
        mListView = (StickyListHeadersListView) fl.findViewById( R.id.list );
        mListView.setAdapter( mAdapter );
        mEmptyView = (TextView) fl.findViewById( R.id.listEmpty );
        // The text stays null unless setEmptyViewText was called before creation.
        mEmptyView.setText( mEmptyViewText );
        mListView.setEmptyView( mEmptyView );
        mListView.setOnItemClickListener( mOnItemClickListener );
        mListView.setOnItemLongClickListener( mOnItemLongClickListener );
        
        // Runs last, so overrides see the adapter, listeners and empty text already in place.
        customizeViews( mListView, mEmptyView );
        
        return fl;
    }
    
    /**
     * Hook method to customize the appearance of the list view. Useful to set dividers,
     * background drawables, etc.
     */
    public void customizeViews( StickyListHeadersListView listView, TextView emptyView )
    {
        // no-op
    }
    
    /**
     * Null until onCreateView has run.
     */
    public final StickyListHeadersListView getList()
    {
        return mListView;
    }
    
    private CharSequence mEmptyViewText = null;
    
    /**
     * Resolves the string through getActivity(), so the fragment must be attached; unlike the
     * other list base, no exception is caught here.
     */
    public final void setEmptyViewText( int resId )
    {
        setEmptyViewText( getActivity().getString( resId ) );
    }
    
    public final void setEmptyViewText( CharSequence text )
    {
        // Stored before the view check so that a call ahead of onCreateView is not lost.
        mEmptyViewText = text;
        if( mEmptyView != null )
        {
            mEmptyView.setText( text );
        }
    }
    
    private StickyListHeadersAdapter mAdapter = null;
    
    public final void setListAdapter( StickyListHeadersAdapter adapter )
    {
        // Kept so that a list inflated later gets the same adapter.
        mAdapter = adapter;
        if( mListView != null )
        {
            mListView.setAdapter( mAdapter );
        }
    }
    
    private AdapterView.OnItemClickListener mOnItemClickListener = null;
    
    public void setOnItemClickListener( AdapterView.OnItemClickListener onItemClickListener )
    {
        mOnItemClickListener = onItemClickListener;
        if( mListView != null )
        {
            mListView.setOnItemClickListener( mOnItemClickListener );
        }
    }
    
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = null;
    
    /**
     * Stored so that a list inflated later gets this listener too.
     */
    public void setOnItemLongClickListener( AdapterView.OnItemLongClickListener onItemLongClickListener )
    {
        mOnItemLongClickListener = onItemLongClickListener;
        if( mListView != null )
        {
            mListView.setOnItemLongClickListener( mOnItemLongClickListener );
        }
    }
}
