/*
 * Tests that a request made for the signed-in account is signed, reaches the test backend, and
 * hands the backend's reply or an error back to the caller. Each test signs up an account through
 * the SdkTestCase helpers and then calls send(). The response callbacks put a JSONObject or an
 * exception into the shared result holder, which await reads. The tests check the normal reply, a
 * missing account, a damaged signing secret, and how server time and expired sessions change the
 * stored account.
 */
package com.lanvavik.sdk.im.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.android.volley.Request;
import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.gcm.component.SdkTestCase;
import com.lanvavik.sdk.im.SDKBroadcast;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.sdk.im.exception.SessionInvalidException;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

public class UserBoundRequestTest extends SdkTestCase {
    /** What a caller of the SDK writes: a request to one of the user server's signed endpoints. */
    static final class GetInfoRequest extends UserBoundRequest {
        GetInfoRequest(Context context, String url, UserBoundResponse response) {
            super(context, Request.Method.POST, url, response);
        }

        @Override
        public byte[] getRequestBody() {
            // A fixed form body, so every test sends the same getinfo call and differs only in the
            // account state around it.
            return "client_type=1&lang=en".getBytes();
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return null;
        }
    }

    /**
     * Posts GetInfoRequest to the backend's user/getinfo endpoint and blocks in await until a
     * callback fires. It returns the JSONObject from onSuccess or the exception from onError, so
     * callers cast the result or test it with instanceof.
     */
    private Object send() throws Exception {
        new UserBoundHttpApi(app).doHttpRequest(new GetInfoRequest(app,
                sBackend.getBaseUrl() + "user/getinfo", new UserBoundResponse(app) {
                    @Override
                    public void onSuccess(int code, String msg, JSONObject json, Bundle status) {
                        result.set(json);
                    }

                    @Override
                    public void onError(Exception e) {
                        result.set(e);
                    }
                }), null);
        return await("the reply");
    }

    @Test
    public void aSignedRequestReachesTheServerAndItsReplyTheCaller() throws Exception {
        Account account = signUp(uniqueName("bound"));
        JSONObject reply = (JSONObject) send();
        // A zero error_code and the signed-up supa_no in data show that the server matched the
        // request to this account.
        assertEquals(0, reply.getInt("error_code"));
        assertEquals(account.mSupaNo, reply.getJSONObject("data").getString("supa_no"));
    }

    @Test
    public void withoutACurrentAccountTheRequestFailsWithSessionInvalid() throws Exception {
        // No signUp was done, so there is no current account and the failure comes through onError
        // as a SessionInvalidException.
        assertTrue(send() instanceof SessionInvalidException);
    }

    @Test
    public void aCookieSignedWithAnotherSecretIsRefused() throws Exception {
        Account account = signUp(uniqueName("forged"));
        ContentValues values = new ContentValues();
        // Replacing the stored ac_random value on this account's row makes the signature disagree
        // with the server. The refusal arrives as a normal JSON reply with code 40006, not as an
        // exception.
        values.put("ac_random", "not-the-login-cr");
        app.getContentResolver().update(DbProvider.CONTENT_ACCOUNT_URI, values,
                "_id=" + account.mLocalId, null);
        assertEquals(40006, ((JSONObject) send()).getInt("error_code"));
    }

    @Test
    public void aNewerServerTimeRefreshesTheSessionAndAnExpiredOneLogsOut() throws Exception {
        Account account = signUp(uniqueName("session"));
        send();
        // A successful reply updates the stored server time, so it is later than the time saved at
        // sign-up.
        assertTrue(Account.getCurrentAccount(app).mServerTime > account.mServerTime);

        // Once the backend has expired the session, the next reply is 40006. The SDK then logs out
        // asynchronously, which is why pumpUntil waits for the current account to go away.
        sBackend.expireSessions(account.mSupaNo);
        assertEquals(40006, ((JSONObject) send()).getInt("error_code"));
        pumpUntil("logout", () -> Account.getCurrentAccount(app) == null);
        assertEquals(1, broadcasts(SDKBroadcast.ACTION_USER_LOGOUT).size());
        Account stored = stored(account);
        // The account row is kept after logout with status NONE and session status 2; only the
        // current account is cleared.
        assertEquals(Account.ACCOUNT_STATUS_NONE, stored.mAccountStatus);
        assertEquals(2, stored.mSessionStatus);
        assertNull(Account.getCurrentAccount(app));
    }
}
