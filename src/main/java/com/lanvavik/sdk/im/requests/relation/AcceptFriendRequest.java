/*
 * Sends a friend-accept request for one friend id to the relation server. It reuses
 * FriendBaseRequest's app_id, fid and timestamp parameters and adds an optional message and a
 * detail flag.
 */
package com.lanvavik.sdk.im.requests.relation;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.Map;

public final class AcceptFriendRequest extends FriendBaseRequest {
    
    private String message = null;
    
    private boolean detailed;
    
    public AcceptFriendRequest(final Context context,
        final String appId,
        final String fid,
        final String message,
        final boolean detailed,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        // The base constructor takes fid before appId, the reverse of this constructor's order.
        super(context,
            fid,
            appId,
            ImSdkProp.getInstance(context).getRelationServerHost() + "friend/accept",
            listener,
            errorLisenter);
        this.message = message;
        this.detailed = detailed;
    }
    
    @Override
    protected final Map<String, String> getKVParams() {
        // Starts from the base map and adds only the extras that are set. For example, message
        // "hi" with detailed true adds message=hi and type=detail, while a null message and false
        // add nothing.
        final Map<String, String> params = super.getKVParams();
        
        if (message != null) {
            params.put("message", message);
        }
        
        if (detailed) {
            params.put("type", "detail");
        }
        
        return params;
    }
}
