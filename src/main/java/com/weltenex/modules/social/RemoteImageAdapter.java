/*
 * Gives a list or grid widget one view per remote gallery image, showing the image loaded from its
 * URL and its title. getView inflates a row only when no recycled view is passed in, and it stores
 * the row's child views in a ViewHolder set as the view's tag. A reused row reads the holder back
 * from the tag instead of looking the views up again.
 */
package com.weltenex.modules.social;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.weltenex.R;
import com.weltenex.ui.MFTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RemoteImageAdapter extends BaseAdapter {

	private static class ViewHolder {
		public final RelativeLayout outerLayout;
		public final ImageView image;
		public final ProgressBar progress;
		public final MFTextView txtTitle;

		public ViewHolder(RelativeLayout outerLayout, ImageView image, ProgressBar progress, MFTextView txtTitle) {
			this.outerLayout = outerLayout;
			this.image = image;
			this.progress = progress;
			this.txtTitle = txtTitle;
		}
	}

	private final ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Must not be null, because count, items and ids all index straight into this array.
	 */
	private SocialContent.GalleryImage[] images;
	private LayoutInflater inflater;
	

	public RemoteImageAdapter(Context context, SocialContent.GalleryImage[] images) {
		this.images = images;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		return images[position];
	}

	@Override
	public long getItemId(int position) {
		return images[position].id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View v;
		final ViewHolder holder;

		if (convertView == null) { // We have to create a view
			RelativeLayout outerLayout = (RelativeLayout) inflater.inflate(R.layout.listitem_remote_gallery_image, parent, false);
			ImageView image = (ImageView) outerLayout.findViewById(R.id.image);
			ProgressBar progress = (ProgressBar) outerLayout.findViewById(R.id.progress);
			MFTextView txtTitle = (MFTextView) outerLayout.findViewById(R.id.txtTitle);
			holder = new ViewHolder(outerLayout, image, progress, txtTitle);
			outerLayout.setTag(holder);
			v = outerLayout;
		} else { // We have a view to use
			v = convertView;
			// The cast works because every view this adapter creates carries a ViewHolder tag.
			holder = (ViewHolder) v.getTag();
		}

		// This runs for both new and recycled rows, so a reused row's old image and title are
		// replaced with those for its new position.
		imageLoader.displayImage(images[position].imageUrl, holder.image);
		holder.txtTitle.setText(images[position].title);
		return v;
	}

}
