/*
 * Abstract JSON response base that UserBoundRequest takes its success and error listeners from.
 */
package com.lanvavik.sdk.im.api.common;

import android.content.Context;

import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

public abstract class UserBoundResponse extends BaseJsonResponseWithFilter {
    public UserBoundResponse(Context ctx) {
        super(ctx);
    }
}
