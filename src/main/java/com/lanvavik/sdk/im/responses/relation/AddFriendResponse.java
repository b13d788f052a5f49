/*
 * Adds nothing to RelationResponse; subclasses implement its header-aware onSuccess and the
 * inherited onError.
 */
package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;

public abstract class AddFriendResponse extends RelationResponse {
    public AddFriendResponse(final Context context) {
        super(context);
    }
}
