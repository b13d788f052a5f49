/*
 * Shared base for login and registration responses: onResponse turns a Volley result into either
 * the five-argument onSuccess with parsed login cookies, or onError. Codes 40001 and 2 map to
 * credential and parameter exceptions. Every other error_code, zero or not, goes on to certificate
 * and cookie extraction and is passed through to onSuccess. The certificate comes from data.key
 * or, when receipt is switched off, from the locally stored identity, and is written to extra
 * under extra_sid before the cookies are parsed.
 */
package com.lanvavik.sdk.im.responses.user;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.sdk.im.exception.InvalidParamException;
import com.lanvavik.sdk.im.exception.NoCertificateException;
import com.lanvavik.sdk.im.exception.NoResponseCookieHeaderException;
import com.lanvavik.sdk.im.exception.UNameOrPwdErrorException;
import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 注册，登录等相关返回包.
 *
 */
public abstract class RegistrationReponse extends BaseJsonResponseWithFilter {

    /**
     * Defaults to true, so the server must return data.key unless a caller switches this off
     * before the response arrives.
     */
    private boolean mReceiveCert = true;

    public void setShouldReceiveCert(boolean shouldReceive) {
        mReceiveCert = shouldReceive;
    }

    public RegistrationReponse(Context context) {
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
            if (errorCode == 40001) {
                throw new UNameOrPwdErrorException(errorMsg);
            } else if (errorCode == 2) {
                throw new InvalidParamException(errorMsg);
            }
            if (mReceiveCert) {
                JSONObject data = response.getJSONObject("data");
                cert = data.getString("key");
                if (TextUtils.isEmpty(cert)) {
                    throw new NoCertificateException("No cert returned");
                }
                extra.putString("extra_sid", cert);
            }

            if (cert == null) {
                cert = ImSessionHelper.getCurrentIdentity(mContext);
                extra.putString("extra_sid", cert);
            }

            // With receipt off and no stored identity, the response fails here, before any cookie
            // parsing.
            if (TextUtils.isEmpty(cert)) {
                throw new NoCertificateException(
                        "No cert returned and no cert in local storage");
            }

            Map<String, String> cookieMap = ImSessionHelper.parseLoginCookies(headers, cert);
            if (cookieMap == null) {
                throw new NoResponseCookieHeaderException("no cookie returned in registeration");
            }

            onSuccess(errorCode, errorMsg, cookieMap, response, extra);
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Left empty to satisfy the base class; this class's results go only to the abstract
     * five-argument form below.
     */
    @Override
    public void onSuccess(final int errorCode, final String errorMsg,
                          final JSONObject response, final Bundle extra) {

    }

    public abstract void onSuccess(int errorCode, String errorMsg,
                                   Map<String, String> cookies, JSONObject response, Bundle extra);

}
