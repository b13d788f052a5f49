/*
 * Fetches a user's extra data by posting to "user/getextra". The constructor stores the device,
 * client and source-app identifiers, and getKVParams combines them with the locale, country code,
 * a fixed client type, a timestamp and a cr token. Unlike the register and login requests it sends
 * no utype or key_need, and it asks the base class to use cookies. The cr token is made once per
 * instance and written to both the map and the status object.
 */
package com.lanvavik.sdk.im.requests.user;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class GetExtraRequest extends BaseUserRequest {

    private String androidId = null;
    private String clientId = null;
    private String sourceApp = null;

    public GetExtraRequest(Context context, String androidId, String clientId, String sourceApp,
            ResponseListener<ResponseObject> response, Response.ErrorListener eListener) {
        // The caller's fields are assigned after this chained call returns, so they are set only
        // once construction is complete.
        this(context,
                Request.Method.POST,
                ImSdkProp.getInstance(context).getUserServerHost() + "user/getextra",
                response, eListener);

        this.androidId = androidId;
        this.clientId = clientId;
        this.sourceApp = sourceApp;
    }

    private GetExtraRequest(Context context, int method, String url,
            ResponseListener<ResponseObject> response, Response.ErrorListener eListener) {
        super(context, Request.Method.POST, url, response, eListener);
    }

    @Override
    protected boolean shouldUseCookie() {
        // Returns true, unlike the register and login requests, so this call goes out with cookies
        // enabled.
        return true;
    }

    private String crValue = null;

    // Random 16-character value, created once and reused for this request.
    private String getCr() {
        // Made on first use and cached, so the map entry and the status-object entry below carry
        // the same value.
        if (crValue == null) {
            crValue = ImSessionHelper.randomString(16);
        }
        return crValue;
    }

    @Override
    protected Map<String, String> getKVParams() {
        Map<String, String> map = new HashMap<>();
        map.put("client_id", clientId);
        map.put("android_id", androidId);
        map.put("source_app", sourceApp);
        // For example, an English United States default locale gives "en_US".
        if (null != Locale.getDefault()) {
            map.put("lang", Locale.getDefault().toString());
        }
        map.put("mccode", SdkManager.getConfig().getMccCountryCode());
        // The client type is always the literal "1" for these requests.
        map.put("client_type", "1");
        map.put("timestamp", String.valueOf(initTimeStamp()));
        map.put("cr", getCr());
        // Keeps a copy of the cr that was sent on the status object.
        getStatusObject().putString("cr", getCr());

        return map;
    }

}
