/*
 * Holds the process-wide context and configuration the SDK reads. It also points the message
 * database provider at an authority built from the host package name. getConfig returns null until
 * init has run with a configuration. A later init with a null config keeps the earlier
 * configuration but still replaces the context.
 */
package com.lanvavik.sdk.im;

import android.app.Application;
import android.content.Context;

import com.lanvavik.gcm.component.DbProvider;

public class SdkManager {
    private static IConfiguration sConfig;
    private static Context sContext;

    public static void init(Context context, IConfiguration config) {
        sContext = context;

        if (config != null) {
            sConfig = config;
        }

        initDB();
    }

    /**
     * Skipped while no configuration exists. The authority is set before updateDBUri so that call
     * sees the new value; for a package com.example.app it becomes com.example.app.message.db.
     */
    private static void initDB() {
        if (sConfig == null) {
            return;
        }

        String pkgName = getAppContext() == null ? "mypackage" : getAppContext().getPackageName();
        DbProvider.AUTHORITY = pkgName + ".message.db";
        DbProvider.updateDBUri();
    }

    /**
     * An Application is returned as is; any other context is converted to its application context
     * on each call.
     */
    public static Context getAppContext() {
        if (sContext == null) {
            return null;
        } else if (sContext instanceof Application) {
            return sContext;
        }
        return sContext.getApplicationContext();
    }

    private static IConfiguration sDefaultConfig = new IConfiguration() {
        @Override
        public final String getAppId() {
            return String.valueOf(1000);
        }

        @Override
        public final String getBuild() {
            return "1.0.1.1000";
        }

        @Override
        public final int getClientType() {
            return 1;
        }

        @Override
        public final int getVersionCode() {
            return 1;
        }

        @Override
        public final String getMccCountryCode() {
            return "460";
        }

        @Override
        public final String getClientId() {
            return "111111";
        }

        @Override
        public final String getGoogleClientId() {
            return "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
        }

        @Override
        public final String getSourceApp() {
            return null;
        }
    };

    /**
     * Returns null until init has been given a non-null configuration. MessageSystem.getAppId
     * handles that case by using 0.
     */
    public static IConfiguration getConfig() {
        return sConfig;
    }
}
