package com.lanvavik.sdk.im.util;

import android.os.Build;

import com.lanvavik.sdk.im.Constants;

/**
 * User-Agent sent with every SDK request: SDK version, OS release and device model.
 */
public final class UserAgentHelper {
    public static String getUserAgent() {
        // Format: ImSdk/version (Android release; model), read anew on every call.
        return "ImSdk/" + Constants.SDK_VERSION + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
    }
}
