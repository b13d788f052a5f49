/*
 * Common view of a decoded push message: type code, copied Bundle, body, receiver and parcel
 * reading.
 */
package com.lanvavik.sdk.im.gcm.protocol.message;

import android.os.Bundle;
import android.os.Parcel;

public interface ITopMessage {
    int getMessageType();

    Bundle getOriginalMessage();

    String getMessageBody();

    String getReceiver();

    ITopMessage readFromParcel(Parcel parcel);
}
