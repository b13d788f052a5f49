/*
 * Handles the reply to an extra-info update: a failed request goes to onError with the Volley
 * error. Any parsed reply goes to onSuccess with its error_code and error_msg whatever the code's
 * value, so subclasses must check it.
 */
package com.lanvavik.sdk.im.responses.user;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 更新用户额外信息返回包.
 *
 */
public abstract class UpdateExtraInfoResponse extends BaseJsonResponseWithFilter {

    public UpdateExtraInfoResponse(Context context) {
        super(context);
    }

    @Override
    public void onResponse(final boolean ok, final VolleyError error,
                           final JSONObject response, final Header[] headers, final Bundle extra) {
        if (!ok) {
            onError(error);
            return;
        }
        try {
            // A reply lacking error_code or error_msg throws here and reaches onError instead.
            int errorCode = response.getInt("error_code");
            String errorMsg = response.getString("error_msg");
            onSuccess(errorCode, errorMsg, response, extra);

        } catch (Exception e) {
            onError(e);
        }
    }

    @Override
    public abstract void onSuccess(final int errorCode, final String errorMsg,
                                   final JSONObject response, final Bundle extra);

}
