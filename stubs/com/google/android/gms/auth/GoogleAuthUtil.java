// Stand-in for Google Play services' GoogleAuthUtil, a sign-in service that is not rebuilt: the
// token for an account on the device is an auth code carrying that account's name, which the
// backend replacement maps to one user.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * The scope is ignored here, whereas Google's call fetches a token for it.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "authcode:" + account.name;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void invalidateToken(Context context, String token) {
        // Tokens are not cached here, so there is nothing to drop.
    }
}
