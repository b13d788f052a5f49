/*
 * Turns an incoming GCM data Bundle into a typed message. parseMessage copies the Bundle and reads
 * its "type", "body" and "to" strings. It maps the type label through TopLevelMessage.convertType,
 * then fills a SyncMessage or DirectMessage with the copy, the body and the receiver.
 */
package com.lanvavik.sdk.im.gcm.protocol.message;

import android.os.Bundle;

public class GcmMessageAnalyzer {
    public static ITopMessage parseMessage(Bundle data) {
        // Copying into a new Bundle keeps the stored original untouched by later puts or removes
        // on the caller's Bundle; a missing key simply reads as null.
        Bundle originalMessage = new Bundle();
        originalMessage.putAll(data);

        final String dataMessageType = originalMessage.getString(MessageProtocol.TopLevelMessage.KEY_MESSAGE_TYPE);
        final int type = MessageProtocol.TopLevelMessage.convertType(dataMessageType);
        final String messageBody = originalMessage.getString(MessageProtocol.TopLevelMessage.KEY_MESSAGE_BODY);
        final String receiver = originalMessage.getString(MessageProtocol.TopLevelMessage.KEY_MESSAGE_RECEIVER);

        ITopMessage message = null;
        // Example: type "directmsg" maps to 2 and gives a DirectMessage, and "sync" gives a
        // SyncMessage. Any other label, or none, maps to -1 and the method returns null, so
        // callers must check for null.
        switch (type) {
            case MessageProtocol.TopLevelMessage.MESSAGE_TYPE_SYNC: {
                SyncMessage syncMessage = new SyncMessage();
                syncMessage.setOriginalMessage(originalMessage);
                syncMessage.setMessageBody(messageBody);
                syncMessage.setReceiver(receiver);
                message = syncMessage;
                break;
            }
            case MessageProtocol.TopLevelMessage.MESSAGE_TYPE_DIRECTMSG: {
                DirectMessage directMessage = new DirectMessage();
                directMessage.setOriginalMessage(originalMessage);
                directMessage.setMessageBody(messageBody);
                directMessage.setReceiver(receiver);
                message = directMessage;
                break;
            }
            case MessageProtocol.TopLevelMessage.MESSSAGE_TYPE_UNKNOWN:
            default:
                break;
        }

        return message;
    }
}
