package com.selrolor.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Various UI-related utilities.
 */
public class UITools {

	static public float PIXEL_SCALE_LARGE = 1.5f;
	static public float PIXEL_SCALE_XLARGE = 2.25f;
	/**
	 * Shows a simple dialog with one "OK" button
	 *
	 * @param c           The context the dialog should apply to
	 * @param htmlMessage Html-supported string to show in the message box
	 */
	public static AlertDialog ShowOKDialog(final Context c, final String htmlMessage) {

		return ShowOKDialog(c, htmlMessage, null, null);
	}

	/**
	 * Shows a simple OK dialog with an Html-supported string resource to show
	 *
	 * @param c               The context the dialog should apply to
	 * @param msgHtmlStringId String resource for the message to display. If this string contains html tags, Android will format the message accordingly.
	 */
	public static AlertDialog ShowOKDialog(Context c, int msgHtmlStringId) {
		return ShowOKDialog(c, c.getString(msgHtmlStringId));
	}

	/**
	 * Shows a simple OK dialog with a custom title
	 *
	 * @param c           The context the dialog should apply to
	 * @param htmlMessage Html-supported string to show in the message box
	 * @param title       The title of the message box
	 */
	public static AlertDialog ShowOKDialog(final Context c, final String htmlMessage, String title) {
		return ShowOKDialog(c, htmlMessage, title, null);
	}

	/**
	 * Shows a simple OK dialog with an Html-supported string resource to show, and a custom title
	 *
	 * @param c               The context the dialog should apply to
	 * @param msgHtmlStringId String resource for the message to display. If this string contains html tags, Android will format the message accordingly.
	 * @param titleStringId   The string id of the title of the message box
	 */
	public static AlertDialog ShowOKDialog(Context c, int msgHtmlStringId, int titleStringId) {
		return ShowOKDialog(c, c.getString(msgHtmlStringId), c.getString(titleStringId));
	}

	/**
	 * Shows a simple OK dialog with a custom title
	 * <p/>
	 * Note: If you don't need to do anything when the dialog is dismissed, simply pass null as the onDismiss param
	 *
	 * @param c           The context the dialog should apply to
	 * @param htmlMessage Html-supported string to show in the message box
	 * @param title       The title of the message box
	 * @param onDismiss   A Runnable to be invoked when the dialog is dismissed
	 */
	public static AlertDialog ShowOKDialog(final Context c, final String htmlMessage, String title,
	                                       final Runnable onDismiss) {

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		AlertDialog alert;

		builder.setMessage(Html.fromHtml((htmlMessage)))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (onDismiss != null) {
							onDismiss.run();
						}
					}
				}).setCancelable(true).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						if (onDismiss != null) {
							onDismiss.run();
						}
					}
				}
		);

		if (title != null) {
			builder.setTitle(title);
		}

		alert = builder.create();

		alert.show();

		return alert;
	}

	/**
	 * @param c             The context the dialog should apply to
	 * @param htmlMessage   Html-supported string to show in the message box
	 * @param title         The title of the message box
	 * @param yesClicked    A Runnable to be invoked when (and if) Yes is clicked
	 * @param noClicked     A Runnable to be invoked when (and if) No is clicked
	 */
	public static AlertDialog ShowYesNoDialog(final Context c, final String htmlMessage, String title,
	                                          final Runnable yesClicked, final Runnable noClicked) {

		AlertDialog alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(c);

		builder.setMessage(Html.fromHtml((htmlMessage)));

		if (title != null) {
			builder.setTitle(title);
		}

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (yesClicked != null) {
					yesClicked.run();
				}
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();
				if (noClicked != null) {
					noClicked.run();
				}
			}
		});

		alert = builder.create();
		alert.show();
		return alert;
	}

	/**
	 * Converts dip to pixels
	 *
	 * @param context The context to use to determine the display metrics
	 * @param amount  The value in dip to convert to pixels
	 * @return the pixel value of the dimension
	 */
	public static float DpToPixels(Context context, int amount) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, amount, context.getResources().getDisplayMetrics());
	}

	/**
	 * Converts sp to pixels
	 *
	 * @param context The context to use to determine the display metrics
	 * @param amount  The sp amount to convert to pixels
	 * @return The pixel amount
	 */
	public static float SpToPixels(Context context, int amount) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, amount, context.getResources().getDisplayMetrics());
	}

	public static float getScreenSizeFactor(Context context) {

		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return PIXEL_SCALE_LARGE;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return PIXEL_SCALE_XLARGE;
			default:
				return 1.0f;
		}
	}

	/**
	 * Converts dip to pixels, a good default to use for converting dimensions that should
	 * apply regardless of screen density.  This scales dimensions for large and xlarge devices
	 *
	 * @param context The context to use to determine the display metrics
	 * @param amount  The value in dip to convert to pixels
	 * @return the pixel value of the dimension
	 */
	public static float DpToPixelsScreenSize(Context context, int amount) {
		float len = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, amount, context.getResources().getDisplayMetrics());
		len *= getScreenSizeFactor(context);
		return len;
	}

	/**
	 * Converts SP to pixels, a good default to use for converting dimensions that should
	 * apply regardless of screen density.  This scales dimensions for large and xlarge devices
	 *
	 * @param context The context to use to determine the display metrics
	 * @param amount  The value in sp to convert to pixels
	 * @return the pixel value of the dimension
	 */
	public static float SpToPixelsScreenSize(Context context, int amount) {
		float len = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, amount, context.getResources().getDisplayMetrics());
		len *= getScreenSizeFactor(context);
		return len;
	}


	@TargetApi(11)
	@SuppressLint("NewApi")
	public static void setViewAlpha(View v, float alpha) {

		if (v instanceof TextView) {
			TextView txt = (TextView) v;

			if (Build.VERSION.SDK_INT <= 11) {
				txt.setTextColor(txt.getTextColors().withAlpha((int) (alpha * 255)));
				txt.setHintTextColor(txt.getHintTextColors().withAlpha((int) (alpha * 255)));
				txt.setLinkTextColor(txt.getLinkTextColors().withAlpha((int) (alpha * 255)));
			} else {
				txt.setAlpha(alpha);
			}
		} else if (v instanceof ImageView) {
			ImageView img = (ImageView) v;

			if (Build.VERSION.SDK_INT <= 11) {
				img.setAlpha((int) (alpha * 255));
			} else {
				img.setAlpha(alpha);
			}
		}
	}

	public static int colorWithAlpha(int color, int alpha) {

		alpha = Math.max(0, Math.min(255, alpha));
		int alphaBits;

		alphaBits = alpha << 24;

		color &= 0xffffff;

		return color + alphaBits;
	}

	public static float getColorLightness(int color) {

		float hsv[] = new float[3];

		Color.colorToHSV(color, hsv);
		return (hsv[2] * (2.0f - hsv[1])) / 2.0f;
	}

	public static boolean isColorLight(int color) {

		return getColorLightness(color) >= 0.5;
	}
}
