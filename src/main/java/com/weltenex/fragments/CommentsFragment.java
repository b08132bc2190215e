package com.weltenex.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.weltenex.ConnectionManager;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.adapters.CommentAdapter;
import com.weltenex.content.CommentsContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.appdata.UsersSynchronizer;
import com.weltenex.database.tables.TableComments;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;

import java.util.LinkedList;
import java.util.List;

/** Fragment for displaying and commenting on Comments. */
public class CommentsFragment extends MFFragment
    implements
        LoaderManager.LoaderCallbacks< Cursor >,
        ConnectionManager.ConnectionListener,
        View.OnClickListener
{
    // CONSTANTS
    
    public static final String EXTRA_ENTITY_CODE = "entity_code";
    public static final String EXTRA_ENTITY_ID = "entity_id";
    
    // INTERFACES
    
    public static interface CommentsRefreshedListener
    {
        void commentsRefreshed( int commentCount );
    }
    
    // MEMBER VARIABLES
    
    private ListView list;
    private MFTextView listEmpty;
    private EditText editComment;
    private Button btnSend;
    
    private CommentAdapter adapter;
    private int entityCode;
    private long entityId;
    
    private List< CommentsRefreshedListener > listeners = new LinkedList<>();
    
    // LIFECYCLE
    
    /** Returns a new CommentsFragment instance. */
    public static CommentsFragment createNew( int entityCode, long entityId )
    {
        CommentsFragment result = new CommentsFragment();
        Bundle args = new Bundle();
        args.putInt( EXTRA_ENTITY_CODE, entityCode );
        args.putLong( EXTRA_ENTITY_ID, entityId );
        result.setArguments( args );
        return result;
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // Make sure required arguments are in place.
        if( !getArguments().containsKey( EXTRA_ENTITY_CODE ) || !getArguments().containsKey( EXTRA_ENTITY_ID ) )
        {
            throw new IllegalArgumentException(
                String.format( "%s's arguments must contain both %s and %s", getClass().getSimpleName(),
                    EXTRA_ENTITY_CODE, EXTRA_ENTITY_ID ) );
        }
        
        // Make sure required arguments are valid.
        entityCode = getArguments().getInt( EXTRA_ENTITY_CODE, -1 );
        entityId = getArguments().getLong( EXTRA_ENTITY_ID, -1 );
        if( entityCode <= 0 || entityId == 0 )
        {
            throw new IllegalArgumentException( String
                .format(
                    "%s: Argument %s must be positive integer (is %d) " + "and %s must not be zero (is %d)",
                    getClass().getSimpleName(), EXTRA_ENTITY_CODE, entityCode, EXTRA_ENTITY_ID, entityId ) );
        }
        
    }
    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View outer = inflater.inflate( R.layout.fragment_comments, container, false );
        
        // Get useful references.
        editComment = (EditText) outer.findViewById( R.id.editComment );
        btnSend = (Button) outer.findViewById( R.id.btnSend );
        list = (ListView) outer.findViewById( R.id.list );
        listEmpty = (MFTextView) outer.findViewById( R.id.listEmpty );
        
        // Set up useful listeners.
        btnSend.setOnClickListener( this );
        
        // Set up the list to display comments.
        adapter = new CommentAdapter( activity, app );
        list.setAdapter( adapter );
        list.setEmptyView( listEmpty );
        
        // Set up the list according to the current network state.
        networkConnection( ( (MFActivity) activity ).app.connectionManager.isConnected() );
        
        // Let the network connection class know we'd like to hear when things change.
        ((MFActivity) activity).app.connectionManager.addListener( this );
        
        return outer;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Let the network connection class know we're done listening.
        ((MFActivity)activity).app.connectionManager.removeListener( this );
    }
    
    // METHODS - network connection
    
    /** Update appearance according to network connection. */
    private void networkConnection( boolean hasNetwork )
    {
        if( hasNetwork )
        {
            // Pull comments from the server.
            app.content.comments.pullComments( activity, entityCode, entityId, new CommentsContent.CommentOperationCallback()
            {
                
                @Override
                public void error( WebserviceCallError error )
                {
                    // Pull errors are not shown to the user.
                }
                
                @Override
                public void commentOperationComplete()
                {
                    app.startSyncTask( new AsyncSyncTask.SyncDoneListener()
                    {
                        
                        @Override
                        public void syncDoneOrErrorMessage( String optionalErrorMessage )
                        {
                            // Sync errors are ignored here.
                        }
                    }, new UsersSynchronizer( app ) );
                }
            } );
            
            // Set up the data loader.
            getActivity().getSupportLoaderManager().initLoader( 0, null, this );
            
            // Tell the user there are no comments yet.
            listEmpty.setText( R.string.comments_no_comments );
        }
        else
        {
            // Stop the data loader from feeding the adapter.
            getActivity().getSupportLoaderManager().destroyLoader( 0 );
            
            // Modify the list to tell the user they need network connection before
            // comments will be available.
            listEmpty.setText( R.string.comments_requires_network_connection );
        }
    }
    
    // METHODS - onClickListener
    
    @Override
    public void onClick( View v )
    {
        if( v == btnSend )
        {
            // Get the comment from the user.
            String comment = editComment.getText().toString().trim();
            
            // Make sure the comment is valid.
            if( TextUtils.isEmpty( comment ) )
            {
                MFDialog.showOKDialog( activity, R.string.comments_error_empty_comment );
                return;
            }
            
            // Post the comment.
            btnSend.setEnabled( false );
            
            app.content.comments.postComment( activity, entityCode, entityId, comment, new CommentsContent.CommentOperationCallback()
            {
                @Override
                public void error( WebserviceCallError error )
                {
                    // Inform the user of an error.
                    app.informUserOfError( activity, error );
                    
                    // Enable the button.
                    btnSend.setEnabled( true );
                }
                
                @Override
                public void commentOperationComplete()
                {
                    // Clear out the edit text.
                    editComment.setText( "" );
                    
                    // Enable the button.
                    btnSend.setEnabled( true );
                }
            } );
        }
    }
    
    // METHODS - ConnectionListener
    
    @Override
    public void onGotNetworkConnection()
    {
        // Got connection, set up the list accordingly.
        networkConnection( true );
    }
    
    @Override
    public void onLostNetworkConnection()
    {
        // Lost our network connection, set up the list accordingly.
        networkConnection( false );
    }
    
    // METHODS - CommentsRefreshedListener
    
    public void addCommentsRefreshedListener( CommentsRefreshedListener listener )
    {
        listeners.add( listener );
    }
    
    public void removeCommentsRefreshedListener( CommentsRefreshedListener listener )
    {
        listeners.remove( listener );
    }
    
    // METHODS - LoaderManager
    
    @Override
    public Loader< Cursor > onCreateLoader( int id, Bundle args )
    {
        return new QueryBuilder( TableComments._CONTENT_URI )
            .select( TableComments._ALL_FIELDS)
            .wherePartnerId( app.getPartnerId() )
            .whereColumnEquals( "entity_code", entityCode )
            .whereColumnEquals( "entity_id", entityId )
            .orderBy( "timestamp_modified DESC" )
            .createCursorLoader(getActivity());
    }
    
    @Override
    public void onLoadFinished( Loader< Cursor > arg0, Cursor arg1 )
    {
        // Update the comment adapter in the list.
        adapter.swapCursor( arg1 );
        
        // Let all listeners know we have new comments.
        int commentCount = arg1.getCount();
        for( CommentsRefreshedListener l : listeners )
        {
            l.commentsRefreshed( commentCount );
        }
    }
    
    @Override
    public void onLoaderReset( Loader< Cursor > loader )
    {
        // Get rid of any comments in the list's adapter.
        adapter.swapCursor( null );
    }
    
}
