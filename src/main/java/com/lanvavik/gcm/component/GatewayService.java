/*
 * Handles intents on an IntentService worker thread: SDK events tagged by an event_type extra, and
 * GCM messages. Each event type is routed to syncHandler, pushHandler or a fresh MessageApi and
 * then returns. For a new-message event with a JSON payload, MessageSyncTask stores each unseen
 * message, notifies listeners once and asks the server for the next page when the batch was full.
 * Intents whose event_type matches none of the events go on to GCM message-type handling, where
 * sync and direct-message payloads are passed to syncHandler.
 */
package com.lanvavik.gcm.component;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanvavik.sdk.im.GlobalEventNotificationApi;
import com.lanvavik.sdk.im.api.message.Message;
import com.lanvavik.sdk.im.api.message.MessageApi;
import com.lanvavik.sdk.im.gcm.protocol.message.DirectMessage;
import com.lanvavik.sdk.im.gcm.protocol.message.GcmMessageAnalyzer;
import com.lanvavik.sdk.im.gcm.protocol.message.ITopMessage;
import com.lanvavik.sdk.im.gcm.protocol.message.MessageProtocol;
import com.lanvavik.sdk.im.util.KeyValueStore;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayService extends IntentService {
    /**
     * Set to the application context at the start of each intent; MessageSyncTask reads it, so a
     * task must run after onHandleIntent has assigned it.
     */
    private Context context = null;
    /**
     * Both handlers are built lazily on the first intent and reused for later intents while this
     * service instance lives.
     */
    private ImSessionHelper.SdkBroadcaster syncHandler = null;
    private ImSessionHelper pushHandler = null;
    /**
     * Processes one page of a message-sync response. run() replaces payload with its data object,
     * so each task is meant to run once.
     */
    final class MessageSyncTask extends Thread {
        private JSONObject payload;
        public MessageSyncTask(JSONObject p) {
            super();
            payload = p;
        }
        @Override
        public final void run() {
            try {
                payload = payload.getJSONObject("data");
                int ret = payload.getInt("retCount");
                int total = payload.getInt("total");
                int limit = payload.getInt("limit");
                long servertime = payload.getLong("currentTime");

                JSONArray msgs = payload.getJSONArray("data");
                final int size = msgs.length();

                // Long.MAX_VALUE is a sentinel meaning no message from this page was stored, which
                // blocks the follow-up sync below.
                long maxMsgId = Long.MAX_VALUE, cmid = 0;
                List<Message> last = new ArrayList<Message>();
                for (int i = 0; i < size; i ++) {
                    try {
                        cmid = 0;
                        // Each element has its own try, so one bad message is skipped without
                        // losing the rest of the page.
                        JSONObject jo = (JSONObject) msgs.get(i);
                        Message msg = Message
                                .parseMessage(context, jo, true, servertime);
                        // Messages already stored locally are neither persisted again nor counted,
                        // so a repeated page adds nothing.
                        if (!Message.isIncomingMsgExist(context, msg)) {
                            Uri out = msg.persistIncomingMsg(context);
                            // When persisting yields no URI, the message is left out of last and
                            // of the id minimum.
                            if (out == null) {
                                continue;
                            }
                            last.add(msg);
                            // 记录最小的MessageId，用于继续同步
                            cmid = Long.parseLong(msg.mRemoteMessageId);
                            if (cmid < maxMsgId) {
                                maxMsgId = cmid;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Listeners are told once per page, not once per message.
                if(last.size() > 0) {
                    syncHandler.onNewMessage();
                }
                // Another page is requested only when this one came back full, the server reports
                // more than limit messages, and at least one new message was stored. With retCount
                // 20, limit 20, total 55 and smallest new id 1005, syncing continues from 1005.
                if (ret == limit && total > limit && maxMsgId != Long.MAX_VALUE) {
                    MessageApi messageApi = new MessageApi(context);
                    messageApi.syncAllMessageFromServer(null, String.valueOf(maxMsgId));
                }
            } catch (Exception e) {
            }
        }
    }

    public GatewayService() {
        super("GcmIntentService");
    }
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        context = this.getApplicationContext();
        if(syncHandler == null) {
            syncHandler = new ImSessionHelper.SdkBroadcaster(context);
        }
        if(pushHandler == null) {
            pushHandler = new ImSessionHelper(context);
        }
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        if (extras != null && !extras.isEmpty()) {
            // With no event_type the value reads as -1 and is tested against each event constant;
            // if none match, the intent falls through to GCM handling.
            int type = intent.getIntExtra("event_type", -1);
            if (type == GlobalEventNotificationApi.EVENT_TYPE_CONNECTION_LOST) {
                syncHandler.onConnectionLost();
                return;
            } else if(type == GlobalEventNotificationApi.EVENT_TYPE_ACCOUNT_LOGOUT) {
                pushHandler.logoutAccount();
                return;
            } else if(type == GlobalEventNotificationApi.EVENT_TYPE_NETWORK_AVAILABLE) {
                pushHandler.syncMessages();
                return;
            } else if (type == GlobalEventNotificationApi.EVENT_TYPE_SERVER_SESSION_TIMEOUT) {
                pushHandler.expireSession();
                return;
            } else if (type == GlobalEventNotificationApi.EVENT_TYPE_MARK_MESSAGES_SUCCESSFUL) {
                // The list goes unchanged to onMarkToServerSuccess; a missing list skips the call,
                // and API exceptions are swallowed.
                ArrayList payload = extras.getParcelableArrayList("payload");
                if (payload != null) {
                    MessageApi messageApi = new MessageApi(context);
                    try {
                        messageApi.onMarkToServerSuccess(payload);
                    } catch (Exception e) {
                    }
                }
                return;
            } else if (type == GlobalEventNotificationApi.EVENT_TYPE_MARK_MESSAGES) {
                MessageApi messageApi = new MessageApi(context);
                try {
                    messageApi.commitReadMessageToServer();
                } catch (Exception e) {
                }
                return;
            } else if (type == GlobalEventNotificationApi.EVENT_TYPE_NEW_MESSAGE_ARRIVED) {
                // The sync time, in milliseconds, is stored before the payload is checked, so it
                // updates even when the payload is absent or fails to parse.
                KeyValueStore.putValue(context,
                        "msg_last_sync_time",
                        String.valueOf(System.currentTimeMillis()));

                String jsonstr = intent.getStringExtra("payload");
                try {
                    if (jsonstr != null) {
                        JSONObject payload = new JSONObject(jsonstr);
                        Thread t = new MessageSyncTask(payload);
                        // run() executes the task directly on this worker thread, so the page is
                        // stored before onHandleIntent returns.
                        t.run();
                    } else {
                        // 同步本地
                        MessageApi messageApi = new MessageApi(context);
                        // With no payload, listeners are told only when local storage already
                        // holds unread messages.
                        int localUnreadCount = messageApi.getUnreadMessageCountFromLocal();
                        if (localUnreadCount > 0) {
                            syncHandler.onNewMessage();
                        }
                    }
                } catch (Exception e) {
                }
                return;
            }

            // getMessageType()返回值说明
            // 1.类型为 "send_error" 的消息事件，
            //      表明试图发送某条上行消息时出错
            // 2.每条收到的消息的类型为 "gcm"
            // 3.已在 GCM 服务器上删除的待处理消息的类型为
            //      "deleted_messages"
            String messageType = gcm.getMessageType(intent);

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                 // 发送错误不做处理
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                 // 服务器上已删除的消息不做处理
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                 // 解析收到的消息并分发
                 ITopMessage topMessage = GcmMessageAnalyzer.parseMessage(extras);
                 // A payload the analyzer cannot parse yields null and is dropped; top-level types
                 // other than sync and direct message are ignored.
                 if (null != topMessage) {
                     switch (topMessage.getMessageType()) {
                         case MessageProtocol.TopLevelMessage.MESSAGE_TYPE_SYNC:
                             syncHandler.syncMessages();
                             break;
                         case MessageProtocol.TopLevelMessage.MESSAGE_TYPE_DIRECTMSG:
                             syncHandler
                                     .broadcastPushMessage((DirectMessage) topMessage);
                             break;
                         default:
                             break;
                     }
                 }
            }
            // Signals GcmBroadcastReceiver that this intent's work is done.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
