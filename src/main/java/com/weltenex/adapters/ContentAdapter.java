/*
 * Binds rows of a database cursor to list items that show a title, an optional rating, a favorite
 * marker, an icon frame and a content-type badge. The caller gives column indexes for id, title
 * and rating at construction. It can then turn on extra columns or an IconFrameProvider through
 * the add and set methods before rows are created. newView inflates a row and applies the layout
 * options once, and bindView fills it from the current cursor row on every bind or recycle. The
 * set of favorite ids is loaded at construction and reloaded by a content observer that swapCursor
 * registers while a cursor is attached.
 */
package com.weltenex.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.database.tables.TableFavorites;
import com.weltenex.modules.videnom.VidenOmContent;
import com.weltenex.modules.videnom.VidenOmContent.Article.ArticleLink;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.RatingView;
import com.selrolor.ui.UITools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.Set;

/**
 * Every row reports header id 0 and a null header view, so all rows share one header id.
 */
public class ContentAdapter extends CursorAdapter implements StickyListHeadersAdapter {
	/**
	 * Lets the caller fill the icon itself. When set, it replaces the image-URL loading in
	 * bindView and receives the icon already hidden with the progress bar shown, so it must
	 * restore their visibility itself.
	 */
	public interface IconFrameProvider {
		void setImage(ImageView imgIcon, ProgressBar progress, Cursor c);
	}

	/**
	 * Caches a row's child views in the row's tag so bindView avoids repeated findViewById calls;
	 * rating stays null when the row was inflated with ratings hidden.
	 */
	private static class ViewHolder {
		MFTextView text;
		RatingView rating;
		ImageView imgFavorite;
		FrameLayout layoutIcon;
		ProgressBar progress;
		ImageView imgIcon;
		RelativeLayout layoutContentAttributes;
		FrameLayout ratingFrame;
		ImageView imgContentType;
	}

