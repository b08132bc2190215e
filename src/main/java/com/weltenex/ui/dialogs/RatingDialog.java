/*
 * Builds and shows a dialog around a user-editable RatingView, then reports either the chosen star
 * count or a cancellation to the caller's listener.
 */
package com.weltenex.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.ui.RatingView;

public class RatingDialog {
	public interface StarRatingDialogListener {
		public void onStarRatingSelected(final int stars);
		public void onStarRatingCancelled();
	}

	public static MFDialog show(final Context context, CharSequence title, CharSequence message, final StarRatingDialogListener listener) {
		FrameLayout ratingFrame = new FrameLayout(context);
		// The colour passed to insertNewInto is opaque white on Ice Cream Sandwich (API 14) and
		// later, and opaque dark grey on older releases.
		final RatingView ratingView = RatingView.insertNewInto(ratingFrame, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 0xFFFFFFFF : 0xFF333333));
		ratingView.setUserChangeable(true);

		final MFDialog dialog = new MFDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setView(ratingFrame);
		dialog.setPositiveButton(R.string.ratings_rate_dialog_rate_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int rating = ratingView.getRating();
				// A rating of zero or less counts as no selection, so pressing rate without
				// choosing stars shows a toast and the listener gets no callback.
				if (rating <= 0){
					Toast.makeText(context, R.string.ratings_rate_dialog_must_select_rating, Toast.LENGTH_SHORT).show();
				} else{
					listener.onStarRatingSelected(ratingView.getRating());
					dialog.dismiss();
				}
			}
		});
		dialog.setNegativeButton(R.string.annuller, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both handlers call the listener without a check, so passing a null listener
				// throws when either button is pressed.
				listener.onStarRatingCancelled();
				dialog.dismiss();
			}
		});

		dialog.show();
		// The dialog is returned after show(), so the caller gets one that is already visible.
		return dialog;
	}
}
