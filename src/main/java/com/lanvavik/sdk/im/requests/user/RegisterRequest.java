/*
 * Registers a user with a user name and password by posting to "user/register". The
 * authorization-code and third-party register requests use the same path, and they differ only in
 * the utype and credential fields they send. The constructor stores the identifiers and account
 * fields, and getKVParams maps the account fields to "uname", "pwd", "pwd2" and "nickname" next to
 * the shared device, locale, country, client-type, timestamp and cr fields. The cr token is made
 * once per instance and kept in both the map and the status object.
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
 * 注册请求对象.
 */
public final class RegisterRequest extends BaseUserRequest {

    /**
     * Fixed to the official type and sent as its decimal string; this value tells the server this
     * is a password registration and not a token registration on the same path.
     */
    private int utype = Constants.UTYPE_OFFICIAL;
    private String androidId = null;
    private String clientId = null;
    private String sourceApp = null;
    /**
     * There is no default here, so whatever the caller passes, null included, is sent as
     * "key_need".
     */
    private String keyNeed = null;

    private String userName = null;
    private String password = null;
    /**
     * Sent separately as "pwd2"; nothing in this class compares it with the password before
     * sending.
     */
    private String confirmPassword = null;
    private String nickname = null;

    /**
     * Register UserRequest public constructor.
     *
     * @param context          Global Context
     * @param androidId        Android ID
     * @param clientId         client id
     * @param sourceApp        source app
     * @param keyNeed          value sent as "key_need"
     * @param userName         user name
     * @param password         password
     * @param confirmPassword  value sent as "pwd2"
     * @param nickname         nickname
     * @param response         response listener
     * @param eListener        listener for error.
     */
    public RegisterRequest(Context context, String androidId, String clientId, String sourceApp,
            String keyNeed, String userName, String password, String confirmPassword, String nickname,
            ResponseListener<ResponseObject> response, Response.ErrorListener eListener) {
        // The endpoint is the user host plus "user/register"; the fields below are assigned only
        // after this chained call returns.
        this(context,
                Request.Method.POST,
                ImSdkProp.getInstance(context).getUserServerHost() + "user/register",
                response, eListener);

        this.androidId = androidId;
        this.clientId = clientId;
        this.sourceApp = sourceApp;
        this.keyNeed = keyNeed;
        this.userName = userName;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.nickname = nickname;
    }

    private RegisterRequest(Context context, int method, String url,
            ResponseListener<ResponseObject> response, Response.ErrorListener eListener) {
        super(context, Request.Method.POST, url, response, eListener);
    }

    @Override
    protected boolean shouldUseCookie() {
        // Registration goes out without cookies.
        return false;
    }

    private String crValue = null;

    // Random 16-character value, created once and reused for this request.
    private String getCr() {
        // Lazy creation keeps the token stable across the two calls below and across repeated
        // getKVParams calls.
        if (crValue == null) {
            crValue = ImSessionHelper.randomString(16);
        }
        return crValue;
    }

    @Override
    protected Map<String, String> getKVParams() {
        Map<String, String> map = new HashMap<>();
        map.put("utype", String.valueOf(utype));

        map.put("client_id", clientId);
        map.put("android_id", androidId);
        map.put("source_app", sourceApp);
        // For example, the default locale gives "en_US".
        if (null != Locale.getDefault()) {
            map.put("lang", Locale.getDefault().toString());
        }
        map.put("mccode", SdkManager.getConfig().getMccCountryCode());
        map.put("client_type", "1");
        map.put("key_need", keyNeed);

        // Null account fields become null map values, which HashMap accepts.
        map.put("uname", userName);
        map.put("pwd", password);
        map.put("pwd2", confirmPassword);
        map.put("nickname", nickname);

        map.put("timestamp", String.valueOf(initTimeStamp()));
        map.put("cr", getCr());
        // Stores the sent cr on the status object so the two stay the same.
        getStatusObject().putString("cr", getCr());

        return map;
    }

}
