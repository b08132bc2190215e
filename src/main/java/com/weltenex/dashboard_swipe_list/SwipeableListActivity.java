/*
 * Shows one dashboard section as a vertical list of cards, each a horizontally swipeable gallery
 * whose page 0 is the card header and whose later pages are its items. onCreate resolves the
 * section's top menu item from the ARTICLE_TOP extra. It builds article-list cards itself, asks
 * the subclass for every other entry, then hands the cards to GalleryAdapter. Each row binds an
 * ArticleGalleryAdapter for its pages and a listener from getOnITemLClickListener. That listener
 * prefers the subclass's listener for tagged cards and otherwise opens the list screen, an article
 * or its first link.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.modules.videnom.ArticleActivity;
import com.weltenex.modules.videnom.ArticleListActivity;
import com.weltenex.modules.videnom.VidenOmContent;
import com.weltenex.modules.videos.VideoActivity;
import com.weltenex.tools.pdf.PDFTools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Show swipeable gallery list. Used in the different dashboard sections where
 * several articles are collected.
 */
public abstract class SwipeableListActivity extends MFActivity {

	/**
	 * This Intent extra key holds the string resource id of the section's top menu item; onCreate
	 * finishes when it is absent.
	 */
	public static final String ARTICLE_TOP = "ARTICLE_TOP";
	/**
	 * Shared by all instances and measured once, by the first ArticleGalleryAdapter built; -1
	 * means not yet measured.
	 */
	public static int screenWidth = -1;

	ImageLoader imageLoader;
	LayoutInflater mInflater;

	ArrayList<ArticleItem> articleItems = new ArrayList<ArticleItem>();

	/**
	 * Holds one card or one page of a card. A card's subItems become pages 1 onward, an id of -1
	 * means no backing article, and a non-null optionalSpecialCategoryId routes clicks to the
	 * subclass.
	 */
	public static class ArticleItem {
		Class articleClass;
		String title, imageUrl;
		long id = -1;
		Long optionalSpecialCategoryId;
		public Bundle extras;
		boolean firstItem = false;

		ArrayList<ArticleItem> subItems = new ArrayList<ArticleItem>();
	}

	/**
	 * Returns a card for a non-article menu entry, or null to leave that entry out.
	 */
	public abstract ArticleItem getSpecialArticleItem(MFMenuItem item);

	public abstract OnItemClickListener getSpecialClickListener(ArticleItem item);

