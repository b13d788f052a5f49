/*
 * Builds a form-urlencoded body from the subclass's key-value map plus the common params from
 * ParamUtil, and lets each subclass decide through shouldUseCookie whether getHeaders adds the
 * signed cookie. Compression and header handling stay in the inherited getBody and getHeaders.
 */
package com.lanvavik.sdk.im.request;

import android.content.Context;

import com.android.volley.Response;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;
import com.lanvavik.sdk.im.util.ParamUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 当前网络请求是以普通参数的形式提交到服务器上的，注意和BaseJsonRequest的区别
 */
public abstract class BaseParamsRequest extends BaseJsonRequestWithFilter {
    private static final String TAG = "Request";

    @Override
    public String getBodyContentType() {
        // getParamsEncoding is Volley's Request method, UTF-8 unless overridden; it also drives
        // the encoding of keys, values and body bytes.
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override
    protected boolean useCookie() {
        return shouldUseCookie();
    }


    public BaseParamsRequest(Context context, int method, String url, ResponseListener<ResponseObject> listener, Response.ErrorListener errorListener) {
        super(context, method, url, listener, errorListener);
    }

    protected abstract boolean shouldUseCookie();

    private byte[] mComposedBody = null;

    @Override
    public byte[] composeJsonData() {
        // The common params carry the local time, so the body is composed once: the cookie then
        // signs the very bytes that are sent.
        if (mComposedBody != null) {
            return mComposedBody;
        }
        Map<String, String> params = getKVParams();
        StringBuffer body = new StringBuffer();
        // Each pair ends with '&', so the common params string is appended directly: for example,
        // {a: "x y"} gives "a=x+y&" followed by the common params. With no pairs, the body is just
        // the common params.
        if (params != null && params.size() > 0) {
            String paramVal = encodeParameters(params, getParamsEncoding());
            body.append(paramVal);
        }
        body.append(ParamUtil.getInstance().getCommonParams(mContext));

        try {
            // If the charset is unsupported, null is returned and nothing is cached, so the next
            // call tries again.
            mComposedBody = body.toString().getBytes(getParamsEncoding());
            return mComposedBody;
        } catch (UnsupportedEncodingException uee) {
        }
        return null;
    }

    protected abstract Map<String, String> getKVParams();


    private String encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null value are skipped entirely, key included.
                if (entry.getValue() != null) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                    encodedParams.append('&');
                }
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

}
