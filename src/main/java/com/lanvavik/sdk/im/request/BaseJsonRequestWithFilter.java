/*
 * Specialises the JSON request for calls answering with a JSON object: it always signs with the
 * current session, takes its codec from the shared sZipType, and turns a 200 response into a
 * ResponseObject holding the parsed JSON and headers. Delivery goes from deliverResponse to this
 * class's own onResponse, which forwards the object and the status Bundle filled during getHeaders
 * to the listener given at construction.
 */
package com.lanvavik.sdk.im.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.lanvavik.sdk.im.net.iface.ZipManager;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;
import com.lanvavik.sdk.im.util.ApusHttpClient;

import java.util.Map;

import org.json.JSONObject;

public abstract class BaseJsonRequestWithFilter
        extends BaseJsonRequest<ResponseObject>
        implements ResponseListener<ResponseObject> {
    /**
     * TAG for log.
     */
    private static final String TAG = "BaseJsonRequestWithFilter";
    protected long mTimestamp = -1;

    /**
     * Fixes the timestamp on the first call and returns that same value afterwards, so repeated
     * calls within one request agree.
     */
    protected long initTimeStamp() {
        if (mTimestamp < 0) {
            mTimestamp = System.currentTimeMillis();
        }
        return mTimestamp;
    }

    @Override
    protected boolean useCookie() {
        return true;
    }

    @Override
    protected String getObsoleteCookie() {
        return null;
    }

    @Override
    protected void deliverResponse(ResponseObject response) {
        onResponse(response, getStatusObject());
    }

    @Override
    protected String getObsoleteKey() {

        return null;
    }

    @Override
    protected String getObsoleteRandom() {
        return null;
    }

    @Override
    protected Map<String, String> getCustomizedHeaders(){
        return null;
    }

    @Override
    protected String getZipType() {
        return sZipType;
    }

    public BaseJsonRequestWithFilter(Context context, int method,
                                     String url, ResponseListener<ResponseObject> listener,
                                     Response.ErrorListener errorListener) {
        super(context, method, url, listener, errorListener);
    }

    @Override
    protected Response<ResponseObject> parseNetworkResponse(NetworkResponse response) {
        // Any status other than 200, including other 2xx codes, becomes a ServerError carrying the
        // raw response.
        if (response.statusCode != 200) {
            return Response.error(new ServerError(response));
        }

        byte[] respData = response.data;
        if (respData == null) {
            return Response.error(new VolleyError("No content in response"));
        }
        try {
            String responseString;
            // The Content-Encoding value picks the ZipManager codec; when it is absent or empty,
            // the bytes are read as plain UTF-8 text.
            if (response.headers != null && !TextUtils.isEmpty(response.headers.get
                    ("Content-Encoding"))) {
                responseString = new String(ZipManager.getInstance(
                        response.headers.get("Content-Encoding")).decompress(response.data),
                        getEncodeingCharset());
            } else {
                responseString = new String(respData, getEncodeingCharset());
            }
            ResponseObject object = new ResponseObject();
            // A body that is not a JSON object throws here and is reported as a VolleyError by the
            // catch below.
            object.mJsonOject = new JSONObject(responseString);
            object.mResponseHeaders = ApusHttpClient.toHeaders(response.allHeaders);
            // The null cache entry matches the caching that the base constructor turned off.
            return Response.success(object,
                    null);
        } catch (Exception e) {
            return Response.error(new VolleyError(e));
        }
    }


    @Override
    public void onResponse(ResponseObject object, Bundle status) {
        if (mListener != null) {
            mListener.onResponse(object, status);
        }
    }

}
