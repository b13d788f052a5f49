/*
 * Replaces the filtered response flow for relation calls. It still reads the error code and
 * message and raises the session-timeout event for code 40006. It skips the cookie-based session
 * refresh and hands the headers to a five-argument onSuccess. The four-argument onSuccess is left
 * empty because this override never calls it.
 */
package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.lanvavik.sdk.im.GlobalEventNotificationApi;
import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class RelationResponse extends BaseJsonResponseWithFilter {
    public RelationResponse(final Context context) {
        super(context);
    }

    @Override
    public void onResponse(boolean valid, VolleyError error, JSONObject jsonObject, Header[] headers, Bundle statusBundle) {
        if (!valid) {
            onError(error);
        } else {
            try {
                int errorCode = jsonObject.getInt("error_code");
                String errorMessage = jsonObject.getString("error_msg");

                if (errorCode == 40006 && !statusBundle.getBoolean("status_key_use_obsolete_cookie")) {
                    GlobalEventNotificationApi.sendNotification(mContext,
                            GlobalEventNotificationApi.EVENT_TYPE_SERVER_SESSION_TIMEOUT,
                            statusBundle);
                }

                // Headers are passed through for implementors to read; any exception here,
                // including one thrown by the subclass callback, reaches onError.
                onSuccess(errorCode, errorMessage, jsonObject, headers, statusBundle);
            } catch (Exception ex) {
                onError(ex);
            }
        }
    }

    // Relation responses are delivered through the variant that also carries the response headers
    @Override
    public void onSuccess(int errorCode, String errorMessage, JSONObject jsonObject, Bundle statusBundle) {

    }

    /**
     * Abstract, so every relation subtype must handle success together with the response headers;
     * onError remains inherited from BaseJsonResponse.
     */
    public abstract void onSuccess(final int errorCode, final String errorMessage, final JSONObject jsonObject, final Header[] responseHeaders, final Bundle statusBundle);
}
