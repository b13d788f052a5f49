/*
 * Google+ login or registration response with RegistrationReponse's handling unchanged; subclasses
 * implement onSuccess.
 */
package com.lanvavik.sdk.im.responses.user;

import android.content.Context;

/**
 * Google+("谷歌＋")登录／注册返回包.
 *
 */
public abstract class GooglePlusRegistrationResponse extends RegistrationReponse {

    public GooglePlusRegistrationResponse(Context context) {
        super(context);
    }
}
