/*
 * Common parent for the user-server requests: it passes construction through to BaseParamsRequest,
 * tags every instance with the shared user tag, turns cookies off and supplies no parameters until
 * a subclass overrides getKVParams.
 */
package com.lanvavik.sdk.im.requests.user;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.sdk.im.request.BaseParamsRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.Map;

public class BaseUserRequest extends BaseParamsRequest {
    public BaseUserRequest(Context context, int method, String url, ResponseListener<ResponseObject> response,
            Response.ErrorListener eListener) {
        super(context, method, url, response, eListener);
        // A shared tag lets Volley cancel all user requests at once through cancelAll with this
        // tag.
        setTag(GlobalRequestQueue.getUserTag());
    }

    @Override
    protected boolean shouldUseCookie() {
        return false;
    }

    @Override
    protected Map<String, String> getKVParams() {
        return null;
    }
}
