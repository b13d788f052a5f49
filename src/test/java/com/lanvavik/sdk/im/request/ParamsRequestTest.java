/*
 * Checks that the bytes a request signs are the bytes it sends, and that a deflate setting both
 * compresses the body and labels it deflate. sZipType is a static field of BaseJsonRequest, so the
 * second test restores it to null in finally to keep it from affecting later tests.
 */
package com.lanvavik.sdk.im.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanvavik.gcm.component.SdkTestCase;
import com.lanvavik.sdk.im.net.iface.ZipManager;
import com.lanvavik.sdk.im.net.iface.zip.DeflateWapper;
import com.lanvavik.sdk.im.requests.user.GetInfoRequest;

import org.junit.Test;

public class ParamsRequestTest extends SdkTestCase {
    private GetInfoRequest request() {
        return new GetInfoRequest(app, "android-id", CONFIG.getClientId(), CONFIG.getSourceApp(), null, null);
    }

    @Test
    public void theBodySignedIsTheBodySentThoughTheLocalTimeMovesOn() throws Exception {
        GetInfoRequest request = request();
        byte[] signed = request.getOriginBody();
        // Sleeps past a whole second, so a body rebuilt by getBody would carry a different local
        // time than the one signed.
        Thread.sleep(1100);
        assertArrayEquals(signed, request.getBody());
    }

    @Test
    public void aDeflateBodyIsCompressedAndLabelledDeflateAfterGzipWasUsed() throws Exception {
        signUp(uniqueName("deflate"));
        ZipManager.getInstance(ZipManager.ENCODING_GZIP); // as a message request does
        BaseJsonRequest.sZipType = ZipManager.ENCODING_DEFLATE;
        try {
            GetInfoRequest request = request();
            assertEquals(ZipManager.ENCODING_DEFLATE, request.getHeaders().get("Content-Encoding"));
            // Inflating the sent body must give exactly the signed bytes, so the signature covers
            // the uncompressed body.
            assertArrayEquals(request.getOriginBody(), new DeflateWapper().decompress(request.getBody()));
        } finally {
            BaseJsonRequest.sZipType = null;
        }
    }
}
