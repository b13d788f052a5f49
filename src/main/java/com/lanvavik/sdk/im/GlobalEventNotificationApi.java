/*
 * Delivers SDK events to GatewayService in the host app's own package by starting it with an
 * explicit intent. Every method writes an event code under KEY_EVENT_TYPE, and any payload goes
 * under KEY_EXTRA. The methods differ only in which code they set and whether the payload is a
 * JSON string, a list of messages or an arbitrary bundle.
 */
package com.lanvavik.sdk.im;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvavik.gcm.component.GatewayService;
import com.lanvavik.sdk.im.api.message.Message;

import java.util.ArrayList;

public class GlobalEventNotificationApi {
    /**
     * Event codes written under KEY_EVENT_TYPE. The dedicated helpers below send 3, 4 and 5; every
     * other code goes through sendNotification.
     */
    public static final int EVENT_TYPE_CONNECTION_LOST = 1;
    public static final int EVENT_TYPE_SERVER_SESSION_TIMEOUT = 2;
    public static final int EVENT_TYPE_NEW_MESSAGE_ARRIVED = 3;
    public static final int EVENT_TYPE_MARK_MESSAGES = 4;
    public static final int EVENT_TYPE_MARK_MESSAGES_SUCCESSFUL = 5;
    public static final int EVENT_TYPE_NETWORK_AVAILABLE = 6;
    public static final int EVENT_TYPE_ACCOUNT_LOGOUT = 7;

    public static final String KEY_EVENT_TYPE = "event_type";
    public static final String KEY_EXTRA = "payload";
    public static final String KEY_USELOCALDATA = "usercache";

    /**
     * Sends any event code with an optional bundle. The bundle's entries are copied after the code
     * is set, so a bundle that itself holds KEY_EVENT_TYPE would replace the code. A null bundle
     * sends the code alone.
     */
    public static void sendNotification(Context context, int eventType, Bundle extended) {
        final ComponentName componentName = new ComponentName(context.getPackageName(), GatewayService.class.getName());
        Intent intent = new Intent();
        intent.putExtra(KEY_EVENT_TYPE, eventType);

        if (extended != null) {
            intent.putExtras(extended);
        }

        context.startService(intent.setComponent(componentName));
    }

    /**
     * Puts the raw JSON string in as the payload of a new-message event.
     */
    public static void sendNewMessageNotification(Context context, String json) {
        final ComponentName componentName = new ComponentName(context.getPackageName(), GatewayService.class.getName());
        Intent intent = new Intent();
        intent.putExtra(KEY_EVENT_TYPE, EVENT_TYPE_NEW_MESSAGE_ARRIVED);
        intent.putExtra(KEY_EXTRA, json);

        context.startService(intent.setComponent(componentName));
    }

    /**
     * The list travels as a parcelable extra, so Message must implement Parcelable for this to
     * compile.
     */
    public static void markMessageNotification(Context context, ArrayList<Message> messages) {
        ComponentName componentName = new ComponentName(context.getPackageName(), GatewayService.class.getName());
        Intent intent = new Intent();
        intent.putExtra(KEY_EVENT_TYPE, EVENT_TYPE_MARK_MESSAGES);
        intent.putParcelableArrayListExtra(KEY_EXTRA, messages);
        context.startService(intent.setComponent(componentName));
    }

    /**
     * Same shape as markMessageNotification; only the event code differs, 5 instead of 4.
     */
    public static void sendMessagesMarkedNotification(Context context, ArrayList<Message> messages) {
        final ComponentName componentName = new ComponentName(context.getPackageName(), GatewayService.class.getName());
        final Intent intent = new Intent();
        intent.putExtra(KEY_EVENT_TYPE, EVENT_TYPE_MARK_MESSAGES_SUCCESSFUL);
        intent.putParcelableArrayListExtra(KEY_EXTRA, messages);

        context.startService(intent.setComponent(componentName));
    }
}
