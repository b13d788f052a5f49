/*
 * Login response handled exactly like a registration by RegistrationReponse; subclasses implement
 * only onSuccess.
 */
package com.lanvavik.sdk.im.responses.user;

import android.content.Context;

/**
 * 登录返回包.
 *
 */
public abstract class ApusLoginResponse extends RegistrationReponse {

    public ApusLoginResponse(Context context) {
        super(context);
    }
}
