/*
 * Facebook login or registration response that keeps RegistrationReponse's handling unchanged;
 * subclasses implement onSuccess.
 */
package com.lanvavik.sdk.im.responses.user;

import android.content.Context;

/**
 * Facebook登录／注册返回包.
 *
 */
public abstract class FacebookRegistrationResponse extends RegistrationReponse {

    public FacebookRegistrationResponse(Context context) {
        super(context);
    }

}
