/*
 * Registers this provider's authority name with the shared base provider as soon as the class is
 * loaded.
 */
package com.weltenex.seb.providers;

import com.weltenex.providers.WelteNexContentProvider;

public class SEBContentProvider extends WelteNexContentProvider
{
    static
    {
        SetAuthority("com.weltenex.seb.providers.SEBContentProvider");
    }
}