	IconFrameProvider iconFrameProvider;
	private final int cursorColumnIndexId, cursorColumnIndexTitle, cursorColumnIndexRating;
	/**
	 * These stay null until the matching add method is called, and bindView treats null as that
	 * feature being off.
	 */
	private Integer cursorColumnIndexImageURL = null, cursorColumnIndexVideoURL = null, cursorColumnIndexArticleLinks = null;
	private Context context;
	private LayoutInflater inflater;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private final WelteNexApplication app;
	private final int entityCode;
	private Set<Long> favoriteIds;
	/**
	 * The Handler ties callbacks to the looper of the thread that built the adapter. On any change
	 * under the favorites URI it reloads the id set and rebinds the visible rows.
	 */
	private ContentObserver favoriteObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			favoriteIds = app.content.favorites.getSetOfFavoriteIds(context, entityCode);
			notifyDataSetChanged();
		}
	};

	public ContentAdapter(Context context,
			WelteNexApplication app,
			int entityCode,
			int cursorColumnId,
			int cursorColumnIndexTitle,
			int cursorColumnIndexRating
	) {
		// Starts with no cursor, which arrives later through swapCursor; the flag has the base
		// adapter watch the cursor for content changes.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);

		this.context = context;
		this.app = app;
		this.entityCode = entityCode;
		this.cursorColumnIndexId = cursorColumnId;
		this.cursorColumnIndexTitle = cursorColumnIndexTitle;
		this.cursorColumnIndexRating = cursorColumnIndexRating;

		inflater = LayoutInflater.from(this.context);

		// Loaded here so bindView has a set before any observer event arrives.
		this.favoriteIds = app.content.favorites.getSetOfFavoriteIds(context, entityCode);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Unregistering first in both branches keeps the observer registered at most once across
		// repeated swaps, and a null cursor detaches it so favorite changes stop triggering
		// rebinds.
		if (newCursor == null) {
			context.getContentResolver().unregisterContentObserver(favoriteObserver);
		} else {
			context.getContentResolver().unregisterContentObserver(favoriteObserver);
			// Passing true also matches URIs below the favorites URI, such as a single favorite
			// row.
			context.getContentResolver().registerContentObserver(TableFavorites._CONTENT_URI, true, favoriteObserver);
		}
		return super.swapCursor(newCursor);
	}

	public void addVideoIcon(int cursorColumnIndexVideoURL) {
		this.cursorColumnIndexVideoURL = cursorColumnIndexVideoURL;
	}

	public void addIconFrame(int cursorColumnIndexImageURL) {
		this.cursorColumnIndexImageURL = cursorColumnIndexImageURL;
	}

	public void addIconFrameProvider(IconFrameProvider iconFrameProvider) {
		this.iconFrameProvider = iconFrameProvider;
	}

	public void addArticleLinksIcon(int cursorColumnIndexArticleLinks) {
		this.cursorColumnIndexArticleLinks = cursorColumnIndexArticleLinks;
	}

	/**
	 * Width-to-height factor for the icon. It is read only in newView, so change it before rows
	 * are inflated.
	 */
	private double imageAspectRatio = 1.0;

	public void setImageAspectRatio(double imageAspectRatio) {
		this.imageAspectRatio = imageAspectRatio;
	}

	private Float textSize = null;

	public void setTextSize(Float textSizeSp) {
		this.textSize = textSizeSp;
	}

	private Typeface typeface = null;

	public void setTextStyle(Typeface typeface) {
		this.typeface = typeface;
	}

	private Integer textPaddingLeft = null;

	/**
	 * Converted to pixels at call time with the stored context; only rows inflated afterwards get
	 * it.
	 */
	public void setTextPaddingLeft(Integer textPaddingLeftDp) {
		this.textPaddingLeft = (int) UITools.DpToPixelsScreenSize(context, textPaddingLeftDp);
	}

	@Override
	public Cursor getItem(int position) {
		return (Cursor) super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		Cursor cursor = getItem(position);
		// Returns 0 when the base adapter has no cursor for the position.
		return (cursor != null) ? cursor.getLong(cursorColumnIndexId) : 0;
	}

	private boolean ratingVisible = true;

	public boolean isRatingVisible() {
		return ratingVisible;
	}

	public void setRatingVisible(boolean ratingVisible) {
		this.ratingVisible = ratingVisible;
	}

	private boolean favoriteVisible = true;

	public boolean isFavoriteVisible() {
		return favoriteVisible;
	}

	public void setFavoriteVisible(boolean favoriteVisible) {
		this.favoriteVisible = favoriteVisible;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		holder.text.setText(cursor.getString(cursorColumnIndexTitle));

		final float rating = cursor.getFloat(cursorColumnIndexRating);
		final long id = cursor.getLong(cursorColumnIndexId);

		// Rows inflated with ratings hidden have no RatingView, so the rating is only set when
		// ratings are shown.
		if (ratingVisible) {
			holder.rating.setRating(rating);
		}

		if (favoriteVisible) {
			// The cursor id is boxed to Long for the lookup, and rows not in the set hide the
			// marker.
			holder.imgFavorite.setVisibility(favoriteIds.contains(id) ? View.VISIBLE : View.GONE);
		}

		// Icon source precedence is provider first, then a non-blank image URL, otherwise the
		// frame is hidden. For example, with both a provider and an image column set, only the
		// provider is called.
		if (iconFrameProvider != null) {
			holder.layoutIcon.setVisibility(View.VISIBLE);
			// Clears the recycled row's previous image before the spinner is shown.
			holder.imgIcon.setImageResource(0);
			holder.progress.setVisibility(View.VISIBLE);
			holder.imgIcon.setVisibility(View.GONE);

			iconFrameProvider.setImage(holder.imgIcon, holder.progress, cursor);
		} else if ((cursorColumnIndexImageURL != null) &&
				(!cursor.isNull(cursorColumnIndexImageURL)) &&
				!TextUtils.isEmpty(cursor.getString(cursorColumnIndexImageURL).trim())) {
			// A recycled row may have had its icon frame hidden.
			holder.layoutIcon.setVisibility(View.VISIBLE);
			holder.imgIcon.setImageResource(0);
			holder.progress.setVisibility(View.VISIBLE);
			holder.imgIcon.setVisibility(View.GONE);
			holder.imgIcon.setImageResource(android.R.color.transparent);

			final String imageUrl = cursor.getString(cursorColumnIndexImageURL);
			if (!TextUtils.isEmpty(imageUrl)) {
				// Both completion and failure hide the spinner and reveal the image view.
				imageLoader.displayImage(imageUrl, holder.imgIcon, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.progress.setVisibility(View.GONE);
						holder.imgIcon.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						holder.progress.setVisibility(View.GONE);
						holder.imgIcon.setVisibility(View.VISIBLE);
					}
				});
			}
		} else {
			holder.layoutIcon.setVisibility(View.GONE);
		}

		// Unlike the image check, this value is not trimmed, so a whitespace-only URL still shows
		// the video badge.
		if ((cursorColumnIndexVideoURL != null) &&
				(!cursor.isNull(cursorColumnIndexVideoURL)) &&
				!TextUtils.isEmpty(cursor.getString(cursorColumnIndexVideoURL))) {
			holder.imgContentType.setImageResource(R.drawable.icon_content_video);
			holder.imgContentType.setVisibility(View.VISIBLE);
		} else {
			holder.imgContentType.setVisibility(View.GONE);
		}

		// This runs after the video check, so whenever the links column is set and non-null its
		// outcome replaces the badge decision. For example, links with neither PDF nor MP4 hide
		// the badge even if the video column had shown it.
		if ((cursorColumnIndexArticleLinks != null) &&
				!cursor.isNull(cursorColumnIndexArticleLinks)) {
			ArticleLink[] links = VidenOmContent.parseArticleLinks(cursor.getString(cursorColumnIndexArticleLinks));
			boolean showContentType = false;
			// The first PDF or MP4 link sets the badge and ends the loop; other link types are
			// passed over.
			for (ArticleLink l : links) {
				switch (l.type) {
					case PDF:
						holder.imgContentType.setImageResource(R.drawable.icon_content_pdf);
						showContentType = true;
						break;
					case MP4:
						holder.imgContentType.setImageResource(R.drawable.icon_content_video);
						showContentType = true;
						break;
				}
				if (showContentType)
					break;
			}
			holder.imgContentType.setVisibility(showContentType ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with the parent's layout params but not attached, since the list attaches the
		// row itself.
		final View view = inflater.inflate(R.layout.listitem_content, parent, false);

		final ViewHolder holder = new ViewHolder();
		holder.text = (MFTextView) view.findViewById(R.id.txtName);
		holder.layoutIcon = (FrameLayout) view.findViewById(R.id.layoutIcon);
		holder.progress = (ProgressBar) view.findViewById(R.id.progress);
		holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		holder.layoutContentAttributes = (RelativeLayout) view.findViewById(R.id.layoutContentAttributes);

		// Set the rating view visibility and color.
		holder.ratingFrame = (FrameLayout) view.findViewById(R.id.ratingFrame);
		// Rating visibility is fixed when the row is inflated, and a RatingView is only created
		// when ratings are shown.
		holder.ratingFrame.setVisibility(ratingVisible ? View.VISIBLE : View.GONE);
		if (ratingVisible)
			holder.rating = RatingView.insertNewInto(holder.ratingFrame, context.getResources().getColor(R.color.activity_base_background));

		// Set the favorite icon visibility.
		holder.imgFavorite = (ImageView) view.findViewById(R.id.imgFavorite);
		holder.imgFavorite.setVisibility(favoriteVisible ? View.VISIBLE : View.GONE);

		holder.imgContentType = (ImageView) view.findViewById(R.id.imgContentType);

		if (textSize != null)
			holder.text.setTextSize(textSize);

		if (typeface != null) {
			holder.text.setTypeface(typeface);
		}

		if (textPaddingLeft != null) {
			holder.text.setPadding(textPaddingLeft, 0, 0, 0);
			holder.layoutContentAttributes.setPadding(textPaddingLeft, 0, 0, 0);
		}

		// Initial frame visibility depends only on whether an image column is configured; bindView
		// sets it again for each row.
		holder.layoutIcon.setVisibility((cursorColumnIndexImageURL != null) ? View.VISIBLE : View.GONE);

		// Wide icon support.
		ViewGroup.LayoutParams lp = holder.imgIcon.getLayoutParams();
		// Width is derived from the layout's fixed pixel height, so a 48 px high icon with ratio
		// 1.5 becomes 72 px wide.
		lp.width = (int) (lp.height * imageAspectRatio);

		view.setTag(holder);

		return view;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public long getHeaderId(int position) {
		return 0;
	}

}
