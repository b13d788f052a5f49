package com.lanvavik.sdk.im.util;

/**
 * Hex encoding of digests; lower case, so md5 strings compare equal to the server's.
 */
public final class HexUtil {
    /**
     * Lower-case digits; the index is a nibble, 0 to 15.
     */
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two characters per byte, high nibble first; null gives null.
     */
    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift drops a negative byte's sign bits: 0xAB is -85, -85 >> 4 is
            // -6, & 0x0f gives 10, so "ab".
            out[i * 2] = DIGITS[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }
}
