/*
 * Exposes one permission name as a string constant, grouped by kind.
 */
package com.weltenex.seb;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.weltenex.seb.gcm.permission.C2D_MESSAGE";
    }
}
