/*
 * Supplies the vertical dashboard pager with one full-page ImageView per module, in the order held
 * in the static moduleIds array. The constructor replaces that array with the order from the app's
 * dashboard content and maps six module ids to image URIs from the app's resources.
 * instantiateItem looks up each page's module, loads that URI or a bundled drawable through
 * loadImg, and adds a click handler that forwards to the activity's active loader. The page object
 * is the view itself, which destroyItem removes and isViewFromObject compares by identity.
 */
package com.weltenex.dashboard_swipe;

import static com.weltenex.dashboard_swipe.ModuleIds.MODULE_COMPETIION;
import static com.weltenex.dashboard_swipe.ModuleIds.MODULE_DIET;
import static com.weltenex.dashboard_swipe.ModuleIds.MODULE_EXERCISE;
import static com.weltenex.dashboard_swipe.ModuleIds.MODULE_MY_DAY;
import static com.weltenex.dashboard_swipe.ModuleIds.MODULE_OVERVIEW;
import static com.weltenex.dashboard_swipe.ModuleIds.MODULE_SLEEP;
import static com.weltenex.dashboard_swipe.ModuleIds.MODULE_SMOKING;
import static com.weltenex.dashboard_swipe.ModuleIds.MODULE_WEEK;
import static com.weltenex.dashboard_swipe.ModuleIds.MODULE_WELLBEING;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.vertical_viewpager.PagerAdapter;
import com.weltenex.vertical_viewpager.VerticalViewPager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class DashboardPagerAdapter extends PagerAdapter {
	SwipableDashboardActivity mContext;
	LayoutInflater inflater;

    //Set the default module ordering here:
	public static int[] moduleIds = WelteNexApplication.frontpageModules;

    /**
     * Cloned when the class is initialised, before any constructor reassigns moduleIds, so it
     * keeps the application's front-page order.
     */
    public static int[] originalModuleIds = moduleIds.clone();

	int screenWidth;
	Picasso picasso;

    /**
     * Only overview, smoking, exercise, diet, competition and wellbeing get entries; lookups for
     * other modules return null, which makes loadImg use the bundled drawable.
     */
    HashMap<Integer, Uri> moduleIdToSpecialDashboardImages = new HashMap<Integer, Uri>();

	public DashboardPagerAdapter(SwipableDashboardActivity context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		// moduleIds is static, so every adapter instance and every caller of getCount and
		// getModuleId sees the order set by the most recently constructed adapter.
		moduleIds = (int[]) ((SwipableDashboardActivity) context).app.content.dashboard.getSwipableDashboardOrder();

        moduleIdToSpecialDashboardImages.put(MODULE_OVERVIEW, ((SwipableDashboardActivity) mContext).app.resources.getUri("DASHBOARD_IMG_OVERVIEW"));
        moduleIdToSpecialDashboardImages.put(MODULE_SMOKING, ((SwipableDashboardActivity) mContext).app.resources.getUri("DASHBOARD_IMG_SMOKESTOP"));
        moduleIdToSpecialDashboardImages.put(MODULE_EXERCISE, ((SwipableDashboardActivity) mContext).app.resources.getUri("DASHBOARD_IMG_EXERCISE"));
        moduleIdToSpecialDashboardImages.put(MODULE_DIET, ((SwipableDashboardActivity) mContext).app.resources.getUri("DASHBOARD_IMG_DIET"));
        moduleIdToSpecialDashboardImages.put(MODULE_COMPETIION, ((SwipableDashboardActivity) mContext).app.resources.getUri("DASHBOARD_IMG_COMPETITION"));
        moduleIdToSpecialDashboardImages.put(MODULE_WELLBEING, ((SwipableDashboardActivity) mContext).app.resources.getUri("DASHBOARD_IMG_WELLBEING"));

        Picasso.Builder builder = new Picasso.Builder(mContext);
        builder.listener(new Picasso.Listener() {
           @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
               // No-op
           }
        });
        picasso = builder.build();
	}

	@Override
	public int getCount() {
		return moduleIds.length;
	}
	public int getModuleId(int pagePosition) {
		// A position outside the array throws ArrayIndexOutOfBoundsException; in instantiateItem
		// this lands in the outer catch, which logs it and returns a view that was never added to
		// the pager.
		return moduleIds[pagePosition];
	}

	@Override
	public Object instantiateItem(View collection, int position) {

		int layoutId = R.layout.item_swipdash_image;
		ImageView view = (ImageView) inflater.inflate(layoutId, null);
		view.setTag("dash_image");
        try {
            final int moduleId = getModuleId(position);
            Uri printUri = moduleIdToSpecialDashboardImages.get(moduleId);

            try {
            // Example: module 5 (MODULE_WEEK) has no map entry, so printUri is null and bg_ugen is
            // loaded directly. An id matching no case leaves the view without an image, but it is
            // still added and clickable.
            switch (moduleId) {
                case MODULE_OVERVIEW:
                    // Overblik
                    loadImg(view, printUri, R.drawable.bg_overview_frontpage);

                    break;
                case MODULE_SMOKING:
                    // Rygestop
                    loadImg(view, printUri, R.drawable.bg_rygestop);
                    break;
                case MODULE_EXERCISE:
                    // Motion
                    loadImg(view, printUri, R.drawable.bg_motion);
                    break;
                case MODULE_COMPETIION:
                    // Konkurrence
                    loadImg(view, printUri, R.drawable.bg_konkurrence);
                    break;
                case MODULE_WELLBEING:
                    // Velvaere
                    loadImg(view, printUri, R.drawable.bg_velvaere);
                    break;
                case MODULE_WEEK:
                    // Min uge
                    loadImg(view, printUri, R.drawable.bg_ugen);
                    break;
                case MODULE_DIET:
                    // Kost
                    loadImg(view, printUri, R.drawable.bg_kost);
                    break;
                case MODULE_MY_DAY:
                    // Min dag
                    loadImg(view, printUri, R.drawable.bg_my_day);
                    break;
                case MODULE_SLEEP:
                    // Sleep
                    loadImg(view, printUri, R.drawable.bg_sleep);
                    break;
            }
            } catch(OutOfMemoryError e1) {
                Log.e("", "", e1);
            } catch(Error e2) {
                Log.e("", "", e2);
            } catch(Exception e3) {
                Log.e("", "", e3);
            } catch(Throwable e4) {
                Log.e("", "", e4);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click only acts when the pager has flagged a click and the activity
                    // currently has a loader.
                    if (VerticalViewPager.getInstance().pagerClicked
                            && mContext.activeLoader != null) {
                        mContext.activeLoader.runTitleClickAction();
                    }
                }
            });


            ((VerticalViewPager) collection).addView(view, 0);
        } catch(Error e) {
            Log.e("", "", e);
		} catch(Exception e) {
            Log.e("", "", e);
		}

		return view;
	}

    /**
     * With no URI the bundled drawable is loaded straight away; otherwise the URI is tried first
     * and the drawable is loaded only from onError. Both are scaled with fit and centerCrop to
     * fill the view.
     */
    private void loadImg(final ImageView view, Uri printUri, final int resourceId) {
        if(printUri == null) {
            picasso.load(resourceId).fit().centerCrop().into(view);
        } else {
            picasso.load(printUri).fit().centerCrop().into(view, new Callback() {
                @Override
                public void onSuccess() {
                    // no-op
                }

                @Override
                public void onError() {
                    // The fallback goes through the shared Picasso.with instance rather than the
                    // picasso field built in the constructor.
                    Picasso.with(mContext).
                            load(resourceId).
                            fit().centerCrop().
                            into(view);
                }
            });

        }
    }

    @Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((VerticalViewPager) arg0).removeView((View) arg2);

	}
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the view itself as the page key, so identity comparison is
		// enough.
		return arg0 == ((View) arg1);
	}

}
