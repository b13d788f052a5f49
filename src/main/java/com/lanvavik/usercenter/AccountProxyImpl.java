package com.lanvavik.usercenter;

import com.lanvavik.sdk.im.api.account.ApusAccountManager;

/**
 * Hands the login centre's outcome to the listener the host app set; with none set the outcome
 * is dropped.
 */
public class AccountProxyImpl {
    /**
     * Implemented by the host app.
     */
    public interface LoginListener {
        void onLoginSuccess(ApusAccountManager.Account account);

        void onLoginFail(int errorId);

        void onLoginCancel();
    }

    /**
     * One proxy per process, so the login screens and the host app reach the same listener.
     */
    private static final AccountProxyImpl sInstance = new AccountProxyImpl();

    /**
     * Only the latest listener is kept; setting null stops delivery.
     */
    private LoginListener mListener;

    public static AccountProxyImpl getInstance() {
        return sInstance;
    }

    public void setLoginListener(LoginListener listener) {
        mListener = listener;
    }

    /**
     * With no listener set, each callback method does nothing and the outcome is lost.
     */
    public void callbackSuccess(ApusAccountManager.Account account) {
        if (mListener != null) {
            mListener.onLoginSuccess(account);
        }
    }

    public void callbackFail(int errorId) {
        if (mListener != null) {
            mListener.onLoginFail(errorId);
        }
    }

    public void callbackCancel() {
        if (mListener != null) {
            mListener.onLoginCancel();
        }
    }
}
