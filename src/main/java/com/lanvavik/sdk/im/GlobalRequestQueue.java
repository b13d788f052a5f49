/*
 * Keeps one process-wide Volley request queue, created lazily, plus a shared tag for cancelling
 * user requests together.
 */
package com.lanvavik.sdk.im;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class GlobalRequestQueue {
    private static RequestQueue sQueue = null;
    private static final Object mUserTag = new Object();

    /**
     * Creation is synchronized so concurrent first callers share one queue, and it is built from
     * the application context.
     */
    public static RequestQueue getInstance(Context ctx) {
        synchronized (GlobalRequestQueue.class) {
            if (sQueue == null) {
                sQueue = Volley.newRequestQueue(ctx.getApplicationContext());
            }
        }

        return sQueue;
    }

    public static Object getUserTag() {
        return mUserTag;
    }

    /**
     * Cancels only requests tagged with getUserTag(). Does nothing if no queue was ever created.
     */
    public static void destoryAllUserRequest() {
        if (sQueue != null) {
            sQueue.cancelAll(mUserTag);
        }
    }
}
