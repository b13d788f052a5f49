/*
 * Holder that carries a parsed JSON body and its HTTP response headers to the success listener.
 */
package com.lanvavik.sdk.im.response;

import org.apache.http.Header;
import org.json.JSONObject;

public class ResponseObject {
    public JSONObject mJsonOject;
    public Header[] mResponseHeaders;
}
