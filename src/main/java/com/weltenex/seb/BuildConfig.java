package com.weltenex.seb;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
