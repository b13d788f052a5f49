/*
 * Forwards the filtered result to abstract callbacks and adds one special case. A reply whose
 * error code marks a lost connection also triggers onConnectionLost. All other success and error
 * paths are passed through unchanged to onSuccessResponse and onErrorResponse.
 */
package com.lanvavik.sdk.im.responses.message;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import org.json.JSONObject;

public abstract class SendMessageResponse extends BaseJsonResponseWithFilter {
    public SendMessageResponse(final Context context) {
        super(context);
    }

    @Override
    public void onSuccess(int errorCode, String errorMessage, JSONObject jsonObject, Bundle statusBundle) {
        // 42215 signals that the server-side connection was lost
        if (errorCode == 42215) {
            onConnectionLost(errorMessage, jsonObject, statusBundle);
        }
        // This runs after onConnectionLost as well, so code 42215 reaches both callbacks, with the
        // lost-connection one first.
        onSuccessResponse(errorCode, errorMessage, jsonObject, statusBundle);
    }

    @Override
    public void onError(Exception exception) {
        onErrorResponse(exception);
    }

    public abstract void onSuccessResponse(int errorCode, String errorMessage, JSONObject jsonObject, Bundle statusBundle);

    public abstract void onErrorResponse(Exception exception);

    public abstract void onConnectionLost(String errorMessage, JSONObject jsonObject, Bundle statusBundle);
}
