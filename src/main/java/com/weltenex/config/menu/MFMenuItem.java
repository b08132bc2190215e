package com.weltenex.config.menu;

import android.app.Activity;
import android.os.Bundle;

import com.weltenex.WelteNexApplication;
import com.weltenex.activities.base.MFActivity;

import java.util.LinkedList;
import java.util.List;

/**
 * An entry of the sliding menu (see ApplicationConfiguration.MENU and SlidingMenuHelper). An entry either opens an
 * activity (with optional extras), runs an action on the current activity, or is only a name holding sub items.
 */
public class MFMenuItem {

	/**
	 * Decides whether the entry is shown for the current app/user.
	 */
	public interface VisibilityFunction {
		public boolean isVisible(WelteNexApplication app);
	}

	/**
	 * An action run on the activity the menu belongs to, for entries that do not open an activity.
	 */
	public interface Runnable {
		public void run(MFActivity activity);
	}

	/**
	 * Provides the content count shown next to the entry's title.
	 */
	public interface ContentUpdater {
		/**
		 * @return the count known right now (shown immediately), or null
		 */
		public String getImidiateContentCount(WelteNexApplication app);

		/**
		 * Refresh the count and report it to the listener.
		 */
		public void doContentUpdate(WelteNexApplication app, ContentUpdatedListener listener);
	}

	public final int id;
	public final int stringRes;
	public final Class<? extends Activity> activityClass;
	public final Bundle extras;
	public final Runnable runnable;
	public final List<MFMenuItem> subItems = new LinkedList<MFMenuItem>();
	/** Whether the entry becomes the selected entry of the menu when chosen */
	public boolean selectable;

	private VisibilityFunction visibilityFunction = null;
	private ContentUpdater contentUpdater = null;

	private MFMenuItem(int id, int stringRes, Class<? extends Activity> activityClass, Bundle extras, Runnable runnable, boolean selectable) {
		this.id = id;
		this.stringRes = stringRes;
		this.activityClass = activityClass;
		this.extras = extras;
		this.runnable = runnable;
		this.selectable = selectable;
	}

	/**
	 * An entry that opens an activity.
	 */
	public static MFMenuItem FromActivity(int id, int stringRes, Class<? extends Activity> activityClass) {
		return new MFMenuItem(id, stringRes, activityClass, null, null, true);
	}

	/**
	 * An entry that opens an activity with the given extras.
	 */
	public static MFMenuItem FromActivity(int id, int stringRes, Class<? extends Activity> activityClass, Bundle extras) {
		return new MFMenuItem(id, stringRes, activityClass, extras, null, true);
	}

	/**
	 * An entry that runs an action on the current activity (and does not become selected).
	 */
	public static MFMenuItem FromRunnable(int id, int stringRes, Runnable runnable) {
		return new MFMenuItem(id, stringRes, null, null, runnable, false);
	}

	/**
	 * An entry that is only a name, e.g. the head of a group of sub items.
	 */
	public static MFMenuItem NameEntry(int id, int stringRes) {
		return new MFMenuItem(id, stringRes, null, null, null, true);
	}

	public MFMenuItem withVisibilityFunction(VisibilityFunction visibilityFunction) {
		this.visibilityFunction = visibilityFunction;
		return this;
	}

	public int getStringRes(WelteNexApplication app) {
		return stringRes;
	}

	public boolean isVisible(WelteNexApplication app) {
		return visibilityFunction == null || visibilityFunction.isVisible(app);
	}

	public boolean hasContentCounterUpdater() {
		return contentUpdater != null;
	}

	public ContentUpdater getContentUpdater() {
		return contentUpdater;
	}
}
