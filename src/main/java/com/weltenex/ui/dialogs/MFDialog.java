/*
 * An AlertDialog subclass that, on API 11 and newer, draws its own inflated layout for title,
 * message, custom content and up to three text buttons. On older releases it hands each call to
 * the stock AlertDialog instead. Setters write into the inflated views and then recompute which
 * parts are shown, and show() repeats that step and applies an optional configured message text
 * size. Button click handlers are kept in fields and attached to the framework buttons again in
 * the show listener. Static helpers at the end build and show common OK, yes/no, list and progress
 * dialogs.
 */
package com.weltenex.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.ui.MFTextView;
import com.selrolor.ui.UITools;

public class MFDialog extends AlertDialog {
	/**
	 * Chosen once per process; every method branches on it, so the inflated views are created and
	 * touched only when it is true.
	 */
	private static final boolean NEW_STYLE = Build.VERSION.SDK_INT >= 11;

	/**
	 * configuration key for a custom message text size (in dp) of the MFDialog
	 *
	 * set it through ApplicationConfiguration; values of 0 or below keep the default size
	 */
	public static final String CONFIG_CUSTOM_MESSAGE_TEXT_SIZE_DP = "dialog.mf.custom_text_size_dp";
	/**
	 * Returns null when the configured value is 0 or below, so show() keeps the layout's size;
	 * otherwise returns pixels truncated to int, and show() applies them with COMPLEX_UNIT_PX.
	 */
	private static Integer getCustomMessageTextSize(Context context) {
		int sizePt = ApplicationConfiguration.getInt(CONFIG_CUSTOM_MESSAGE_TEXT_SIZE_DP, 0);
		if (sizePt <= 0) {
			return null;
		}

		return (int) UITools.DpToPixelsScreenSize(context, sizePt);
	}

	private MFTextView txtTitle, txtMessage;
	private View divider, mainLayout;
	private FrameLayout customLayout;
	private RelativeLayout buttonContainer;
	private MFTextView btnNegative, btnNeutral, btnPositive;
	private View btnNeutralLeftBorder, btnPositiveLeftBorder;
	private View outerLayout;
	/**
	 * Kept so show() can check whether an Activity context is finishing.
	 */
	private final Context mContext;
	/**
	 * Null means no custom size; it is read once in the constructor, so later configuration
	 * changes do not affect an existing dialog.
	 */
	private Integer mCustomMessageTextSize;

	/**
	 * Written by setButton and attached in the show listener; null means the framework button
	 * keeps its own handler.
	 */
	private View.OnClickListener onClickPositive = null;
	private View.OnClickListener onClickNeutral = null;
	private View.OnClickListener onClickNegative = null;

