/*
 * Registers a user with an authorization code by posting to the user server's "user/register"
 * path. The public constructor chains to a private one that sets up the POST request, then stores
 * the caller's values. getKVParams later turns those values into a flat string map and adds the
 * locale, country code, timestamp and a random cr token. The cr token is made once per request
 * object and written both into the map and into the status object, so the two copies match.
 */
package com.lanvavik.sdk.im.requests.user;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 授权码方式直接注册请求对象.
 */
public final class AuthCodeRegisterRequest extends BaseUserRequest {

    /**
     * Sent as its decimal string under "utype"; no constructor changes it, so every instance
     * registers with the Google type.
     */
    private int utype = Constants.UTYPE_GOOGLE;
    private String androidId = null;
    private String clientId = null;
    private String authCode = null;

    private String sourceApp = null;
    /**
     * The "0" default never reaches the server through the public constructor, because the
     * constructor always overwrites it with the caller's keyNeed, even when that is null.
     */
    private String keyNeed = "0";

    /**
     * Public constructor.
     *
     * @param context
     * @param androidId    Android ID
     * @param clientId     client id
     * @param authCode
     * @param sourceApp
     * @param keyNeed      value sent as "key_need"
     * @param response
     * @param eListener
     */
    public AuthCodeRegisterRequest(Context context, String androidId, String clientId,
            String authCode, String sourceApp, String keyNeed,
            ResponseListener<ResponseObject> response, Response.ErrorListener eListener) {
        // The path is appended directly to the host string, so the configured host must end with
        // its own separator for the URL to be well formed.
        this(context,
                Request.Method.POST,
                ImSdkProp.getInstance(context).getUserServerHost() + "user/register",
                response, eListener);

        // These assignments run only after the chained constructor has returned, so getKVParams
        // sees the caller's values only when it is called after construction.
        this.androidId = androidId;
        this.clientId = clientId;
        this.authCode = authCode;
        this.sourceApp = sourceApp;
        this.keyNeed = keyNeed;
    }

    private AuthCodeRegisterRequest(Context context, int method, String url,
            ResponseListener<ResponseObject> response, Response.ErrorListener eListener) {
        super(context, Request.Method.POST, url, response, eListener);
    }

    @Override
    protected boolean shouldUseCookie() {
        return false;
    }

    private String crValue = null;

    // Random 16-character value, created once and reused for this request.
    private String getCr() {
        // Lazy creation makes the two getCr calls in getKVParams return the same value, and
        // repeated getKVParams calls on one instance reuse it too.
        if (crValue == null) {
            crValue = ImSessionHelper.randomString(16);
        }
        return crValue;
    }

    @Override
    protected Map<String, String> getKVParams() {
        Map<String, String> map = new HashMap<>();
        map.put("utype", String.valueOf(utype));

        // Null arguments are stored as null map values, which HashMap accepts.
        map.put("auth_code", authCode);

        map.put("client_id", clientId);
        map.put("android_id", androidId);

        map.put("source_app", sourceApp);
        // Uses the default locale's string form, for example "en_US".
        if (null != Locale.getDefault()) {
            map.put("lang", Locale.getDefault().toString());
        }
        map.put("mccode", SdkManager.getConfig().getMccCountryCode());
        map.put("client_type", "1");
        map.put("key_need", keyNeed);

        map.put("timestamp", String.valueOf(initTimeStamp()));
        map.put("cr", getCr());
        // Records the same cr on the status object, so it can be matched against what was sent.
        getStatusObject().putString("cr", getCr());

        return map;
    }

}
