package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;

/**
 * RelationResponse subtype without added behavior; implementors supply onSuccess with headers and
 * onError.
 */
public abstract class StrangerInfoResponse extends RelationResponse {
    public StrangerInfoResponse(final Context context) {
        super(context);
    }
}
