/*
 * Compresses and expands byte arrays in zlib format through the JDK Deflater and Inflater, as one
 * codec that ZipManager hands out by name. Each call creates its own native engine, pumps it
 * through a 1024-byte buffer into a growable stream and ends the engine before returning, so calls
 * share no state.
 */
package com.lanvavik.sdk.im.net.iface.zip;

import com.lanvavik.sdk.im.net.iface.ZipManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DeflateWapper implements ZipManager.IZipWapper {
    @Override
    public byte[] compress(byte[] data) {
        // The default Deflater writes the zlib header and checksum, which the default Inflater in
        // decompress expects.
        Deflater compress = new Deflater();
        compress.setLevel(Deflater.BEST_COMPRESSION);
        compress.setInput(data);
        compress.finish();

        byte[] temp = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
        // Because finish() was called, deflate drains all pending output, and finished() turns
        // true once the stream trailer is written.
        while (!compress.finished()) {
            int size = compress.deflate(temp);
            baos.write(temp, 0, size);
        }
        compress.end();
        try {
            baos.close();
        } catch (IOException ignored) {
        }

        return baos.toByteArray();
    }

    @Override
    public byte[] decompress(byte[] data) {
        Inflater inflate = new Inflater();
        inflate.setInput(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[1024];
        while (!inflate.finished()) {
            try {
                int cnt = inflate.inflate(buffer);
                baos.write(buffer, 0, cnt);
                // Truncated or empty input: no further progress is possible
                if (cnt == 0 && (inflate.needsInput() || inflate.needsDictionary())) {
                    break;
                }
            } catch (DataFormatException e) {
                // A DataFormatException stops the loop, and the bytes inflated before it are still
                // returned.
                break;
            }
        }
        inflate.end();
        try {
            baos.close();
        } catch (IOException ignored) {
        }
        return baos.toByteArray();
    }
}
