/*
 * Targets the relation server's "friend/confirm_wait_him" endpoint for one app. The POST method,
 * cookie setting and app_id and timestamp parameters all come from AppBaseRequest, so only the URL
 * is fixed here.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

public final class ConfirmWaitHimRequest extends AppBaseRequest {
    
    public ConfirmWaitHimRequest(final Context context, final String appId,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        super(context,
            appId,
            ImSdkProp.getInstance(context).getRelationServerHost() + "friend/confirm_wait_him",
            listener,
            errorLisenter);
    }
    
}
