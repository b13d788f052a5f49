/*
 * Typed alias of RelationResponse; implementors handle success with headers and handle onError.
 */
package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;

public abstract class FriendInfoResponse extends RelationResponse {
    public FriendInfoResponse(final Context context) {
        super(context);
    }
}
