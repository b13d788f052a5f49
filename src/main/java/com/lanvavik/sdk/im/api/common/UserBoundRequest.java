/*
 * Abstract Volley request whose headers carry a cookie built from the current account's session
 * plus the request body, and whose 200 responses are decoded as JSON into a ResponseObject.
 * Subclasses supply the body through getRequestBody and extra headers through getRequestHeaders.
 * The constructor takes the success and error listeners from a UserBoundResponse. getHeaders
 * records the session id in the status bundle, and deliverResponse passes that bundle to the
 * listener with the parsed response.
 */
package com.lanvavik.sdk.im.api.common;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.exception.SessionInvalidException;
import com.lanvavik.sdk.im.net.iface.ZipManager;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;
import com.lanvavik.sdk.im.util.ApusHttpClient;
import com.lanvavik.sdk.im.util.UserAgentHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Volley request that binds the current account's session cookie
 * and client information into the http headers.
 */
public abstract class UserBoundRequest extends Request<ResponseObject> {
    private static final String TAG = "UserBoundRequest";
    /**
     * Holds the application context, so the request does not keep an Activity alive while it is
     * queued.
     */
    protected Context mContext = null;

    /***
     * Status values of this request, including the session id.
     */
    private Bundle mBundle = new Bundle();
    /**
     * Returns the live bundle that getHeaders writes the session id into, not a copy.
     */
    public Bundle getStatusObject() {
        return mBundle;
    }

    protected ResponseListener<ResponseObject> mListener = null;
    public static final String PROTOCOL_CHARSET = "UTF-8";

    /**
     * context must be non-null because getApplicationContext is called on it. A null response
     * leaves both the success and error listener unset.
     */
    public UserBoundRequest(Context context, int method, String url, UserBoundResponse response) {
        super(method, url, null); // error listener is injected by setErrorListener

        mContext = context.getApplicationContext();
        mListener = response == null ? null : response.getResponseListener();
        if (response != null) {
            setErrorListener(response.getErrorListener());
        }

        // getConnectionTimeout runs inside this superclass constructor, so an override must not
        // rely on subclass fields, which are not yet initialised.
        setRetryPolicy(new DefaultRetryPolicy(getConnectionTimeout(),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Volley's Request is built with a null error listener, so this writes the listener into the
     * first declared field of type Response.ErrorListener. Any reflection failure is swallowed.
     */
    private void setErrorListener(Response.ErrorListener errorListener) {
        try {
            Field[] fields = Request.class.getDeclaredFields();
            if (fields == null) {
                return;
            }
            for (int i = 0; i < fields.length; ++i) {
                Field field = fields[i];
                if (field.getType() == Response.ErrorListener.class) {
                    field.setAccessible(true);
                    field.set(this, errorListener);
                    break;
                }
            }
        } catch (Exception e) {
            // ignored, the request then runs without an error listener
        }
    }

    /**
     * Initial socket timeout in milliseconds for the default retry policy; subclasses may override
     * it.
     */
    public int getConnectionTimeout() {
        return 5000;
    }

    public String getPostBodyContentType() {
        return getBodyContentType();
    }

    @Override
    public String getBodyContentType() {
        // The charset comes from Volley's getParamsEncoding, which is UTF-8 unless overridden.
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override
    public byte[] getBody() {
        return getRequestBody();
    }

    /**
     * Return the real body for the request.
     */
    public abstract byte[] getRequestBody();

    /**
     * bind user session information with stat into header of http.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Throws SessionInvalidException when any session value is empty or the cookie is empty.
        // No request goes out without the cookie.
        ApusAccountManager.Account userAccount = ApusAccountManager.Account.getCurrentAccount(mContext);
        String psid = ImSessionHelper.getSid(userAccount);
        String identity = ImSessionHelper.getIdentity(userAccount);
        String device = ImSessionHelper.getRandom(userAccount);

        // Jugement for apus_psid, identity, device
        if (!TextUtils.isEmpty(psid) && !TextUtils.isEmpty(identity) && !TextUtils.isEmpty(device)) {
            // Generate cookie
            String cookie = ImSessionHelper.buildAuthCookie(identity, psid, device, getBody());
            if (TextUtils.isEmpty(cookie)) {
                throw new SessionInvalidException("Compose cookie failed ");
            }

            Map<String, String> headers = new HashMap<String, String>();
            Bundle statusObj = getStatusObject();
            // Records which session id signed this request; deliverResponse later hands this
            // bundle to the listener.
            statusObj.putString("status_key_session", psid);

            headers.put("Cookie", cookie);
            headers.put("X-version", ImSessionHelper.buildClientParams());
            headers.put("User-agent", UserAgentHelper.getUserAgent());
            // Subclass headers are added last, so a key such as Cookie returned by
            // getRequestHeaders replaces the value set above. getRequestHeaders is called twice.
            if (getRequestHeaders() != null) {
                // Allow other header gain.
                headers.putAll(getRequestHeaders());
            }

            return headers;
        } else {
            throw new SessionInvalidException("Can't find apus cookie ");
        }
    }

    public abstract Map<String, String> getRequestHeaders();

    @Override
    public byte[] getPostBody() {
        return getBody();
    }

    public String getEncodeingCharset() {
        return PROTOCOL_CHARSET;
    }

    /**
     * Runs on Volley's delivery thread and forwards the parsed response together with the status
     * bundle.
     */
    @Override protected void deliverResponse(ResponseObject response) {
        onResponse(response, getStatusObject());
    }

    /**
     * Passes the response and the status bundle of this request to the listener.
     * @param response
     * @param bundle
     */
    @SuppressWarnings("unchecked")
    public void onResponse(ResponseObject response, Bundle bundle) {
        if (mListener != null) {
            mListener.onResponse(response, bundle);
        }
    }

    @Override
    protected Response<ResponseObject> parseNetworkResponse(NetworkResponse response) {
        // Any status other than 200 becomes a ServerError and reaches the error listener.
        if (response.statusCode != 200) {
            return Response.error(new ServerError(response));
        }
        if (response.data == null) {
            return Response.error(new VolleyError("No content in response"));
        } else {
            try {
                String json;
                // A non-empty Content-Encoding, for example "gzip", selects a ZipManager
                // decompressor before the bytes are decoded as UTF-8.
                if (response.headers != null && !TextUtils.isEmpty(response.headers.get("Content-Encoding"))) {
                    json = new String(ZipManager.getInstance(response.headers.get("Content-Encoding")).decompress(response.data), getEncodeingCharset());
                } else {
                    json = new String(response.data, getEncodeingCharset());
                }

                JSONObject jsonObj = new JSONObject(json);
                ResponseObject res = new ResponseObject();
                res.mJsonOject = jsonObj;
                res.mResponseHeaders = ApusHttpClient.toHeaders(response.allHeaders);

                // A null cache entry means Volley does not cache this response.
                return Response.success(res, null);
            } catch (Exception e) {
                // JSON syntax errors and decompression errors both reach the error listener
                // wrapped in a VolleyError.
                return Response.error(new VolleyError(e));
            }
        }
    }
}
