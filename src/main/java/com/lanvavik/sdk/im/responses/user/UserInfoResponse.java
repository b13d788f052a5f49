/*
 * Fetches the user profile. For error_code 0 the reply is parsed into an official-type account,
 * given the cr value from extra when present, and saved as the current account before onSuccess
 * runs. Network failures, malformed JSON and unparseable accounts go to onError.
 */
package com.lanvavik.sdk.im.responses.user;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.exception.ParseResponseException;
import com.lanvavik.sdk.im.response.BaseJsonResponseWithFilter;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 获取用户信息返回包.
 *
 */
public abstract class UserInfoResponse extends BaseJsonResponseWithFilter {

    public UserInfoResponse(Context context) {
        super(context);
    }

    @Override
    public void onResponse(final boolean ok, final VolleyError error,
                           final JSONObject response, final Header[] headers, final Bundle extra) {
        if (!ok) {
            onError(error);
            return;
        }
        try {
            int errorCode = response.getInt("error_code");
            String errorMsg = response.getString("error_msg");

            // A non-zero error_code goes to onSuccess unchanged, with the stored account left as it
            // is, so subclasses must check it.
            if (errorCode == 0) {

                ApusAccountManager.Account account = ApusAccountManager.Account.parseAccount(mContext, response, null,
                        Constants.UTYPE_OFFICIAL);

                // extra must not be null here; a null Bundle throws, and the catch reports it
                // through onError, skipping the account update.
                String random = extra.getString("cr");
                if (random != null && account != null) {
                    account.mRandom = random;
                }
                if (account != null) {
                    // The account is saved before the subscriber is told, so onSuccess already
                    // sees the updated current account.
                    account.updateCurrentAccount(getContext());
                    onSuccess(errorCode, errorMsg, response, extra);
                } else {
                    // onSuccess is not called in this case; the whole response text is placed in
                    // the exception message.
                    onError(new ParseResponseException(
                            "error pasre account : " + response));
                }
            } else {
                onSuccess(errorCode, errorMsg, response, extra);
            }
        } catch (Exception e) {
            onError(e);
        }
    }

    @Override
    public abstract void onSuccess(final int errorCode, final String errorMsg,
                                   final JSONObject response, final Bundle extra);

}
