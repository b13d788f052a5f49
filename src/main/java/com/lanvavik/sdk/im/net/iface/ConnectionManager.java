/*
 * Sends connection bind and unbind requests for a GCM registration id to the server. Each method
 * checks the id and turns an optional response object into Volley success and error listeners. It
 * then builds the request and adds it to the shared GlobalRequestQueue, so results arrive later
 * through those listeners rather than as a return value. The obsolete-account variant also
 * attaches the cookie, key and random values of an earlier account.
 */
package com.lanvavik.sdk.im.net.iface;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.sdk.im.exception.InvalidParamException;
import com.lanvavik.sdk.im.requests.message.BindConnectionRequest;
import com.lanvavik.sdk.im.requests.message.UnbindConnectionRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.responses.message.BindConnResponse;
import com.lanvavik.sdk.im.responses.message.UnbindConnResponse;

public class ConnectionManager {
    Context mContext = null;
    public ConnectionManager(Context context) {
        mContext = context;
    }

    /**
     * bind uid & device-info to server
     */
    public void bindConn(String registrationId, BindConnResponse response){
        // The id must be non-empty and under 512 characters: 511 passes, 512 is rejected. A
        // rejection is reported at once through onError and no request is sent; with a null
        // response it is silent.
        if(TextUtils.isEmpty(registrationId) || registrationId.length() >= 512) {
            if (null != response) response.onError(new InvalidParamException("Registration id is invalid : " + registrationId));
            return;
        }

        ResponseListener successListener = null;
        Response.ErrorListener errorListener = null;

        // A null response leaves both listeners null, so the request is still sent but its outcome
        // never reaches the caller.
        if(null != response) successListener = response.getResponseListener();
        if(null != response) errorListener = response.getErrorListener();

        BindConnectionRequest request = new BindConnectionRequest(mContext, registrationId, successListener, errorListener);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * unbind uid & device-info from server
     */
    public void unBindConn(String registrationId, UnbindConnResponse response) {
        // Same id rule as bindConn: non-empty and shorter than 512 characters.
        if(TextUtils.isEmpty(registrationId) || registrationId.length() >= 512) {
            if (null != response) response.onError(new InvalidParamException("Registration id is invalid : " + registrationId));
            return;
        }
        ResponseListener listener = null;
        Response.ErrorListener errorListener = null;
        if(null != response) listener = response.getResponseListener();
        if(null != response) errorListener = response.getErrorListener();

        UnbindConnectionRequest request = new UnbindConnectionRequest(mContext, registrationId, listener, errorListener);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * unbind uid & device-info from server, using an obsolete account's credentials
     */
    public void unBindConnWithObsoleteAccount(String registrationId, String cookie, String key, String random, UnbindConnResponse response) {
        if(TextUtils.isEmpty(registrationId) || registrationId.length() >= 512) {
            if (null != response) response.onError(new InvalidParamException("Registration id is invalid : " + registrationId));
            return;
        }
        ResponseListener listener = null;
        Response.ErrorListener errorListener = null;
        if(null != response) listener = response.getResponseListener();
        if(null != response) errorListener = response.getErrorListener();

        UnbindConnectionRequest request = new UnbindConnectionRequest(mContext, registrationId, listener, errorListener);
        // The obsolete credentials are set before the request is queued, so they are in place when
        // the queue dispatches it.
        request.setObsoleteCookie(cookie);
        request.setObsoleteKey(key);
        request.setObsoleteRandom(random);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }
}
