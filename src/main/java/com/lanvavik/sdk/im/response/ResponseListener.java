/*
 * Success callback that pairs a parsed response of type T with a status Bundle.
 */
package com.lanvavik.sdk.im.response;

import android.os.Bundle;

public interface ResponseListener<T> {
    public void onResponse(T response, Bundle statusBundle);
}
