/*
 * Builds a POST request that asks the message server to mark a list of messages as read. The
 * constructor reads the app id once and copies the ids. composeJsonData later writes them, with a
 * timestamp, into the JSON body and returns it as bytes.
 */
package com.lanvavik.sdk.im.requests.message;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.ImSdkProp;
import com.lanvavik.sdk.im.request.BaseJsonRequestWithFilter;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.response.ResponseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mark messages read request.
 */
public final class MarkMessagesReadRequest extends BaseJsonRequestWithFilter {
    /**
     * Belongs to account appId.
     */
    private int appId = 0;

    /**
     * Message ids need to be marked.
     */
    private ArrayList<String> messageIds = new ArrayList<String>();

    @Override
    protected final String getZipType() {
        return "gzip";
    }
    
    /**
     * Request need to mark messages.
     *
     * @param context          Context for operation.
     * @param messageIds       Message ids need to mark.
     * @param listener         Response listener.
     * @param errorLisenter    Error listener.
     */
    public MarkMessagesReadRequest (final Context context,
        final List<String> messageIds,
        final ResponseListener<ResponseObject> listener,
        final Response.ErrorListener errorLisenter) {
        // The endpoint is the message server host with "msg/markmsg" appended by plain string
        // concatenation, so the host value has to carry any separator.
        super(context,
              Request.Method.POST,
              ImSdkProp.getInstance(context).getMessageServerHost() + "msg/markmsg",
              listener,
              errorLisenter);
        appId = Constants.MessageSystem.getAppId();
        // Copies the caller's ids, so later edits to their list do not change this request. Order
        // and duplicates are kept, and a null list throws NullPointerException.
        this.messageIds.addAll(messageIds);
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
            // The numeric app id is sent as a string, so 7 becomes "7".
            params.put("appId", String.valueOf(appId));
            JSONArray items = new JSONArray();
            
            // An empty id list still yields a "messageIds" key holding an empty JSON array.
            for (String item : messageIds) {
                items.put(item);
            }
            
            params.put("messageIds", items);
            params.put("timestamp", initTimeStamp());
        } catch (JSONException jsone) {
        }
        jsonStr = params.toString();
        
        byte[] ret = null;
        
        try {
            ret = jsonStr.getBytes(getEncodeingCharset());
        } catch (Exception e) {
        }
        
        // Reached only when encoding with the configured charset throws; the body then falls back
        // to an empty JSON object.
        if (ret == null) {
            ret = "{}".getBytes();
        }
        
        return ret;
    }
}
