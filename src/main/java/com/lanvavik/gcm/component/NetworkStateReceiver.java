/*
 * Reacts to connectivity broadcasts: when the active network is connected and is mobile or Wi-Fi,
 * it sends EVENT_TYPE_NETWORK_AVAILABLE through GlobalEventNotificationApi, the event
 * GatewayService answers by asking pushHandler to sync messages. No active network, a network not
 * yet connected, or any other type sends nothing.
 */
package com.lanvavik.gcm.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.lanvavik.sdk.im.GlobalEventNotificationApi;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return;
        }
        if (info.getState() != NetworkInfo.State.CONNECTED) {
            return;
        }

        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIFI:
                Bundle payload = new Bundle();
                payload.putInt("net_type", info.getType());
                GlobalEventNotificationApi.sendNotification(context,
                        GlobalEventNotificationApi.EVENT_TYPE_NETWORK_AVAILABLE, null);

                break;
            default:
                break;
        }
    }
}
