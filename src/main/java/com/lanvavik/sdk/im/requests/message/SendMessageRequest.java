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
 * Send message request.
 */
public final class SendMessageRequest extends BaseJsonRequestWithFilter {

    /**
     * Receiver the message is sent to.
     */
    private String to = null;

    /**
     * Receiver type, 'individual' from the public constructor.
     */
    private String toType = null;

    /**
     * Message content.
     */
    private String message = null;

    /**
     * Belongs to account appId.
     */
    private int appId = 0;

    /**
     * Unlike the other message requests, this class does not override useCookie, so the base class
     * behaviour applies.
     */
    @Override
    protected final String getZipType() {
        return "gzip";
    }

    /**
     * Request to send a message to one user.
     *
     * @param context          Context for operation.
     * @param to               The uid that will receive the message.
     * @param message          Message need to send.
     * @param listener         Response listener.
     * @param errorLisenter    Error listener.
     */
    public SendMessageRequest(
        final Context context,
        final String to,
        final String message,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        // The public constructor always sends toType "individual" and passes 1 as unread.
        this(context,
             to,
             "individual",
             message,
             Constants.MessageSystem.getAppId(),
             1,
             ImSdkProp.getInstance(context).getMessageServerHost() + "msg/send",
             listener,
             errorLisenter);
    }

    /**
     * Send a message request.
     *
     * @param context          Context for operation.
     * @param to               Receiver of the message.
     * @param toType           Receiver type.
     * @param message          Message content.
     * @param appId            Belongs to.
     * @param unread           Not used.
     * @param url              Request url.
     * @param listener         Response listener.
     * @param errorLisenter    Error listener.
     */
    private SendMessageRequest(
        final Context context,
        final String to,
        final String toType,
        final String message,
        final int appId,
        final int unread,
        final String url,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        // The unread argument is not stored and never reaches the body.
        super(context, Request.Method.POST, url, listener, errorLisenter);
        this.to = to;
        this.toType = toType;
        this.message = message;
        this.appId = appId;

    }

    @Override
    public final byte[] composeJsonData() {
        JSONObject params = new JSONObject();
        String jsonStr = null;

        try {
            // put with a null value removes the key, so a null receiver or message is left out of
            // the body.
            params.put("to", to);
            // The app id goes out as a JSON string, for example 7 becomes "7".
            params.put("appId", String.valueOf(appId));
            params.put("toType", toType);
            params.put("message", message);
            params.put("timestamp", initTimeStamp());
        } catch (JSONException jsone) {
        }
        jsonStr = params.toString();

        byte[] ret = null;

        try {
            ret = jsonStr.getBytes(getEncodeingCharset());
        } catch (Exception e) {
        }

        // On an encoding failure the body becomes "{}", losing the receiver and content.
        if (ret == null) {
            ret = "{}".getBytes();
        }

        return ret;
    }
}
