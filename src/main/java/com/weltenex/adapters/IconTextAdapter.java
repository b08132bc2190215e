/*
 * Binds cursor rows to list items showing a title and an icon loaded from an image URL column,
 * with a spinner shown until loading ends. Column indexes for id, title and image URL are fixed at
 * construction. Text size, typeface, left padding and icon aspect ratio are options read only by
 * newView, so they must be set before rows are inflated. newView inflates the row and caches its
 * views in a holder stored in the tag, and bindView resets and refills that holder for each row,
 * including recycled ones.
 */
package com.weltenex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.weltenex.R;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.ui.MFTextView;
import com.selrolor.ui.UITools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class IconTextAdapter extends CursorAdapter implements StickyListHeadersAdapter {

	private static class ViewHolder {
		MFTextView text;
		ImageView imgIcon;
		ProgressBar progress;
	}

	private final int cursorColumnId, cursorColumnIndexTitle, cursorColumnIndexImageURL;
	private Context context;
	private LayoutInflater inflater;
	private final ImageLoader imageLoader = ImageLoader.getInstance();

	public IconTextAdapter(Context context,
			int cursorColumnId,
			int cursorColumnIndexTitle,
			int cursorColumnIndexImageURL
	) {
		// No cursor at first; it is supplied later through swapCursor, and the flag has the base
		// adapter watch it for content changes.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);

		this.context = context;
		this.cursorColumnId = cursorColumnId;
		this.cursorColumnIndexTitle = cursorColumnIndexTitle;
		this.cursorColumnIndexImageURL = cursorColumnIndexImageURL;

		inflater = LayoutInflater.from(this.context);
	}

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

	public void setTextPaddingLeft(Integer textPaddingLeftDp) {
		// Converted to pixels now, so rows already inflated keep their old padding.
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
		return (cursor != null) ? cursor.getLong(cursorColumnId) : 0;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		// A recycled row may still show a previous image, so it is cleared before the spinner is
		// shown and the new load starts.
		holder.imgIcon.setImageResource(0);

		holder.text.setText(cursor.getString(cursorColumnIndexTitle));
		holder.progress.setVisibility(View.VISIBLE);
		holder.imgIcon.setVisibility(View.GONE);
		holder.imgIcon.setImageResource(android.R.color.transparent);

		String imageUrl = cursor.getString(cursorColumnIndexImageURL);
		// TextUtils.isEmpty is true for null as well as an empty string, so a null column value
		// takes the else branch.
		if (!TextUtils.isEmpty(imageUrl)) {
			// Completion and failure both hide the spinner and show the image view.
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
		} else {
			// Without a URL both spinner and icon are hidden, leaving only the title.
			holder.progress.setVisibility(View.GONE);
			holder.imgIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = inflater.inflate(R.layout.listitem_icon_text, parent, false);

		final ViewHolder holder = new ViewHolder();
		holder.text = (MFTextView) view.findViewById(R.id.txtName);

		if (textSize != null)
			holder.text.setTextSize(textSize);

		if (typeface != null) {
			holder.text.setTypeface(typeface);
		}

		if (textPaddingLeft != null) {
			holder.text.setPadding(textPaddingLeft, 0, 0, 0);
		}

		holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		holder.progress = (ProgressBar) view.findViewById(R.id.progress);

		// Wide icon support.
		ViewGroup.LayoutParams lp = holder.imgIcon.getLayoutParams();
		// Width follows the layout's fixed pixel height times the ratio, so a height of 40 px at
		// ratio 2.0 gives 80 px.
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
