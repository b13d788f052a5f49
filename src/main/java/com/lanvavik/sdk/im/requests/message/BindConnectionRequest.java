package com.lanvavik.sdk.im.requests.message;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.request.BaseJsonRequestWithFilter;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bind connection information request.
 */
public final class BindConnectionRequest extends BaseJsonRequestWithFilter {

    /**
     * Registraion id.
     */
    private String registrationId = null;

    /**
     * Belongs to account app using IM SDK.
     */
    private int appId = 0;

    /**
     * Service provider. gcm only now.
     */
    private String serviceProvider;

    /**
     * Operating system.
     */
    private String platform;

    @Override
    protected final String getZipType() {
        return "gzip";
    }

    /**
     * Request want to bind registraion id.
     *
     * @param context         Context for operation.
     * @param registrationId  Registration id gotten by gcm.
     * @param listener        Response listener.
     * @param errorLisenter   Error listener.
     */
    public BindConnectionRequest(
        final Context context,
        final String registrationId,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        // The public constructor fixes the provider to "gcm" and the platform to "android"; only
        // the registration id comes from the caller.
        this(context,
             registrationId,
             Constants.MessageSystem.getAppId(),
             "gcm",
             "android",
             ImSdkProp.getInstance(context).getMessageServerHost() + "msg/bindconn", listener,
             errorLisenter);
    }

    /**
     * Request want to bind registraion id.
     *
     * @param context         Context for operation.
     * @param registrationId  Registration id gotten by gcm.
     * @param appId           Application id belongs to.
     * @param serviceProvider Service provider. GCM only now.
     * @param platform        Operating system, android only now.
     * @param url             Request url.
     * @param listener        Response listener.
     * @param errorLisenter   Error listener.
     */
    private BindConnectionRequest(
        final Context context,
        final String registrationId,
        final int appId,
        final String serviceProvider,
        final String platform,
        final String url,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        super(context, Request.Method.POST, url, listener, errorLisenter);
        this.registrationId = registrationId;
        this.appId = appId;
        this.serviceProvider = serviceProvider;
        this.platform = platform;
        // The registration id and provider are also stored in the status object under
        // "status_key_conn" and "status_key_sp", separate from the JSON body.
        getStatusObject().putString("status_key_conn", this.registrationId);
        getStatusObject().putString("status_key_sp", this.serviceProvider);
    }

    @Override
    protected final boolean useCookie() {
        return true;
    }

    @Override
    public final byte[] composeJsonData() {
        JSONObject params = new JSONObject();
        String jsonStr = null;

        try {
            // The body key is spelled "registraionId"; the receiving side matches keys by name, so
            // renaming it changes the request.
            params.put("registraionId", registrationId);
            // The app id goes out as a JSON string, for example 7 becomes "7", not a number.
            params.put("appId", String.valueOf(appId));
            params.put("sp", serviceProvider);
            params.put("platform", platform);
            params.put("timestamp", initTimeStamp());
        } catch (JSONException jsone) {
        }
        jsonStr = params.toString();

        byte[] ret = null;

        try {
            ret = jsonStr.getBytes(getEncodeingCharset());
        } catch (Exception e) {
        }

        // If encoding fails, the body falls back to the empty JSON object "{}" in the platform
        // default charset.
        if (ret == null) {
            ret = "{}".getBytes();
        }

        return ret;
    }
}
