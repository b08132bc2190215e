/*
 * Saves and restores two dashboard layouts as per-user JSON objects through app.content: an int
 * array of module ids for the swipable dashboard, and an array of OldDashboardItem.Type ids for
 * the list dashboard. Each array is wrapped in a JSONObject whose only key is the same as its
 * storage key, so each getter reads the array back under that name. When nothing usable is stored,
 * each getter builds a default from a fixed list. The default drops the smoke-stop entry for
 * non-smokers and, for the list, can also drop the mailbox.
 */
package com.weltenex.modules.dashboard.old;

import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.dashboard_swipe.DashboardPagerAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem.Type;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldDashboardContent {
    private static final String OBJECT_ID_DASHBOARD_ORDER = "dashboardOrder";
    /**
     * This string is both the storage key and the key inside the stored object, so renaming it
     * loses any orders saved under the old name.
     */
    private static final String OBJECT_ID_SWIPABLE_DASHBOARD_ORDER = "swiable_dashboardOrder";
    private final WelteNexApplication app;
    
    public OldDashboardContent(WelteNexApplication app) {
        super();
        this.app = app;
    }
    
    //region Swipable dashboard
    public void storeSwipableDashboardOrder(int[] moduleIds) {
        JSONArray order_ids_arr = new JSONArray(); {
            for (int i = 0; i < moduleIds.length; i++) {
                order_ids_arr.put(moduleIds[i]);
            }
        }
        app.logDebug("storeSwiableDashboardOrder %s", order_ids_arr.toString());
        JSONObject order_object = new JSONObject(); {
            // If put fails, the object is stored without the array, so the next read finds no
            // array and rebuilds the default.
            try {
                order_object.put(OBJECT_ID_SWIPABLE_DASHBOARD_ORDER, order_ids_arr);
            } catch(JSONException ex) {
                app.logError(ex);
            }
        }
        app.content.putUserObject(OBJECT_ID_SWIPABLE_DASHBOARD_ORDER, order_object);
    }
    
    public int[] getSwipableDashboardOrder() {
        // This read blocks, so the caller waits until the stored object is available.
        JSONObject order_object = app.content.getUserObjectBlocking(OBJECT_ID_SWIPABLE_DASHBOARD_ORDER); 
        JSONArray order_ids_arr = null; {
            if (order_object != null) {
                order_ids_arr = order_object.optJSONArray(OBJECT_ID_SWIPABLE_DASHBOARD_ORDER);
            }
        }
        int[] result = null; {
            // A stored order is filtered and returned here without the smoker check below, which
            // only applies on the default path.
            if (order_ids_arr != null) {
                result = new int[order_ids_arr.length()];
                for (int i = 0; i < order_ids_arr.length(); i++) {
                    result[i] = order_ids_arr.optInt(i);
                }
                // Drops ids that are not in DashboardPagerAdapter.originalModuleIds; e.g. stored
                // [1, 7, 2] with originals {1, 2, 3} gives [1, 2].
                result = swipableOrderRemoveNullAndAddUnknown(result);
                return result;
            } 
        }
        // No stored order: build the default one and store it
        if (result == null) {
        	result = DashboardPagerAdapter.originalModuleIds;
        }
        boolean smoke = false; {
        	// smoke is true when no profile is logged in or the profile is a smoker; with the flag
        	// off it stays false, so module 1 is removed.
        	if (ApplicationConfiguration.getBoolean("CONFIG_SMOKE_STOP_IS_PRESENT_BY_DEFAULT_IF_YOU_SMOKE", true)) {
        		smoke = (app.profileManager.getCurrentLoginProfile() == null) || Boolean.TRUE.equals(app.profileManager.getCurrentLoginProfile().smoker);
        	} 
        }
        Log.i("", "SMOKER: "+smoke);
        if (smoke == false) {
        	final ArrayList<Integer> smokeLess = new ArrayList<Integer>(); {
	        	for (int mi : result) {
	        		// module 1 is the smoke stop module
	        		if (mi != 1) {
	        			smokeLess.add(mi);
	        		}
	        	}
        	}
        	result = convertIntegers(smokeLess);
        }
        // Once this default is saved, later calls take the stored path and no longer consult the
        // smoker flag.
        storeSwipableDashboardOrder(result);
        return result;
    }

    private int[] swipableOrderRemoveNullAndAddUnknown(int[] result) {
        ArrayList<Integer> newResult = new ArrayList<Integer>(); {
            for (int a : result) {
                newResult.add(a);
            }
        }
        // Walks backwards so that removing index i does not shift the entries still to be checked.
        for (int i = newResult.size() - 1; i >= 0; i--) {
            if (!isInArray(newResult.get(i), DashboardPagerAdapter.originalModuleIds)) {
                newResult.remove(i);
            }
        }
        return convertIntegers(newResult);
    }
    
    private boolean isInArray(Integer integer, int[] originalModuleIds) {
        boolean inArray = false; {
            for (int a : originalModuleIds) {
                // Here integer is unboxed and compared by value, not by object identity.
                if (a == integer) {
                    inArray = true;
                    break;
                }
            }
        }
        return inArray;
    }

    /**
     * Copies the values in list order; an empty list gives an empty array.
     */
    public static int[] convertIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()]; {
            for (int i = 0; i < ret.length; i++) {
                ret[i] = integers.get(i);
            }
        }
        return ret;
    }
    //endregion
    
    //region Dashboard order
    public void storeDashboardOrder(Type[] order) {
        JSONArray order_ids_arr = new JSONArray(); {
            for (int i = 0; i < order.length; i++) {
                order_ids_arr.put(order[i].id);
            }
        }
        app.logDebug("storeDashboardOrder %s", order_ids_arr.toString());
        JSONObject order_object = new JSONObject(); {
            try {
                order_object.put(OBJECT_ID_DASHBOARD_ORDER, order_ids_arr);
            } catch(JSONException ex) {
                app.logError(ex);
            }
        }
        app.content.putUserObject(OBJECT_ID_DASHBOARD_ORDER, order_object);
    }
    
    public Type[] getDashboardOrder() {
        JSONObject order_object = app.content.getUserObjectBlocking(OBJECT_ID_DASHBOARD_ORDER); 
        JSONArray order_ids_arr = null; {
            if (order_object != null) {
                order_ids_arr = order_object.optJSONArray(OBJECT_ID_DASHBOARD_ORDER);
            }
        }
        Type[] result = null; {
            if (order_ids_arr != null) {
                result = new Type[order_ids_arr.length()]; 
                for (int i = 0; i < order_ids_arr.length(); i++) {
                	// A skipped mailbox leaves a null slot that removeNull compacts later; e.g.
                	// stored ids [a, mailbox, b] become [A, null, B] and then [A, B].
                	if (ApplicationConfiguration.getBoolean("app.exlude_mailbox_in_dash", false)
                			&& Type.fromId(order_ids_arr.optInt(i)) == Type.MAILBOX
                		) {
                		// SKIP mailbox!
                	} else {
                    	result[i] = Type.fromId(order_ids_arr.optInt(i));
                	}
                }
                result = removeNull(result);
            } 
        }
        // Also reached when the stored object lacks the array. Unlike the swipable order, this
        // default is not stored, so it is rebuilt on each call until storeDashboardOrder runs.
        if (result == null) {
            List<Type> arr = new ArrayList<Type>();
            boolean hasRygestop; {
                hasRygestop = 
                        app.profileManager.getCurrentLoginProfile() == null || 
                        app.profileManager.getCurrentLoginProfile().smoker;
            }
            for (Type t : Type.getDefaultOrder(app)) {
                // Keeps each default type unless it is RYGESTOP for a logged-in non-smoker, or
                // MAILBOX while the exclusion flag is set.
                if (t != Type.RYGESTOP || hasRygestop) {
                	if (t != Type.MAILBOX || !ApplicationConfiguration.getBoolean("app.exlude_mailbox_in_dash", false)) {
                		arr.add(t);
                	}
                }
            }
            result = arr.toArray(new Type[arr.size()]);
        }
        return result;
    }

    /**
     * Returns a new array with nulls dropped and order kept; the input array is left as it was.
     */
    public Type[] removeNull(Type[] list) {
        ArrayList<Type> arr = new ArrayList<Type>(); {
            for (Type t : list) {
                if (t != null) {
                    arr.add(t);
                }
            }
        }
        return arr.toArray(new Type[0]);
    }
    //endregion
}
