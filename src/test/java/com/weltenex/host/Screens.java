package com.weltenex.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the screen tests do on a screen: start it, find its shown list, read and click the rows and dialogs, read its texts. */
public final class Screens {

	/** Checks that the Intent starts the expected activity, and starts it. */
	public static <T extends Activity> T start(Intent intent, Class<T> expected) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume and makes the views visible.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Chooses the menu item on the dashboard as the sliding menu does and starts the activity it asked for. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startFromMenu(MFActivity dashboard, MFMenuItem item) {
		dashboard.startActivityInNewTask(item);
		// The cast is unchecked: the caller's T must match item.activityClass.
		return (T) start(shadowOf(dashboard).getNextStartedActivity(), item.activityClass);
	}

	/** Opens the notifications with the action bar's button, taps the one that shows the text and returns the Intent it started. */
	public static Intent openNotification(MFActivity activity, String text) throws Exception {
		activity.findViewById(R.id.notification_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment notifications = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("notification_dialog");
		// The list is looked up in the dialog's window, which is not in the activity's view tree.
		click(shownList(notifications.getDialog().getWindow().getDecorView(), text), text);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Waits until the screen shows a list with rows, and returns it. */
	public static ListView shownList(final Activity activity) throws Exception {
		final ListView[] found = new ListView[1];
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = findList(activity.getWindow().getDecorView());
				// Also waits past an adapter that is set but still empty.
				return found[0] != null && found[0].getAdapter() != null && rows(found[0]).size() > 0;
			}
		});
		return found[0];
	}

	/** Waits until the view holds a shown list with a row showing the text, and returns the list. */
	public static ListView shownList(final View root, final String text) throws Exception {
		final ListView[] found = new ListView[1];
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = findList(root);
				return found[0] != null && found[0].getAdapter() != null && rows(found[0]).toString().contains(text);
			}
		});
		return found[0];
	}

	/** The first list in the view whose views on the way there are all visible, or null. */
	private static ListView findList(View view) {
		// An invisible view hides its whole subtree, so the search stops there.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	/** The shown texts of each row (list header and footer views left out), joined by spaces. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Adapter positions include the header and footer views; they are skipped at both ends.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/** The non-empty texts of the view and its visible children, joined by spaces. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out);
		return out.toString().trim();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append(' ');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** Clicks the first row that shows the text, as a tap on it does, and lets the main looper run what the click posted. */
	public static void click(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text)) {
				// The index among the rows is shifted by the headers to give the adapter position.
				int position = i + list.getHeaderViewsCount();
				list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no row " + text + " in " + rows);
	}

	/** Taps what shows the text in the dialog shown last (a row of its list, else a button), as the user does. */
	public static void clickInDialog(String text) {
		shadowOf(Looper.getMainLooper()).idle();
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ListView list = findList(root);
		// A list row showing the text is preferred over a button with it.
		if (list != null && list.getAdapter() != null && rows(list).toString().contains(text)) {
			click(list, text);
			return;
		}
		View view = withText(root, text);
		if (view == null)
			throw new AssertionError("no " + text + " in the dialog: " + texts(root));
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible TextView in the view that shows just the text, or null. */
	private static View withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// An exact match, unlike the contains used for rows.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The text of the activity's TextView with that id. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the TextView with that id in the view. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The bottom bar tab with that title. */
	public static View tab(Activity activity, int titleRes) {
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.bottomBar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			TextView title = (TextView) bar.getChildAt(i).findViewById(R.id.tab_title);
			if (title != null && title.getText().toString().equals(activity.getString(titleRes)))
				return bar.getChildAt(i);
		}
		throw new AssertionError("no tab " + activity.getString(titleRes));
	}

	/** Clicks the bottom bar tab with that title and lets the main looper show its screen. */
	public static void clickTab(Activity activity, int titleRes) {
		tab(activity, titleRes).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until a dialog shows that message, and presses its button with that id (R.id.btnPositive, R.id.btnNegative). */
	public static void answerDialog(final Activity activity, final int messageRes, int buttonId) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString().equals(activity.getString(messageRes));
			}
		});
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Swipes the dashboard a page at a time, as a finger does, until the page with that title shows: up to the pages below,
	 * and down once the last page is reached.
	 */
	public static void swipeDashboardTo(Activity dashboard, int titleRes) {
		View pager = dashboard.findViewById(R.id.dashboard_vertical_viewpager);
		// The finger moves 6% of the height per step. Over 10 steps it goes from 30% below the
		// centre to 30% above it, upward, which shows the page below.
		float move = -0.06f;
		// After 20 swipes the page counts as missing.
		for (int page = 0; !text(dashboard, R.id.dash_item_title).equals(dashboard.getString(titleRes)); page++) {
			if (page == 20)
				throw new AssertionError("no dashboard page " + dashboard.getString(titleRes));
			String shown = text(dashboard, R.id.dash_item_title);
			// Event times are 20 ms apart from now, which gives the swipe its speed.
			long time = SystemClock.uptimeMillis();
			for (int step = 0; step <= 10; step++)
				pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * step, step == 0 ? MotionEvent.ACTION_DOWN
						: step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, pager.getWidth() / 2f, pager.getHeight() * (0.5f + move * (step - 5)), 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// An unchanged title means the last page was reached, so the direction is reversed.
			if (text(dashboard, R.id.dash_item_title).equals(shown))
				move = -move;
		}
	}

	/** The HTML last loaded into the activity's WebView with that id. */
	public static String html(Activity activity, int webViewId) {
		return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	private Screens() {
	}
}
