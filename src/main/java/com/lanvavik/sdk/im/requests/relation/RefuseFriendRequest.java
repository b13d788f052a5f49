/*
 * Sends a friend-refuse request for one friend id to the relation server's "friend/refuse"
 * endpoint. It uses FriendBaseRequest's app_id, fid and timestamp parameters plus an optional
 * message.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.Map;

public final class RefuseFriendRequest extends FriendBaseRequest {

    private String message = null;

    public RefuseFriendRequest(final Context context,
                               final String appId,
                               final String fid,
                               final String message,
                               final ResponseListener<ResponseObject> listener,
                               final Response.ErrorListener errorLisenter) {
        // Arguments are reordered here because the base constructor takes fid before appId.
        super(context,
              fid,
              appId,
              ImSdkProp.getInstance(context).getRelationServerHost() + "friend/refuse",
              listener,
              errorLisenter);
        this.message = message;
    }

    @Override
    protected final Map<String, String> getKVParams() {
        final Map<String, String> params = super.getKVParams();

        // A null message leaves the key out, while any non-null value, even an empty one, is added
        // to the parameter map.
        if (message != null) {
            params.put("message", message);
        }

        return params;
    }
}
