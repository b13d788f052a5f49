/*
 * Adapts network callbacks into a single integrator call. The success listener unpacks the
 * ResponseObject's JSON body and headers and forwards them with valid set to true. The error
 * listener forwards the VolleyError with valid set to false and a null payload. Both listeners are
 * created once per instance and exposed through getters for whoever issues the request. The
 * integrator must be set first, because while it is null both listeners drop their result.
 */
package com.lanvavik.sdk.im.response;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class BaseJsonResponse {
    protected Context mContext = null;

    private ResponseIntegrator mIntegrator = null;

    private ResponseListener<ResponseObject> mResponseListener = new ResponseListener<ResponseObject>() {
        @Override
        public final void onResponse(ResponseObject response, Bundle statusBundle) {
            if (mIntegrator != null) {
                mIntegrator.onResponse(true, null, response.mJsonOject, response.mResponseHeaders, statusBundle);
            }
        }
    };
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public final void onErrorResponse(VolleyError error) {
            if (mIntegrator != null) {
                mIntegrator.onResponse(false, error, null, null, null);
            }
        }
    };

    public BaseJsonResponse(final Context context) {
        mContext = context;
    }

    public void setIntegrator(final ResponseIntegrator integrator) {
        mIntegrator = integrator;
    }

    public ResponseIntegrator getIntegratorr() {
        return mIntegrator;
    }

    public ResponseListener<ResponseObject> getResponseListener() {
        return mResponseListener;
    }

    public Response.ErrorListener getErrorListener() {
        return mErrorListener;
    }

    /**
     * Subclasses decide how a failure is reported; BaseJsonResponseWithFilter routes both
     * transport errors and parsing exceptions here.
     */
    public abstract void onError(Exception exception);
}
