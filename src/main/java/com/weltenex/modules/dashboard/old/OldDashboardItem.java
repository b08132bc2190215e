/*
 * Base for swipeable dashboard tiles. The static create() maps a Type to a concrete subclass and
 * falls back to a creator taken from the application configuration. Each instance inflates a
 * shared frame with an icon, a title, a spinner and an inner layout, and the subclass fills the
 * inner layout. The spinner stays up until the subclass reports, through a callback, that its
 * refresh finished. Title and icon may be set before or after the view exists: setters store the
 * value, apply it to the held views if present, and createView() reapplies the stored values.
 */
package com.weltenex.modules.dashboard.old;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.adapters.swipe.SwipeableItem;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.modules.dashboard.old.items.OldCompetitionMedalsDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldCompetitionPointsDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldCompetitionStandingsDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldCompetitionTaskDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldExerciseDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldGoalsDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldKostDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldMailboxDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldNewsDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldRygestopDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldSocialChallengesDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldSocialGroupsDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldStatusDashboardItem;
import com.weltenex.modules.dashboard.old.items.OldWellbeingDashboardItem;
import com.weltenex.resources.ConfigurationManager;
import com.weltenex.ui.MFAutoResizeTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public abstract class OldDashboardItem extends SwipeableItem {
	
	// Configuration key of an optional creator for custom dashboard items,
	// used for types not handled by create().
	public static final String CONFIG_CUSTOM_ITEM_CREATOR = "dashboard.old.item.custom_creator";
	
	/**
	 * Read once when the class is initialised, so a creator placed in the configuration after that
	 * point is never seen by create().
	 */
	private static OldCustomDashboardItemCreator mCustomItemCreator = getCustomItemCreator();
	
	public static OldCustomDashboardItemCreator getCustomItemCreator() {
		// Returns null when the key is absent or holds an object of any other type, so the caller
		// must handle the no-creator case.
		Object oo = ApplicationConfiguration.get(CONFIG_CUSTOM_ITEM_CREATOR, null);
		OldCustomDashboardItemCreator itemCreator = null;
		if (oo != null && oo instanceof OldCustomDashboardItemCreator) {
			WelteNexApplication.LogInfo("OH YEAH WE GOT CUSTOM CREATOR!");
			itemCreator = (OldCustomDashboardItemCreator) oo;
		}
		return itemCreator;
	}
	
    /**
     * The id passed to the superclass; createView() treats this id as the main tile and hands
     * every other id to populateSwipeView().
     */
    protected static final int VIEW_ID_MAIN = 1000;

    /**
     * Types are compared by reference, so only the shared Type constants match; a separately
     * constructed Type with id 1 is not KOST and falls through to the custom creator. Returns null
     * when nothing matches and no custom creator is configured, or when that creator itself
     * returns null.
     */
    public static OldDashboardItem create(Type vt, OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
        return 
                vt == Type.KOST ? new OldKostDashboardItem(activity, app, adapter) :
                vt == Type.EXERCISE ? new OldExerciseDashboardItem(activity, app, adapter) :
                vt == Type.WELLBEING ? new OldWellbeingDashboardItem(activity, app, adapter) :
                vt == Type.COMPETITON_TASK ? new OldCompetitionTaskDashboardItem(activity, app, adapter) :
                vt == Type.GOALS ? new OldGoalsDashboardItem(activity, app, adapter) :
                vt == Type.COMPETITON_STANDINGS ? new OldCompetitionStandingsDashboardItem(activity, app, adapter) :
                vt == Type.COMPETITON_MEDALS ? new OldCompetitionMedalsDashboardItem(activity, app, adapter) :
                vt == Type.COMPETITON_POINTS ? new OldCompetitionPointsDashboardItem(activity, app, adapter) :
                vt == Type.STATUS ? new OldStatusDashboardItem(activity, app, adapter) :
                vt == Type.SOCIAL_CHALLENGES ? new OldSocialChallengesDashboardItem(activity, app, adapter) :
                vt == Type.SOCIAL_GROUPS ? new OldSocialGroupsDashboardItem(activity, app, adapter) :
                vt == Type.MAILBOX ? new OldMailboxDashboardItem(activity, app, adapter) :
                vt == Type.RYGESTOP ? new OldRygestopDashboardItem(activity, app, adapter) :
                vt == Type.NEWS ? new OldNewsDashboardItem(activity, app, adapter) :
                (mCustomItemCreator != null ? mCustomItemCreator.create(vt, activity, app, adapter) : null);
    }

    public static interface OldCustomDashboardItemCreator {
    	public OldDashboardItem create(Type vt, OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter);
    }
    
    /**
     * Views are only reachable through holder, which stays null until createView() builds the main
     * view; every setter and refresh() checks it before touching views.
     */
    protected final OldDashboardActivity activity;
    protected WelteNexApplication app;
    private String title = null;
    private int iconRes = 0;
    private String mIconUrl = null;
    private ViewHolder holder;
    private final OldDashboardAdapter adapter;
    
    protected OldDashboardItem(OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter) {
        super(VIEW_ID_MAIN);
        this.activity = activity;
        this.app = app;
        this.adapter = adapter;
    }

    /**
     * The formatted title is kept so that a view created later still shows it.
     */
    public void setTitle(int titleRes, Object... text) {
        title = activity.getString(titleRes, text);
        if (holder != null && holder.txtTitle != null) {
            holder.txtTitle.setText(title);
        }
    }

    public String getTitle() {
        return title;
    }
    
    public void setIconRes(int res) {
        // Stores the resource that also serves as the fallback when a URL load fails.
        iconRes = res;
        // Clearing the URL makes a later createView() show this resource instead of reloading a
        // stale URL.
        mIconUrl = null;
        if (holder != null) {
            holder.imgIcon.setImageResource(res);
        }
    }
    
    public int getIconRes() {
        return iconRes;
    }
    
    public void setIconUrl(String url) {
        mIconUrl = url;
        // A null URL reverts to the stored resource through setIconRes(), which also refreshes the
        // visible icon.
        if (url == null) {
            setIconRes(iconRes);
        } else {
            loadIconUrl();
        }
    }
    
    private void loadIconUrl() {
        // Does nothing before the view exists; createView() calls this again once holder is set.
        if (holder != null && mIconUrl != null) {
            ImageLoader.getInstance().displayImage(mIconUrl, holder.imgIcon,
                    new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The spinner replaces the icon while loading, and whichever of the failure or
                    // completion callbacks runs swaps them back.
                    holder.iconProgress.setVisibility(View.VISIBLE);
                    holder.imgIcon.setVisibility(View.GONE);
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.iconProgress.setVisibility(View.GONE);
                    holder.imgIcon.setVisibility(View.VISIBLE);
                    // On failure the stored resource is shown; if none was set it is 0.
                    holder.imgIcon.setImageResource(iconRes);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.iconProgress.setVisibility(View.GONE);
                    holder.imgIcon.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    private static class ViewHolder {
        public final RelativeLayout relativeLayoutContent;
        public final ProgressBar iconProgress;
        public final ImageView imgIcon;
        public final MFAutoResizeTextView txtTitle;
        public final RelativeLayout innerLayout;
        public final ProgressBar progress;
        
        private ViewHolder(RelativeLayout relativeLayoutContent,
                ProgressBar iconProgress,
                ImageView imgIcon,
                MFAutoResizeTextView txtTitle,
                RelativeLayout innerLayout,
                ProgressBar progress) {
            super();
            this.relativeLayoutContent = relativeLayoutContent;
            this.iconProgress = iconProgress;
            this.imgIcon = imgIcon;
            this.txtTitle = txtTitle;
            this.innerLayout = innerLayout;
            this.progress = progress;
        }
        
        /**
         * Looks the child views up by their ids in the inflated base layout and caches them so
         * later updates avoid repeated lookups.
         */
        public static ViewHolder create(RelativeLayout relativeLayoutContent) {
            return new ViewHolder(relativeLayoutContent, 
                    (ProgressBar) relativeLayoutContent.findViewById(R.id.iconProgress),
                    (ImageView) relativeLayoutContent.findViewById(R.id.imgIcon),
                    (MFAutoResizeTextView) relativeLayoutContent.findViewById(R.id.txtTitle),
                    (RelativeLayout) relativeLayoutContent.findViewById(R.id.innerLayout),
                    (ProgressBar) relativeLayoutContent.findViewById(R.id.progress));
        }
    }
    
    /**
     * Called once per creation of the main view, after the inner layout has been emptied.
     */
    public abstract void populate(RelativeLayout innerLayout, LayoutInflater inflater);
    
    public abstract Type getType();
    
    @Override
    public final View createView(int id, ViewGroup parent, LayoutInflater inflater) {
        View result;
        if (id != VIEW_ID_MAIN) {
            result = populateSwipeView(id, parent, inflater); 
        } else {
            RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.listitem_old_dashboard_main_base, parent, false);
            holder = ViewHolder.create(content);
            
            if (title != null) {
                holder.txtTitle.setText(title);
            }
            // A stored URL takes precedence over the resource; the resource is only applied
            // directly when no URL is set and it is non-zero.
            if (mIconUrl != null) {
                loadIconUrl();
            } else if (iconRes != 0) {
                holder.imgIcon.setImageResource(iconRes);
            }
            
            // Gives populate() an empty container even if the base layout supplies default
            // children.
            holder.innerLayout.removeAllViews();
            // The subclass receives the activity's inflater, not the one passed to createView().
            populate(holder.innerLayout, activity.getLayoutInflater());
            result = holder.relativeLayoutContent;
        }
        refresh();
        return result;
    }
    
    /**
     * Subclasses must eventually call refreshed() on the callback, or the spinner stays visible
     * and the content stays hidden.
     */
    protected abstract void refresh(RefreshDashboardItemCallback callback);
    /**
     * No-op before the main view exists; a refresh started that way is first run from
     * createView().
     */
    public void refresh() {
        if (holder != null) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.innerLayout.setVisibility(View.GONE);
            refresh(new RefreshDashboardItemCallback() {
                @Override
                public void refreshed() {
                    // The callback reads the holder field when it runs, so if the view was
                    // recreated meanwhile it updates the newest views.
                    holder.progress.setVisibility(View.GONE);
                    holder.innerLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    public static interface RefreshDashboardItemCallback {
        public void refreshed();
    }
    
    /**
     * Default returns null; subclasses that offer swipe views return one for each id other than
     * the main one.
     */
    public View populateSwipeView(int id, ViewGroup parent, LayoutInflater inflater) {
        return null;
    }
    
    public void performClick() {
        // An id of -1 is treated as no view at the current position, and the click is dropped.
        int clickedViewId = getViewId(getCurrentPosition());
        if (clickedViewId != -1) {
            click(clickedViewId);
        }
    }
    
    protected abstract void click(int clickedViewId);

    protected boolean useDescription() {
        return false;
    }

    /**
     * Formats the resource with the given values, then marks it up like a plain string.
     */
    protected void setSpannableColorString(TextView txt, String splitToken, int res, Object... values) {
        setSpannableColorString(txt, splitToken, activity.getString(res, values));
    }

    protected void setSpannableColorPluralString(TextView txt, String splitToken, int n, int res, Object... values) {
        // Picks the plural form for n, then formats it with values.
        setSpannableColorString(txt, splitToken, activity.getResources().getQuantityString(res, n, values));
    }
    
    // Text between pairs of split tokens is shown bold and colored; an unpaired token colors up to the end.
    protected void setSpannableColorString(TextView txt, String splitToken, String wiki) {
        LinkedList<Integer> positions = new LinkedList<Integer>(); {
            int color = activity.getResources().getColor(R.color.dashboard_colored_text); 
            // Each token is cut out and its index recorded in the shortened string, so the indices
            // already reflect earlier removals. Example with token "*": "a*bc*d" gives index 1 and
            // string "abc*d", then index 3 and string "abcd", so "bc" (indices 1 to 3, end
            // exclusive) is styled.
            int p = wiki.indexOf(splitToken);
            while (p >= 0) {
                positions.add(p);
                wiki = wiki.substring(0, p) + wiki.substring(p + splitToken.length());
                p = wiki.indexOf(splitToken);
            }
            SpannableString result = new SpannableString(wiki); {
                // Indices are taken two at a time as start and end, so four tokens give two
                // separate styled ranges.
                while (positions.size() >= 2) {
                    result.setSpan(new ForegroundColorSpan(color), positions.get(0), positions.get(1), 0);
                    result.setSpan(new StyleSpan(Typeface.BOLD), positions.get(0), positions.get(1), 0);
                    positions.removeFirst();
                    positions.removeFirst();
                }
                // An odd token count leaves one index, and the text from it to the end of the
                // string is styled.
                if (positions.size() == 1) {
                    result.setSpan(new ForegroundColorSpan(color), positions.get(0), wiki.length(), 0);
                    result.setSpan(new StyleSpan(Typeface.BOLD), positions.get(0), wiki.length(), 0);
                }
            }
            txt.setText(result);
        }
    }
    
    /**
     * A plain class of shared constants instead of an enum; identity matters because create() and
     * getDefaultOrder() compare instances by reference.
     */
    public static class Type {
        public static final Type KOST =    new Type(1,  R.string.dashboard_kost_title);
        public static final Type EXERCISE = new Type(2, R.string.dashboard_exercise_title);
        public static final Type WELLBEING = new Type(3, R.string.dashboard_wellbeing_title);
        public static final Type GOALS = new Type(4, R.string.dashboard_goals_title);
        public static final Type COMPETITON_TASK = new Type(5, R.string.dashboard_competition_task_title);
        public static final Type COMPETITON_STANDINGS = new Type(6, R.string.dashboard_competition_standings_title);
        public static final Type COMPETITON_MEDALS = new Type(7, R.string.dashboard_competition_medals_title);
        public static final Type COMPETITON_POINTS = new Type(8, R.string.dashboard_competition_points_title);
        public static final Type STATUS = new Type(9, R.string.dashboard_status_title);
        public static final Type SOCIAL_CHALLENGES = new Type(10, R.string.dashboard_social_challenge_title);
        public static final Type SOCIAL_GROUPS = new Type(11, R.string.dashboard_social_groups_title);
        public static final Type MAILBOX = new Type(12, R.string.dashboard_mailbox_title);
        public static final Type RYGESTOP = new Type(13, R.string.dashboard_rygestop_title);
        public static final Type NEWS = new Type(14, R.string.dashboard_news_title);
        
        /**
         * Its order, not the id order, is the default dashboard order; fromId() and
         * getDefaultOrder() both read this list, so a type added here becomes findable and shown
         * by default.
         */
        public static List<Type> _ALL_TYPES = new ArrayList<Type>(Arrays.asList(new Type[] {
                KOST,
                EXERCISE,
                WELLBEING,
                RYGESTOP,
                STATUS,
                GOALS,
                COMPETITON_POINTS,
                COMPETITON_MEDALS,
                COMPETITON_STANDINGS,
                MAILBOX,
                SOCIAL_CHALLENGES,
                COMPETITON_TASK,
                SOCIAL_GROUPS,
                NEWS, }));
        
        
        /**
         * Numeric key matched by fromId().
         */
        public final int id;
        /**
         * String resource for the type's title.
         */
        public final int titleRes;
        
        public Type(int id, int titleRes) {
            super();
            this.id = id;
            this.titleRes = titleRes;
        }
        
        /**
         * Linear search of _ALL_TYPES; for example, fromId(13) returns RYGESTOP, and an id not in
         * the list gives null.
         */
        public static Type fromId(int id) {
            for (Type t : _ALL_TYPES) {
                if (t.id == id) {
                    return t;
                }
            }
            return null;
        }

        public static Type[] getDefaultOrder(WelteNexApplication app) {
            // Works on a copy so the removals below leave _ALL_TYPES intact.
            final List<Type> list = new ArrayList<Type>(_ALL_TYPES);
            if (app.isPrivatePartner()) {
                // Removal matches the shared constant; with both conditions true the 14 types
                // shrink to 12, keeping their relative order.
                list.remove(SOCIAL_CHALLENGES);
            }
            if (ConfigurationManager.hideAlcoholAndTobacco) {
                list.remove(RYGESTOP);
            }
            return list.toArray(new Type[list.size()]);
        }
    }

}
