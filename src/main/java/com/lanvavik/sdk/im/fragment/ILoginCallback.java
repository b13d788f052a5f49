/*
 * Interface through which the login fragment reports sign-in stages and outcomes, passing the
 * negative error codes below to onLoginFailed.
 */
package com.lanvavik.sdk.im.fragment;

import com.lanvavik.sdk.im.api.account.ApusAccountManager;

public interface ILoginCallback {
    int ERROR_AUTHORIZATION = -100;
    int ERROR_NET = -101;
    int ERROR_OTHER = -102;

    void onLoginFailed(int errorId);

    void onPreRegister(int type);

    void onPrepareFinish();

    void onPrePrepare(int type);

    void onRegisterSuccess(ApusAccountManager.Account account);
}
