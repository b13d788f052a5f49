/*
 * Base for relation requests about one friend. It fixes the method to POST, answers true to
 * shouldUseCookie and builds app_id, fid and timestamp parameters, and subclasses supply the URL
 * and may add keys.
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

public class FriendBaseRequest extends BaseParamsRequest {
    
    private String fid = null;
    
    private String appId = null;

    public FriendBaseRequest(
        final Context context,
        final String fid,
        final String appId,
        final String url,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        // Callers must pass fid before appId; subclasses whose own constructors take appId first
        // swap the two here.
        super(context, Request.Method.POST, url, listener, errorLisenter);
        this.fid = fid;
        this.appId = appId;
    }
    
    @Override
    protected boolean shouldUseCookie() {
        return true;
    }
    
    @Override
    protected Map<String, String> getKVParams() {
        // A new map is built on every call, so subclasses can add to the returned map safely; null
        // fid or appId values are stored as null.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", appId);
        params.put("fid", fid);
        params.put("timestamp", String.valueOf(initTimeStamp()));
        return params;
    }
    
}