	public MFDialog(Context context) {
		super(context);
		mContext = context;
		mCustomMessageTextSize = getCustomMessageTextSize(context);

		if (NEW_STYLE)
			initNewStyleDialog();

		// Each stored listener replaces the click handler AlertDialog gave its own button, so a
		// click runs only that listener and the dialog is not closed for it; the helpers below
		// call dismiss themselves for that reason.
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (onClickPositive != null)
					MFDialog.super.getButton(BUTTON_POSITIVE).setOnClickListener(onClickPositive);
				if (onClickNeutral != null)
					MFDialog.super.getButton(BUTTON_NEUTRAL).setOnClickListener(onClickNeutral);
				if (onClickNegative != null)
					MFDialog.super.getButton(BUTTON_NEGATIVE).setOnClickListener(onClickNegative);
			}
		});
	}

	/**
	 * Must run before any setter, since setTitle, setMessage, setView and setButton all write into
	 * the views found here.
	 */
	private void initNewStyleDialog() {
		outerLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_mf_base, null);
		txtTitle = (MFTextView)outerLayout.findViewById(R.id.txtTitle);
			txtMessage = (MFTextView)outerLayout.findViewById(R.id.txtMessage);
		divider = outerLayout.findViewById(R.id.divider);
		mainLayout = outerLayout.findViewById(R.id.mainLayout);
			customLayout = (FrameLayout)outerLayout.findViewById(R.id.customLayout);
		buttonContainer = (RelativeLayout)outerLayout.findViewById(R.id.buttonContainer);
		btnNegative = (MFTextView)outerLayout.findViewById(R.id.btnNegative);
		btnNeutral = (MFTextView)outerLayout.findViewById(R.id.btnNeutral);
		btnPositive = (MFTextView)outerLayout.findViewById(R.id.btnPositive);
		btnNeutralLeftBorder = outerLayout.findViewById(R.id.btnNeutralLeftBorder);
		btnPositiveLeftBorder = outerLayout.findViewById(R.id.btnPositiveLeftBorder);

		// hide all view by default to allow for correct calculations while hiding/showing
		txtTitle.setVisibility(View.GONE);
		txtMessage.setVisibility(View.GONE);
		divider.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);
		buttonContainer.setVisibility(View.GONE);
		btnNegative.setVisibility(View.GONE);
		btnNeutral.setVisibility(View.GONE);
		btnPositive.setVisibility(View.GONE);
		btnNeutralLeftBorder.setVisibility(View.GONE);
		btnPositiveLeftBorder.setVisibility(View.GONE);

		// Goes to the framework setView directly, because this class's setView overrides place
		// content inside customLayout instead.
		super.setView(outerLayout);
	}

	@Override
	public void setTitle(int titleId) {
		// Routes through the CharSequence overload so the new-style branch and its visibility
		// update also apply to resource titles.
		setTitle(getContext().getText(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		if (!NEW_STYLE) {
			super.setTitle(title);
		} else {
			txtTitle.setText(title);
			this.updateViewVisibilities();
		}
	}

	public void setMessage(int messageId) {
		setMessage(getContext().getText(messageId));
	}

	@Override
	public void setMessage(CharSequence message) {
		if (!NEW_STYLE) {
			super.setMessage(message);
		} else {
			// A null or empty message leaves the view with zero-length text, so the visibility
			// update hides it.
			txtMessage.setText(message);
			this.updateViewVisibilities();
		}
	}

	/**
	 * Swaps the view that setMessage, the visibility update and the custom text size in show() act
	 * on; the inflated message view is then no longer updated and stays hidden.
	 */
	protected void setCustomMessageView(MFTextView message) {
		txtMessage = message;
	}

	@Override
	public void setView(View view) {
		if (!NEW_STYLE) {
			// Old style: wraps the content with 10dp padding on left and right only.
			FrameLayout layout = new FrameLayout(getContext());
			int padding = (int)UITools.DpToPixelsScreenSize(getContext(), 10);
			layout.setPadding(padding, 0, padding, 0);
			layout.addView(view);
			// After addView the parent of view is the wrapper, so the white background below is
			// painted on the wrapper.
			super.setView(layout);

			// white background for layout parent
			if (view.getParent() != null) {
				((View)view.getParent()).setBackgroundColor(0xFFFFFFFF);
			}
		} else {
			// New style: 15dp spacing on all four sides through the five-argument overload.
			int padding = (int)UITools.DpToPixelsScreenSize(getContext(), 15);
			setView(view, padding, padding, padding, padding);
		}
	}

	@Override
	public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
		if (!NEW_STYLE) {
			super.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
			if (view.getParent() != null) {
				((View)view.getParent()).setBackgroundColor(0xFFFFFFFF);
			}
		} else {
			// Only one custom view is kept; an earlier one is dropped. customLayout visibility is
			// not recomputed here, only in the next setTitle, setMessage or show().
			customLayout.removeAllViews();
			// Full width and content height; the spacings become margins inside customLayout
			// rather than padding on the view.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
			customLayout.addView(view, lp);
		}
	}
	/**
	 * The helpers pass 0 here so lists reach the dialog edges.
	 */
	public void setView(View view, int viewSpacing) {
		setView(view, viewSpacing, viewSpacing, viewSpacing, viewSpacing);
	}

	public void setPositiveButton(int textId, OnClickListener listener) {
		// getString gives plain text, so styling in the resource string is not kept on the button.
		setPositiveButton(getContext().getString(textId), listener);
	}

	public void setPositiveButton(CharSequence text, OnClickListener listener) {
		setButton(BUTTON_POSITIVE, text, listener);
	}

	public void setNeutralButton(int textId, OnClickListener listener) {
		setNeutralButton(getContext().getString(textId), listener);
	}

	public void setNeutralButton(CharSequence text, OnClickListener listener) {
		setButton(BUTTON_NEUTRAL, text, listener);
	}

	public void setNegativeButton(int textId, OnClickListener listener) {
		setNegativeButton(getContext().getString(textId), listener);
	}

	public void setNegativeButton(CharSequence text, OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, text, listener);
	}

	@Override
	public void show() {
		// A finishing Activity gets no dialog at all, and the call returns without showing
		// anything.
		if (mContext instanceof Activity) {
			Activity activityContext = (Activity)mContext;
			if (activityContext.isFinishing())
				return;
		}

		if (NEW_STYLE) {
			// Needed because setView and setButton do not recompute visibility themselves.
			this.updateViewVisibilities();
		}

		// Applied on every show to whatever view txtMessage currently points at, including one set
		// through setCustomMessageView.
		if (mCustomMessageTextSize != null && NEW_STYLE) {
			txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomMessageTextSize);
		}

		super.show();
	}

	/**
	 * The bit operations rely on each view holding only VISIBLE (0) or GONE (8): OR gives VISIBLE
	 * only if both are VISIBLE, AND gives GONE only if both are GONE.
	 */
	private void updateViewVisibilities() {
		hideTextViewIfEmpty(txtTitle);
		hideTextViewIfEmpty(txtMessage);
		customLayout.setVisibility(customLayout.getChildCount() == 0 ? View.GONE : View.VISIBLE);
		// The content area is shown if either the message or the custom view is shown.
		mainLayout.setVisibility((txtMessage.getVisibility() == View.VISIBLE || customLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE));
		// Divider shows only when both title and content show; with a title but no message or
		// view, 0 | 8 = 8 keeps it GONE.
		divider.setVisibility(txtTitle.getVisibility() | mainLayout.getVisibility());

		hideTextViewIfEmpty(btnNegative);
		hideTextViewIfEmpty(btnNeutral);
		hideTextViewIfEmpty(btnPositive);
		// The border left of the neutral button shows only when negative and neutral are both
		// shown.
		btnNeutralLeftBorder.setVisibility(btnNegative.getVisibility() | btnNeutral.getVisibility());
		// AND binds before OR, so this is positive | (negative & neutral): positive alone gives 0
		// | (8 & 8) = 8, GONE; positive with negative gives 0 | (0 & 8) = 0, VISIBLE.
		btnPositiveLeftBorder.setVisibility(btnPositive.getVisibility() | btnNegative.getVisibility() & btnNeutral.getVisibility());
		// The bar is GONE only when all three buttons are GONE, 8 & 8 & 8 = 8.
		buttonContainer.setVisibility(btnNegative.getVisibility() & btnNeutral.getVisibility() & btnPositive.getVisibility());
	}

	/**
	 * Sets only VISIBLE or GONE, which the bit operations above depend on.
	 */
	private static void hideTextViewIfEmpty(TextView txt) {
		txt.setVisibility(TextUtils.isEmpty(txt.getText().toString()) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setButton(final int which, CharSequence text, final OnClickListener listener) {
		// Wraps the DialogInterface listener in a view listener that passes this dialog and the
		// same which value.
		View.OnClickListener viewClickListener = null;
		if (listener != null) {
			viewClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(MFDialog.this, which);
				}
			};
		} else if (which == BUTTON_NEGATIVE) {
			// A negative button without a listener still closes the dialog; positive or neutral
			// without one get a null listener, and in the new style a click on them does nothing.
			viewClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MFDialog.this.dismiss();
				}
			};
		}

		// The listener is also stored so the show listener can attach it to the framework button
		// in the old style.
		MFTextView button = null;
		switch (which) {
			case BUTTON_POSITIVE:
				button = btnPositive;
				this.onClickPositive = viewClickListener;
				break;
			case BUTTON_NEUTRAL:
				button = btnNeutral;
				this.onClickNeutral = viewClickListener;
				break;
			case BUTTON_NEGATIVE:
				button = btnNegative;
				this.onClickNegative = viewClickListener;
				break;
		}

		if (!NEW_STYLE) {
			// Old style passes the original listener; the stored wrapper replaces the framework
			// handler when the dialog is shown.
			super.setButton(which, text, listener);
		} else {
				// Button visibility follows the text on the next visibility update, so null or
				// empty text hides the button.
				button.setText(text);
				button.setOnClickListener(viewClickListener);
		}
	}

	// ================================================= Simple dialog helpers =================================================
	public static MFDialog showOKDialog(Context context, int htmlTextRes) {
		// A null title hides the title view, leaving only message and OK button.
		return showOKDialog(context, null, context.getString(htmlTextRes), null);
	}
	public static MFDialog showOKDialog(Context context, String htmlText) {
		return showOKDialog(context, null, htmlText, null);
	}
	public static MFDialog showOKDialog(Context context, int titleRes, int htmlTextRes) {
		return showOKDialog(context, context.getString(titleRes), context.getString(htmlTextRes), null);
	}
	public static MFDialog showOKDialog(Context context, CharSequence title, String htmlText) {
		return showOKDialog(context, title, htmlText, null);
	}
	public static MFDialog showOKDialog(Context context, CharSequence title, String htmlText, final Runnable runOnClose) {
		MFDialog dialog = new MFDialog(context);
		dialog.setTitle(title);
		// The text is parsed as HTML, so markup in it is rendered and not shown literally.
		dialog.setMessage(Html.fromHtml(htmlText));
		dialog.setPositiveButton(android.R.string.ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (runOnClose != null)
					runOnClose.run();
			}
		});
		// Back or outside cancel runs the same close callback as the OK button, so runOnClose runs
		// on either path.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (runOnClose != null)
					runOnClose.run();
			}
		});

		dialog.show();
		return dialog;
	}

	public static AlertDialog showSingleChoiceDialog(Context context, int titleId, CharSequence[] items, OnClickListener listener) {
		return showSingleChoiceDialog(context, context.getString(titleId), null, items, listener);
	}
	public static AlertDialog showSingleChoiceDialog(Context context, CharSequence title, CharSequence[] items, OnClickListener listener) {
		return showSingleChoiceDialog(context, title, null, items, listener);
	}
	public static AlertDialog showSingleChoiceDialog(final Context context, CharSequence title, CharSequence message, CharSequence[] items, final OnClickListener listener) {
		if (!NEW_STYLE) {
			return new AlertDialog.Builder(context)
					.setTitle(title)
					.setItems(items, listener)
					.show();
		}

		// New style: the items become a ListView in the custom area instead of the framework item
		// list.
		final MFDialog dialog = new MFDialog(context);
		dialog.setTitle(title);

		ListView list = new ListView(context);

		// Each item is drawn with the left-padded list item layout; clicks report the item
		// position as the which value.
		ListAdapter adapter = new ArrayAdapter<CharSequence>(context, R.layout.listitem_simple_15dp_leftpadding, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismisses before calling the listener, so the listener sees a closed dialog and
				// may open another.
				dialog.dismiss();
				if (listener != null)
					listener.onClick(dialog, position);
			}
		});

		dialog.setView(list, 0);
		// Cancelling only closes the dialog; the listener is not called, so callers cannot tell a
		// cancel from no answer.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();

		return dialog;
	}

	public static AlertDialog showSingleChoiceAdapterDialog(Context context, int titleId, ListAdapter adapter, OnClickListener listener) {
		return showSingleChoiceAdapterDialog(context, context.getString(titleId), adapter, listener);
	}
	public static AlertDialog showSingleChoiceAdapterDialog(final Context context, CharSequence title, ListAdapter adapter, final OnClickListener listener) {
		if (!NEW_STYLE) {
			return new AlertDialog.Builder(context)
					.setTitle(title)
					.setAdapter(adapter, listener)
					.show();
		}

		// Same list setup as above, but rows come from the caller's adapter.
		final MFDialog dialog = new MFDialog(context);
		dialog.setTitle(title);

		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick(dialog, position);
			}
		});

		dialog.setView(list, 0);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();

		return dialog;
	}

	/**
	 * shows a default Yes/No dialog (with R.string.ja as text for the positive button and R.string.nej for the negative button)
	 * @param yesClicked called when the user clicks the positive button
	 * @param noClicked called when the user clicks the negative button or cancels the dialog
	 */
	public static MFDialog showYesNoDialog(Context context, int titleRes, int htmlTextRes, final Runnable yesClicked, final Runnable noClicked) {
		return showYesNoDialog(context, titleRes, htmlTextRes, R.string.ja, yesClicked, R.string.nej, noClicked);
	}
	/**
	 * shows a default Yes/No dialog (with R.string.ja as text for the positive button and R.string.nej for the negative button)
	 * @param yesClicked called when the user clicks the positive button
	 * @param noClicked called when the user clicks the negative button or cancels the dialog
	 */
	public static MFDialog showYesNoDialog(Context context, CharSequence title, String htmlText, final Runnable yesClicked, final Runnable noClicked) {
		return showYesNoDialog(context, title, htmlText, R.string.ja, yesClicked, R.string.nej, noClicked);
	}
	/**
	 * @param yesClicked called when the user clicks the positive button
	 * @param noClicked called when the user clicks the negative button or cancels the dialog
	 */
	public static MFDialog showYesNoDialog(Context context, int titleRes, int htmlTextRes, int yesTextRes, final Runnable yesClicked, int noTextRes, final Runnable noClicked) {
		// A resource id of 0 becomes null; for example yesTextRes 0 gives null button text, and in
		// the new style that positive button is hidden.
		return showYesNoDialog(context, (titleRes == 0 ? null : context.getText(titleRes)), (htmlTextRes == 0 ? null : context.getString(htmlTextRes)), (yesTextRes == 0 ? null : context.getText(yesTextRes)), yesClicked, (noTextRes == 0 ? null : context.getText(noTextRes)), noClicked);
	}
	/**
	 * @param yesClicked called when the user clicks the positive button
	 * @param noClicked called when the user clicks the negative button or cancels the dialog
	 */
	public static MFDialog showYesNoDialog(Context context, CharSequence title, String htmlText, int yesTextRes, final Runnable yesClicked, int noTextRes, final Runnable noClicked) {
		return showYesNoDialog(context, title, htmlText, (yesTextRes == 0 ? null : context.getText(yesTextRes)), yesClicked, (noTextRes == 0 ? null : context.getText(noTextRes)), noClicked);
	}
	/**
	 * @param yesClicked called when the user clicks the positive button
	 * @param noClicked called when the user clicks the negative button or cancels the dialog
	 */
	public static MFDialog showYesNoDialog(Context context, CharSequence title, String htmlText, CharSequence yesText, final Runnable yesClicked, CharSequence noText, final Runnable noClicked) {
		MFDialog dialog = new MFDialog(context);
		dialog.setTitle(title);
		// A null htmlText skips HTML parsing and leaves the message hidden.
		dialog.setMessage(htmlText == null ? null : Html.fromHtml(htmlText));
		dialog.setPositiveButton(yesText, new OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (yesClicked != null)
					yesClicked.run();
			}
		});
		dialog.setNegativeButton(noText, new OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (noClicked != null)
					noClicked.run();
			}
		});
		// Cancel is treated like the negative button and runs noClicked.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (noClicked != null)
					noClicked.run();
			}
		});
		dialog.show();
		return dialog;
	}

	/**
	 * Width and height of the spinner, in dp before conversion.
	 */
	private static final int INDETERMINATE_PROGRESS_SIZE_DP = 48;
	public static AlertDialog showInderminateProgressDialog(Context context, CharSequence title, String htmlText) {
		return showInderminateProgressDialog(context, title, htmlText, true, null);
	}
	public static AlertDialog showInderminateProgressDialog(Context context, CharSequence title, String htmlText, boolean cancelable) {
		return showInderminateProgressDialog(context, title, htmlText, cancelable, null);
	}
	public static AlertDialog showInderminateProgressDialog(Context context, CharSequence title, String htmlText, boolean cancelable, OnCancelListener cancelListener) {
		if (!NEW_STYLE) {
			// Old style uses the framework indeterminate progress dialog, which takes the text as
			// plain text and does not parse HTML.
			return ProgressDialog.show(context, title, htmlText, true, cancelable, cancelListener);
		}

		MFDialog dialog = new MFDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);

		RelativeLayout progressLayout = new RelativeLayout(context);
		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		// A non-zero id is needed for the RIGHT_OF rule below; it only has to be unique within
		// progressLayout.
		progress.setId(1);
		int progressSize = (int)UITools.DpToPixelsScreenSize(context, INDETERMINATE_PROGRESS_SIZE_DP);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(progressSize, progressSize);
		progressLayout.addView(progress, lp);

		MFTextView message = new MFTextView(context);
		// Copies the size of the inflated message view so the text matches other dialogs in
		// pixels.
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialog.txtMessage.getTextSize());
		message.setGravity(Gravity.CENTER_VERTICAL);
		message.setText(Html.fromHtml(htmlText));
		RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		messageParams.leftMargin = (int)UITools.DpToPixelsScreenSize(context, 15);
		messageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		messageParams.addRule(RelativeLayout.RIGHT_OF, progress.getId());
		progressLayout.addView(message, messageParams);

		// The spinner layout goes into customLayout with the default 15dp spacing.
		dialog.setView(progressLayout);
		// After this the custom text size and visibility check in show() apply to the text beside
		// the spinner.
		dialog.setCustomMessageView(message);
		dialog.outerLayout.forceLayout();
		// The caller gets the dialog back and must dismiss it when the work is done.
		dialog.show();
		return dialog;
	}

	/**
	 * Unlike the other list helpers this one shows a message above the list and returns nothing,
	 * so only item clicks or cancel close it.
	 */
	public static void showSingleChoiceAdapterDialog(Context context, int title, int msg, final ArrayAdapter adapter, final OnClickListener listener) {
		if (!NEW_STYLE) {
			new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(msg)
					.setAdapter(adapter, listener)
					.show();
			return;
		}

		final MFDialog dialog = new MFDialog(context);
		dialog.setTitle(title);
		// Uses the int overload, which keeps styled text from the resource.
		dialog.setMessage(msg);

		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick(dialog, position);
			}
		});

		dialog.setView(list, 0);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
