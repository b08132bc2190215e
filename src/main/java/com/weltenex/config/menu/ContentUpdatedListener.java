package com.weltenex.config.menu;

/**
 * Receives the new content count of a menu item (shown as "Title (count)" in the sliding menu).
 */
public interface ContentUpdatedListener {
	/**
	 * @param contentCount the count to show, or null to show none
	 */
	public void updateCountHappened(String contentCount);
}
