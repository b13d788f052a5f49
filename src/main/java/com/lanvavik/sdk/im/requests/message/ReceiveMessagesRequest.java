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
 * Receive messages request.
 */
public final class ReceiveMessagesRequest extends BaseJsonRequestWithFilter {
    /**
     * Message count request want.
     */
    private int limit = 100;

    /**
     * Belongs to account appId.
     */
    private int appId = 0;

    /**
     * Request min message id.
     */
    private String minMsgId = null;

    /**
     * Request max message id.
     */
    private String maxMsgId = null;

    @Override
    protected final String getZipType() {
        return "gzip";
    }

    /**
     * Request messages.
     *
     * @param context          Context for operation.
     * @param minMsgId         Min msg id.
     * @param maxMsgId         Max msg id.
     * @param limit            Message count request want.
     * @param listener         Response listener.
     * @param errorLisenter    Error listener.
     */
    public ReceiveMessagesRequest(final Context context,
        final String minMsgId,
        final String maxMsgId,
        final int limit,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        super(context,
              Request.Method.POST,
              ImSdkProp.getInstance(context).getMessageServerHost() + "msg/receive",
              listener,
              errorLisenter);
        // A null min or max id is allowed; putOpt leaves a null value out of the body.
        this.maxMsgId = maxMsgId;
        this.minMsgId = minMsgId;
        appId = Constants.MessageSystem.getAppId();
        // The limit is passed through unchecked; zero or negative values reach the server as
        // given.
        this.limit = limit;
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
            // putOpt skips null values, so only the bounds that were given appear in the body.
            params.putOpt("minMsgId", minMsgId);
            params.putOpt("maxMsgId", maxMsgId);
            params.put("appId", String.valueOf(appId));
            params.put("limit", limit);
            params.put("timestamp", initTimeStamp());
        } catch (JSONException jsone) {
        }
        jsonStr = params.toString();

        byte[] ret = null;

        try {
            ret = jsonStr.getBytes(getEncodeingCharset());
        } catch (Exception e) {
        }

        // On an encoding failure the body becomes "{}", losing the range and limit.
        if (ret == null) {
            ret = "{}".getBytes();
        }

        return ret;
    }
}
