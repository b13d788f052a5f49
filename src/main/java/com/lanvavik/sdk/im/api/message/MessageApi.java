/*
 * Moves messages between the local message table and the server through one MessageManager.
 * Sending takes two steps: composeSendingMessage inserts an outgoing row at status 4 and returns a
 * Message carrying its row id, and sendMessage then refreshes that row and sends it. On the reply,
 * SendMessageResponseWrapper moves the row to 1 on success, or from 4 to 2 on failure, before
 * calling the caller's hooks. Server sync goes through QueryMessageResponseWrapper, which
 * broadcasts each result as a new-message notification. Incoming rows track reading by status: 8
 * is unread, 16 follows markMessagesRead, and 32 follows onMarkToServerSuccess, while
 * commitReadMessageToServer sends the server ids of rows at 16.
 */
package com.lanvavik.sdk.im.api.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.GlobalEventNotificationApi;
import com.lanvavik.sdk.im.exception.InvalidParamException;
import com.lanvavik.sdk.im.exception.NoAvailableUserException;
import com.lanvavik.sdk.im.exception.SessionInvalidException;
import com.lanvavik.sdk.im.net.iface.MessageManager;
import com.lanvavik.sdk.im.responses.message.MarkMessageResponse;
import com.lanvavik.sdk.im.responses.message.QueryMessageResponse;
import com.lanvavik.sdk.im.responses.message.SendMessageResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息管理相关API
 */
public class MessageApi {
    /**
     * Built in the constructor and shared by every network call of this instance.
     */
    MessageManager mMsgManager;
    Context mContext;

    private static final boolean DEBUG = false;
    private static final String TAG = "MessageApi";

    public MessageApi(Context context) {
        mContext = context;
        mMsgManager = new MessageManager(mContext);
    }

    /**
     * 构造一条待发送的消息并保存到本地数据库
     *
     * @param msgTo     收件人
     * @param msgCtx    消息内容
     * @param isGroup   是否是群消息
     * @return          构造出来的消息
     * @throws NoAvailableUserException 账户不存在
     */
    public Message composeSendingMessage(String msgTo, String msgCtx, boolean isGroup)
            throws NoAvailableUserException {
        Message message = new Message();
        message.isIncomingMessage = false;
        // Read before anything else; without a current account id nothing is inserted and the
        // method returns null.
        String fromSupa = ImSessionHelper.getSupaNo(mContext, null);

        if (null == fromSupa) {
            return null;
        }

        message.mFrom = fromSupa;
        message.mTo = msgTo;
        message.mLocalMessageTime = System.currentTimeMillis() / 1000;
        message.mMessageBody = msgCtx;

        ContentValues values = new ContentValues();
        // io_type 2 marks the row as outgoing, as opposed to 1 for incoming rows.
        values.put("io_type", 2);
        values.put("msg_content", message.mMessageBody);
        values.put("msg_to", msgTo);

        if (isGroup) {
            values.put("msg_type", Message.RECEIVERTYPEGROUP);
        } else {
            values.put("msg_type", Message.RECEIVERTYPESINGLE);
        }

        values.put("msg_from", message.mFrom);
        values.put("msg_localtime", message.mLocalMessageTime);
        // The expiry is the local creation time in seconds plus the send timeout.
        values.put("msg_localexpire",
                message.mLocalMessageTime + Constants.MessageSystem.SENDTIMEOUT);
        values.put("msg_status",
                4);
        // As in Message.persistIncomingMsg, the row id comes from the second path segment of the
        // returned URI. A URI with fewer than two segments makes this return null even though the
        // provider returned a URI.
        Uri uri = mContext.getContentResolver().insert(DbProvider.CONTENT_MESSAGE_URI, values);

        if (null == uri) {
            return null;
        } else {
            List<String> segments = uri.getPathSegments();

            if (null == segments || segments.size() < 2) {
                return null;
            }

            message.mLocalMessageId = Long.parseLong(segments.get(1));
        }

        return message;
    }

