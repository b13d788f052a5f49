/*
 * Sends, marks and queries chat messages through requests added to the shared GlobalRequestQueue.
 * Each method first checks its arguments; a bad one is reported through the response's onError and
 * nothing is sent. Otherwise it builds listeners from the optional response and queues the
 * request. queryMessageExcluded narrows its bounds and then delegates to queryMessage.
 */
package com.lanvavik.sdk.im.net.iface;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Response;
import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.sdk.im.GlobalRequestQueue;
import com.lanvavik.sdk.im.exception.InvalidParamException;
import com.lanvavik.sdk.im.requests.message.MarkMessagesReadRequest;
import com.lanvavik.sdk.im.requests.message.ReceiveMessagesRequest;
import com.lanvavik.sdk.im.requests.message.SendMessageRequest;
import com.lanvavik.sdk.im.response.ResponseListener;
import com.lanvavik.sdk.im.responses.message.MarkMessageResponse;
import com.lanvavik.sdk.im.responses.message.QueryMessageResponse;
import com.lanvavik.sdk.im.responses.message.SendMessageResponse;

import java.util.List;

public class MessageManager {
    private Context mContext = null;
    public MessageManager(Context context) {
        mContext = context;
    }

    public void sendMessage(String to, String msg, SendMessageResponse response) {
        // Rejects an empty recipient or message, a message whose ImSessionHelper.utf8Length
        // exceeds 2048, or a recipient that fails ImSessionHelper.isLong.
        if(TextUtils.isEmpty(to) || TextUtils.isEmpty(msg) || ImSessionHelper.utf8Length(msg) > 2048 || !ImSessionHelper.isLong(to)) {
            if (null != response) response.onError(new InvalidParamException("Invalid params : to=" + to + ",message=" + msg));
            return;
        }

        ResponseListener successListener = null;
        Response.ErrorListener errorListener = null;
        if(null != response) successListener = response.getResponseListener();
        if(null != response) errorListener = response.getErrorListener();

        // NO_WRAP keeps the Base64 text on one line, and the request carries this encoded form
        // rather than the raw text; for example "hi" becomes "aGk=".
        String encodeMsg = new String(Base64.encode(msg.getBytes(), Base64.NO_WRAP));
        if(TextUtils.isEmpty(encodeMsg) && null != response) {
            response.onError(new InvalidParamException("Invalid params :encoded message=" + encodeMsg));
            return;
        }

        SendMessageRequest request = new SendMessageRequest(mContext, to, encodeMsg
                , successListener, errorListener);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    public void markMessage(List<String> ids, MarkMessageResponse response) {
        // A null or empty list is rejected here. The loop below returns at the first id that fails
        // isLong, so a single bad id blocks the whole batch.
        if(null == ids || ids.size() == 0) {
            if (null != response) response.onError(new InvalidParamException("Invalid params :  no message to mark"));
            return;
        }

        for(String id : ids){
            if(!ImSessionHelper.isLong(id)) {
                if (null != response) response.onError(new InvalidParamException("Invalid params :  invalid msgid "+ id));
                return ;
            }
        }

        ResponseListener successListener = null;
        Response.ErrorListener errorListener = null;
        if(null != response) successListener = response.getResponseListener();
        if(null != response) errorListener = response.getErrorListener();

        // All validated ids go out in one request.
        MarkMessagesReadRequest request = new MarkMessagesReadRequest(mContext, ids, successListener, errorListener);
        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    public void queryMessage(String minMsgId, String maxMsgId, int limit, QueryMessageResponse response) {
        // Either bound may be null; a null bound passes this check and reaches
        // ReceiveMessagesRequest as null. A non-null bound must pass isLong, and limit must be at
        // least 1.
        if((minMsgId != null && !ImSessionHelper.isLong(minMsgId)) || (maxMsgId != null && !ImSessionHelper.isLong(maxMsgId)) || limit <= 0) {
            if (null != response) response.onError(new InvalidParamException("Invalid params " + "minMsgId=" + minMsgId + ", maxMsgId=" + maxMsgId + "," + "limit=" + limit));
            return;
        }

        ResponseListener successListener = null;
        Response.ErrorListener errorListener = null;
        if(null != response) successListener = response.getResponseListener();
        if(null != response) errorListener = response.getErrorListener();

        ReceiveMessagesRequest request =
                new ReceiveMessagesRequest(mContext, minMsgId, maxMsgId, limit, successListener, errorListener);

        GlobalRequestQueue.getInstance(mContext).add(request);
    }

    /**
     * Query message exclude the passed edge values.
     */
    public void queryMessageExcluded(String minMsgId, String maxMsgId, int limit, QueryMessageResponse response) {
        // Example: min "100" and max "200" become 101 and 199, so queryMessage sees a range that
        // skips both edges. A bound that does not parse as a long sends the exception to onError,
        // and nothing is queued.
        if(null != minMsgId) {
            try{
                // step past the lower edge
                long id = Long.parseLong(minMsgId);
                minMsgId = String.valueOf(id+1);
            } catch (Exception e) {
                if (null != response) response.onError(e);
                return;
            }
        }

        if(null != maxMsgId) {
            try{
                long id = Long.parseLong(maxMsgId);
                maxMsgId = String.valueOf(id-1);
            } catch (Exception e) {
                if (null != response) response.onError(e);
                return;
            }
        }

        queryMessage(minMsgId, maxMsgId, limit, response);
    }
}
