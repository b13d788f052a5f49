package com.lanvavik.sdk.im.responses.relation;

import android.content.Context;

/**
 * Relation response passing headers to the header-aware onSuccess.
 */
public abstract class RelationResponseG extends RelationResponse {
    public RelationResponseG(final Context context) {
        super(context);
    }
}