    /**
     * 尝试发送一条消息
     * 这是一个异步接口，请等待回调成功后，再进行下一步处理
     *
     * @param cb 通知调用方是否消息发送成功的回调
     */
    public void sendMessage(Message message, SendMessageResponseWrapper cb) {
        // A composed message has its row reset to status 4 with a new expiry, whatever status it
        // held. So a row left at 2 by a failed send goes back to 4, and the expiry is computed
        // from the message's existing mLocalMessageTime, which is not renewed here.
        if (message.mLocalMessageId > 0) {
            ContentValues values = new ContentValues();
            values.put("msg_localtime", message.mLocalMessageTime);
            values.put("msg_localexpire",
                    message.mLocalMessageTime + Constants.MessageSystem.SENDTIMEOUT);
            values.put("msg_status",
                    4);
            int count = mContext.getContentResolver().update(DbProvider.CONTENT_MESSAGE_URI,
                    values, "_id=" + message.mLocalMessageId, null);

            // A count of 0 means the message's row is gone, and the send is refused.
            if (count <= 0) {
                if (null != cb) {
                    cb.onErrorResponse2(new Exception("update msg sending time failed"));
                }
                return;
            }
        }

        // Wraps cb so that SendMessageResponseWrapper's row update always runs first; cb may be
        // null, in which case only the row changes.
        SendMessageResponseWrapper response = new SendMessageResponseWrapper(mContext) {
            @Override
            public void onSuccessResponse2(int code, String info, JSONObject allResponse) {
                if (cb != null) {
                    cb.onSuccessResponse2(code, info, allResponse);
                }
            }

            @Override
            public void onErrorResponse2(Exception e) {
                if (cb != null) {
                    cb.onErrorResponse2(e);
                }
            }

            @Override
            public void onFailedResponse2(int code, String info, JSONObject allResponse) {
                if (cb != null) {
                    cb.onFailedResponse2(code, info, allResponse);
                }
            }
        };
        // Must be set before any response can arrive, because every handler finds the message's
        // row through it.
        response.setMessage(message);

        // Checked after the update above, so a message that was never composed (id -1) skips the
        // update and is rejected here without any network call.
        if (message.mLocalMessageId <= 0) {
            response.onError(new InvalidParamException(
                "Please call composeSendingMessage before sendMessage"));
        } else if (null == message.mTo || null == message.mMessageBody) {
            response.onError(new InvalidParamException("Please check your message to="
                                                       + message.mTo + ",mMessageBpdy="
                                                       + message.mMessageBody));
        } else {
            // Only this branch contacts the server, and its result comes back through response.
            mMsgManager.sendMessage(message.mTo, message.mMessageBody, response);
        }
    }

    /**
     * Turns the raw SendMessageResponse callbacks into row status changes, then into three
     * abstract hooks: success, failure with a server code, and error.
     */
    public static abstract class SendMessageResponseWrapper extends SendMessageResponse {

        private Context mContext;
        private Message mMessage;

        public SendMessageResponseWrapper(Context context) {
            super(context);
            mContext = context;
        }

        public void setMessage(Message msg) {
            mMessage = msg;
        }

        @Override
        public void onSuccessResponse(int code, String info, JSONObject allResponse, Bundle userData) {
            // Code 0 means the server accepted the message; any other code marks the row failed
            // and goes to onFailedResponse2.
            if (code == 0) {
                // If the reply lacks data.messageId or data.time, the send is handled as an error:
                // the row goes from 4 to 2 and onErrorResponse2 is called instead of
                // onSuccessResponse2.
                try {
                    onSendMessageSuccess(mContext, mMessage, allResponse);
                } catch (Exception e) {
                    onErrorResponse(e);
                    return;
                }

                onSuccessResponse2(code, info, allResponse);
            } else {
                onSendMessageFail(mContext, mMessage);
                onFailedResponse2(code, info, allResponse);
            }
        }

        @Override
        public void onErrorResponse(Exception e) {
            onSendMessageFail(mContext, mMessage);
            onErrorResponse2(e);
        }

