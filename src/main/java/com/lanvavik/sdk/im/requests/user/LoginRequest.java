/*
 * Logs a user in with a user name and password by posting to the user host's "sdk/login" path,
 * which differs from the "user/" paths the other requests here use. The constructor stores the
 * credentials and identifiers, and getKVParams maps them to "uname" and "pwd" alongside the shared
 * device, locale, country, client-type, timestamp and cr fields. The utype is fixed to the
 * official type. The cr token is made once per instance and kept in both the map and the status
 * object.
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
 * 登录请求对象.
 */
public final class LoginRequest extends BaseUserRequest {

    /**
     * Never set by a constructor; it is sent as a decimal string, so every login uses the official
     * type.
     */
    private int utype = Constants.UTYPE_OFFICIAL;
    private String androidId = null;
    private String clientId = null;
    private String sourceApp = null;
    /**
     * Unlike the authorization-code request there is no "0" default here, so a null argument is
     * sent as a null value.
     */
    private String keyNeed = null;
    private String userName = null;
    private String password = null;

    /**
     * Public constructor.
     *
     * @param androidId  Android ID
     * @param clientId   client id
     * @param sourceApp  source app
     * @param keyNeed    value sent as "key_need"
     * @param userName   user name
     * @param password   password
     * @param response   response listener
     * @param eListener  listener for error.
     */
    public LoginRequest(Context context, String androidId, String clientId, String sourceApp,
            String keyNeed, String userName, String password,
            ResponseListener<ResponseObject> response, Response.ErrorListener eListener) {
        // The credentials and identifiers are assigned after this chained call returns, so
        // getKVParams must run after construction to see them.
        this(context,
                Request.Method.POST,
                ImSdkProp.getInstance(context).getUserServerHost() + "sdk/login",
                response, eListener);

        this.androidId = androidId;
        this.clientId = clientId;
        this.sourceApp = sourceApp;
        this.keyNeed = keyNeed;
        this.userName = userName;
        this.password = password;
    }

    private LoginRequest(Context context, int method, String url, ResponseListener<ResponseObject> response,
            Response.ErrorListener eListener) {
        super(context, Request.Method.POST, url, response, eListener);
    }

    @Override
    protected boolean shouldUseCookie() {
        // Login runs without cookies, matching the base class's default.
        return false;
    }

    private String crValue = null;

    // Random 16-character value, created once and reused for this request.
    private String getCr() {
        // Created on the first call and then reused, so the map entry and the status-object entry
        // hold the same token.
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
        // Adds the default locale's string form, for example "en_US".
        if (null != Locale.getDefault()) {
            map.put("lang", Locale.getDefault().toString());
        }
        map.put("mccode", SdkManager.getConfig().getMccCountryCode());
        map.put("client_type", "1");
        map.put("key_need", keyNeed);

        // The credentials go in as given, and a null argument becomes a null map value.
        map.put("uname", userName);
        map.put("pwd", password);

        map.put("timestamp", String.valueOf(initTimeStamp()));
        map.put("cr", getCr());
        // The cr is recorded on the status object as well as sent.
        getStatusObject().putString("cr", getCr());

        return map;
    }

}
