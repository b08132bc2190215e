/*
 * Defines what each dashboard page loader must provide. loadPage fills a module's title, subtitle
 * and bottom container, stopPage halts ongoing work, and three handlers react to taps on the
 * title, subtitle and image.
 */
package com.weltenex.dashPageLoaders;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.activities.base.MFActivity;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class DashboardLoader {
	
	/**
	 * The cache maps a module id to its fragments; implementations decide whether to reuse them.
	 */
	public abstract void loadPage(int moduleId, FragmentManager fragmentManager, MFActivity contextMFActivity, HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer, TextView title, TextView subtitle) throws Exception;
	
	public abstract void stopPage();

	public abstract void runTitleClickAction();

	public abstract void runSubtitleClickAction();

	public abstract void runImageClickAction();
	
}