        /**
         * A lost connection only broadcasts EVENT_TYPE_CONNECTION_LOST; the row status and the
         * caller's hooks are left alone here.
         */
        @Override
        public void onConnectionLost(String info, JSONObject allResponse, Bundle userData) {
            GlobalEventNotificationApi.sendNotification(mContext,
                    GlobalEventNotificationApi.EVENT_TYPE_CONNECTION_LOST, userData);
        }

        public abstract void onSuccessResponse2(int code, String info, JSONObject allResponse);

        public abstract void onFailedResponse2(int code, String info, JSONObject allResponse);

        public abstract void onErrorResponse2(Exception e);
    }

    /**
     * Copies the server's message id and time into both the Message object and its row, and sets
     * status 1; unlike the failure path, this update has no status condition.
     */
    private static void onSendMessageSuccess(Context context,
                                             Message message,
                                             JSONObject responseMsg) throws JSONException {
        // Messages without a row are left untouched, including their remote id and time.
        if (message.mLocalMessageId <= 0) {
            return;
        }

        JSONObject jData = responseMsg.getJSONObject("data");
        String msgId = jData.getString("messageId");
        long msgTime = jData.getLong("time");

        message.mRemoteMessageId = msgId;
        message.mRemoteMessageTime = msgTime;
        ContentValues values = new ContentValues();
        values.put("msg_servertime", message.mRemoteMessageTime);
        values.put("msg_id", message.mRemoteMessageId);
        values.put("msg_status",
                1);
        context.getContentResolver().update(DbProvider.CONTENT_MESSAGE_URI, values,
                "_id=" + message.mLocalMessageId, null);
    }

    /**
     * Only rows still at status 4 move to 2, so a row already set to 1 is not downgraded by a
     * later failure.
     */
    private static void onSendMessageFail(Context context, Message message) {
        if (message.mLocalMessageId <= 0) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("msg_status",
                2);
        context.getContentResolver().update(DbProvider.CONTENT_MESSAGE_URI, values,
                "_id=" + message.mLocalMessageId + " and msg_status" + "=4", null);
    }

    ////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////消息同步相关接口/包装类////////////////////////////////////////
    public static abstract class QueryMessageResponseWrapper extends QueryMessageResponse {

        public QueryMessageResponseWrapper(Context context) {
            super(context);
        }

        /**
         * Final, so subclasses cannot skip the broadcast. Code 0 with a body sends the whole
         * response as a string, anything else sends null, and the subclass hook runs after the
         * broadcast either way. mContext here is the field inherited from QueryMessageResponse,
         * because this static nested class cannot reach MessageApi's field.
         */
        @Override
        public final void onSuccessResponse(int code, String info,
                                            JSONObject allResponse,
                                            Bundle userData) {
            if (code == 0 && allResponse != null) {
                GlobalEventNotificationApi.sendNewMessageNotification(mContext,
                        allResponse.toString());
            } else {
                GlobalEventNotificationApi.sendNewMessageNotification(mContext, null);
            }

            onSyncFinishSuccess(code, info, allResponse, userData);
        }

        @Override
        public final void onErrorResponse(Exception e) {
            // Errors also broadcast with null, so listeners are told about every finished sync,
            // whatever its result.
            GlobalEventNotificationApi.sendNewMessageNotification(mContext, null);
            onSyncFinishError(e);
        }

        public abstract void onSyncFinishSuccess(int code,
                                                 String info,
                                                 JSONObject allResponse,
                                                 Bundle userData);

        public abstract void onSyncFinishError(Exception e);
    }

    /**
     * 同步所有服务器上的消息到本地
     */
    public void syncAllMessageFromServer(String exceptMsgId, String exceptFrom) {

        // Fetches at most 100 messages with empty hooks; the only visible effect is the
        // new-message notification sent by the wrapper.
        mMsgManager.queryMessageExcluded(exceptMsgId, exceptFrom, 100,
                new QueryMessageResponseWrapper(mContext) {
                    @Override
                    public void onSyncFinishSuccess(int code,
                                                    String info,
                                                    JSONObject allResponse,
                                                    Bundle userData) {

                    }

                    @Override
                    public void onSyncFinishError(Exception e) {

                    }
                });
    }

