/*
 * Groups five content objects, each built from the same application object in the constructor and
 * held in a final field.
 */
package com.weltenex.modules.dindag;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.dindag.BurnTableContent;
import com.weltenex.content.dindag.DiaryContent;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.content.dindag.WellbeingContent;

public class DinDagContent {
	
	public final KostContent kost;
	public final ExerciseContent exercise;
	public final WellbeingContent wellbeing;
	public final DiaryContent diary;
	public final BurnTableContent activityBurn;

	/**
	 * Builds the fields in declaration order; app is not checked for null here.
	 */
	public DinDagContent(WelteNexApplication app)
	{
		kost = new KostContent(app);
		exercise = new ExerciseContent(app);
		wellbeing = new WellbeingContent(app);
		diary = new DiaryContent(app);
		activityBurn = new BurnTableContent(app);
	}

}
