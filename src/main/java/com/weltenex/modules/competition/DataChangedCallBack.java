/*
 * Single callback that signals some data changed.
 */
package com.weltenex.modules.competition;

public interface DataChangedCallBack {
	void dataChanged();
}
