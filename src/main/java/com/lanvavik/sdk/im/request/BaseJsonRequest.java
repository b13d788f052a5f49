/*
 * Base Volley request that sends a body built by composeJsonData, compressed when getZipType names
 * a codec, and signs it with a session cookie in getHeaders. The constructor turns caching off,
 * sets a 5-second timeout with one retry and keeps the application context. getHeaders calls
 * composeJsonData to sign, and getBody calls it again to send, so both calls must yield the same
 * bytes. The session id used is stored in the Bundle from getStatusObject for the response side.
 */
package com.lanvavik.sdk.im.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.exception.NoCertificateException;
import com.lanvavik.sdk.im.exception.SessionInvalidException;
import com.lanvavik.sdk.im.net.iface.ZipManager;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.util.UserAgentHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class BaseJsonRequest<T> extends Request<T> {
    /**
     * TAG for log.
     */
    private static final String TAG = "BaseJsonRequest";
    protected Context mContext = null;
    protected ResponseListener<T> mListener = null;

    private static final String PROTOCOL_CHARSET = "UTF-8";

    /**
     * Content type for request.
     */
    private static final String PROTOCOL_CONTENT_TYPE = String.format(Locale.US,
            "application/json; charset=%s", PROTOCOL_CHARSET);

    /**
     * Holds per-request status that getHeaders fills with the session id and, on the obsolete
     * path, a flag.
     */
    private Bundle mBundle = new Bundle();

    /**
     * Holds a process-wide codec name; BaseJsonRequestWithFilter returns it from getZipType, so
     * setting it changes every such request.
     */
    public static String sZipType = null;

    public BaseJsonRequest(final Context context,
                           final int method,
                           final String url,
                           final ResponseListener<T> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        setShouldCache(false);
        mContext = context.getApplicationContext();
        mListener = listener;
        // getConnectionTimeout is called here, before subclass fields are set, so an override must
        // not depend on them. With DefaultRetryPolicy, one retry and multiplier 1.0 give 5000 ms
        // for the first attempt and 10000 ms for the retry.
        setRetryPolicy(new DefaultRetryPolicy(
                getConnectionTimeout(), 1,
                1.0F));
    }

    @Override
    public Priority getPriority() {
        return Priority.NORMAL;
    }

    public int getConnectionTimeout() {
        return 5 * 1000;
    }

    public String getPostBodyContentType() {
        return getBodyContentType();
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }


    public byte[] getBody() {
        // The codec is looked up by name on every call, and composeJsonData runs again each time.
        if (!TextUtils.isEmpty(getZipType())) {
            return ZipManager.getInstance(getZipType()).compress(composeJsonData());
        } else {
            return composeJsonData();
        }
    }

    public byte[] getOriginBody() {
        return composeJsonData();
    }

    public byte[] getPostBody() {
        return getBody();
    }

    public String getEncodeingCharset() {
        return PROTOCOL_CHARSET;
    }

    public abstract byte[] composeJsonData();

    protected abstract boolean useCookie();

    protected abstract String getObsoleteCookie();

    protected abstract String getObsoleteKey();

    protected abstract String getObsoleteRandom();

    protected abstract Map<String, String> getCustomizedHeaders();

    protected abstract String getZipType();

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        if (useCookie()) {

            String obsoleteSid = getObsoleteCookie();
            // A null obsolete cookie selects the current account's session; a non-null value signs
            // with the subclass-supplied obsolete sid, key and random instead.
            if (obsoleteSid == null) {

                ApusAccountManager.Account user = ApusAccountManager.Account.getCurrentAccount(
                        mContext);

                String sid = ImSessionHelper.getSid(user);
                String identity = ImSessionHelper.getIdentity(user);
                String random = ImSessionHelper.getRandom(user);

                // If any part of the stored session is missing, the request is aborted with
                // SessionInvalidException before any header is returned.
                if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(identity)
                        || TextUtils.isEmpty(random)) {
                    throw new SessionInvalidException("Can't find apus cookie ");
                }

                // This cookie signs the uncompressed body, while the obsolete branch below signs
                // getBody, which is compressed when a zip type is set.
                String cookie = ImSessionHelper.buildAuthCookie(identity, sid, random,
                        getOriginBody());
                if (TextUtils.isEmpty(cookie)) {
                    throw new SessionInvalidException("Compose cookie failed ");
                }

                getStatusObject().putString(
                        "status_key_session",
                        sid);
                headers.put("Cookie", cookie);
            } else {

                if (getObsoleteKey() == null || getObsoleteRandom() == null) {
                    throw new NoCertificateException("Can't find extra sid for obsolete cookie");
                }
                String cookie = ImSessionHelper.buildAuthCookie(getObsoleteKey(),
                        obsoleteSid, getObsoleteRandom(), getBody());
                if (TextUtils.isEmpty(cookie)) {
                    throw new SessionInvalidException("Compose cookie failed ");
                }
                getStatusObject().putString(
                        "status_key_session",
                        obsoleteSid);

                headers.put("Cookie", cookie);
                getStatusObject().putBoolean("status_key_use_obsolete_cookie", true);

            }


            headers.put("X-version", ImSessionHelper.buildClientParams());
            headers.put("User-Agent", UserAgentHelper.getUserAgent());

        } else {
            headers.put("User-Agent", UserAgentHelper.getUserAgent());
            headers.put("X-version", ImSessionHelper.buildClientParams());
        }


        // Accept-Encoding lists every codec ZipManager knows, so the server may answer in any of
        // them.
        if (!TextUtils.isEmpty(getZipType())) {
            headers.put("Accept-Encoding", ZipManager.getAllZipType());
            // Names the codec that getBody compresses with.
            headers.put("Content-Encoding", getZipType());
        }

        // Customized headers are applied last and replace any header set above, Cookie included.
        if (getCustomizedHeaders() != null) {
            headers.putAll(getCustomizedHeaders());
        }


        return headers;
    }

    public Bundle getStatusObject() {
        return mBundle;
    }
}
