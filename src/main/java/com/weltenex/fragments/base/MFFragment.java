/*
 * Gives every fragment a typed link to its hosting MFActivity and to the application object, both
 * captured in onAttach, and rejects any other host with a RuntimeException. Action bar title and
 * subtitle requests made before the host's onActivityCreated are kept in two pending fields and
 * replayed once that callback sets the created flag. Requests made after that go straight to the
 * activity. Subclasses must build their own view in onCreateView.
 */
package com.weltenex.fragments.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.base.MFActivity;

/** Root of all fragments used in Mobile Fitness. */
public abstract class MFFragment
    extends
        SherlockFragment
{
    
    // MEMBER VARIABLES
    
    /** Global application object. */
    protected WelteNexApplication app;
    
    /** Main activity that is hosting this fragment. */
    protected MFActivity activity;
    
    /**
     * Turns true in onActivityCreated and decides whether title and subtitle calls are forwarded
     * now or buffered.
     */
    private boolean activityCreated = false;
    
    /**
     * Pending values waiting for onActivityCreated; null means there is nothing to replay.
     */
    private CharSequence actionBarTitle = null;
    private CharSequence actionBarSubtitle = null;
    
    // FRAGMENT LIFECYCLE
    
    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        
        if( !( activity instanceof MFActivity ) )
        {
            throw new RuntimeException( "MFFragment attached to an activity that is not MFActivity!" );
        }
        
        this.activity = (MFActivity) activity;
        // Prefers the application reference held by the activity and falls back to
        // getApplication() when that is still null.
        this.app = ((MFActivity) activity).app;
        
        if(app == null)
            app = (WelteNexApplication) activity.getApplication();
    }
    
    /**
     * The resource id is resolved through the activity field, so this needs onAttach to have run
     * even when the text is only buffered.
     */
    public void actionBarSetTitle( int id )
    {
        if( activityCreated )
        {
            activity.actionBarSetTitle( id );
        }
        else
        {
            actionBarTitle = activity.getString( id );
        }
    }
    
    public void actionBarSetTitle( CharSequence titleCharSequence )
    {
        if( activityCreated )
        {
            activity.actionBarSetTitle( titleCharSequence );
        }
        else
        {
            actionBarTitle = titleCharSequence;
        }
    }
    
    public void actionBarSetSubtitle( int id )
    {
        if( activityCreated )
        {
            activity.actionBarSetSubtitle( id );
        }
        else
        {
            actionBarSubtitle = activity.getString( id );
        }
    }
    
    public void actionBarSetSubtitle( CharSequence subtitleCharSequence )
    {
        if( activityCreated )
        {
            activity.actionBarSetSubtitle( subtitleCharSequence );
        }
        else
        {
            actionBarSubtitle = subtitleCharSequence;
        }
    }
    
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        
        // The flag is set before replaying so that the calls below take the forwarding branch
        // instead of buffering again.
        activityCreated = true;
        if( actionBarTitle != null )
        {
            actionBarSetTitle( actionBarTitle );
        }
        if( actionBarSubtitle != null )
        {
            actionBarSetSubtitle( actionBarSubtitle );
        }
    }
    
    @Override
    public abstract View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState );
    
}
