/*
 * Holds one chat message and converts it between three forms: a Parcel for passing between
 * components, a row of the message table read through a Cursor, and the JSON push payload that
 * parseMessage reads. Incoming messages are built by parseMessage, checked against the table with
 * isIncomingMsgExist, and then stored with persistIncomingMsg, which also sets mLocalMessageId
 * from the inserted row's URI. Status and receiver type are plain ints shared with MessageApi,
 * which moves rows between status values.
 */
package com.lanvavik.sdk.im.api.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.gcm.component.ImSessionHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * 消息
 */
public class Message implements Parcelable {

    /**
     * Stored in msg_type; persistIncomingMsg always writes incoming messages with the single type,
     * and only composeSendingMessage can write the group type.
     */
    public static final int RECEIVERTYPESINGLE = 1;
    public static final int RECEIVERTYPEGROUP = 2;

    /**
     * 数据库主键
     */
    public long mLocalMessageId = -1;
    /**
     * 本地消息创建时间
     */
    public long mLocalMessageTime = 0;
    /**
     * 远端消息id
     */
    public String mRemoteMessageId = null;
    /**
     * 远端消息时间
     */
    public long mRemoteMessageTime = 0;
    /**
     * 消息正文
     */
    public String mMessageBody = null;
    /**
     * 消息发送对象
     */
    public String mTo = null;
    /**
     * 消息类型
     */
    public int mReceiverType = RECEIVERTYPESINGLE;
    /**
     * 消息状态
     */
    public int mStatus = -1;
    /**
     * 消息来源，为本机或对方APUSID
     */
    public String mFrom = null;
    /**
     * 该消息是否为收到的消息
     */
    public boolean isIncomingMessage = false;
    /**
     * 该消息的服务器时间
     */
    public long mServerTime = 0;

