/*
 * Tests sending, syncing, marking read and receiving pushes for messages kept in the message table
 * of DbProvider. Most tests start from messagesWaitingForANewUser: a sender with a push connection
 * sends texts, and then the receiver is logged in with nothing synced. Sync results arrive through
 * syncCallback into the shared result holder. Background work such as later sync pages, read
 * confirmations and push handling is waited for with pumpUntil. Assertions read rows back with
 * stored() and count the SDK broadcasts.
 */
package com.lanvavik.sdk.im.api.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.gcm.component.SdkTestCase;
import com.lanvavik.sdk.im.SDKBroadcast;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.sdk.im.api.conn.ConnectionApi;
import com.lanvavik.sdk.im.exception.InvalidParamException;
import com.lanvavik.sdk.im.gcm.protocol.message.DirectMessage;
import com.lanvavik.sdk.im.responses.message.UnbindConnResponse;
import com.lanvavik.sdk.im.util.KeyValueStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessagingTest extends SdkTestCase {
    /**
     * Puts the whole sync reply, or the sync error, into the result holder so await can return it.
     */
    private MessageApi.QueryMessageResponseWrapper syncCallback() {
        return new MessageApi.QueryMessageResponseWrapper(app) {
            @Override
            public void onSyncFinishSuccess(int code, String info, JSONObject all, Bundle status) {
                result.set(all);
            }

            @Override
            public void onSyncFinishError(Exception e) {
                result.set(e);
            }
        };
    }

    /**
     * Reads a message row back by its local id, so assertions see what was persisted rather than
     * the in-memory object. It assumes the row exists.
     */
    private Message stored(Message message) {
        Cursor cursor = app.getContentResolver().query(DbProvider.CONTENT_MESSAGE_URI, null,
                "_id=" + message.mLocalMessageId, null, null);
        cursor.moveToFirst();
        Message row = Message.readFromCursor(cursor);
        cursor.close();
        return row;
    }

    /**
     * A sender with a push connection sends the texts to a new user, who is then logged in on
     * this device with nothing synced yet; returns the receiver's supa_no.
     */
    private String messagesWaitingForANewUser(String... texts) throws Exception {
        String receiver = uniqueName("bob");
        String receiverNo = signUp(receiver).mSupaNo;
        signUp(uniqueName("alice"));
        bindPushConnection();
        MessageApi api = new MessageApi(app);
        for (String text : texts) {
            assertEquals(0, send(api.composeSendingMessage(receiverNo, text, false)));
        }
        // Logging in as the receiver last makes the receiver the current account, so later syncs
        // fetch the messages sent above.
        logIn(receiver);
        return receiverNo;
    }

    @Test
    public void aSentMessageTakesTheServersIdAndTimeAndABadReceiverFailsIt() throws Exception {
        String to = signUp(uniqueName("to")).mSupaNo;
        signUp(uniqueName("from"));
        bindPushConnection();
        MessageApi api = new MessageApi(app);
        Message message = api.composeSendingMessage(to, "hello there", false);
        // A newly composed message is stored before sending with status 4.
        assertEquals(4, stored(message).mStatus);

        assertEquals(0, send(message));
        Message row = stored(message);
        // After a successful send the row has status 1 and holds the server's message id and time,
        // which the send also wrote into the in-memory object.
        assertEquals(1, row.mStatus);
        assertEquals(message.mRemoteMessageId, row.mRemoteMessageId);
        assertTrue(Long.parseLong(row.mRemoteMessageId) > 0);
        assertEquals(message.mRemoteMessageTime, row.mRemoteMessageTime);

        Message wrong = api.composeSendingMessage("bob", "hello", false);
        // "bob" is a plain name, not a supa_no, so the send fails with InvalidParamException and
        // the row is stored as failed with status 2.
        assertTrue(send(wrong) instanceof InvalidParamException);
        assertEquals(2, stored(wrong).mStatus);
    }

    @Test
    public void sendingWithoutAPushConnectionReportsTheConnectionLost() throws Exception {
        String to = signUp(uniqueName("to")).mSupaNo;
        signUp(uniqueName("from"));
        String registrationId = bindPushConnection();
        new ConnectionApi(app).unBindConn(registrationId, new UnbindConnResponse(app) {
            @Override
            public void onSuccessResponse(int code, String msg, JSONObject json, Bundle status) {
                result.set(code);
            }

            @Override
            public void onErrorResponse(Exception e) {
                result.set(e);
            }
        });
        // Unbinding through ConnectionApi removes this device's push connection on the server
        // before anything is sent.
        assertEquals(0, await("unbinding"));

        MessageApi api = new MessageApi(app);
        Message message = api.composeSendingMessage(to, "anyone there?", false);
        assertEquals(42215, send(message));
        assertEquals(2, stored(message).mStatus);
        // The failed send also moves the account back to ON_SESSION and raises exactly one
        // CONNECTION_LOST broadcast. Both happen asynchronously.
        pumpUntil("the connection lost", () -> Account.getCurrentAccount(app).mAccountStatus
                == Account.ACCOUNT_STATUS_ON_SESSION);
        assertEquals(1, broadcasts(SDKBroadcast.ACTION_CONNECTION_LOST).size());
    }

    @Test
    public void syncStoresNewMessagesOncePageByPageAndAnnouncesThem() throws Exception {
        String receiver = messagesWaitingForANewUser("one", "two", "three");
        MessageApi api = new MessageApi(app);
        // A page size of 2 with 3 waiting messages gives a first reply with retCount 2 and total
        // 3. The second page is fetched in the background until all 3 are stored locally.
        api.synAllMessageFromServer(null, null, 2, syncCallback());
        JSONObject firstPage = ((JSONObject) await("the first page")).getJSONObject("data");
        assertEquals(2, firstPage.getInt("retCount"));
        assertEquals(3, firstPage.getInt("total"));
        pumpUntil("the second page", () -> api.getUnreadMessageCountFromLocal() == 3);
        // Two new-message announcements are made, one for each of the two pages (2 + 1 messages).
        assertEquals(2, broadcasts(SDKBroadcast.ACTION_ON_NEW_MESSAGE_RECEIVED).size());
        List<Message> unread = api.getAllUnreadMessageFromLocal();
        Set<String> texts = new HashSet<String>();
        for (Message message : unread) {
            texts.add(message.mMessageBody);
            assertEquals(receiver, message.mTo);
            assertTrue(message.isIncomingMessage);
        }
        assertEquals(new HashSet<String>(Arrays.asList("one", "two", "three")), texts);

        // A second sync with a page size of 100 returns all 3 messages again. The unread count and
        // the announcement count stay the same, so messages already stored are neither duplicated
        // nor announced again.
        api.synAllMessageFromServer(null, null, 100, syncCallback());
        JSONObject again = (JSONObject) await("a second sync");
        assertEquals(3, again.getJSONObject("data").getInt("retCount"));
        assertEquals(3, api.getUnreadMessageCountFromLocal());
        assertEquals(2, broadcasts(SDKBroadcast.ACTION_ON_NEW_MESSAGE_RECEIVED).size());
    }

    @Test
    public void readMarksGoToTheServerAndAreConfirmedLocally() throws Exception {
        messagesWaitingForANewUser("one", "two", "three");
        MessageApi api = new MessageApi(app);
        // This overload takes no callback, so completion is detected through the local unread
        // count.
        api.syncAllMessageFromServer(null, null);
        pumpUntil("the sync", () -> api.getUnreadMessageCountFromLocal() == 3);

        List<Message> unread = api.getAllUnreadMessageFromLocal();
        api.markMessagesRead(unread);
        // Marking read sets status 16 locally and clears the unread count at once. The server's
        // confirmation later moves every message to status 32.
        assertEquals(16, stored(unread.get(0)).mStatus);
        assertEquals(0, api.getUnreadMessageCountFromLocal());
        pumpUntil("the server's confirmation", () -> {
            for (Message message : unread) {
                if (stored(message).mStatus != 32) {
                    return false;
                }
            }
            return true;
        });

        api.synAllMessageFromServer(null, null, 100, syncCallback());
        JSONObject reply = (JSONObject) await("a sync");
        // After the confirmation the server returns no messages for this receiver.
        assertEquals(0, reply.getJSONObject("data").getInt("retCount"));
    }

    @Test
    public void pushesAreHandedToTheServiceAndDispatchedByType() throws Exception {
        String receiver = messagesWaitingForANewUser("one", "two");
        MessageApi api = new MessageApi(app);
        // A GCM receive intent scoped to this package. Copies of it with different type extras
        // drive each case below.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName());

        app.sendBroadcast(new Intent(push).putExtra("type", "sync"));
        pumpUntil("the sync", () -> api.getUnreadMessageCountFromLocal() == 2);
        // A sync push stores the waiting messages and leaves the wake lock released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        app.sendBroadcast(new Intent(push).putExtra("type", "directmsg").putExtra("body", "ping")
                .putExtra("to", receiver));
        pumpUntil("the push broadcast",
                () -> broadcasts(SDKBroadcast.ACTION_ON_PUSH_MESSAGE_RECEIVED).size() == 1);
        // A directmsg push is rebroadcast as ON_PUSH_MESSAGE_RECEIVED, with a DirectMessage parcel
        // under KEY_EXTRA carrying the body and the receiver.
        DirectMessage direct = broadcasts(SDKBroadcast.ACTION_ON_PUSH_MESSAGE_RECEIVED).get(0)
                .getParcelableExtra(SDKBroadcast.KEY_EXTRA);
        assertEquals("ping", direct.getMessageBody());
        assertEquals(receiver, direct.getReceiver());

        int announced = broadcasts(SDKBroadcast.ACTION_ON_NEW_MESSAGE_RECEIVED).size();
        app.sendBroadcast(new Intent(push).putExtra("type", "unknown").putExtra("body", "?"));
        // An unknown type is given a single pump. The push and new-message counts stay where they
        // were, so no broadcast of either kind is made, and the wake lock is still released.
        pumpOnce();
        assertEquals(1, broadcasts(SDKBroadcast.ACTION_ON_PUSH_MESSAGE_RECEIVED).size());
        assertEquals(announced, broadcasts(SDKBroadcast.ACTION_ON_NEW_MESSAGE_RECEIVED).size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aNetworkComingBackSyncsOnlyWhenTheLastSyncIsOverHalfAnHourOld() throws Exception {
        messagesWaitingForANewUser("while you were away");
        MessageApi api = new MessageApi(app);
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is shadowed so that the connectivity broadcast finds the
        // device online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        Intent networkChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .setPackage(app.getPackageName());

        // A last sync 10 minutes ago is inside the 30-minute window. After a second of pumping
        // nothing has been synced and the stored time is unchanged.
        String recent = String.valueOf(System.currentTimeMillis() - 10 * 60 * 1000);
        KeyValueStore.putValue(app, "msg_last_sync_time", recent);
        app.sendBroadcast(networkChange);
        long oneSecond = System.currentTimeMillis() + 1000;
        pumpUntil("a second", () -> System.currentTimeMillis() > oneSecond);
        assertEquals(0, api.getUnreadMessageCountFromLocal());
        assertEquals(recent, KeyValueStore.getValue(app, "msg_last_sync_time"));

        // A last sync 31 minutes ago is past the window, so the network change triggers a sync
        // that stores the message and replaces the stored time.
        String old = String.valueOf(System.currentTimeMillis() - 31 * 60 * 1000);
        KeyValueStore.putValue(app, "msg_last_sync_time", old);
        app.sendBroadcast(networkChange);
        pumpUntil("the sync", () -> api.getUnreadMessageCountFromLocal() == 1);
        assertNotEquals(old, KeyValueStore.getValue(app, "msg_last_sync_time"));
    }
}
