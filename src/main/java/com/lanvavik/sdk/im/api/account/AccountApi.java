/*
 * Turns login and push-registration events into state changes on the stored current account, which
 * is the first account row whose status is ON_GCM_SESSION or ON_SESSION. Each handler returns
 * quietly when no such row exists. Status moves are guarded by the expected old status, so a
 * repeated event finds no match and changes nothing.
 */
package com.lanvavik.sdk.im.api.account;

import android.content.Context;

import com.lanvavik.sdk.im.GlobalEventNotificationApi;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;

public class AccountApi {
    private Context mContext;

    public AccountApi(Context context) {
        mContext = context;
    }

    /**
     * Moves ON_SESSION to ON_GCM_SESSION. A row already at ON_GCM_SESSION fails the guard and is
     * left as is.
     */
    public void onRegistrationIdBound() {
        // 账户已登录，且同时已经关联了GCM推送
        Account account = Account.getCurrentAccount(mContext);
        if (account == null) {
            return;
        }

        account.setAccountStatus(mContext, Account.ACCOUNT_STATUS_ON_GCM_SESSION,
                Account.ACCOUNT_STATUS_ON_SESSION);
    }

    public void onRegistrationIdLost() {
        // 账户已登录，但与GCM推送的关联已经超时或者移除
        final Account account = Account.getCurrentAccount(mContext);
        if (account == null) {
            return;
        }

        account.setAccountStatus(mContext, Account.ACCOUNT_STATUS_ON_SESSION,
                Account.ACCOUNT_STATUS_ON_GCM_SESSION);
    }

    /**
     * ON_GCM_SESSION becomes ON_LOGOUT_SESSION and ON_SESSION becomes NONE. Either way the row
     * falls outside getCurrentAccount's match, and the logout event is sent only when an account
     * was found.
     */
    public void onLogout() {
        final Account account = Account.getCurrentAccount(mContext);
        if (account == null) {
            return;
        }

        if (account.mAccountStatus == Account.ACCOUNT_STATUS_ON_GCM_SESSION) {
            account.setAccountStatus(mContext, Account.ACCOUNT_STATUS_ON_LOGOUT_SESSION,
                    Account.ACCOUNT_STATUS_ON_GCM_SESSION);
        } else if (account.mAccountStatus == Account.ACCOUNT_STATUS_ON_SESSION) {
            account.setAccountStatus(mContext, Account.ACCOUNT_STATUS_NONE,
                    Account.ACCOUNT_STATUS_ON_SESSION);
        }

        GlobalEventNotificationApi.sendNotification(mContext,
                GlobalEventNotificationApi.EVENT_TYPE_ACCOUNT_LOGOUT, null);
    }

    public void onSessionIdExpire() {
        final Account account = Account.getCurrentAccount(mContext);
        if (account == null) {
            return;
        }

        account.disableSession(mContext);
    }

    public Account getCurrentAccount() {
        return Account.getCurrentAccount(mContext);
    }
}