    public Message() {
        // Do nothing
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here is the parcel format: readFromParcel must read the same types in
        // the same order, or every later field is misread.
        parcel.writeLong(this.mLocalMessageId);
        parcel.writeLong(this.mLocalMessageTime);
        parcel.writeString(this.mRemoteMessageId);
        parcel.writeLong(this.mRemoteMessageTime);
        parcel.writeString(this.mMessageBody);
        parcel.writeString(this.mTo);
        parcel.writeInt(this.mReceiverType);
        parcel.writeString(this.mFrom);
        // The boolean is written as an int, 1 for incoming and 0 otherwise, and read back by
        // comparing with 1.
        parcel.writeInt(this.isIncomingMessage ? 1 : 0);
        parcel.writeInt(this.mStatus);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return Message.readFromParcel(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Builds a new Message instead of filling an existing one, so CREATOR can return the result
     * directly.
     */
    public static Message readFromParcel(Parcel in) {
        Message message = new Message();
        message.mLocalMessageId = in.readLong();
        message.mLocalMessageTime = in.readLong();
        message.mRemoteMessageId = in.readString();
        message.mRemoteMessageTime = in.readLong();
        message.mMessageBody = in.readString();
        message.mTo = in.readString();
        message.mReceiverType = in.readInt();
        message.mFrom = in.readString();
        message.isIncomingMessage = in.readInt() == 1;
        message.mStatus = in.readInt();
        return message;
    }

    /**
     * Reads only the current row and does not move the cursor, so the caller drives iteration; the
     * query must include every column named here. Returns null only for a null cursor.
     */
    public static Message readFromCursor(Cursor c) {
        if (null != c) {
            Message message = new Message();
            message.mLocalMessageId = c.getLong(c.getColumnIndex("_id"));
            message.mLocalMessageTime = c
                .getLong(c.getColumnIndex("msg_localtime"));
            message.mRemoteMessageId = c.getString(c
                .getColumnIndex("msg_id"));
            message.mRemoteMessageTime = c.getLong(c
                .getColumnIndex("msg_servertime"));
            message.mMessageBody = c.getString(c
                .getColumnIndex("msg_content"));
            message.mTo = c.getString(c.getColumnIndex("msg_to"));
            message.mReceiverType = c.getInt(c.getColumnIndex("msg_type"));
            message.mFrom = c.getString(c.getColumnIndex("msg_from"));
            // io_type 1 marks an incoming row; MessageApi.composeSendingMessage writes outgoing
            // rows with 2.
            message.isIncomingMessage = (c
                .getInt(c.getColumnIndex("io_type")) == 1);
            message.mStatus = c.getInt(c.getColumnIndex("msg_status"));
            return message;
        }

        return null;
    }

    public Uri persistIncomingMsg(Context context) {
        ContentValues values = new ContentValues();
        values.put("io_type", 1);
        values.put("msg_from", mFrom);
        values.put("msg_to", mTo);
        values.put("msg_id", mRemoteMessageId);
        values.put("msg_localtime", mLocalMessageTime);
        values.put("msg_servertime", mRemoteMessageTime);
        values.put("msg_content", mMessageBody);

        // Chooses the starting status. With mServerTime 100 and a remote time of 150, the row is
        // stored at 16, the value MessageApi gives to messages marked read. With a remote time of
        // 100 or less, it is stored at 8, the value its unread queries select.
        if (mServerTime < mRemoteMessageTime) {
            values.put("msg_status",
                16);
        } else {
            values.put("msg_status",
                8);
        }
        values.put("msg_type",
            RECEIVERTYPESINGLE);
        values.put("servertime", mServerTime);

        Uri uri = context.getContentResolver().insert(DbProvider.CONTENT_MESSAGE_URI,
                values);
        if (null == uri) {
            return null;
        } else {
            // The new row id is the second path segment, so a URI ending in /message/42 gives 42.
            // A shorter path returns null and leaves mLocalMessageId unchanged, and a non-numeric
            // segment makes parseLong throw.
            List<String> segments = uri.getPathSegments();

            if (null == segments || segments.size() < 2) {
                return null;
            }

            mLocalMessageId = Long.parseLong(segments.get(1));
        }

        return uri;
    }

    public static boolean isIncomingMsgExist(Context context,
                                             Message message) {
        StringBuilder clause = new StringBuilder();
        // Matches an incoming row with the same remote id, sender and recipient; all four values
        // are bound as selection arguments, not concatenated.
        clause.append("msg_id")
            .append("=? and ")
            .append("io_type")
            .append("=?  and ")
            .append("msg_from")
            .append("=? and ")
            .append("msg_to")
            .append("=? ");
        Cursor c = context.getContentResolver().query(DbProvider.CONTENT_MESSAGE_URI,
            null, clause.toString(),
            new String[] {
                message.mRemoteMessageId, String.valueOf(1),
                message.mFrom, message.mTo
            }, null);

        if (null != c) {
            // Only the existence of a first row matters, and the cursor is closed on both paths.
            if (c.moveToFirst()) {
                c.close();
                return true;
            }
            c.close();
        }

        return false;
    }

    /**
     * 推送过来的新消息数据格式如下
     * { "data": {"messageId":"$apusid#$timestamp", "from":"user@mail.example",
     * "message":"hello", "time": "1415791054" } }
     * @param packedMsg correct json string
     * @param isBase64  消息正文是否为base64编码
     * @return  解析后生成的消息
     * @throws Exception 解析出错
     */
    public static Message parseMessage(Context context, JSONObject packedMsg, boolean isBase64,
                                       long serverTime) throws Exception {
        // Each of these reads throws JSONException when its key is missing, and the exception
        // passes to the caller before any Message is built.
        String messageId = packedMsg.getString("messageId");
        String from = packedMsg.getString("from");
        String sMsg = packedMsg.getString("message");
        long remoteTime = packedMsg.getLong("time");
        Message message = new Message();
        message.isIncomingMessage = true;
        message.mFrom = from;
        message.mRemoteMessageId = messageId;

        // In Base64 mode an empty or null message leaves mMessageBody null; otherwise the decoded
        // bytes become a String in the platform default charset.
        if (isBase64) {
            if (!TextUtils.isEmpty(sMsg)) {
                byte[] bMsg = Base64.decode(sMsg, Base64.DEFAULT);
                message.mMessageBody = new String(bMsg);
            }
        } else {
            message.mMessageBody = sMsg;
        }

        message.mRemoteMessageTime = remoteTime;
        // The recipient is the current account's id at parse time, not a value taken from the
        // payload.
        message.mTo = ImSessionHelper.getSupaNo(context, null);
        // Local time is kept in seconds, the same unit composeSendingMessage uses.
        message.mLocalMessageTime = System.currentTimeMillis() / 1000L;
        message.mServerTime = serverTime;
        return message;
    }
}
