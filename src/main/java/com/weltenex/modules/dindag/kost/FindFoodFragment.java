/*
 * Lets the user browse food categories, search food articles and show only favorites, then reports
 * the chosen article and a subtitle to the host activity through Callbacks. Categories come from a
 * LoaderManager cursor loader and feed the category adapter, while article lists are produced by a
 * filter query provider that createAdapterFilterQueryProvider rebuilds from the shared state
 * fields (category id, favorites flag, search text). Each user action updates that state, rebuilds
 * the query, swaps the list between the category adapter and the FoodItemAdapter, and refreshes
 * the subtitle and empty text. onBackPressed undoes one level of that state at a time.
 */
package com.weltenex.modules.dindag.kost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.adapters.IconTextAdapter;
import com.weltenex.analytics.Log;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableFoodCategories;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.stickyheaders.StickyListHeadersListView;
import com.weltenex.ui.ListSearchField;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.NumberTools;

import java.util.HashMap;

/**
 * Shows either the category list or a filtered article list in the same list view;
 * isShowingCategories decides which one the current state calls for.
 */
public class FindFoodFragment  extends MFListFragment

        implements

            ListSearchField.ListSearchFieldListener,

            LoaderManager.LoaderCallbacks<Cursor>,

            AdapterView.OnItemClickListener