	@Override
	public String getNameForStatistics() {
		return null;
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

	/**
	 * Supplies the pages of one card: position 0 maps to the card itself and position n to
	 * subItems[n-1], so a card with 3 sub-items has a count of 4.
	 */
	public class ArticleGalleryAdapter extends BaseAdapter {
		ArticleItem articleItem;

		public ArticleGalleryAdapter(ArticleItem articleItem, Context context) {
			if (screenWidth == -1)
				screenWidth = WelteNexApplication.getScreenWidth(SwipeableListActivity.this);
			this.articleItem = articleItem;
		}

		@Override
		public int getCount() {
			return articleItem.subItems.size() + 1;
		}

		@Override
		public ArticleItem getItem(int pos) {
			return pos == 0 ? articleItem : articleItem.subItems.get(pos - 1);
		}

		@Override
		public long getItemId(int position) {
			return position == 0 ? articleItem.id : articleItem.subItems.get(position - 1).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ArticleViewHolder vh;

			if (convertView == null) {
				View view = mInflater.inflate(R.layout.galleryitem_article, parent, false);
				// Each page is 2 px narrower than the screen, so a 1080 px screen gives 1078 px
				// pages and one page fills almost the whole width.
				view.getLayoutParams().width = screenWidth - 2;
				vh = ArticleViewHolder.create((RelativeLayout) view);
				view.setTag(vh);
			} else {
				vh = (ArticleViewHolder) convertView.getTag();
			}

			vh.rootView.getLayoutParams().width = screenWidth - 2;
			vh.articleitemsImage.getLayoutParams().width = screenWidth - 2;

			ArticleItem item = getItem(position);
			vh.title.setText(item.title);
			// The placeholder is set before any load so that a recycled view never keeps the
			// previous page's image; a null or empty URL leaves the placeholder in place.
			vh.articleitemsImage.setImageResource(R.drawable.small_image_temp);

			if (item.imageUrl != null && item.imageUrl.length() > 0) {
				Picasso.with(SwipeableListActivity.this).load(item.imageUrl).fit().centerCrop().into(vh.articleitemsImage);
			}

			return vh.rootView;
		}
	}

	/**
	 * Supplies one row per card. The ListView recycles rows, so each row's selected page is kept
	 * in positionToPosition rather than in the view.
	 */
	public class GalleryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public ArticleItem getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).id;
		}

		Context mContext;

		ArrayList<ArticleItem> items;

		public GalleryAdapter(Context context, ArrayList<ArticleItem> items) {
			mContext = context;
			this.items = items;
		}

		private static final int SWIPE_MAX_OFF_PATH = 250;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;

			if (convertView == null) {
				View view = mInflater.inflate(R.layout.listitem_article_gallery, parent, false);
				vh = ViewHolder.create((RelativeLayout) view);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			final ArticleItem item = getItem(position);
			int positionOfAdapter;

			// Restores the page last selected in this row, or 0 if the row was never swiped. If
			// row 3 was left on page 2, the map holds {3: 2} and the rebound gallery starts there.
			if (positionToPosition.get(position) == null) {
				positionOfAdapter = 0;
			} else {
				positionOfAdapter = positionToPosition.get(position);
			}

			// A new page adapter is made on every bind because a recycled row may still hold
			// another card's gallery.
			ArticleGalleryAdapter adapter = new ArticleGalleryAdapter(item, mContext);
			vh.articleGallery.setAdapter(adapter);

			// A count of 1 means there is only the header page, so there is nothing to swipe and
			// the indicator is hidden.
			if (adapter.getCount() == 1) {
				vh.swipeableIndicator.setVisibility(View.GONE);
			} else {
				vh.swipeableIndicator.setVisibility(View.VISIBLE);
			}

			vh.articleGallery.setSelection(positionOfAdapter);
			vh.articleGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Stores the page under the row index, replacing that row's earlier value.
					positionToPosition.put(position, arg2);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			vh.articleGallery.setOnItemClickListener(getOnITemLClickListener(item));

			return vh.rootView;
		}

		HashMap<Integer, Integer> positionToPosition = new HashMap<Integer, Integer>();

		private GestureDetector gestureDetector;
		private View.OnTouchListener gestureListener;
	}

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_swipeablelistactivity);

		// The value is -1 when the extra is absent, and that ends the activity with a toast.
		final int categoryStringRes = getIntent().getIntExtra(ARTICLE_TOP, -1);

		if (categoryStringRes == -1) {
			Toast.makeText(this, "article top id error", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		imageLoader = ImageLoader.getInstance();

		final MFMenuItem topItem = ApplicationConfiguration.getMenuTopItemFromNameRes(categoryStringRes, app);

		// With no menu item or no sub-items there is nothing to show, so the activity closes after
		// the toast.
		if (topItem == null || topItem.subItems == null) {
			Log.i("", "No caterogy items to swipebable list");
			Toast.makeText(this, "Brug hovedmenuen til venstre for at finde interessante moduler til dette omr\u00e5de",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		for (MFMenuItem item : topItem.subItems) {

			// Article lists are built here and every other entry is offered to the subclass. A
			// null answer drops the entry, so cards keep the menu order minus skipped entries.
			if (item.activityClass.equals(ArticleListActivity.class)) {

				ArticleItem articleList = new ArticleItem();
				articleList.firstItem = true;
				articleList.title = getString(item.getStringRes(app));
				articleList.imageUrl = item.extras.getString("top_image_url");
				articleList.articleClass = item.activityClass;
				articleList.extras = item.extras;
				attachSubArticles(articleList, item);
				articleItems.add(articleList);
				// Special activities, not article-related
			} else {
				 ArticleItem specialitem = getSpecialArticleItem(item);
				 if(specialitem != null)
					 articleItems.add(specialitem);
			}
		}

		// Both adapters inflate their rows through mInflater, so it must be set before the adapter
		// is attached and rows are laid out.
		mInflater = LayoutInflater.from(this);

		GalleryAdapter galleryAdapter = new GalleryAdapter(this, articleItems);
		ListView galleryList = (ListView) findViewById(R.id.article_gallery_list);
		galleryList.setAdapter(galleryAdapter);
		galleryList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
		});
	}

	/**
	 * Adds a page for each article id in the category named by the category_type extra. Articles
	 * with a null image_url are skipped, and an unknown category leaves the card with only its
	 * header.
	 */
	private void attachSubArticles(ArticleItem articleList, MFMenuItem item) {
		String categoryType = (String) item.extras.get("category_type");
		VidenOmContent.ArticleCategory mCategory = app.content.viden_om.getArticleCategoryFromType(categoryType);

		if (mCategory == null) {
			Log.i("", "No category to swipebalbe list");
			return;
		}

		long[] articleIds = mCategory.getArticleIds(this);
		for (long articleId : articleIds) {
			final VidenOmContent.Article article = app.content.viden_om.getArticleFromId(articleId);
			ArticleItem subArticle = new ArticleItem();
			subArticle.id = article.id;
			subArticle.imageUrl = article.image_url;
			if (subArticle.imageUrl != null) {
				subArticle.title = article.title;
				articleList.subItems.add(subArticle);
			}
		}

	}

	/**
	 * Opens an article with links at its first link: PDF links go to the PDF viewer and any other
	 * link type plays in VideoActivity as a standalone autoplay video. An article without links
	 * opens ArticleActivity by id.
	 */
	private void openArticle(final VidenOmContent.Article a) {
		// The article is a link: open its first link directly
		if (a.links != null && a.links.length > 0) {
			final VidenOmContent.Article.ArticleLink link = a.links[0];

			if (link.type == VidenOmContent.Article.ArticleLink.ArticleLinkType.PDF) {
				PDFTools.showPDFUrl(this, link.link);
			} else {
				Intent i = new Intent(this, VideoActivity.class);
				i.putExtra("standalone_video_url", link.link);
				i.putExtra("standalone_video_title", a.title);
				i.putExtra("autoplay_video", true);

				startActivity(i);
			}
		} else {
			Intent i = new Intent(this, ArticleActivity.class);
			i.putExtra("articleId", a.id);
			startActivity(i);
		}

	}

	/**
	 * The subclass listener is used only for tagged cards, and only when it returns one. Otherwise
	 * the default listener treats page 0 as the card's list screen and later pages as article ids.
	 */
	private OnItemClickListener getOnITemLClickListener(final ArticleItem item) {
		if (item.optionalSpecialCategoryId != null) {
			OnItemClickListener specialClickListener = getSpecialClickListener(item);
			if (specialClickListener != null)
				return specialClickListener;
		}
		return new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {

				// The id comes from ArticleGalleryAdapter.getItemId: the page's article id, or -1
				// for a header built in this activity.
				final VidenOmContent.Article article = app.content.viden_om.getArticleFromId(id);

				if (pos == 0) {
					// open article list
					Intent rootIntent = new Intent(app, item.articleClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					rootIntent.putExtras(item.extras);
					app.startActivity(rootIntent);

					// No article behind this item
				} else if (article == null || id == -1) {
					// A page with id -1 or no matching article shows a hint to swipe instead of
					// opening anything.
					Toast.makeText(SwipeableListActivity.this, "Swipe mod venstre og h\u00f8jre for at v\u00e6lge en artikel i kategorien",
							Toast.LENGTH_SHORT).show();

					// Open the article
				} else {
					openArticle(article);
				}
			}
		};
	}

}
