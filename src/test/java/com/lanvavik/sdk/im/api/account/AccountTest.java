/*
 * Checks how Account and AccountApi move account status. persisted stores a signed-in account as
 * current, and stored rereads its row. The first test shows that persisting a new current account
 * demotes the previous one. The second follows push binding and logout. The third checks which
 * error type a wrong password gives at login.
 */
package com.lanvavik.sdk.im.api.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.lanvavik.gcm.component.SdkTestCase;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.sdk.im.api.user.UserApi;
import com.lanvavik.sdk.im.exception.UNameOrPwdErrorException;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class AccountTest extends SdkTestCase {
    private Account persisted(String supaNo, int status) {
        Account account = new Account();
        account.mSupaNo = supaNo;
        account.mLoginType = 1;
        account.mSid = "sid-" + supaNo;
        account.mSessionStatus = 1;
        account.mAccountStatus = status;
        assertTrue(account.persist(app, true));
        return account;
    }

    @Test
    public void persistingAnAccountDemotesTheCurrentOne() {
        Account first = persisted("1001", Account.ACCOUNT_STATUS_ON_SESSION);
        Account second = persisted("1002", Account.ACCOUNT_STATUS_ON_GCM_SESSION);
        assertEquals(Account.ACCOUNT_STATUS_NONE, stored(first).mAccountStatus);

        // Demotion depends on the old status: an account on session drops to NONE, while one
        // linked to push drops to ON_LOGOUT_SESSION.
        Account third = persisted("1003", Account.ACCOUNT_STATUS_ON_SESSION);
        assertEquals(Account.ACCOUNT_STATUS_ON_LOGOUT_SESSION, stored(second).mAccountStatus);
        assertEquals("1003", Account.getCurrentAccount(app).mSupaNo);
        // Comparing local ids as well as numbers shows that the current account is the very row
        // just written.
        assertEquals(third.mLocalId, Account.getCurrentAccount(app).mLocalId);
    }

    @Test
    public void accountStatusFollowsThePushConnectionAndLogout() {
        AccountApi accounts = new AccountApi(app);
        Account linked = persisted("2001", Account.ACCOUNT_STATUS_ON_SESSION);
        // Binding lifts ON_SESSION to ON_GCM_SESSION and losing the id lowers it back. Rebinding
        // before logout makes the account end in ON_LOGOUT_SESSION.
        accounts.onRegistrationIdBound();
        assertEquals(Account.ACCOUNT_STATUS_ON_GCM_SESSION, stored(linked).mAccountStatus);
        accounts.onRegistrationIdLost();
        assertEquals(Account.ACCOUNT_STATUS_ON_SESSION, stored(linked).mAccountStatus);
        accounts.onRegistrationIdBound();
        accounts.onLogout();
        assertEquals(Account.ACCOUNT_STATUS_ON_LOGOUT_SESSION, stored(linked).mAccountStatus);

        // Logging out an account that was never linked to push drops it to NONE, after which no
        // account is current.
        Account unlinked = persisted("2002", Account.ACCOUNT_STATUS_ON_SESSION);
        accounts.onLogout();
        assertEquals(Account.ACCOUNT_STATUS_NONE, stored(unlinked).mAccountStatus);
        assertNull(accounts.getCurrentAccount());
    }

    @Test
    public void aWrongPasswordAtLoginIsReportedAsSuch() throws Exception {
        String name = uniqueName("wrong");
        signUp(name);
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        // Calls UserApi directly rather than through the login screen, so the error object itself
        // can be checked.
        new UserApi(app).loginViaApus("android-id", CONFIG.getClientId(), CONFIG.getSourceApp(), "1",
                name, "not-the-password", new UserApi.ApusLoginResponseWrapper(app) {
                    @Override
                    public void onResponseSuccess(int ret, String msg, Account account,
                            JSONObject raw, Bundle options) {
                        fail("logged in with a wrong password");
                    }

                    @Override
                    public void onError(Exception e) {
                        error.set(e);
                    }
                });
        // error is set by the callback, which runs only as the main looper is pumped; a success
        // callback fails the test at once.
        pumpUntil("the refusal", () -> error.get() != null);
        assertTrue(error.get() instanceof UNameOrPwdErrorException);
        assertEquals("wrong user name or password", error.get().getMessage());
    }
}
