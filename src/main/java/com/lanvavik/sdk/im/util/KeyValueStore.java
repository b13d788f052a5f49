/*
 * Reads and writes string values by key through DbProvider's key-value content URI, so storage
 * goes through the content resolver rather than a direct database handle. Both methods swallow
 * every exception and report failure as null or false.
 */
package com.lanvavik.sdk.im.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanvavik.gcm.component.DbProvider;

/**
 * 全局Key－Value存储工具类.<br>
 * 通过ContentProvider（{@link DbProvider}）实现.
 *
 */
public final class KeyValueStore {

    /**
     * 从KeyValue存储库中根据KEY获取对应的值.
     */
    public static String getValue(Context context, String key) {
        try {
            ContentResolver resolver = context.getContentResolver();

            Cursor cursor = resolver.query(DbProvider.CONTENT_KEYVALUE_URI,
                    null, "key=?", new String[]{key}, null);

            if (cursor == null) {
                return null;
            }
            String value = null;
            // Only the first matching row is read. No match gives null, and a missing value column
            // throws and ends in the catch, which also gives null.
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
            cursor.close();

            return value;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 添加KEY－VALUE到KeyValue的存储库中.
     */
    public static boolean putValue(Context context, String key, String value) {
        try {
            ContentValues ins = new ContentValues();
            ins.put("key", key);
            ins.put("value", value);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(DbProvider.CONTENT_KEYVALUE_URI, ins);

            // A null URI from insert is the only result counted as failure.
            if (uri == null) {
                return false;
            }

            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
