/*
 * Supplies the host app's identity and build values that the SDK reads at runtime.
 */
package com.lanvavik.sdk.im;

public interface IConfiguration {
    String getAppId();

    String getBuild();

    int getClientType();

    int getVersionCode();

    String getMccCountryCode();

    String getClientId();

    String getGoogleClientId();

    String getSourceApp();
}
