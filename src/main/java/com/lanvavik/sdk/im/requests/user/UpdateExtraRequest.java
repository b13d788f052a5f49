/*
 * Updates a user's extra data by posting to "user/updateextra". The constructor stores the
 * identifiers and a caller-supplied map of extra fields. getKVParams builds the shared device,
 * locale, country and client-type entries, merges the extra map over them, and then adds the
 * timestamp and cr last. It asks the base class to use cookies, and the cr token is made once per
 * instance and kept in both the map and the status object.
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

public final class UpdateExtraRequest extends BaseUserRequest {

    private String androidId = null;
    private String clientId = null;
    private String sourceApp = null;
    /**
     * Must not be null by the time getKVParams runs, because HashMap.putAll throws
     * NullPointerException on a null map.
     */
    private Map<String, String> extraParams = null;

    public UpdateExtraRequest(Context context, String androidId, String clientId, String sourceApp,
            Map<String, String> extraParams, ResponseListener<ResponseObject> response, Response.ErrorListener
            eListener) {
        // The fields, including extraParams, are assigned after this chained call returns.
        this(context,
                Request.Method.POST,
                ImSdkProp.getInstance(context).getUserServerHost() + "user/updateextra",
                response, eListener);

        this.androidId = androidId;
        this.clientId = clientId;
        this.sourceApp = sourceApp;
        this.extraParams = extraParams;
    }

    private UpdateExtraRequest(Context context, int method, String url,
            ResponseListener<ResponseObject> response, Response.ErrorListener eListener) {
        super(context, Request.Method.POST, url, response, eListener);
    }


    @Override
    protected boolean shouldUseCookie() {
        // Updates go out with cookies enabled.
        return true;
    }

    private String crValue = null;

    // Random 16-character value, created once and reused for this request.
    private String getCr() {
        // Lazily made and cached, so both reads give the same token.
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
        // For example, the default locale gives "en_US".
        if (null != Locale.getDefault()) {
            map.put("lang", Locale.getDefault().toString());
        }
        map.put("mccode", SdkManager.getConfig().getMccCountryCode());
        map.put("client_type", "1");
        // Merged after the shared fields, so an extra entry with a key such as "client_id"
        // replaces that value. Because timestamp and cr are put afterwards, extra entries with
        // those keys are overwritten.
        map.putAll(extraParams);
        map.put("timestamp", String.valueOf(initTimeStamp()));
        map.put("cr", getCr());
        // Keeps the sent cr on the status object so the two match.
        getStatusObject().putString("cr", getCr());

        return map;
    }

}
