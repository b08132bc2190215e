/*
 * Builds a list screen around a sticky-header list view with an optional search bar, a
 * previous/next day strip, an empty-text view, a spinning loading wheel and an optional background
 * image. Setters may be called before or after onCreateView: each stores its value in a field and
 * also applies it at once if the views exist, while onCreateView applies whatever was stored. The
 * loading wheel and the empty view take turns, since the empty view is detached and hidden while
 * the wheel spins. Subclasses hook in through customizeViews and getBackgroundImageRes.
 */
package com.weltenex.fragments.base;

import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.stickyheaders.StickyListHeadersListView;
import com.selrolor.tools.DateTools;
import com.squareup.picasso.Picasso;

import org.joda.time.DateMidnight;
import org.joda.time.base.BaseDateTime;

/**
 * Base fragment showing a sticky header list with optional search bar,
 * day navigation and loading wheel.
 */
public abstract class MFListFragment
    extends
        MFFragment
{
    
    // MEMBER VARIABLES
    private StickyListHeadersListView mListView;
    private TextView mEmptyView;
    
    /**
     * Kept so that onCreateView can register it on a freshly inflated search bar.
     */
    TextWatcher seachListener;
    private EditText searchBar;
    /**
     * Holds the previous/next day buttons and the date label; hidden until setDayChoosing gets a
     * non-null date.
     */
    ViewGroup chooseTimeBox;
    
    ViewGroup rootView;
    
    /** Whether the loading wheel is shown spinning in place of the empty view. */
    boolean spinWheel = false;
    private ImageView spinnerWheelView;
    /**
     * When false, onCreateView does not attach the empty view to the list.
     */
    public boolean setEmptyView = true;
    String searchHint;
    boolean canSearch = false;
    
    /**
     * Values are stored first so a call before onCreateView still takes effect; with the bar
     * already built the hint is set even if null, whereas onCreateView only sets a non-null hint.
     */
    public void canSearch( boolean b, String searchHint )
    {
        canSearch = b;
        this.searchHint = searchHint;
        if( searchBar == null )
        {
            return;
        }
        if( canSearch )
        {
            searchBar.setVisibility( View.VISIBLE );
            searchBar.setHint( searchHint );
        }
        else
        {
            searchBar.setVisibility( View.GONE );
        }
    }
    
    public static interface ListDateChoosenListener
    {
        public void dateChosen( DateMidnight d );
    }
    
    /**
     * Unlike canSearch, nothing is stored here: a call before onCreateView returns at the null
     * check and has no effect.
     */
    public void setDayChoosing( final DateMidnight date, final ListDateChoosenListener listener )
    {
        if( chooseTimeBox == null )
        {
            return;
        }
        if( date == null )
        {
            chooseTimeBox.setVisibility( View.GONE );
        }
        else
        {
            chooseTimeBox.setVisibility( View.VISIBLE );
        }
        
        View prevButton = chooseTimeBox.findViewById( R.id.btnPreviousDay );
        View nextButton = chooseTimeBox.findViewById( R.id.btnNextDay );
        final TextView dateText = (TextView) chooseTimeBox.findViewById( R.id.txtCurrentDate );
        
        // Each handler steps one day from the date captured here, tells the listener, then calls
        // setDayChoosing again so both buttons are rebound to the new date; from day D a previous
        // click gives D-1 and the next previous click D-2.
        prevButton.setOnClickListener( new View.OnClickListener()
        {
            
            @Override
            public void onClick( View v )
            {
                DateMidnight newDate = date.minusDays( 1 );
                if( listener != null )
                {
                    listener.dateChosen( newDate );
                }
                setDayChoosing( newDate, listener );
            }
        } );
        nextButton.setOnClickListener( new View.OnClickListener()
        {
            
            @Override
            public void onClick( View v )
            {
                DateMidnight newDate = date.plusDays( 1 );
                if( listener != null )
                {
                    listener.dateChosen( newDate );
                }
                setDayChoosing( newDate, listener );
            }
        } );
        updateDateText( date, dateText );
    }
    
    private void updateDateText( BaseDateTime date, TextView dateText )
    {
        dateText.setText( DateTools.formatDateFullShort( date ) );
    }
    
    public void startLoadingWheel()
    {
        // The flag is kept even without views so that onCreateView can show the wheel on creation.
        spinWheel = true;
        
        if( spinnerWheelView != null )
        {
            mEmptyView.setVisibility( View.GONE );
            // Detaching leaves the list without an empty view, so only the wheel shows while
            // loading.
            mListView.setEmptyView( null );
            spinnerWheelView.setVisibility( View.VISIBLE );
            
            Animation anim = AnimationUtils.loadAnimation( activity, R.anim.spin );
            spinnerWheelView.startAnimation( anim );
        }
    }
    
    public void stopLoadingWheel()
    {
        spinWheel = false;
        if( spinnerWheelView != null )
        {
            mEmptyView.setVisibility( View.GONE );
            // Reattaching hands the empty view back to the list after it was first forced hidden.
            mListView.setEmptyView( mEmptyView );
            spinnerWheelView.clearAnimation();
            spinnerWheelView.setVisibility( View.GONE );
        }
    }
    
    @Override
    public final View onCreateView( LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState )
    {
        // Inflated with attachToRoot false; the fragment framework adds the returned view to the
        // container itself.
        rootView =
            (ViewGroup) inflater.inflate( R.layout.fragment_list_base, container,
                false );
        
        // /////////////////////////////////////////////////////////////////////
        // Set up background image //
        // /////////////////////////////////////////////////////////////////////
        try
        {
            // A failed lookup or cast is logged and leaves backgroundImage unset, which later
            // skips the background step.
            backgroundImage =
                (ImageView) rootView.findViewById( R.id.background_image );
        }
        catch( Throwable e )
        {
            Log.e( "", "", e );
        }
        
        // /////////////////////////////////////////////////////////////////////
        // Initialization //
        // /////////////////////////////////////////////////////////////////////
        mListView = (StickyListHeadersListView) rootView.findViewById( R.id.list );
        // Applies any adapter given to setListAdapter before the view existed.
        mListView.setAdapter( mAdapter );
        mEmptyView = (TextView) rootView.findViewById( R.id.listEmpty );
        
        spinnerWheelView = (ImageView) rootView.findViewById( R.id.spin_wheel );
        if( mEmptyView != null && emptyTextResString != null )
        {
            mEmptyView.setText( emptyTextResString );
        }
        chooseTimeBox = (ViewGroup) rootView.findViewById( R.id.layoutDayNavigation );
        // The day strip always starts hidden; only setDayChoosing shows it.
        chooseTimeBox.setVisibility( View.GONE );
        if( setEmptyView )
        {
            mListView.setEmptyView( mEmptyView );
        }
        // A startLoadingWheel call made before creation is honoured here by detaching and hiding
        // the empty view and showing the wheel with the spin animation.
        if( spinWheel )
        {
            mListView.setEmptyView( null );
            mEmptyView.setVisibility( View.GONE );
            spinnerWheelView.setVisibility( View.VISIBLE );
            spinnerWheelView
                .setAnimation( AnimationUtils.loadAnimation( activity, R.anim.spin ) );
        }
        else
        {
            mEmptyView.setVisibility( View.GONE );
        }
        
        // Listeners stored by the setters before creation are applied here.
        mListView.setOnItemClickListener( mOnItemClickListener );
        mListView.setOnItemLongClickListener( mOnItemLongClickListener );
        
        // /////////////////////////////////////////////////////////////////////
        // Set up search bar //
        // /////////////////////////////////////////////////////////////////////
        searchBar = (EditText) rootView.findViewById( R.id.search_bar );
        if( canSearch )
        {
            searchBar.setVisibility( View.VISIBLE );
            if( searchHint != null )
            {
                searchBar.setHint( searchHint );
            }
        }
        else
        {
            searchBar.setVisibility( View.GONE );
        }
        // Registers the stored watcher on the new search bar; setSearchListener only reaches a bar
        // that already exists.
        if( seachListener != null )
        {
            searchBar.addTextChangedListener( seachListener );
        }
        
        // /////////////////////////////////////////////////////////////////////
        // Finish //
        // /////////////////////////////////////////////////////////////////////
        
        customizeViews( mListView, mEmptyView );
        
        // The background is set after customizeViews and needs both a resource from the subclass
        // and the background view; Picasso scales the image to fill the view and crops the
        // overflow.
        final Integer backgroundImageRes = getBackgroundImageRes();
        if( backgroundImageRes != null && backgroundImage != null )
        {
            backgroundImage.setVisibility( View.VISIBLE );
            Picasso.with( activity ).load( backgroundImageRes ).fit().centerCrop()
                .into( backgroundImage );
        }
        
        return rootView;
    }
    
    /**
     * The default of null means no background image; subclasses return a drawable resource to show
     * one.
     */
    public Integer getBackgroundImageRes()
    {
        return null;
    }
    
    /**
     * Hook method to customize the appearance of the list view. Useful to set dividers,
     * background drawables, etc.
     */
    public void customizeViews( StickyListHeadersListView listView, TextView emptyView )
    {
        // no-op
    }
    
    public final StickyListHeadersListView getList()
    {
        return mListView;
    }
    
    /**
     * Last empty-view text, kept so that onCreateView can apply it to a new view.
     */
    CharSequence emptyTextResString = null;
    
    /**
     * Any exception is swallowed, including the one raised when getActivity() is null before
     * attach, and the text is then dropped.
     */
    public final void setEmptyViewText( int resId )
    {
        try
        {
            setEmptyViewText( getActivity().getString( resId ) );
        }
        catch( Exception e )
        {
            
        }
    }
    
    /**
     * Callers of this overload must handle the declared Exception; the int overload does so by
     * ignoring it.
     */
    public final void setEmptyViewText( CharSequence text ) throws Exception
    {
        if( mEmptyView != null )
        {
            mEmptyView.setText( text );
        }
        emptyTextResString = text;
    }
    
    private StickyListHeadersAdapter mAdapter = null;
    
    /**
     * The adapter is kept until onCreateView if no list exists yet.
     */
    public final void setListAdapter( StickyListHeadersAdapter adapter )
    {
        mAdapter = adapter;
        if( mListView != null )
        {
            mListView.setAdapter( mAdapter );
        }
    }
    
    private AdapterView.OnItemClickListener mOnItemClickListener = null;
    ImageView backgroundImage;
    
    public void setOnItemClickListener( AdapterView.OnItemClickListener onItemClickListener )
    {
        mOnItemClickListener = onItemClickListener;
        if( mListView != null )
        {
            mListView.setOnItemClickListener( mOnItemClickListener );
        }
    }
    
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = null;
    
    public void setOnItemLongClickListener( AdapterView.OnItemLongClickListener onItemLongClickListener )
    {
        mOnItemLongClickListener = onItemLongClickListener;
        if( mListView != null )
        {
            mListView.setOnItemLongClickListener( mOnItemLongClickListener );
        }
    }
    
    /**
     * addTextChangedListener adds rather than replaces, so each call with a live search bar
     * registers one more watcher on it.
     */
    public void setSearchListener( TextWatcher seachQueryLisenter )
    {
        this.seachListener = seachQueryLisenter;
        if( searchBar != null )
        {
            searchBar.addTextChangedListener( seachQueryLisenter );
        }
    }
    
    /**
     * Needs onCreateView to have run, as searchBar is null before that; canSearch is left
     * unchanged, so a rebuilt view hides the bar again when searching is off.
     */
    public void forceSearchBarVisible()
    {
        searchBar.setVisibility( View.VISIBLE );
    }
}
