/*
 * Sends SDK broadcasts for logout, new messages, push messages and lost connections, restricted to
 * the host app's own package.
 */
package com.lanvavik.sdk.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SDKBroadcast {
    public static final String ACTION_USER_LOGOUT = "com.apus.user.logout";
    public static final String ACTION_ON_NEW_MESSAGE_RECEIVED = "com.apus.msg.onnewmsg";
    public static final String ACTION_ON_PUSH_MESSAGE_RECEIVED = "com.apus.msg.onpushmsg";
    public static final String ACTION_CONNECTION_LOST = "com.apus.msg.onconnlost";
    public static final String KEY_EXTRA = "broadcast_key_extra";

    /**
     * Copies the bundle's extras when one is given; a null bundle sends the action alone.
     */
    public static void sendSDKBroadcast(Context context, String actionName, Bundle extended) {
        Intent intent = new Intent();
        intent.setAction(actionName);
        intent.setPackage(context.getPackageName());

        if (extended != null) {
            intent.putExtras(extended);
        }

        context.sendBroadcast(intent);
    }
}
