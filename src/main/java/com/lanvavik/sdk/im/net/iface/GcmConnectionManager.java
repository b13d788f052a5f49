/*
 * Manages the device's GCM registration. It checks Play Services, keeps the registration id in
 * KeyValueStore tied to the app version it was stored for, and registers or unregisters with GCM.
 * The local store and clear methods write the id and version keys together. The remote calls block
 * and turn every exception into a null or false result.
 */
package com.lanvavik.sdk.im.net.iface;

import android.app.Activity;
import android.content.Context;

import com.lanvavik.sdk.im.util.KeyValueStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmConnectionManager {
    private static final String TAG = "message";
    @SuppressWarnings("all")
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    @SuppressWarnings("all")
    private static final String PROPERTY_REG_ID = "gcm_registration_id";
    @SuppressWarnings("all")
    private static final String PROPERTY_APP_VERSION = "gcm_app_version";

    /**
     * Returns true only for ConnectionResult.SUCCESS. For a user-recoverable error it also shows
     * the Play Services dialog on the activity, with PLAY_SERVICES_RESOLUTION_REQUEST as its
     * request code, and still returns false.
     */
    public static boolean isPlayServiceAvailable(Activity activity) {
        boolean result = false;
        // Check device for Play Services APK.
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (errorCode == ConnectionResult.SUCCESS) {
            result = true;
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                GooglePlayServicesUtil.getErrorDialog(errorCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            result = false;
        }

        return result;
    }

    /**
     * Example: with stored version "3", passing "3" returns the stored id, which may itself be
     * null. Passing "4", or having no stored version, writes null to both keys and returns null,
     * so the caller has to register again.
     */
    public static String getRegistrationIdLocal(Context context, String version) {
        String registrationId = KeyValueStore.getValue(context, PROPERTY_REG_ID);

        String localVersion = KeyValueStore.getValue(context, PROPERTY_APP_VERSION);
        if(null != localVersion && localVersion.equals(version)) {
            return registrationId;
        }

        // stored id belongs to another app version: drop it
        KeyValueStore.putValue(context, PROPERTY_APP_VERSION, null);
        KeyValueStore.putValue(context, PROPERTY_REG_ID, null);

        return null;
    }

    /**
     * Reads the id without the version check and leaves the store unchanged.
     */
    public static String getRegistrationIdLocalIgnoreVersion(Context context) {
        return KeyValueStore.getValue(context, PROPERTY_REG_ID);
    }

    /**
     * Writes the id and version together, so a later getRegistrationIdLocal with the same version
     * returns this id.
     */
    public static void storeRegistrationIdLocal(Context context, String registrationId, String version) {
        KeyValueStore.putValue(context, PROPERTY_REG_ID, registrationId);
        KeyValueStore.putValue(context, PROPERTY_APP_VERSION, version);
    }

    public static void clearRegistrationLocal(Context context) {
        KeyValueStore.putValue(context, PROPERTY_REG_ID, null);
        KeyValueStore.putValue(context, PROPERTY_APP_VERSION, null);
    }

    /**
     * GoogleCloudMessaging.register is a blocking network call, so call this from a background
     * thread; any failure yields null instead of an exception.
     */
    public static String fetchRegistrationIdRemotely(Context context) {
        String registrationId = null;
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        try {
            registrationId = gcm.register(new String[]{"YOUR_GCM_SENDER_ID"});
        } catch (Exception e) {
            // Ignore exception, return null anyway
        }

        return registrationId;
    }

    public static boolean discardRegistrationIdRemotely(Context context, String registrationId) {
        boolean result = false;
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        try {
            // Unregisters this app with GCM. The call blocks, and a failure gives false.
            gcm.unregister();
            result = true;
        } catch (Exception e) {
            // Ignore exception
        }

        return result;
    }
}
