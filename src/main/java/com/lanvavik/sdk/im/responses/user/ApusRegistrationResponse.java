/*
 * Registration response that replaces the parent's parsing with a stricter rule: only error_code 0
 * succeeds, and any other code fails with a ParseResponseException carrying error_msg. On success
 * it takes the session certificate from data.key, or from local identity storage when certificate
 * receipt is off. It stores that certificate in extra under extra_sid and uses it to build the
 * login cookies from the response headers. Every failure, including network errors and malformed
 * JSON, ends in onError rather than onSuccess.
 */
package com.lanvavik.sdk.im.responses.user;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.sdk.im.exception.NoCertificateException;
import com.lanvavik.sdk.im.exception.NoResponseCookieHeaderException;
import com.lanvavik.sdk.im.exception.ParseResponseException;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 注册返回包.
 *
 */
public abstract class ApusRegistrationResponse extends RegistrationReponse {

    /**
     * Read only by this class's onResponse; the override below writes here, so the parent's
     * private flag of the same name keeps its own value.
     */
    private boolean mReceiveCert = true;

    @Override
    public void setShouldReceiveCert(boolean receiveCert) {
        mReceiveCert = receiveCert;
    }

    public ApusRegistrationResponse(Context context) {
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
            int errorCode = response.getInt("error_code");
            String errorMsg = response.getString("error_msg");
            String cert = null;

            if (errorCode == 0) {
                if (mReceiveCert) {
                    JSONObject data = response.getJSONObject("data");
                    cert = data.getString("key");
                    if (TextUtils.isEmpty(cert)) {
                        throw new NoCertificateException("No cert returned");
                    }
                    extra.putString("extra_sid", cert);
                }

                // cert is still null here only when mReceiveCert is false, because an empty server
                // key has already thrown above; the local identity is then stored in extra too.
                if (cert == null) {
                    cert = ImSessionHelper.getCurrentIdentity(mContext);
                    extra.putString("extra_sid", cert);
                }

                if (TextUtils.isEmpty(cert)) {
                    throw new NoCertificateException(
                            "No cert returned and no cert in local storage");
                }

                Map<String, String> cookieMap = ImSessionHelper.parseLoginCookies(headers, cert);
                if (cookieMap == null) {
                    throw new NoResponseCookieHeaderException(
                            "no cookie returned in registeration");
                }

                onSuccess(errorCode, errorMsg, cookieMap, response, extra);
            } else {
                throw new ParseResponseException(errorMsg);
            }
        } catch (Exception e) {
            // Catches JSON errors from missing fields as well as the checks above, so a failed
            // response produces one onError call.
            onError(e);
        }
    }

}
