/*
 * Looks up one friend id through the relation server's "friend/find" endpoint. It sends only
 * FriendBaseRequest's app_id, fid and timestamp parameters.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

public final class FindFriendRequest extends FriendBaseRequest {
    
    public FindFriendRequest(final Context context,
        final String appId,
        final String fid,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        // Arguments are reordered here because the base constructor takes fid before appId.
        super(context,
            fid,
            appId,
            ImSdkProp.getInstance(context).getRelationServerHost() + "friend/find",
            listener,
            errorLisenter);
    }
}
