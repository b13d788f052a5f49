/*
 * Tests the push registration id and the server-side push binding across logouts. The first part
 * fetches, discards and refetches an id and checks how it is stored per app version. The second
 * part logs alice out with her connection still bound, signs in carol, and checks that
 * syncAllUnbindConnections removes alice's leftover binding. The last send, made as alice, proves
 * that her binding is gone on the server.
 */
package com.lanvavik.sdk.im.api.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvavik.gcm.component.SdkTestCase;
import com.lanvavik.sdk.im.api.account.AccountApi;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.sdk.im.api.message.MessageApi;
import com.lanvavik.sdk.im.net.iface.GcmConnectionManager;

import org.junit.Test;

public class ConnectionTest extends SdkTestCase {
    @Test
    public void registrationIdIsKeptPerAppVersionAndUnboundForAnAccountLoggedOut() throws Exception {
        String discarded = GcmConnectionManager.fetchRegistrationIdRemotely(app);
        // Discarding succeeds, and the next fetch returns a new id that differs from the discarded
        // one.
        assertTrue(GcmConnectionManager.discardRegistrationIdRemotely(app, discarded));
        String registrationId = GcmConnectionManager.fetchRegistrationIdRemotely(app);
        assertNotNull(registrationId);
        assertNotEquals(discarded, registrationId);
        GcmConnectionManager.storeRegistrationIdLocal(app, registrationId, "7");
        assertEquals(registrationId, GcmConnectionManager.getRegistrationIdLocal(app, "7"));
        // Reading the id under version "8" returns null, and the read of "7" after it is null as
        // well. A lookup under another app version therefore drops the id stored for "7".
        assertNull(GcmConnectionManager.getRegistrationIdLocal(app, "8"));
        assertNull(GcmConnectionManager.getRegistrationIdLocal(app, "7"));

        String bob = signUp(uniqueName("bob")).mSupaNo;
        String aliceName = uniqueName("alice");
        Account alice = signUp(aliceName);
        bindPushConnection();
        new AccountApi(app).onLogout();
        // The logout is only recorded once the started services run, which leaves alice in
        // ON_LOGOUT_SESSION with her binding still held.
        runStartedServices(); // GatewayService takes the logout event now, as a device would
        assertEquals(Account.ACCOUNT_STATUS_ON_LOGOUT_SESSION, stored(alice).mAccountStatus);

        signUp(uniqueName("carol"));
        new ConnectionApi(app).syncAllUnbindConnections();
        // Unbinding happens in the background, so the test waits until alice's stored status moves
        // from ON_LOGOUT_SESSION to NONE.
        pumpUntil("the unbinding", () -> stored(alice).mAccountStatus == Account.ACCOUNT_STATUS_NONE);

        // Back on this device, alice has no push connection on the server any more
        logIn(aliceName);
        MessageApi messages = new MessageApi(app);
        // 42215 is the reply for a sender with no push connection, which shows that the unbinding
        // reached the server.
        assertEquals(42215, send(messages.composeSendingMessage(bob, "still bound?", false)));
    }
}
