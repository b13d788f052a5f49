package com.lanvavik.sdk.im.request;

import static org.junit.Assert.assertArrayEquals;

import com.lanvavik.gcm.component.SdkTestCase;
import com.lanvavik.sdk.im.requests.user.GetInfoRequest;

import org.junit.Test;

public class ParamsRequestTest extends SdkTestCase {
    @Test
    public void theBodySignedIsTheBodySentThoughTheLocalTimeMovesOn() throws Exception {
        GetInfoRequest request = new GetInfoRequest(app, "android-id", CONFIG.getClientId(),
                CONFIG.getSourceApp(), null, null);
        byte[] signed = request.getOriginBody();
        Thread.sleep(1100);
        assertArrayEquals(signed, request.getBody());
    }
}
