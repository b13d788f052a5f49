/*
 * Checks that SdkManager.init on its own, without SdkTestCase's setup, readies the local store and
 * the shipped settings. It looks at the key-value provider URI, at a put that overwrites an
 * existing key, and at the user host read from the latest im_global.prop.
 */
package com.lanvavik.sdk.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.gcm.component.SdkTestCase;
import com.lanvavik.sdk.im.util.KeyValueStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @Test
    public void initOpensTheLocalStoreAndReadsTheShippedSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SdkManager.init(app, SdkTestCase.CONFIG);

        assertEquals("content://com.lanvavik.sdk.im.message.db/keyvalue",
                DbProvider.CONTENT_KEYVALUE_URI.toString());
        // Both puts return true: a second put on the same key replaces the value rather than
        // failing.
        assertTrue(KeyValueStore.putValue(app, "greeting", "hello"));
        assertTrue(KeyValueStore.putValue(app, "greeting", "hello again"));
        assertEquals("hello again", KeyValueStore.getValue(app, "greeting"));

        Properties prop = new Properties();
        try (InputStream in = ImSdkProp.openLatestFile(app, "im_global.prop")) {
            prop.load(in);
        }
        // The port matches the one ExampleHost starts its backend replacement on.
        assertEquals("http://127.0.0.1:8980/", prop.getProperty("user_host1"));
    }
}
