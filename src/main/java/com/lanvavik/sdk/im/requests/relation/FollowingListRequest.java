/*
 * Fetches the following list for one app from the relation server's "friend/following" endpoint.
 * Method, cookie setting and app_id and timestamp parameters are inherited from AppBaseRequest.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

public final class FollowingListRequest extends AppBaseRequest {
    
    public FollowingListRequest(final Context context, final String appId,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        super(context,
            appId,
            ImSdkProp.getInstance(context).getRelationServerHost() + "friend/following",
            listener,
            errorLisenter);
    }
}
