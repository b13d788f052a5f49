/*
 * Holds one direct-message push decoded from a GCM Bundle: the copied Bundle, body text and
 * receiver, filled through setters by GcmMessageAnalyzer, with getMessageType fixed to
 * MESSAGE_TYPE_DIRECTMSG. As a Parcelable, writeToParcel stores the receiver and then the body.
 * CREATOR makes a throwaway instance whose readFromParcel builds and returns a second, filled
 * instance.
 */
package com.lanvavik.sdk.im.gcm.protocol.message;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class DirectMessage implements Parcelable, ITopMessage {
    @Override
    public int getMessageType() {
        return MessageProtocol.TopLevelMessage.MESSAGE_TYPE_DIRECTMSG;
    }

    @Override
    public Bundle getOriginalMessage() {
        return mBundle;
    }

    @Override
    public String getMessageBody() {
        return mMessageBody;
    }

    private Bundle mBundle = null;

    public void setOriginalMessage(Bundle bundle) {
        mBundle = bundle;
    }

    private String mMessageBody = null;

    public void setMessageBody(String body) {
        mMessageBody = body;
    }

    @Override
    public String getReceiver() {
        return mReceiver;
    }

    private String mReceiver = null;

    public void setReceiver(String receiver) {
        mReceiver = receiver;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // readFromParcel reads these two strings back in this same order, so any reordering or
        // added write here must be mirrored there.
        parcel.writeString(mReceiver);
        parcel.writeString(mMessageBody);
    }

    @Override
    public ITopMessage readFromParcel(Parcel parcel) {
        // Fills a new object instead of this one; createFromParcel depends on that by returning
        // the result, cast back to DirectMessage.
        DirectMessage msg = new DirectMessage();
        msg.mReceiver = parcel.readString();
        msg.mMessageBody = parcel.readString();

        return msg;
    }

    public static final Parcelable.Creator<DirectMessage> CREATOR
            = new Parcelable.Creator<DirectMessage>() {
        public DirectMessage createFromParcel(Parcel in) {
            DirectMessage msg = new DirectMessage();
            return (DirectMessage)msg.readFromParcel(in);
        }

        public DirectMessage[] newArray(int size) {
            return new DirectMessage[size];
        }
    };
}
