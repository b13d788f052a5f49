/*
 * Base for relation requests that need only an app id. It fixes the method to POST, answers true
 * to shouldUseCookie and supplies app_id and timestamp parameters, leaving subclasses to choose
 * the URL.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanvavik.sdk.im.request.BaseParamsRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.HashMap;
import java.util.Map;

public class AppBaseRequest extends BaseParamsRequest {
    
    private String appId = null;
    
    public AppBaseRequest(
        final Context context,
        final String appId,
        final String url,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        super(context, Request.Method.POST, url, listener, errorLisenter);
        this.appId = appId;
    }
    
    @Override
    protected boolean shouldUseCookie() {
        return true;
    }
    
    @Override
    protected Map<String, String> getKVParams() {
        // A new map is built on every call, so a subclass can add entries to it without affecting
        // later calls; a null appId is stored as a null value.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", appId);
        params.put("timestamp", String.valueOf(initTimeStamp()));
        return params;
    }
    
}
