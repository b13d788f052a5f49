/*
 * Compresses and expands whole byte arrays in gzip format via GZIPOutputStream and
 * GZIPInputStream, as a codec picked by ZipManager. Both methods keep no state and swallow
 * IOException, returning whatever bytes reached the output stream before the failure.
 */
package com.lanvavik.sdk.im.net.iface.zip;

import com.lanvavik.sdk.im.net.iface.ZipManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipWapper implements ZipManager.IZipWapper {
    /**
     * TAG for log.
     */
    private static final String TAG = "GzipUtil";

    @Override
    public byte[] compress(byte[] data) {
        // An empty array is returned as the same instance, with no gzip header added.
        if (data.length == 0) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gout = new GZIPOutputStream(out);
            gout.write(data);
            gout.finish();
            gout.close();
        } catch (IOException e) {
        }
        return out.toByteArray();
    }

    @Override
    public byte[] decompress(byte[] data) {
        if (data.length == 0) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            GZIPInputStream ungzip = new GZIPInputStream(in);
            byte[] buffer = new byte[1024];
            int n;
            // Reading continues until -1 marks the end of the gzip data, at which point the stream
            // also checks the trailer's CRC.
            while ((n = ungzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            ungzip.close();
        } catch (IOException e) {
        }
        return out.toByteArray();
    }
}
