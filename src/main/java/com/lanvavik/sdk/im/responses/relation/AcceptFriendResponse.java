/*
 * Relation response with no behavior of its own; implementors supply the header-carrying onSuccess
 * and onError.
 */
package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;

public abstract class AcceptFriendResponse extends RelationResponse {
    public AcceptFriendResponse(final Context context) {
        super(context);
    }
}