    /**
     *
     * 同步服务端的消息
     * @param exceptMsgId   例外消息ID
     * @param exceptFrom    例外消息发件人
     * @param maxCount      请求元素最大个数
     * @param callback      同步回调
     */
    public void synAllMessageFromServer(String exceptMsgId, String exceptFrom,
                                        int maxCount, QueryMessageResponseWrapper callback) {
        // Out-of-range counts fall back to the maximum: 0 or 250 becomes 100, while 50 is passed
        // unchanged.
        if (maxCount <= 0 || maxCount > 100) {
            maxCount = 100;
        }

        mMsgManager.queryMessageExcluded(exceptMsgId, exceptFrom, maxCount,
                callback);
    }

    /////////////////////////////////////////////////////////////////////////////
    //////////////////////////////消息标志相关接口//////////////////////////////////////
    /**
     * 获取本地所有未读消息, 不需要网络请求
     *
     * @return 所有未读消息, 时间从大到小排序
     */
    public List<Message> getAllUnreadMessageFromLocal()
            throws NoAvailableUserException {
        String supaNo = ImSessionHelper.getSupaNo(mContext, null);

        StringBuffer where = new StringBuffer();
        where.append("io_type=1");
        where.append(" and ");
        where.append("msg_to=" + supaNo);
        where.append(" and ");
        where.append("msg_status=8");

        // Selects incoming rows addressed to the current account at status 8, the unread value,
        // with the newest server time first.
        Cursor cursor = mContext.getContentResolver().query(DbProvider.CONTENT_MESSAGE_URI,
                null, where.toString(), null,
                "msg_servertime desc");

        // An empty result or a null cursor gives an empty list.
        List<Message> list = new ArrayList<Message>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Message message = Message.readFromCursor(cursor);

                    if (message != null) {
                        list.add(message);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return list;
    }

    /**
     * 获取本地未读消息个数, 不需要网络请求
     *
     * @return 未读消息个数
     * @throws NoAvailableUserException
     * @throws SessionInvalidException
     */
    public int getUnreadMessageCountFromLocal() throws SessionInvalidException,
            NoAvailableUserException {
        String supaNo = ImSessionHelper.getSupaNo(mContext, null);
        // A missing account id raises SessionInvalidException instead of returning 0.
        if (supaNo == null) {
            throw new SessionInvalidException("Apus id doesn't exist");
        }

        StringBuffer where = new StringBuffer();
        where.append("io_type=1");
        where.append(" and ");
        where.append("msg_to=" + supaNo);
        where.append(" and ");
        where.append("msg_status=8");

        // The provider does the counting through the count(_id) projection, so a single value
        // comes back in column 0; if no row comes back, count stays 0.
        Cursor cursor = mContext.getContentResolver().query(DbProvider.CONTENT_MESSAGE_URI,
                new String[] {
                    "count(_id)"
                }, where.toString(), null, "");

        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

            cursor.close();
        }

        return count;
    }

    /**
     * 标记消息已读并发出通知
     *
     * @param messages 需要标记的消息列表
     */
    public void markMessagesRead(List<Message> messages) {
        // Rows are updated before listeners are told, so a listener that re-reads the table sees
        // the new status.
        markMessagesReadLocal(messages);
        GlobalEventNotificationApi.markMessageNotification(mContext, null);
    }

    /**
     * 在本地标记消息已读
     *
     * @param messages 需要标记的消息列表
     */
    private boolean markMessagesReadLocal(List<Message> messages) {
        // Returns false only for a null list; true does not mean that any row changed.
        if (messages == null) {
            return false;
        }

        for (Message message : messages) {
            // A row moves only from 8 to 16, so repeating the call, or passing outgoing or already
            // committed messages, changes nothing.
            if (message.mLocalMessageId >= 0) {
                ContentValues values = new ContentValues();
                values.put("msg_status",
                        16);
                mContext.getContentResolver().update(DbProvider.CONTENT_MESSAGE_URI,
                        values,
                        "_id=" + message.mLocalMessageId
                                + " and msg_status"
                                + "=8"
                        , null);
            }
        }

        return true;
    }

