/*
 * Holds a sync push: the copied source Bundle, body and receiver set by GcmMessageAnalyzer, with
 * getMessageType fixed to MESSAGE_TYPE_SYNC. Unlike DirectMessage, it does not implement
 * Parcelable.
 */
package com.lanvavik.sdk.im.gcm.protocol.message;

import android.os.Bundle;
import android.os.Parcel;

public class SyncMessage implements ITopMessage {

    @Override
    public int getMessageType() {
        return MessageProtocol.TopLevelMessage.MESSAGE_TYPE_SYNC;
    }

    @Override
    public Bundle getOriginalMessage() {
        return mBundle;
    }

    public void setOriginalMessage(Bundle bundle) {
        mBundle = bundle;
    }

    @Override
    public String getMessageBody() {
        return mMessageBody;
    }

    public void setMessageBody(String body) {
        mMessageBody = body;
    }

    public void setReceiver(String receiver) {
        mReceiver = receiver;
    }

    @Override
    public String getReceiver() {
        return mReceiver;
    }

    private Bundle mBundle = null;
    private String mMessageBody = null;
    String mReceiver = null;

    @Override
    public ITopMessage readFromParcel(Parcel parcel) {
        return null;
    }
}
