/*
 * Gives views an empty array of change-notify URIs.
 */
package com.weltenex.database;

import android.net.Uri;

public abstract class BaseView implements BaseContent {

    @Override
    public Uri[] getOnChangeNotifyUris() {
        return new Uri[]{};
    }
}
