package com.telverel.galaxysender;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
