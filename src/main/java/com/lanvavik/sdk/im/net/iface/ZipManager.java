/*
 * Holds one compression strategy, picked by an encoding name, and hands compress and decompress
 * calls to it. getInstance keeps a single shared instance and replaces it when asked for a
 * different name. For example, "gzip" followed by "deflate" gives a new DeflateWapper-backed
 * instance. If no name or an unknown name was given, both operations return null instead of
 * throwing.
 */
package com.lanvavik.sdk.im.net.iface;

import android.text.TextUtils;

import com.lanvavik.sdk.im.net.iface.zip.DeflateWapper;
import com.lanvavik.sdk.im.net.iface.zip.GzipWapper;

/**
 * 压缩管理类，设置字节流的压缩解压方式
 */
public class ZipManager {
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String ENCODING_DEFLATE = "deflate";
    public static final String ENCODING_GZIP = "gzip";
    /**
     * 当前使用的压缩方式
     */
    private String zip;
    private static ZipManager zipManager = null;
    IZipWapper iZipWapper;

    /**
     * With an empty name, both zip and iZipWapper stay null, and compress and decompress return
     * null.
     */
    private ZipManager(String zip) {
        if (TextUtils.isEmpty(zip)) {
            return;
        }

        this.zip = zip.trim();

        // Matching ignores case, so "GZIP" also picks GzipWapper. Any other name sets zip but
        // leaves iZipWapper null.
        if (ENCODING_DEFLATE.equalsIgnoreCase(zip)) {
            iZipWapper = new DeflateWapper();
        } else if (ENCODING_GZIP.equalsIgnoreCase(zip)) {
            iZipWapper = new GzipWapper();
        }
    }

    /**
     * An instance built this way has no encoding, so its compress and decompress always return
     * null.
     */
    public ZipManager() {
    }

    /**
     * 获取实例
     *
     * @param zip zip
     * @return ZipManager
     */
    public static final ZipManager getInstance(String zip) {
        // One shared instance, made anew when a call names another zip than the last one.
        if (zipManager == null || !TextUtils.equals(zipManager.zip, zip)) {
            zipManager = new ZipManager(zip);
        }

        return zipManager;
    }

    /**
     * 将输入byte[]进行压缩,得到压缩后的数组
     *
     * @param src 需要压缩的二进制byte流数组
     * @return 压缩后的byte[]，未设置或不支持压缩方式时返回null
     */
    public byte[] compress(byte[] src) {
        if (TextUtils.isEmpty(zip) || iZipWapper == null) {
            return null;
        }

        return iZipWapper.compress(src);
    }

    /**
     * 将经过压缩的src进行解压缩,得到原有的二进制数据
     *
     * @param src 需要解压缩的二进制byte流数组
     * @return 解压缩后的byte[]，未设置或不支持压缩方式时返回null
     */
    public byte[] decompress(byte[] src) {
        if (TextUtils.isEmpty(zip) || iZipWapper == null) {
            return null;
        }

        return iZipWapper.decompress(src);
    }


    /**
     * 获取系统支持的所有的压缩方式
     *
     * @return 支持的压缩方式
     */
    public static String getAllZipType() {
        // Gives "gzip,deflate", the comma-joined form used in an Accept-Encoding header.
        return ENCODING_GZIP + "," + ENCODING_DEFLATE;
    }

    /**
     * Each encoding supplies one implementation that performs both directions of the byte
     * conversion.
     */
    public interface IZipWapper {
        byte[] compress(byte[] src);

        byte[] decompress(byte[] src);
    }
}
