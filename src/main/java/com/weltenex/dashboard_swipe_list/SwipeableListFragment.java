/*
 * Builds a vertical list of category rows, each a horizontally swipeable gallery whose first page
 * stands for the category and whose further pages are its articles. setCategory must run after
 * onCreateView, because it fills articleItems from the menu configuration and binds them to
 * galleryList through GalleryAdapter. Menu sub-items that open ArticleListActivity become category
 * rows with their articles attached, and other sub-items are passed to the subclass hook
 * getSpecialArticleItem. Each row gets its own ArticleGalleryAdapter, and taps on gallery pages
 * are routed through getOnITemLClickListener to the category activity, an article, or a subclass
 * listener.
 */
package com.weltenex.dashboard_swipe_list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.modules.videnom.ArticleActivity;
import com.weltenex.modules.videnom.ArticleListActivity;
import com.weltenex.modules.videnom.VidenOmContent;
import com.weltenex.modules.videos.VideoActivity;
import com.weltenex.tools.pdf.PDFTools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SwipeableListFragment extends MFFragment {
	 public static final String ARTICLE_TOP = "ARTICLE_TOP";
	 LayoutInflater mInflater;
	
	 /**
	  * Shared by all instances; -1 means not yet measured. It is set once, in the first
	  * ArticleGalleryAdapter constructor, and then reused for every page width.
	  */
	 public static int screenWidth = -1;
	 
	 /**
	  * Filled by setCategory and handed by reference to GalleryAdapter; each setCategory call
	  * appends rows and does not clear earlier ones.
	  */
	 ArrayList<ArticleItem> articleItems = new ArrayList<ArticleItem>();
	 ListView galleryList;
	
	 ImageLoader imageLoader;
	 
	 public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
	
		this.mInflater = inflater;
		View rootView = mInflater.inflate(R.layout.activity_swipeablelistactivity, container, false);
		
		galleryList = (ListView) rootView.findViewById(R.id.article_gallery_list);
		return rootView;
	 }

	/**
	 * categoryStringRes is the name resource of a top menu item. The fragment must be attached and
	 * its view created, since this uses app, getString, getActivity and galleryList. A missing top
	 * item or sub-item list gives a hint toast instead of a list, and any exception during the
	 * build is caught and only reported by a toast.
	 */
	public void setCategory(int categoryStringRes) {
		try {
			// Must be set before any adapter is created, because ArticleGalleryAdapter.getView
			// loads page images through this field.
			imageLoader = ImageLoader.getInstance();
			MFMenuItem topItem = ApplicationConfiguration.getMenuTopItemFromNameRes(categoryStringRes, app);
			if (topItem != null && topItem.subItems != null) {
				
				for (MFMenuItem item : topItem.subItems) {
					if (item.activityClass.equals(ArticleListActivity.class)) {
						ArticleItem articleList = new ArticleItem();
						// The row's own entry keeps articleClass and extras so that tapping
						// gallery page 0 can relaunch that list activity with the same extras.
						articleList.firstItem = true;
						articleList.title = getString(item.getStringRes(app));
						articleList.imageUrl = item.extras.getString("top_image_url");
						articleList.articleClass = item.activityClass;
						articleList.extras = item.extras;
						attachSubArticles(articleList, item);
						articleItems.add(articleList);
					} else {
						// A null result from the subclass means the menu entry gets no row.
						ArticleItem specialItem = getSpecialArticleItem(item);
						if (specialItem != null)
							articleItems.add(specialItem);
					}
				}
				GalleryAdapter galleryAdapter = new GalleryAdapter(getActivity(), articleItems);
				galleryList.setAdapter(galleryAdapter);
				galleryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
					}
				});
			} else {
				Log.i("", "No caterogy items to swipebable list");
				Toast.makeText(getActivity(), "Brug hovedmenuen til venstre for at finde interessante moduler til dette område", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Set category after attachement / visibility og husk korrekt id", Toast.LENGTH_SHORT).show();
		}
	}
	 
	
	/**
	 * Looks up the category named by the "category_type" extra and appends one sub-item per
	 * article id, skipping articles without an image URL, so they never appear as gallery pages.
	 * An unknown category is only logged, leaving the row with just its category page.
	 */
	private void attachSubArticles(ArticleItem articleList, MFMenuItem item) {
		String categoryType = (String)item.extras.get("category_type");
		VidenOmContent.ArticleCategory mCategory = app.content.viden_om.getArticleCategoryFromType(categoryType);
		if (mCategory == null) {
			Log.i("", "No category to swipebalbe list");
		} else {
			long[] articleIds = mCategory.getArticleIds(getActivity());
			for (long articleId : articleIds) {
				VidenOmContent.Article article = app.content.viden_om.getArticleFromId(articleId);
				ArticleItem subArticle = new ArticleItem();
				subArticle.id = article.id;
				subArticle.imageUrl = article.image_url;
				if (subArticle.imageUrl != null) {
					subArticle.title = article.title;
					articleList.subItems.add(subArticle);
				}
			}
		}
	}
	
	 /**
	  * One gallery page, or, for a row, the category page plus its article pages in subItems. id
	  * stays -1 for entries that are not articles, and a non-null optionalSpecialCategoryId makes
	  * clicks try getSpecialClickListener first.
	  */
	 public static class ArticleItem {
		 Class articleClass;
		 public Bundle extras;
		 String imageUrl;
		 Long optionalSpecialCategoryId;
		 String title;
		 long id = -1;
		 boolean firstItem = false;
		 
		 ArrayList<ArticleItem> subItems = new ArrayList<ArticleItem>();
	 }
	 
	 /**
	  * Stored as the row view's tag so recycled rows skip the findViewById lookups.
	  */
	 private static class ViewHolder {
	        public final RelativeLayout rootView;
	        public final Gallery articleGallery;
	        public final ImageView swipeableIndicator;
	 
	        private ViewHolder(RelativeLayout rootView, Gallery articleGallery, ImageView swipeableIndicator) {
	            this.rootView = rootView;
	            this.articleGallery = articleGallery;
	            this.swipeableIndicator = swipeableIndicator;
	        }
	 
	        public static ViewHolder create(RelativeLayout rootView) {
	        	Gallery articleGallery = (Gallery) rootView.findViewById(R.id.article_gallery);
	        	ImageView swipeableIndicator = (ImageView) rootView.findViewById(R.id.swipeable_indicator);
	            return new ViewHolder(rootView, articleGallery, swipeableIndicator);
	        }
	 }
	 
	 private static class ArticleViewHolder {
	        public final RelativeLayout rootView;
	        public final ImageView articleitemsImage;
	        public final TextView title;
	 
	        private ArticleViewHolder(RelativeLayout rootView, ImageView articleitemsImage, TextView title) {
	            this.rootView = rootView;
	            this.articleitemsImage = articleitemsImage;
	            this.title = title;
	        }
	 
	        public static ArticleViewHolder create(RelativeLayout rootView) {
	        	ImageView articleitemsImage = (ImageView) rootView.findViewById(R.id.articleitems_image);
	        	TextView title = (TextView) rootView.findViewById(R.id.title);
	        	
	            return new ArticleViewHolder(rootView, articleitemsImage, title);
	        }
	 }
	 
	 
	 public class GalleryAdapter extends BaseAdapter
	    {
	        Context mContext;
	        ArrayList<ArticleItem> categories;
	        
	        public GalleryAdapter(Context context, ArrayList<ArticleItem> categories)
	        {
	            mContext = context;
	            this.categories = categories;
	        }
	        
	        public int getCount()
	        {
	            return categories.size();
	        }
	
	        public ArticleItem getItem(int pos)
	        {
	            return categories.get(pos);
	        }
	
	        public long getItemId(int position) {
	            // Category rows return their ArticleItem id, which is -1 unless set.
	            return categories.get(position).id;
	        }
	        
	        // Remembers the selected gallery position for each list row
	        HashMap<Integer, Integer> positionToPosition = new HashMap<Integer, Integer>();
	         
			/**
			 * Rebinds a row by giving its gallery a new ArticleGalleryAdapter, then restores the
			 * page last selected in that row. The selection listener stores it under the list
			 * position: swiping row 3 to page 2 stores 3→2, so when row 3 is bound again,
			 * setSelection(2) shows that page; rows never swiped start at page 0.
			 */
			@Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	             
	            final ViewHolder vh;
	            if (convertView == null) {
	                View view = mInflater.inflate(R.layout.listitem_article_gallery, parent, false);
	                vh = ViewHolder.create((RelativeLayout)view);
	                view.setTag(vh);
	            } else {
	                vh = (ViewHolder) convertView.getTag();
	            }
	            
	            final ArticleItem item = getItem(position);
	            int positionOfAdapter = 0;
	            if (positionToPosition.get(position) == null)
	            	positionOfAdapter = 0;
	            else
	            	positionOfAdapter = positionToPosition.get(position);
	            ArticleGalleryAdapter adapter = new ArticleGalleryAdapter(item, mContext);
	            vh.articleGallery.setAdapter(adapter);
	            // A count of 1 means only the category page exists, so there is nothing to swipe
	            // to.
	            if (adapter.getCount() == 1) {
	            	vh.swipeableIndicator.setVisibility(View.GONE);
	            } else
	            	vh.swipeableIndicator.setVisibility(View.VISIBLE);
	            // Done after setAdapter, so the selection refers to the new adapter's pages.
	            vh.articleGallery.setSelection(positionOfAdapter);
	            vh.articleGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int selected, long arg3) {
	                	positionToPosition.put(position, selected);
	                }

	                @Override
	                public void onNothingSelected(AdapterView<?> arg0) {
	                }
	            });
	            // The listener captures this row's item, so clicks resolve against the right
	            // category.
	            vh.articleGallery.setOnItemClickListener(getOnITemLClickListener(item));
	            
	            return vh.rootView;
	        }
	        
	        
	     
	        private static final int SWIPE_MAX_OFF_PATH = 250;   
	     
	        private GestureDetector gestureDetector;
	        private View.OnTouchListener gestureListener;
	    }
	 
	 
	 public class ArticleGalleryAdapter extends BaseAdapter
	    {
	        ArticleItem item;
	        
	        
	        /**
	         * The Context parameter is not stored; the screen width is measured through the
	         * fragment's activity instead.
	         */
	        public ArticleGalleryAdapter(ArticleItem item , Context context)
	        {
	        	if (screenWidth == -1)
	        		screenWidth = WelteNexApplication.getScreenWidth(getActivity());
	        	
	            this.item = item;
	        }
	        
	        // The first entry is the category itself, followed by its articles
	        public int getCount()
	        {
	            // For example, a category with 3 articles gives 4 pages, with page k showing
	            // subItems[k-1].
	            return item.subItems.size() + 1;
	        }
	
	        public ArticleItem getItem(int pos)
	        {
	        	if (pos == 0)
	        		return item;
	        	else
	        		return item.subItems.get(pos -1);
	        }
	
	        public long getItemId(int position) {
	        	// The click listener passes this id to getArticleFromId, so page 0 yields the
	        	// category's id, normally -1.
	        	if (position == 0)
	        		return item.id;
	        	else
	        		return item.subItems.get(position -1).id;
	        }
	         
			@Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	             
	            final ArticleViewHolder vh;
	            if (convertView == null) {
	                View view = mInflater.inflate(R.layout.galleryitem_article, parent, false);
	               
	                // Each page is two pixels narrower than the screen so that one page fills the
	                // gallery; the widths are applied again below because recycled views keep
	                // their layout params.
	                view.getLayoutParams().width = screenWidth-2;
	                vh = ArticleViewHolder.create((RelativeLayout)view);
	                view.setTag(vh);
	            } else {
	                vh = (ArticleViewHolder) convertView.getTag();
	            }
	            
	            vh.rootView.getLayoutParams().width = screenWidth-2;
	            vh.articleitemsImage.getLayoutParams().width = screenWidth-2;
	            
	            ArticleItem item = getItem(position);
	            
	            vh.title.setText(item.title);
	            // Resetting to the placeholder first keeps a recycled view from showing the
	            // previous page's image while loading or when there is no URL.
	            vh.articleitemsImage.setImageResource(R.drawable.small_image_temp);
	            if (item.imageUrl != null)
	            	imageLoader.displayImage(item.imageUrl, vh.articleitemsImage);
	            
	            return vh.rootView;
	        }
	        
	        
	    }
	 
	 /**
	  * Only the first link decides: a PDF link opens through PDFTools, any other link type plays
	  * in VideoActivity with autoplay, and an article without links opens in ArticleActivity by
	  * its id.
	  */
	 private void openArticle(final VidenOmContent.Article article) {
		 if (article.links != null && article.links.length > 0) {
				VidenOmContent.Article.ArticleLink link = article.links[0];
				if (link.type == VidenOmContent.Article.ArticleLink.ArticleLinkType.PDF) {
					PDFTools.showPDFUrl(getActivity(), link.link);
				}
				else {
					Intent i = new Intent(getActivity(), VideoActivity.class);
					i.putExtra("standalone_video_url", link.link);
					i.putExtra("standalone_video_title", article.title);
					i.putExtra("autoplay_video", true);
					startActivity(i);
				}
			} else {
				Intent i = new Intent(getActivity(), ArticleActivity.class);
				i.putExtra("articleId", article.id);
				startActivity(i);
			}
	 }
	 
	 /**
	  * Items with a special category id use the subclass listener when it returns one; otherwise,
	  * and for all other items, the default listener below is used. Page 0 launches the row's
	  * category activity, a page resolving to a known article with an id other than -1 opens it,
	  * and anything else shows a swipe hint.
	  */
	 private AdapterView.OnItemClickListener getOnITemLClickListener(final ArticleItem item) {
		 AdapterView.OnItemClickListener listener;
		 if (item.optionalSpecialCategoryId != null) {
			 listener = getSpecialClickListener(item);
			 if (listener != null)
				 return listener;
		 }
		 listener = new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView< ? > parent,
											View view, int position, long id)
					{
						VidenOmContent.Article article = app.content.viden_om.getArticleFromId(id);
						
						if(position == 0){
							// Started from the application context rather than an activity, which
							// Android only allows with FLAG_ACTIVITY_NEW_TASK.
							Intent rootIntent = new Intent(app, item.articleClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							rootIntent.putExtras(item.extras);
							app.startActivity(rootIntent);
						}else if (article != null && id != -1){
							openArticle(article);
						} else
							Toast.makeText(getActivity(), "Swipe mod venstre og højre for at vælge en artikel i kategorien", Toast.LENGTH_SHORT).show();
						
					}
				};
		 return listener;
	 }
	 
	 /**
	  * Subclass hooks: a null item means the menu entry gets no row, and a null listener falls
	  * back to the default click handling.
	  */
	 public abstract ArticleItem getSpecialArticleItem(MFMenuItem item);
	 public abstract AdapterView.OnItemClickListener getSpecialClickListener(ArticleItem item);
}
