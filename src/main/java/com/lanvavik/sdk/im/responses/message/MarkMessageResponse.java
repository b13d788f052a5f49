/*
 * Reduces the filtered response to a pair of abstract callbacks. A parsed reply goes to
 * onSuccessResponse with its error code, message, JSON and bundle intact. Transport errors and
 * parsing failures go to onErrorResponse, after the base class has done its session checks.
 */
package com.lanvavik.sdk.im.responses.message;

import android.content.Context;
import android.os.Bundle;

import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import org.json.JSONObject;

public abstract class MarkMessageResponse extends BaseJsonResponseWithFilter {
    public MarkMessageResponse(final Context context) {
        super(context);
    }

    @Override
    public void onSuccess(int errorCode, String errorMessage, JSONObject jsonObject, Bundle statusBundle) {
        onSuccessResponse(errorCode, errorMessage, jsonObject, statusBundle);
    }

    @Override
    public void onError(Exception exception) {
        onErrorResponse(exception);
    }

    public abstract void onSuccessResponse(int errorCode, String errorMessage, JSONObject jsonObject, Bundle statusBundle);

    public abstract void onErrorResponse(Exception exception);
}
