package com.lanvavik.sdk.im.api.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvavik.gcm.component.SdkTestCase;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;

import org.junit.Test;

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

        Account third = persisted("1003", Account.ACCOUNT_STATUS_ON_SESSION);
        assertEquals(Account.ACCOUNT_STATUS_ON_LOGOUT_SESSION, stored(second).mAccountStatus);
        assertEquals("1003", Account.getCurrentAccount(app).mSupaNo);
        assertEquals(third.mLocalId, Account.getCurrentAccount(app).mLocalId);
    }
}
