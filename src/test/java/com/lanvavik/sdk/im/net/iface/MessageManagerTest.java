/*
 * Checks MessageManager's refusals of bad input, which are reported before any request goes out,
 * and round trips through the gzip and deflate compressors. Each refusal arrives through the
 * response object's onErrorResponse, which stores it in the shared error holder. The holder is
 * read straight after each call, so the error must be reported synchronously.
 */
package com.lanvavik.sdk.im.net.iface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lanvavik.sdk.im.exception.InvalidParamException;
import com.lanvavik.sdk.im.net.iface.zip.DeflateWapper;
import com.lanvavik.sdk.im.responses.message.MarkMessageResponse;
import com.lanvavik.sdk.im.responses.message.SendMessageResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    /**
     * Set by the anonymous response callbacks and read right after each manager call.
     */
    private final AtomicReference<Exception> error = new AtomicReference<Exception>();

    @Test
    public void messagesOver2048Utf8BytesAndNonNumericIdsAreRefusedBeforeSending() {
        MessageManager manager = new MessageManager(RuntimeEnvironment.getApplication());
        StringBuilder text = new StringBuilder();
        // The text is only 683 chars long, so the 2048 limit must be checked on UTF-8 bytes for
        // this send to be refused.
        for (int i = 0; i < 683; i++) {
            text.append('\u20ac'); // three bytes in UTF-8: 2049 in all
        }
        manager.sendMessage("100001", text.toString(), new SendMessageResponse(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccessResponse(int code, String msg, JSONObject json, Bundle status) {
            }

            @Override
            public void onErrorResponse(Exception e) {
                error.set(e);
            }

            @Override
            public void onConnectionLost(String msg, JSONObject json, Bundle status) {
            }
        });
        // getAndSet(null) empties the holder, so the mark check below cannot pass on this earlier
        // error.
        assertTrue(error.getAndSet(null) instanceof InvalidParamException);

        // One id that is not all digits is enough to refuse the whole list. The message names the
        // bad id.
        manager.markMessage(Arrays.asList("12", "13x"), new MarkMessageResponse(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccessResponse(int code, String msg, JSONObject json, Bundle status) {
            }

            @Override
            public void onErrorResponse(Exception e) {
                error.set(e);
            }
        });
        // The exact text, including the double space after the colon, is pinned here.
        assertEquals("Invalid params :  invalid msgid 13x", error.get().getMessage());
    }

    @Test
    public void gzipAndDeflateRoundTrip() {
        byte[] data = "{\"to\":\"100002\",\"message\":\"aGVsbG8=\"}".getBytes();
        ZipManager gzip = ZipManager.getInstance(ZipManager.ENCODING_GZIP);
        assertEquals(new String(data), new String(gzip.decompress(gzip.compress(data))));
        // Gzip output starts with the header's magic byte 0x1f.
        assertEquals(0x1f, gzip.compress(data)[0] & 0xff);
        ZipManager.IZipWapper deflate = new DeflateWapper();
        assertEquals(new String(data), new String(deflate.decompress(deflate.compress(data))));
        // A ZipManager made with no encoding is expected to compress to null rather than pass the
        // data through.
        assertNull(new ZipManager().compress(data));
    }
}