{   private Callbacks                mListener;

    /**
     * Search box attached above the list in customizeViews; its text changes arrive in
     * searchFieldTextChanged.
     */
    private ListSearchField          mSearchField;

    /**
     * Category rows from the category loader; onItemClick reads the "name" column from its cursor.
     */
    private IconTextAdapter          mCategoryAdapter;

    private FoodItemAdapter           mItemAdapter;

    /**
     * Derived from this fragment's hashCode in onCreate so the loader callbacks can tell the
     * category loader apart from any other id.
     */
    private int                      mCategoryLoaderId;

    /**
     * Null means no category is chosen; together with an empty search and the favorites flag off,
     * this selects the category list.
     */
    private Long                     mCurrentCategoryId   = null;

    private String                   mCurrentCategoryName = null;

    private boolean                  mIsShowingFavorites  = false;

    /**
     * Starts as "" rather than null so the TextUtils.isEmpty checks and the first filter call see
     * an empty search.
     */
    private CharSequence             mCurrentSearchQuery  = "";

    /**
     * The hosting activity must implement this, because onAttach casts the activity to it.
     */
    public interface Callbacks {

        void foodItemClicked(long foodItemId);

        void subtitleChanged(CharSequence newSubtitle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Callbacks makes this cast throw ClassCastException.
        mListener = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCategoryAdapter = new IconTextAdapter(activity, 0, 1, 2);
        mItemAdapter  = new FoodItemAdapter(activity, app);
        mCategoryLoaderId = this.hashCode();
        // Uses this fragment as the loader callbacks, so onLoadFinished later fills
        // mCategoryAdapter with the category cursor.
        activity.getSupportLoaderManager().initLoader(mCategoryLoaderId, null, this);
        showCategoryList();
        setOnItemClickListener(this);
        this.setHasOptionsMenu(true);

    }

    public void showCategoryList(){
        setListAdapter(mCategoryAdapter);
    }
    private void showItemList() {
        setListAdapter(mItemAdapter);
    }

    private boolean isShowingCategories() {
        // Categories are shown only when no category is chosen, the search is empty and favorites
        // mode is off; any one of these switches to articles.
        return (mCurrentCategoryId == null) && (TextUtils.isEmpty(mCurrentSearchQuery)) && (!mIsShowingFavorites);
    }

    /**
     * Picks the subtitle by priority: favorites with a category gives the formatted
     * favorites-in-category string, favorites alone gives the favorites title, a category alone
     * gives its name, and otherwise null is sent.
     */
    private void updateSubtitle() {
        CharSequence newSubtitle = null;
        if (mIsShowingFavorites && (mCurrentCategoryName != null)) {
            newSubtitle = app.getString(R.string.favorites_in_category_format, mCurrentCategoryName);
        }
        else if (mIsShowingFavorites) {
            newSubtitle = app.getString(R.string.favoritter);
        }
        else if (mCurrentCategoryName != null) {
            newSubtitle = mCurrentCategoryName;
        }
        mListener.subtitleChanged(newSubtitle);
    }

    private void updateEmptyText() throws Exception {
        // The favorites-empty message is used only in favorites mode with no search text; every
        // other case shows the empty-search-result message.
        setEmptyViewText(mIsShowingFavorites && TextUtils.isEmpty(mCurrentSearchQuery) ? R.string.din_dag_kost_favoritter_empty : R.string.din_dag_kost_search_empty_result);
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isShowingCategories()) {
            // In category mode the row id is the category's _id, which becomes the article filter.
            mCurrentCategoryId   = id;
            Cursor c = mCategoryAdapter.getItem(position);
            mCurrentCategoryName = c.getString(c.getColumnIndex("name"));
            // The query must be rebuilt before the adapter swap so the article list is filtered by
            // the new category.
            createAdapterFilterQueryProvider();
            showItemList();
            updateSubtitle();
        }
        else {
            mListener.foodItemClicked(id);
        }
    }

    /**
     * Undoes one level per press: a non-empty search is cleared first, then a chosen category
     * returns to the category list; returns false when neither applies so the caller can handle
     * back itself.
     */
    @SuppressLint("NewApi") public boolean onBackPressed() {
        boolean handled = true;
        if (!TextUtils.isEmpty(mCurrentSearchQuery)) {
            try {
                mSearchField.setText(null);
                updateSubtitle();
            } catch (Exception e) {
                Log.e("", "", e);
            }
        }
        else if (mCurrentCategoryId != null) {
            mCurrentCategoryId   = null;
            mCurrentCategoryName = null;
            createAdapterFilterQueryProvider();
            showCategoryList();
            updateSubtitle();
        }
        else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void customizeViews(StickyListHeadersListView list, TextView empty) {
        // Attaches the search field to the list, passing this fragment as its listener.
        mSearchField = ListSearchField.attachToList(list, this, true);
        mSearchField.setSingleLine(true);

    }

    @Override
    public void searchFieldTextChanged(CharSequence newText) {
        try {
            mCurrentSearchQuery = newText;
            // Clearing the search with no category and no favorites returns to categories;
            // otherwise the article query is rebuilt with the new text.
            if (isShowingCategories()) {
                showCategoryList();
            }
            else {
                showItemList();
                updateEmptyText();
                createAdapterFilterQueryProvider();
            }
            updateSubtitle();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.help) {
            app.content.help.ShowHelpText(getActivity(), HelpContent.HelpTextType.ChosenFoodViewController);
            handled = true;
        }
        else {
           handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    boolean onlyFavorites = false;
    /**
     * Both branches clear the search and the chosen category; they differ only in the favorites
     * flag and in showing the article list or the category list. Exceptions from the updates are
     * swallowed.
     */
    public synchronized void enableOnlyFavorites(boolean enable) {
        onlyFavorites = enable;
        try {
        if (enable) {

            mSearchField.setText(null);
            mIsShowingFavorites  = true;
            mCurrentCategoryId   = null;
            mCurrentCategoryName = null;
            createAdapterFilterQueryProvider();
            showItemList();
            updateSubtitle();
            updateEmptyText();
        } else {

            mSearchField.setText(null);
            mIsShowingFavorites = false;
            mCurrentCategoryId   = null;
            mCurrentCategoryName = null;
            createAdapterFilterQueryProvider();
            showCategoryList();
            updateSubtitle();
            updateEmptyText();
        }

        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the article query: this partner's non-hidden articles ordered by name, searched over
     * name and ingredients, narrowed to the current category and, in favorites mode, to favorites
     * of the current user.
     */
    private synchronized void createAdapterFilterQueryProvider() {
        QueryBuilder qb = new QueryBuilder(TableFoodArticles._CONTENT_URI)
                .select(TableFoodArticles._ALL_FIELDS)
                .wherePartnerId(app.getPartnerId())
                .whereColumnEquals("is_item_hidden", 0)
                .setSearchColumns("name", "ingredients")
                .orderBy("name");
        if (mCurrentCategoryId != null) {
            qb.whereColumnEquals("categoryId", mCurrentCategoryId);
        }
        if (mIsShowingFavorites) {
            qb.whereFavorite(1,app.getUserId_2());
        }
        // The provider is replaced on every state change, so the query always reflects the latest
        // category and favorites flag.
        mItemAdapter.setFilterQueryProvider(qb.createSearchFilterQueryProvider(getActivity()));
        // Running the filter with the current text makes the adapter load the new query at once,
        // even when the text is empty.
        mItemAdapter.getFilter().filter(mCurrentSearchQuery);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Only the category loader id gets a loader; any other id returns null. The select lists
        // _id, name and image_url.
        return ((loaderId != mCategoryLoaderId) ? null : new QueryBuilder(TableFoodCategories._CONTENT_URI)
                .wherePartnerId(Integer.valueOf(app.getPartnerId()))
                .select("_id", "name", "image_url")
                .orderBy("name")
                .createCursorLoader(getActivity()));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == mCategoryLoaderId) {
            // Hands the category cursor to the adapter; other loader ids are ignored here.
            mCategoryAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == mCategoryLoaderId) {
            // Drops the category cursor when the loader resets so the adapter stops using it.
            mCategoryAdapter.swapCursor(null);
        }
    }

























    /**
     * Binds article rows and builds sticky first-letter headers. swapCursor precomputes a header
     * letter and a header index for every row, and getHeaderView and getHeaderId read them by list
     * position.
     */
    public static class FoodItemAdapter extends CursorAdapter
                                            implements
                                                            SectionIndexer,
                                                            StickyListHeadersAdapter
    {
        private int mColumnIndexTitle;
        private int mColumnIndexId;
        private int mColumnIndexGrams;
        private int mColumnIndexDescription;
        private LayoutInflater mInflater;

        private AlphabetIndexer mAlphabetIndexer;
        WelteNexApplication app;

        public FoodItemAdapter(Context context, Cursor c, WelteNexApplication app) {
            // Passes true so the CursorAdapter auto-requeries its cursor.
            super(context, c, true);
            mInflater  = LayoutInflater.from(context);
            this.app = app;
        }

        public FoodItemAdapter(Context context, WelteNexApplication app) {
            super(context, null, true);
            mInflater  = LayoutInflater.from(context);
            this.app = app;
        }

        @Override public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh           = (ViewHolder) view.getTag();

            vh.txtName.setText(cursor.getString(mColumnIndexTitle));

            double blue = cursor.getDouble(cursor.getColumnIndex("field_blue")) ;
            double red = cursor.getDouble(cursor.getColumnIndex("field_red"));
            double yellow = cursor.getDouble(cursor.getColumnIndex("field_yellow"));
            double green = cursor.getDouble(cursor.getColumnIndex("field_green"));
            double purple = cursor.getDouble(cursor.getColumnIndex("field_purple"));
            // The energy shown is derived from the sum of the five field columns.
            double total = blue+red+yellow+green+purple;

            LoginProfile loginProfile = app.profileManager.getCurrentLoginProfile();
            final String description;

            // kcal is used only when a profile exists and it does not use kJ; with no profile the
            // row shows kJ.
            if (loginProfile != null && !loginProfile.energyUnitUseKJ) {
                // Example: total 4.184 gives 4.184 / 4.184 * 250 = 250 before the int cast and
                // NumberTools.round.
                final int kcal = (int)(total/4.184*250);
                description = String.format("%d kcal", NumberTools.round(kcal,1));
            } else {
                // Example: total 2 gives 2 * 250 = 500 before the int cast and NumberTools.round.
                final int kJ = (int)(total*250);
                description= String.format("%d kJ", NumberTools.round(kJ,1));
            }
            String desc = cursor.getString(mColumnIndexDescription);
            String grams = cursor.getString(mColumnIndexGrams);
            
            
            // Grams get a " gram" suffix only when present, so the separator below appears only
            // after a grams value.
            if(TextUtils.isEmpty(grams))
            	grams = "";
            else
            	grams += " gram";
            
            
            // Example: ingredients "Milk" and grams "100" give "Milk, 100 gram - " followed by the
            // energy text; with both empty only the energy text is shown.
            vh.txtDescription.setText((TextUtils.isEmpty(desc) ? "" : desc+", ")+grams+(TextUtils.isEmpty(grams) ? "" : " - ") + description );
        }

        @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view      = mInflater.inflate(R.layout.listitem_din_dag_kost_food, parent, false);
            view.setTag(ViewHolder.create((RelativeLayout) view));
            return view;
        }

        /**
         * Rebuilds all section and header data for the new cursor; the maps are cleared first so
         * rows from the old cursor do not linger.
         */
        @Override public Cursor swapCursor(Cursor newCursor) {
            posToChar.clear();
            posToCharIndex.clear();
            
            if (newCursor != null) {
                // Indexes column 1 of the cursor against the given letter set for the section
                // index.
                mAlphabetIndexer    = new AlphabetIndexer(newCursor, 1, " ABCDEFGHIJKLMNOPQRSTUVWXYZÆØÅ…");
                mColumnIndexTitle   = newCursor.getColumnIndex("name");
                mColumnIndexGrams = newCursor.getColumnIndex("grams");
                mColumnIndexDescription = newCursor.getColumnIndex("ingredients");
                // Walks every row once; charIndex grows whenever the uppercased first letter
                // differs from the previous row's. Example: Apple, Avocado, Bread give positions 0
                // and 1 index 1 "A", and position 2 index 2 "B".
                if(newCursor.moveToFirst()){
                	int pos=0,charIndex=0;
                	String alphabetChar = null;
                	do{
                		String title = newCursor.getString(mColumnIndexTitle);
                		
                		if(title.length() > 0)
                			title  = title.substring( 0, 1).toUpperCase();
                		
                		// An empty title keeps the empty string as its key and starts a new group
                		// if the previous key differed.
                		if( alphabetChar == null || !alphabetChar.equals(title) ){
                			alphabetChar =title;
                			charIndex++;
                		}
                		
                		posToChar.put(pos, title);
                		posToCharIndex.put(pos, charIndex);
                		pos++;
                	}while(newCursor.moveToNext());
                }
                // Moves back to the first row after the scan before the cursor is handed to the
                // adapter.
                newCursor.moveToFirst();
            }
            else {
                mAlphabetIndexer   = null;
            }
            return super.swapCursor(newCursor);
        }

        @Override
        public int getPositionForSection(int section) {
            // With no cursor every section lookup returns 0 and getSections returns an empty
            // array.
            return (mAlphabetIndexer != null) ? mAlphabetIndexer.getPositionForSection(section) : 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return (mAlphabetIndexer != null) ? mAlphabetIndexer.getSectionForPosition(position) : 0;
        }

        @Override
        public Object[] getSections() {
            return (mAlphabetIndexer != null) ? mAlphabetIndexer.getSections() : new Object[] {};
        }

        /**
         * Filled only in swapCursor; keys are list positions of the current cursor.
         */
        HashMap<Integer, String> posToChar = new HashMap<Integer, String>();
        HashMap<Integer, Integer> posToCharIndex = new HashMap<Integer, Integer>();
        
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder vh;
            if (convertView == null) {
                View view      = mInflater.inflate(R.layout.header_standard_in_list, parent, false);
                vh = HeaderViewHolder.create((RelativeLayout) view);
                view.setTag(vh);
            }
            else {
                vh = (HeaderViewHolder) convertView.getTag();
            }

            // The header shows the first letter computed for this position in swapCursor.
            String charachter = posToChar.get(position);
            vh.headerTitle.setText(charachter);

            return vh.rootView;
        }

        @Override
        public long getHeaderId(int position) {
            // Rows that share a header index are grouped under one sticky header.
            return (long) posToCharIndex.get(position);
        }
        
        /**
         * Caches the two text views of a row so bindView needs no view lookups.
         */
        private static class ViewHolder {
            public final MFTextView txtName;
            public final MFTextView txtDescription;

            private ViewHolder(MFTextView txtName, MFTextView txtDescription) {
                super();
                this.txtName        = txtName;
                this.txtDescription = txtDescription;
            }

            public static ViewHolder create(RelativeLayout rootView) {
                MFTextView txtName        = (MFTextView) rootView.findViewById(R.id.txtName);
                MFTextView txtDescription = (MFTextView) rootView.findViewById(R.id.txtDescription);
                return new ViewHolder(txtName, txtDescription);
            }
        }

        /**
         * Keeps the header root and its title so a recycled header view can be reused through its
         * tag.
         */
        private static class HeaderViewHolder {
            public final RelativeLayout rootView;
            public final TextView headerTitle;

            private HeaderViewHolder(RelativeLayout rootView, TextView tv) {
                super();
                this.rootView        = rootView;
                this.headerTitle = tv;
            }

            public static HeaderViewHolder create(RelativeLayout rootView) {
                TextView tv        = (TextView) rootView.findViewById(R.id.header_title);
                return new HeaderViewHolder(rootView, tv);
            }
        }

    }


}
