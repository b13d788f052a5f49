package com.lanvavik.sdk.im.api.common;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.lanvavik.sdk.im.GlobalRequestQueue;

/**
 * Thin wrapper that hands user-bound requests to a Volley queue, falling back to the shared global
 * one.
 */
public class UserBoundHttpApi {
    private Context mContext = null;
    public UserBoundHttpApi(Context ctx) {
        mContext = ctx;
    }

    /**
     * This method execute the request passed in.
     * @param request: Instance of {@link UserBoundRequest}, nothing is sent if null
     * @param rq: If null then will use global shared queue.
     */
    public void doHttpRequest(UserBoundRequest request, RequestQueue rq) {
        // The queue is resolved before the null check, so a null request still creates the global
        // queue when none exists yet.
        if (rq == null) {
            rq = GlobalRequestQueue.getInstance(mContext);
        }

        if (request == null) {
            return;
        }

        rq.add(request);
    }
}
