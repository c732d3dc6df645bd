package com.melnoro.exogalremote;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
