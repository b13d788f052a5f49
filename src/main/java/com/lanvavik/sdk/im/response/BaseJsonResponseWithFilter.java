/*
 * Turns the integrator call into onSuccess or onError for subclasses. A transport failure goes
 * straight to onError. A parsed reply has its error code and message read, may raise a global
 * session-timeout event, and may refresh the current account's session from the response cookies
 * before it reaches onSuccess. Any exception on that path, including one thrown by onSuccess
 * itself, ends in onError instead.
 */
package com.lanvavik.sdk.im.response;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.sdk.im.GlobalEventNotificationApi;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class BaseJsonResponseWithFilter extends BaseJsonResponse implements ResponseIntegrator {
    public BaseJsonResponseWithFilter(final Context context) {
        super(context);
        // Registers itself as the integrator, so the inherited listeners route into onResponse
        // below and subclasses need no further wiring.
        setIntegrator(this);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void onResponse(boolean valid, VolleyError error, JSONObject jsonObject, Header[] headers, Bundle statusBundle) {
        if (!valid) {
            onError(error);
        } else {
            try {
                // getInt and getString throw when a key is missing, so a reply without error_code
                // or error_msg is reported through onError rather than onSuccess.
                int errorCode = jsonObject.getInt("error_code");
                String errorMessage = jsonObject.getString("error_msg");

                // Code 40006 raises the session-timeout event unless the bundle flags an obsolete
                // cookie; a null statusBundle is only touched when the code is 40006, and the
                // resulting exception then lands in onError.
                if (errorCode == 40006 && !statusBundle.getBoolean("status_key_use_obsolete_cookie")) {
                    GlobalEventNotificationApi.sendNotification(mContext,
                            GlobalEventNotificationApi.EVENT_TYPE_SERVER_SESSION_TIMEOUT,
                            statusBundle);
                }

                // Refresh the current account's session from the response cookies when the server time is newer
                String currentIdentity = ImSessionHelper.getCurrentIdentity(mContext);
                if (!TextUtils.isEmpty(currentIdentity)) {
                    Map<String, String> cookiesMap = ImSessionHelper.parseLoginCookies(headers, currentIdentity);
                    if (cookiesMap != null) {
                        String serverTimeStr = cookiesMap.get("servertime");

                        // The value stays -1 when the cookie is absent or not a number
                        // (parseLong(null) throws), so the comparison below passes only if the
                        // stored mServerTime is smaller still.
                        long serverTime = -1;
                        try {
                            serverTime = Long.parseLong(serverTimeStr);
                        } catch (Exception ex) {
                            // keep -1 when the server time is missing or malformed
                        }

                        ApusAccountManager.Account currentAccount = ApusAccountManager.Account.getCurrentAccount(mContext);
                        // Only a strictly newer server time updates the session: servertime 100
                        // against a stored 120 leaves the account unchanged, while 130 re-enables
                        // it with the psu cookie.
                        if (currentAccount != null && serverTime > currentAccount.mServerTime) {
                            currentAccount.enableSession(mContext, serverTimeStr, cookiesMap.get("psu"));
                        }
                    }
                }

                // This runs for every parsed reply whatever its error code, so implementors must
                // check errorCode themselves.
                onSuccess(errorCode, errorMessage, jsonObject, statusBundle);
            } catch (Exception ex) {
                onError(ex);
            }
        }
    }

    public abstract void onSuccess(final int errorCode, final String errorMessage, final JSONObject jsonObject, final Bundle statusBundle);
}
