/*
 * Single callback for both outcomes: either valid with JSON, headers and status bundle, or invalid
 * with only the VolleyError.
 */
package com.lanvavik.sdk.im.response;

import android.os.Bundle;

import com.android.volley.VolleyError;

import org.apache.http.Header;
import org.json.JSONObject;

public interface ResponseIntegrator {
    public void onResponse(boolean valid, VolleyError error, JSONObject jsonObject, Header[] headers, Bundle statusBundle);
}
