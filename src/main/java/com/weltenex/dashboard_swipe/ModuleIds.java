/*
 * Defines the integer ids of the nine dashboard modules, which the pager uses as page and
 * image-map keys, and maps each id to the string resource for its title.
 */
package com.weltenex.dashboard_swipe;

import com.weltenex.R;

public class ModuleIds {
	public static final int MODULE_OVERVIEW = 0;
	public static final int MODULE_SMOKING = 1;
	public static final int MODULE_EXERCISE = 2;
	public static final int MODULE_COMPETIION = 3;
	public static final int MODULE_WELLBEING = 4;
	public static final int MODULE_WEEK = 5;
	public static final int MODULE_DIET = 6;
	public static final int MODULE_MY_DAY = 7;
	public static final int MODULE_SLEEP = 8;

	/**
	 *
	 * @param moduleId module id
	 * @return id string resource
	 */
	public static int getStringRes(int moduleId) {
		int stringId;
		switch (moduleId) {
		case MODULE_OVERVIEW:
			stringId = R.string.overblik;
			break;
		case MODULE_SMOKING:
			stringId = R.string.rygestop;
			break;
		case MODULE_EXERCISE:
			stringId = R.string.motion;
			break;
		case MODULE_COMPETIION:
			stringId = R.string.konkurrence;
			break;
		case MODULE_WELLBEING:
			stringId = R.string.velv_re;
			break;
		case MODULE_WEEK:
			stringId = R.string.min_uge;
			break;
		case MODULE_DIET:
			stringId = R.string.kost;
			break;
		case MODULE_MY_DAY:
			stringId = R.string.min_dag;
			break;
		case MODULE_SLEEP:
			stringId = R.string.sleep;
			break;
		// Any other int, such as 9 or -1, gets R.string.no_id instead of an exception, so callers
		// always receive a resource id.
		default:
			stringId = R.string.no_id;
			break;
		}

		return stringId;
	}

}
