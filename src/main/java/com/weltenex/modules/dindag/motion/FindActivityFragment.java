/*
 * Lets the user find activities in a list that can start as a category list, and can be narrowed
 * by category, by a search field and by a favorites mode. State fields for the current category,
 * search text, favorites flag and activity type decide which of two cursor adapters is shown and
 * which filter query drives the item list. The category list loads once through a loader. The item
 * list is refreshed by rebuilding its filter query provider after each state change. Taps on items
 * and subtitle changes are reported to the host activity through Callbacks, and onBackPressed
 * undoes search, then favorites, then category, one step per press.
 */
package com.weltenex.modules.dindag.motion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableActivityArticleCategories;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.stickyheaders.StickyListHeadersListView;
import com.weltenex.ui.ListSearchField;
import com.weltenex.ui.MFTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.HashMap;

@SuppressLint("NewApi")
public class FindActivityFragment extends
		MFListFragment implements
		AdapterView.OnItemClickListener, ListSearchField.ListSearchFieldListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Contract the host activity must implement; onAttach casts the activity to it, so a host
	 * without it fails with a ClassCastException.
	 */
	public interface Callbacks {
		void activityItemClicked(long activityId);

		void subtitleChanged(CharSequence newSubtitle);
	}

	private Callbacks mListener;
	private ListSearchField mSearchField;

	private ActivityItemAdapter mItemAdapter;
	private ActivityCategoryAdapter mCategoryAdapter;
	private int mCategoryLoaderId;

	/**
	 * Null means no category is chosen; it holds the _id of the tapped category row.
	 */
	private Long mCurrentCategoryId = null;
	private String mCurrentCategoryName = null;
	private boolean mIsShowingFavorites = false;
	private boolean mShowCategories = false;
	/**
	 * Starts empty rather than null so the TextUtils.isEmpty checks treat the fragment as having
	 * no search yet.
	 */
	private CharSequence mCurrentSearchQuery = "";
	/**
	 * Value matched against type_of_activity in the item query; a null value drops that condition
	 * entirely.
	 */
	Integer type = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (FindActivityFragment.Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Both adapters must exist before the loader starts and before the filter query is built,
		// since both swap cursors or filters into them.
		mCategoryAdapter = new ActivityCategoryAdapter(getActivity());
		mItemAdapter = new ActivityItemAdapter(getActivity());
		// The loader id comes from this instance's hash code; onCreateLoader and the finish and
		// reset callbacks ignore any other id.
		mCategoryLoaderId = this.hashCode();

		mShowCategories = app.content.din_dag.exercise
				.hasMultipleCategories();

		if (mShowCategories) {
			activity.getSupportLoaderManager().initLoader(mCategoryLoaderId, null,
					this);
			showCategoryList();
		} else {
			showItemList();
		}

		createAdapterFilterQueryProvider();

		setOnItemClickListener(this);

		setHasOptionsMenu(true);
		
	}

	private void showCategoryList() {
		setListAdapter(mCategoryAdapter);
	}

	private void showItemList() {
		setListAdapter(mItemAdapter);
	}

	/**
	 * True only when categories are enabled, no category is chosen, the search text is empty and
	 * favorites mode is off; any of those switches the list to items.
	 */
	private boolean isShowingCategories() {
		return mShowCategories && mCurrentCategoryId == null
				&& TextUtils.isEmpty(mCurrentSearchQuery)
				&& !mIsShowingFavorites;
	}

	private void updateSubtitle() {

		CharSequence newSubtitle = null;

		// For example, favorites in a category named "Yoga" gives the formatted
		// favorites-in-category string, favorites alone gives the plain favorites text, and no
		// favorites with no category sends a null subtitle.
		if (mIsShowingFavorites && mCurrentCategoryName != null) {
			newSubtitle = getString(R.string.favorites_in_category_format,
					mCurrentCategoryName);
		} else if (mIsShowingFavorites) {
			newSubtitle = getString(R.string.favoritter);
		} else if (mCurrentCategoryName != null) {
			newSubtitle = mCurrentCategoryName;
		}

		mListener.subtitleChanged(newSubtitle);

	}

	private void updateEmptyText() {
		// The favorites-empty message is used only in favorites mode with no search text; every
		// other empty list shows the no-search-results message.
		setEmptyViewText(mIsShowingFavorites
				&& TextUtils.isEmpty(mCurrentSearchQuery) ? R.string.din_dag_motion_favoritter_empty
				: R.string.din_dag_motion_search_empty_result);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// When the category list is on screen, the tap drills into that category; the id is the
		// row's _id from the category query, and the name is read from the same cursor row.
		if (!mIsShowingFavorites && mShowCategories && isShowingCategories()) {

			mCurrentCategoryId = id;

			Cursor c = (Cursor) mCategoryAdapter.getItem(position);
			mCurrentCategoryName = c.getString(c
					.getColumnIndex("name"));

			// The query must be rebuilt after mCurrentCategoryId is set, or the item list would
			// not be limited to the new category.
			createAdapterFilterQueryProvider();
			showItemList();
			updateSubtitle();

		} else {
			mListener.activityItemClicked(id);
		}

	}

	@SuppressLint("NewApi")
	public boolean onBackPressed() {

		boolean isTaken = false;

		// Backing out goes in a fixed order: clear search first, then leave favorites, then leave
		// the category; the result is true when one step was taken, so the caller knows the press
		// was consumed.
		if (!TextUtils.isEmpty(mCurrentSearchQuery)) {
			mSearchField.setText(null);
			updateSubtitle();
			isTaken = true;
		} else if (mIsShowingFavorites) {

			mIsShowingFavorites = false;

			// Leaving favorites returns to the category list only when no category is chosen;
			// inside a category the item list stays, now without the favorites condition.
			if (mShowCategories && mCurrentCategoryId == null) {
				showCategoryList();
			}
			createAdapterFilterQueryProvider();
			// Rebuilds the options menu for the change of mode.
			activity.invalidateOptionsMenu();
			updateSubtitle();
			updateEmptyText();

			isTaken = true;
		} else if (mCurrentCategoryId != null) {

			mCurrentCategoryId = null;
			mCurrentCategoryName = null;
			createAdapterFilterQueryProvider();
			showCategoryList();
			updateSubtitle();

			isTaken = true;
		}

		return isTaken;

	}

	@Override
	public void customizeViews(StickyListHeadersListView list, TextView empty) {
		// mSearchField is set only here, so onBackPressed and enableOnlyFavorites need this to
		// have run before they clear the search text.
		mSearchField = ListSearchField.attachToList(list, this, true);
	}

	@Override
	public void searchFieldTextChanged(CharSequence newText) {

		mCurrentSearchQuery = newText;

		// Typing at the top level of a category screen switches to the item list, so a search such
		// as "r" looks across all categories rather than in one.
		if (isShowingCategories()) {
			showCategoryList();
		} else {
			showItemList();
			updateEmptyText();
			mItemAdapter.getFilter().filter(newText);
		}

		updateSubtitle();

	}

	/**
	 * Builds the item query from the current state: the partner's rows that are not hidden,
	 * searchable by name and level, ordered by name, plus optional type, category and favorites
	 * conditions. The state fields must be set before calling it.
	 */
	private void createAdapterFilterQueryProvider() {
		QueryBuilder qb = new QueryBuilder(
				TableActivityArticles._CONTENT_URI)
				.select(TableActivityArticles._ALL_FIELDS)
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("is_item_hidden", 0)
				.setSearchColumns("name",
						"level")
				.orderBy("name");
		if(type != null)
			qb.whereColumnEquals("type_of_activity", type);
		// The category condition is added only when categories are enabled, so a leftover id has
		// no effect on a single-category setup.
		if (mShowCategories && mCurrentCategoryId != null) {
			qb.whereColumnEquals("category_id",
					mCurrentCategoryId);
		}

		if (mIsShowingFavorites) {
			qb.whereFavorite(2,
					app.getUserId_2());
		}

		mItemAdapter.setFilterQueryProvider(qb
				.createSearchFilterQueryProvider(getActivity()));
		// Re-running the filter with the current search text makes the list reload at once with
		// the new provider instead of waiting for the next keystroke.
		mItemAdapter.getFilter().filter(mCurrentSearchQuery);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only the category loader is handled here; any other id gets no loader.
		if (id != mCategoryLoaderId) {
			return null;
		}

		QueryBuilder qb = new QueryBuilder(
				TableActivityArticleCategories._CONTENT_URI)
				.wherePartnerId(Integer.valueOf(app.getPartnerId()))
				.select("_id", "name",
						"image_url")
				.orderBy("name");

		return qb.createCursorLoader(getActivity());

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		if (loader.getId() == mCategoryLoaderId) {
			mCategoryAdapter.swapCursor(data);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == mCategoryLoaderId) {
			// Passing null releases the old cursor from the category adapter when the loader
			// resets.
			mCategoryAdapter.swapCursor(null);
		}
	}

	/**
	 * Sets the activity type first, since both branches rebuild the query that reads it, then
	 * clears search and category. Turning favorites on always shows the item list; turning it off
	 * shows categories only if isShowingCategories allows it.
	 */
	public void enableOnlyFavorites(boolean isFavorites, Integer type) {

		this.type = type;
		if (isFavorites) {

			mSearchField.setText(null);
			mIsShowingFavorites = true;
			mCurrentCategoryId = null;
			mCurrentCategoryName = null;
			createAdapterFilterQueryProvider();
			showItemList();
			updateSubtitle();
			updateEmptyText();

		} else {

			mSearchField.setText(null);
			mIsShowingFavorites = false;
			mCurrentCategoryId = null;
			mCurrentCategoryName = null;
			createAdapterFilterQueryProvider();
			if (isShowingCategories())
				showCategoryList();
			else
				showItemList();
			updateSubtitle();
			updateEmptyText();

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.help, menu);
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.help) {
			app.content.help.ShowHelpText(getActivity(),
					HelpContent.HelpTextType.ChosenActivititesViewController);
			return true;
		}

		return super.onOptionsItemSelected(item);

	}

	/**
	 * Cursor adapter for activity rows that also supplies sticky section headers, one per run of
	 * rows sharing a first letter.
	 */
	public static class ActivityItemAdapter extends CursorAdapter implements StickyListHeadersAdapter {

		/**
		 * Maps a row position to the uppercased first letter shown in its header.
		 */
		HashMap<Integer,String> posToChar = new HashMap<Integer,String>();
		/**
		 * Maps a row position to a group number; rows with the same number share one sticky
		 * header.
		 */
		HashMap<Integer,Integer> posToCharIndex = new HashMap<Integer,Integer>();
		
		private LayoutInflater mInflater;

		private int mColumnIndexName;
		private int mColumnIndexDesc;
		private int mColumnIndexLevel;
		private int mColumnIndexMinsPerReps;

		public ActivityItemAdapter(Context context, Cursor c) {
			super(context, c, true);
			mInflater = LayoutInflater.from(context);
		}

		public ActivityItemAdapter(Context context) {
			super(context, null, true);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {

			ViewHolder vh = (ViewHolder) convertView.getTag();

			String desc = cursor.getString(mColumnIndexDesc);
			if (desc == null) {
				vh.desc.setVisibility(View.GONE);
			} else {
				vh.desc.setVisibility(View.VISIBLE);
				vh.desc.setText(desc);
			}
			
			// A positive minutes-per-rep value hides the intensity image but keeps its space with
			// INVISIBLE; zero or less shows it.
			double minsPerRep = cursor.getDouble(mColumnIndexMinsPerReps);
			if(minsPerRep > 0)
			{
				vh.imgIntensity.setVisibility(View.INVISIBLE);
			}
			else
			{
				vh.imgIntensity.setVisibility(View.VISIBLE);
			}
			
			vh.txtName.setText(cursor.getString(mColumnIndexName));
			int level = cursor.getInt(mColumnIndexLevel);

			// Level 0, and any value other than 1 or 2, falls back to the level 0 drawable.
			int intensityResId = R.drawable.activity_energy_list_0;
			switch (level) {
			case 0:
				break;
			case 1:
				intensityResId = R.drawable.activity_energy_list_1;
				break;
			case 2:
				intensityResId = R.drawable.activity_energy_list_2;
				break;
			default:
			}

			vh.imgIntensity.setImageResource(intensityResId);

		}
		
		@Override
		public Cursor swapCursor(Cursor c) {

			
			// Both maps are cleared before the new cursor is read, so a null cursor leaves no
			// stale headers behind.
			posToChar.clear();
			posToCharIndex.clear();
			 
			if (c != null) {
				mColumnIndexName = c
						.getColumnIndex("name");
				mColumnIndexDesc = c
						.getColumnIndex("text_to_activity");
				mColumnIndexLevel = c
						.getColumnIndex("level");
				mColumnIndexMinsPerReps = c
						.getColumnIndex("MINUTES_PER_REP");			
				
				// Group rows by the first letter of their name for the sticky headers
				if(c.moveToFirst()){
				String charachter=null;
					
				int j=0;
				int pos = 0;
				do
				{	
					
						String name = c.getString(mColumnIndexName);
					if(name.length() >0)
					{
						name = name.substring(0,1).toUpperCase();
					}
					if((charachter==null) || (!charachter.equals(name)))
					{
					 charachter=name;
					 j++;
					}
					posToChar.put(pos,name);
					posToCharIndex.put(pos,j);
				} while( c.moveToNext() && ++pos >0);
				}
				// Puts the cursor back on its first row after the scan, before the base class
				// takes it over.
				c.moveToFirst();

			}
			return super.swapCursor(c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			RelativeLayout layout = (RelativeLayout) mInflater.inflate(
					R.layout.listitem_din_dag_motion_activity, parent, false);
			layout.setTag(ViewHolder.create(layout));
			return layout;
		}

		
		
		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			RelativeLayout mHeaderViewHolder = null;

			// Any exception here is swallowed, and the method returns whatever view it had
			// assigned by then, which may be null.
			try {
				HeaderViewHolder headerViewHolder;

				if (convertView == null) {

					mHeaderViewHolder = (RelativeLayout) mInflater.inflate(
							R.layout.header_standard_in_list, parent, false);
					headerViewHolder = HeaderViewHolder.create(mHeaderViewHolder);
					mHeaderViewHolder.setTag(headerViewHolder);

				} else {
					headerViewHolder = (HeaderViewHolder) convertView.getTag();
				}

				// Reads the letter built in swapCursor for this row; an unknown position gives
				// null and an empty header title.
				String charachter = posToChar.get(position);

				headerViewHolder.headerTitle.setText(charachter);

				mHeaderViewHolder = headerViewHolder.rootView;

			} catch (Exception e) {
			}

			return mHeaderViewHolder;
		}

		@Override
		public long getHeaderId(int position) {
			long headerId = 0;
			
			try {
				// An unknown position makes get return null, and unboxing it throws; the catch
				// then leaves the header id at 0.
				headerId = (long)posToCharIndex.get(position);
			} catch (Exception e) {
			}

			return headerId;
		}
		
		 private static class HeaderViewHolder {
		        public final RelativeLayout rootView;
		        public final TextView headerTitle;

		        private HeaderViewHolder(RelativeLayout rootView, TextView headerTitle) {
		            this.rootView = rootView;
		            this.headerTitle = headerTitle;
		        }

		        public static HeaderViewHolder create(RelativeLayout rootView) {
		            TextView headerTitle = (TextView) rootView.findViewById(R.id.header_title);
		            return new HeaderViewHolder(rootView, headerTitle);
		        }
		    }

		private static class ViewHolder {

			public final ImageView imgIntensity;
			public final MFTextView txtName;
			public final MFTextView desc;

			private ViewHolder(ImageView imgIcon, MFTextView txtName,
					MFTextView desc) {
				super();
				this.imgIntensity = imgIcon;
				this.txtName = txtName;
				this.desc = desc;
			}

			public static ViewHolder create(RelativeLayout layout) {

				ImageView imgIcon = (ImageView) layout
						.findViewById(R.id.imgIntensity);
				MFTextView txtName = (MFTextView) layout
						.findViewById(R.id.txtName);
				MFTextView desc = (MFTextView) layout
						.findViewById(R.id.desc_label);

				return new ViewHolder(imgIcon, txtName, desc);
			}

		}

	}

	/**
	 * Cursor adapter for category rows with an image loaded from a URL; it reports no sticky
	 * headers.
	 */
	public static class ActivityCategoryAdapter extends CursorAdapter  implements StickyListHeadersAdapter {

		private LayoutInflater mInflater;

		private int mColumnIndexName;
		private int mColumnIndexImageUrl;

		public ActivityCategoryAdapter(Context context, Cursor c) {
			super(context, c, true);
			mInflater = LayoutInflater.from(context);
		}

		public ActivityCategoryAdapter(Context context) {
			super(context, null, true);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View convertView, Context context,
				Cursor cursor) {

			final ViewHolder vh = (ViewHolder) convertView.getTag();

			// A recycled row is reset first, with the old image cleared, a spinner shown and the
			// icon hidden, so it never shows the previous category's picture while loading.
			vh.imgIcon.setImageResource(0);
			vh.txtName.setText(cursor.getString(mColumnIndexName));
			vh.progress.setVisibility(View.VISIBLE);
			vh.imgIcon.setVisibility(View.GONE);
			vh.imgIcon.setImageResource(android.R.color.transparent);

			String imageUrl = cursor.getString(mColumnIndexImageUrl);

			// With an empty URL no load starts, so the spinner stays visible and the icon stays
			// hidden.
			if (!TextUtils.isEmpty(imageUrl)) {
				ImageLoader.getInstance().displayImage(imageUrl, vh.imgIcon,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// Loading success and loading failure both hide the spinner and
								// reveal the icon, so the row never stays in its loading state
								// once the load ends.
								vh.progress.setVisibility(View.GONE);
								vh.imgIcon.setVisibility(View.VISIBLE);

							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								vh.progress.setVisibility(View.GONE);
								vh.imgIcon.setVisibility(View.VISIBLE);
							}

						});
			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			RelativeLayout layout = (RelativeLayout) mInflater.inflate(
					R.layout.listitem_din_dag_motion_activity_category, parent, false);
			layout.setTag(ViewHolder.create(layout));
			return layout;
		}

		@Override
		public Cursor swapCursor(Cursor c) {

			// Column indexes are looked up only for a non-null cursor; a null cursor keeps the old
			// indexes, which no row binding then uses.
			if (c != null) {
				mColumnIndexName = c
						.getColumnIndex("name");
				mColumnIndexImageUrl = c
						.getColumnIndex("image_url");
			}

			return super.swapCursor(c);

		}

		static class ViewHolder {

			public final ProgressBar progress;
			public final ImageView imgIcon;
			public final MFTextView txtName;
			public final MFTextView desc;

			private ViewHolder(ProgressBar progress, ImageView imgIcon,
					MFTextView txtName, MFTextView desc) {
				super();
				this.progress = progress;
				this.imgIcon = imgIcon;
				this.txtName = txtName;
				this.desc = desc;
			}

			public static ViewHolder create(RelativeLayout layout) {

				ProgressBar progress = (ProgressBar) layout
						.findViewById(R.id.progress);
				ImageView imgIcon = (ImageView) layout
						.findViewById(R.id.imgIcon);
				MFTextView txtName = (MFTextView) layout
						.findViewById(R.id.txtName);
				MFTextView desc = (MFTextView) layout
						.findViewById(R.id.desc_label);

				return new ViewHolder(progress, imgIcon, txtName, desc);
			}

		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// Every category row shares header id 0 and gets no header view, so no section headers
			// appear in the category list.
			return null;
		}

		@Override
		public long getHeaderId(int position) {
			return 0;
		}

	}

}
