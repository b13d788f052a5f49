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
 * Unbind connection information request.
 */
public final class UnbindConnectionRequest extends BaseJsonRequestWithFilter {

    /**
     * Registraion id.
     */
    private String registrationId = null;

    /**
     * Belongs to account appId.
     */
    private int appId = 0;

    /**
     * Service provider.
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
     * Request want to unbind connection.
     * @param context          Context for operation.
     * @param registrationId   Registration id gotten by gcm.
     * @param listener         Response listener.
     * @param errorLisenter    Error listener.
     */
    public UnbindConnectionRequest(
        final Context context,
        final String registrationId,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        // Provider and platform are fixed to "gcm" and "android", the same values bind uses.
        this(context,
             registrationId,
             Constants.MessageSystem.getAppId(),
             "gcm",
             "android",
             ImSdkProp.getInstance(context).getMessageServerHost() + "msg/unbindconn", listener,
             errorLisenter);
    }

    /**
     * Request want to unbind registraion id.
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
    private UnbindConnectionRequest(
        final Context context,
        final String registrationId,
        final int appId,
        final String serviceProvider,
        final String platform,
        final String url,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        // Unlike bind, no status object entries are written for this request.
        super(context, Request.Method.POST, url, listener, errorLisenter);
        this.registrationId = registrationId;
        this.appId = appId;
        this.serviceProvider = serviceProvider;
        this.platform = platform;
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
            // The key is spelled "registraionId" to match the bind request body.
            params.put("registraionId", registrationId);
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

        // On an encoding failure the body becomes "{}".
        if (ret == null) {
            ret = "{}".getBytes();
        }

        return ret;
    }

    /**
     * Obsolete cookie handed to the request.
     */
    private String obsoleteCookie = null;

    /**
     * Each value stays null until its setter is called, and the overridden getter returns that
     * null to the base class.
     */
    public final void setObsoleteCookie(final String obsoleteCookie) {
        this.obsoleteCookie = obsoleteCookie;
    }

    /**
     * Returns the value from setObsoleteCookie, or null if it was never set.
     */
    @Override
    protected final String getObsoleteCookie() {
        return this.obsoleteCookie;
    }

    /**
     * Obsolete key handed to the request.
     */
    private String obsoleteKey = null;

    public final void setObsoleteKey(final String obsoleteKey) {
        this.obsoleteKey = obsoleteKey;
    }

    /**
     * Returns the value from setObsoleteKey, or null if it was never set.
     */
    @Override
    protected final String getObsoleteKey() {
        return this.obsoleteKey;
    }

    /**
     * Obsolete random value handed to the request.
     */
    private String obsoleteRandom = null;

    /**
     * Returns the value from setObsoleteRandom, or null if it was never set.
     */
    @Override
    protected final String getObsoleteRandom() {
        return this.obsoleteRandom;
    }

    public final void setObsoleteRandom(final String obsoleteRandom) {
        this.obsoleteRandom = obsoleteRandom;
    }

}
