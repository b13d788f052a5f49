/*
 * Exposes connection binding to the app: bind, unbind and unbind-with-old-account calls go
 * straight to a ConnectionManager built from the given Context, and their results arrive later
 * through the response callbacks. syncAllUnbindConnections ties these calls to the local account
 * table. It reads the accounts whose ac_status marks a pending unbind and unbinds each qualifying
 * one from this device's push registration id. When an unbind is confirmed, it clears that row's
 * status so the next sync does not pick it up again.
 */
package com.lanvavik.sdk.im.api.conn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.exception.NoCertificateException;
import com.lanvavik.sdk.im.net.iface.ConnectionManager;
import com.lanvavik.sdk.im.net.iface.GcmConnectionManager;
import com.lanvavik.sdk.im.responses.message.BindConnResponse;
import com.lanvavik.sdk.im.responses.message.UnbindConnResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 连接管理相关的API
 */
public class ConnectionApi {
    private Context mContext;
    /**
     * Created once in the constructor; every bind and unbind call of this instance goes through
     * it.
     */
    private ConnectionManager mCmgr;

    public ConnectionApi(Context context) {
        mContext = context;
        mCmgr = new ConnectionManager(mContext);
    }

    /**
     * 尝试将指定的连接和账户绑定
     * @param connId 连接id
     * @param cb 绑定结果回调
     */
    public void bindConn(String connId, BindConnResponse cb) {
        mCmgr.bindConn(connId, cb);
    }

    /**
     * 尝试将指定的连接和账户解绑
     * 这是一个异步接口，请等待回调成功后，再进行下一步处理
     * @param connId 连接id
     * @param cb 回调函数
     */
    public void unBindConn(String connId, UnbindConnResponse cb) {
        mCmgr.unBindConn(connId, cb);
    }

    /**
     * 尝试将指定的连接和旧账户解绑
     * 这是一个异步接口，请等待回调成功后，再进行下一步处理
     * @param connId 连接id
     * @param identity user identity name
     * @param random user identity random
     * @param cb 回调函数
     */
    public void unBindConnWithObsoleteAccount(String connId, String supaNo, String identity,
                                              String random, UnbindConnResponse cb) {
        // The arguments are forwarded in the same order; syncAllUnbindConnections passes an
        // account's mSid in the supaNo position.
        mCmgr.unBindConnWithObsoleteAccount(connId, supaNo, identity, random, cb);
    }

    /**
     * 获取当前本地数据库中处于特定状态的所有账户列表
     *
     * @param status 特定的账户状态
     * @return 处于该状态的所有账户列表
     */
    private List<ApusAccountManager.Account> getAccountsWithStatus(int status) {
        List<ApusAccountManager.Account> accountLinkedConns = new ArrayList<ApusAccountManager.Account>();
        // The status number is appended directly into the selection, and the null projection
        // returns every column, which Account.readFromCursor then reads from.
        Cursor cursor = mContext.getContentResolver().query(DbProvider.CONTENT_ACCOUNT_URI, null,
                "ac_status=" + status, null, null);

        // A null cursor and an empty result both give an empty list, never null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ApusAccountManager.Account account = ApusAccountManager.Account
                            .readFromCursor(cursor);
                    accountLinkedConns.add(account);
                } while (cursor.moveToNext());
            }
            // The cursor is closed only after every row has been turned into an Account.
            cursor.close();
        }

        return accountLinkedConns;
    }

    /**
     * 获取当前本地数据库中连接待解绑（状态为2）的所有账户列表
     *
     * @return 连接待解绑的所有账户列表
     */
    public List<ApusAccountManager.Account> getAccountsWithUnbindedConnections() {
        return getAccountsWithStatus(ApusAccountManager.Account.ACCOUNT_STATUS_ON_LOGOUT_SESSION);
    }

    /**
     * 同步解绑所有连接
     */
    public void syncAllUnbindConnections() {
        final List<ApusAccountManager.Account> accounts = getAccountsWithUnbindedConnections();
        // This push registration id is used as the connection id for every unbind below.
        final String registionId = GcmConnectionManager
                .getRegistrationIdLocalIgnoreVersion(mContext);

        // With no registration id there is no connection to unbind, so the pending rows stay as
        // they are for a later sync.
        if (registionId == null) {
            return;
        }

        for (final ApusAccountManager.Account account : accounts) {
            // Accounts with no mSid, or with an mSessionStatus other than 1, are skipped and keep
            // their pending status.
            if (account.mSid != null && account.mSessionStatus == 1) {
                unBindConnWithObsoleteAccount(registionId, account.mSid, account.mIdentity, account.mRandom,
                        new UnbindConnResponse(mContext) {
                            @Override
                            public void onSuccessResponse(int code, String info, JSONObject allResponse, Bundle userData) {
                                // A local id of 0 or less has no row to update, so only the
                                // server-side unbind happens.
                                if (account.mLocalId > 0) {
                                    ContentValues values = new ContentValues();
                                    values.put(
                                            "ac_status",
                                            ApusAccountManager.Account.ACCOUNT_STATUS_NONE);
                                    // The ac_status=2 condition resets the row only while it is
                                    // still pending, so a row that changed status in the meantime
                                    // is not overwritten.
                                    getContext().getContentResolver().update(
                                            DbProvider.CONTENT_ACCOUNT_URI,
                                            values,
                                            "_id=" + account.mLocalId
                                            + " and ac_status"
                                            + "=2", null);
                                }
                            }

                            @Override
                            public void onErrorResponse(Exception e) {
                                // Only a NoCertificateException also clears the pending status;
                                // any other error leaves the row at 2, so the next sync tries it
                                // again.
                                if (e != null && e instanceof NoCertificateException) {
                                    if (account.mLocalId > 0) {
                                        ContentValues values = new ContentValues();
                                        values.put(
                                                "ac_status",
                                                ApusAccountManager.Account.ACCOUNT_STATUS_NONE);
                                        getContext().getContentResolver().update(
                                                DbProvider.CONTENT_ACCOUNT_URI,
                                                values,
                                                "_id=" + account.mLocalId
                                                        + " and ac_status"
                                                        + "=2", null);
                                    }
                                }
                            }
                        });
            }
        }
    }
}
