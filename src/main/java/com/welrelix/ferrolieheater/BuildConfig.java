package com.welrelix.ferrolieheater;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
