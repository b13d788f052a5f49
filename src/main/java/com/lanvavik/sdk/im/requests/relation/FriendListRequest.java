/*
 * Fetches the friend list for one app from the relation server's "friend/friend" endpoint. Method,
 * cookie setting and app_id and timestamp parameters are inherited from AppBaseRequest.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

public final class FriendListRequest extends AppBaseRequest {

    public FriendListRequest(final Context context, final String appId,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        super(context,
            appId,
            ImSdkProp.getInstance(context).getRelationServerHost() + "friend/friend",
            listener,
            errorLisenter);
    }
}
