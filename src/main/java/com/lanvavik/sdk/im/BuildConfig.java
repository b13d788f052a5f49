package com.lanvavik.sdk.im;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
