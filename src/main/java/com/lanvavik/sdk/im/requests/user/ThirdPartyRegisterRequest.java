/*
 * Registers a user through a third-party account by posting its access token to "user/register".
 * The constructor stores the token and identifiers, and getKVParams sends the token as
 * "access_token" with the utype fixed to the Facebook type, plus the shared device, locale,
 * country, client-type, key_need, timestamp and cr fields. It shares its endpoint with the other
 * register requests and is distinguished by utype and the token field. The cr token is made once
 * per instance and kept in both the map and the status object.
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
 * 第三方绑定注册请求对象.
 */
public final class ThirdPartyRegisterRequest extends BaseUserRequest {

    /**
     * Never set by a constructor, so every instance registers with the Facebook type, sent as a
     * decimal string.
     */
    private int utype = Constants.UTYPE_FACEBOOK;
    private String androidId = null;
    private String clientId = null;

    /**
     * Passed through as given, and a null token becomes a null map value.
     */
    private String accessToken = null;

    private String sourceApp = null;
    /**
     * There is no default, so the caller's value, null included, is sent as "key_need".
     */
    private String keyNeed = null;

    /**
     * Public constructor for register use third party account.
     *
     * @param context         Global Context
     * @param androidId       Android ID
     * @param clientId        client id
     * @param accessToken     third party access token
     * @param sourceApp       source app
     * @param keyNeed         value sent as "key_need"
     * @param response        response listener
     * @param eListener       listener for error.
     */
    public ThirdPartyRegisterRequest(Context context, String androidId, String clientId,
            String accessToken, String sourceApp, String keyNeed,
            ResponseListener<ResponseObject> response, Response.ErrorListener eListener) {
        // The URL is the host string followed by "user/register"; the fields are assigned after
        // this chained call returns.
        this(context,
                Request.Method.POST,
                ImSdkProp.getInstance(context).getUserServerHost() + "user/register",
                response, eListener);

        this.androidId = androidId;
        this.clientId = clientId;
        this.accessToken = accessToken;
        this.sourceApp = sourceApp;
        this.keyNeed = keyNeed;
    }

    private ThirdPartyRegisterRequest(Context context, int method, String url,
            ResponseListener<ResponseObject> response, Response.ErrorListener eListener) {
        super(context, Request.Method.POST, url, response, eListener);
    }

    @Override
    protected boolean shouldUseCookie() {
        // Registration goes out without cookies, as the base class does by default.
        return false;
    }

    private String crValue = null;

    // Random 16-character value, created once and reused for this request.
    private String getCr() {
        // Cached after the first use, so the map and status-object entries below match.
        if (crValue == null) {
            crValue = ImSessionHelper.randomString(16);
        }
        return crValue;
    }

    @Override
    protected Map<String, String> getKVParams() {
        Map<String, String> map = new HashMap<>();
        map.put("utype", String.valueOf(utype));

        map.put("access_token", accessToken);

        map.put("client_id", clientId);
        map.put("android_id", androidId);
        map.put("source_app", sourceApp);
        // Adds the default locale's string form, for example "en_US".
        if (null != Locale.getDefault()) {
            map.put("lang", Locale.getDefault().toString());
        }
        map.put("mccode", SdkManager.getConfig().getMccCountryCode());
        map.put("client_type", "1");
        // The key_need value is copied through from the constructor argument.
        map.put("key_need", keyNeed);

        map.put("timestamp", String.valueOf(initTimeStamp()));
        map.put("cr", getCr());
        // Records the same cr on the status object.
        getStatusObject().putString("cr", getCr());

        return map;
    }

}
