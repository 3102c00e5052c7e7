package com.calmedex.androidinfo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
