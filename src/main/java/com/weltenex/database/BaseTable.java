/*
 * Gives each table a one-element change-notify array holding its own content URI.
 */
package com.weltenex.database;

import android.net.Uri;

public abstract class BaseTable implements BaseContent {
    
    @Override
    public Uri[] getOnChangeNotifyUris() {
        return new Uri[]{getContentUri()};
    }
}
