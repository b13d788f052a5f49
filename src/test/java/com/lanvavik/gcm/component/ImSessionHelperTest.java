/*
 * Checks that ImSessionHelper.parseLoginCookies returns the cookie map only when the pms cookie
 * matches the psu cookie under the given Base64 public key, and null otherwise. loginCookies
 * builds the two Set-Cookie headers. psu is URL-encoded. pms is the md5 of a psu value, a bar and
 * a server time, encrypted with the private key, then Base64- and URL-encoded.
 */
package com.lanvavik.gcm.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class ImSessionHelperTest {
    private static Header[] loginCookies(KeyPair keys, String psu, String signedPsu) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        // Encrypting with the private key means only the matching public key, the one passed to
        // the parser, can decrypt it.
        byte[] pms = cipher.doFinal((ImSessionHelper.md5(signedPsu) + "|1700000000123").getBytes());
        return new Header[] {
                new BasicHeader("Set-Cookie", "psu=" + URLEncoder.encode(psu, "UTF-8") + "; Path=/"),
                new BasicHeader("Set-Cookie", "pms="
                        + URLEncoder.encode(Base64.encodeToString(pms, Base64.NO_WRAP), "UTF-8"))};
    }

    @Test
    public void loginCookiesAreTakenOnlyWhenPmsSignsThisPsuWithTheSessionKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

        // When psu and key both match, the map holds psu decoded back to 42-ab/cd and the
        // servertime taken from after the bar.
        Map<String, String> cookies =
                ImSessionHelper.parseLoginCookies(loginCookies(keys, "42-ab/cd", "42-ab/cd"), key);
        assertEquals("42-ab/cd", cookies.get("psu"));
        assertEquals("1700000000123", cookies.get("servertime"));

        // Here pms is built over a different psu. Below, the key comes from another pair. Either
        // mismatch gives null.
        assertNull(ImSessionHelper.parseLoginCookies(loginCookies(keys, "43-ab/cd", "42-ab/cd"), key));
        String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(),
                Base64.NO_WRAP);
        assertNull(ImSessionHelper.parseLoginCookies(loginCookies(keys, "42-ab/cd", "42-ab/cd"), otherKey));
    }
}