    /**
     * 已读消息同步到服务器成功后调用
     */
    public void onMarkToServerSuccess(ArrayList<Message> messages) {
        if (messages == null) {
            return;
        }

        for (Message message : messages) {
            // Rows move only from 16 to 32, completing the read cycle; rows at any other status
            // stay as they are.
            if (message.mLocalMessageId >= 0) {
                ContentValues values = new ContentValues();
                values.put("msg_status",
                        32);
                mContext.getContentResolver().update(DbProvider.CONTENT_MESSAGE_URI,
                        values,
                        "_id=" + message.mLocalMessageId
                                + " and msg_status"
                                + "=16",
                        null);
            }
        }
    }

    /**
     * 标记本地已读消息到服务器，需要网络请求
     */

    public void commitReadMessageToServer()
            throws SessionInvalidException, NoAvailableUserException {
        // Holds every incoming row at 16 for the current account; throws SessionInvalidException
        // when there is no account id.
        ArrayList<Message> unCommittedMessages = getUnCommittedMessages();
        ArrayList<String> messageIds = new ArrayList<String>();

        for (Message message : unCommittedMessages) {
            // Only messages that have a server id, are marked incoming and have a row contribute
            // an id, but the callback receives the whole list.
            if (!TextUtils.isEmpty(message.mRemoteMessageId)
                    && message.isIncomingMessage
                    && message.mLocalMessageId > 0) {
                messageIds.add(message.mRemoteMessageId);
            }
        }

        // No request is made when no message qualifies.
        if (messageIds.size() > 0) {
            mMsgManager.markMessage(messageIds, new MarkMessageCallback(mContext,
                    unCommittedMessages));
        }
    }

    /**
     * On code 0 it only broadcasts the marked messages, and rows stay at 16 until
     * onMarkToServerSuccess is called with them. So after an error or a non-zero code, the next
     * commit collects the same messages again.
     */
    final class MarkMessageCallback extends MarkMessageResponse {

        private ArrayList<Message> messages;

        public MarkMessageCallback(Context context, ArrayList<Message> messages) {
            super(context);
            this.messages = messages;
        }

        @Override
        public final void onSuccessResponse(int code, String info,
                                            JSONObject allResponse,
                                            Bundle userData) {
            if (code == 0) {
                GlobalEventNotificationApi.sendMessagesMarkedNotification(mContext,
                        messages);
            }
        }

        @Override
        public final void onErrorResponse(Exception e) {

        }
    }

    ///////////////////////////////////////////////////////////////
    ///////////////////////////内部方法//////////////////////////////////
    /**
     * 获取所有没有同步到服务器的已读消息
     *
     * @return 所有未同步到服务器的已读消息列表
     * @throws SessionInvalidException
     */
    private ArrayList<Message> getUnCommittedMessages()
            throws SessionInvalidException, NoAvailableUserException {
        // The account check comes first, so no query runs without an account id.
        String supaNo = ImSessionHelper.getSupaNo(mContext, null);

        if (supaNo == null) {
            throw new SessionInvalidException("Apus id doesn't exist");
        }

        StringBuffer where = new StringBuffer();
        where.append("io_type=1");
        where.append(" and ");
        where.append("msg_to=" + supaNo);
        where.append(" and ");
        where.append("msg_status=16");

        // No sort order is given, so the order of the list is whatever the provider returns.
        Cursor cursor = mContext.getContentResolver().query(DbProvider.CONTENT_MESSAGE_URI,
                null, where.toString(), null, "");
        ArrayList<Message> messages = new ArrayList<Message>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Message message = Message.readFromCursor(cursor);
                    if (message != null) {
                        messages.add(message);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return messages;
    }
}
