/*
 * Exposes one SQLite database, opened through PushDbHelper, as a content provider over six tables:
 * messages, account, invitation, friend, keyvalue and follow. sUriMatcher maps a URI's path to a
 * table code, and query, insert, delete and update each switch on that code to pick the table
 * name. The static content URIs and matcher entries are built from AUTHORITY by updateDBUri, which
 * has to run before any URI can match. Failures are not thrown: query and insert return null,
 * delete and update return -1.
 */
package com.lanvavik.gcm.component;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lanvavik.sdk.im.SdkManager;

import java.util.Locale;

public class DbProvider extends ContentProvider {
    /**
     * Public and not final; updateDBUri reads whatever value it holds at call time to rebuild the
     * URIs and matcher entries.
     */
    public static String AUTHORITY = ".message.db";
    /**
     * Built from the initial AUTHORITY at class load; updateDBUri replaces all six, so code
     * holding an earlier Uri reference keeps the old authority.
     */
    public static Uri CONTENT_MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/message");
    public static Uri CONTENT_ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/account");
    public static Uri CONTENT_INVITATION_URI =
            Uri.parse("content://" + AUTHORITY + "/invitation");
    public static Uri CONTENT_FRIEND_URI = Uri.parse("content://" + AUTHORITY + "/friend");
    public static Uri CONTENT_KEYVALUE_URI = Uri.parse("content://" + AUTHORITY + "/keyvalue");
    public static Uri CONTENT_FOLLOW_URI = Uri.parse("content://" + AUTHORITY + "/follow");
    /**
     * Starts empty, and in this class only updateDBUri adds entries, so before it runs match()
     * returns NO_MATCH (-1) for every URI.
     */
    public static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int MESSAGES = 0;
    private static final int ACCOUNTS = 1;
    private static final int INVITATIONS = 2;
    private static final int FRIENDS = 4;
    private static final int KEYVALUE = 5;
    private static final int FOLLOW = 6;
    /**
     * Created in onCreate; every operation opens its database through it with getWritableDatabase.
     */
    private SQLiteOpenHelper mDbHelper = null;
    private static final String TAG = "MessageDb";

    @Override
    public boolean onCreate() {
        mDbHelper = new PushDbHelper(getContext());
        SdkManager.init(getContext(), null);
        return true;
    }

    /**
     * Both the six content URIs and the matcher keys are built from AUTHORITY, so it must hold the
     * wanted authority before this runs.
     */
    public static void updateDBUri() {
        CONTENT_MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/message");
        CONTENT_ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/account");
        CONTENT_INVITATION_URI = Uri.parse("content://" + AUTHORITY + "/invitation");
        CONTENT_FRIEND_URI = Uri.parse("content://" + AUTHORITY + "/friend");
        CONTENT_KEYVALUE_URI = Uri.parse("content://" + AUTHORITY + "/keyvalue");
        CONTENT_FOLLOW_URI = Uri.parse("content://" + AUTHORITY + "/follow");
        sUriMatcher.addURI(AUTHORITY, "message", MESSAGES);
        sUriMatcher.addURI(AUTHORITY, "account", ACCOUNTS);
        sUriMatcher.addURI(AUTHORITY, "invitation", INVITATIONS);
        sUriMatcher.addURI(AUTHORITY, "friend", FRIENDS);
        sUriMatcher.addURI(AUTHORITY, "keyvalue", KEYVALUE);
        sUriMatcher.addURI(AUTHORITY, "follow", FOLLOW);
    }

    /**
     * Runs before every messages query so rows come back with a current status. now is in seconds,
     * so msg_localtime and msg_localexpire are compared as seconds: with now=1000, a status-4 row
     * with msg_localexpire 900 becomes 2, while one with msg_localtime 800 and msg_localexpire
     * 1200 stays 4.
     */
    private void updateMsgSendStatus(SQLiteDatabase db) {
        // 把本地时间范围之外且状态为4的消息更新为状态2
        String sql =
                "update %s set %s = %d where (%d>%s or %d<%s ) and %s = %d";
        long now = System.currentTimeMillis() / 1000;
        // Locale.US keeps the %d numbers as ASCII digits in the SQL text whatever the device
        // locale.
        db.execSQL(
                String.format(Locale.US, sql, "messages", "msg_status", 2, now,
                        "msg_localexpire", now, "msg_localtime", "msg_status", 4));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        try {
            // A writable handle is needed because the messages case runs an UPDATE before its
            // SELECT.
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            // A URI matching no table falls out of the switch and yields null, as does any
            // exception.
            switch (sUriMatcher.match(uri)) {
                case MESSAGES:
                    updateMsgSendStatus(db); // 在查询之前更新发送状态
                    return db.query("messages", projection, selection, selectionArgs, null,
                            null, sortOrder);
                case ACCOUNTS:
                    return db.query("account", projection, selection, selectionArgs, null,
                            null, sortOrder);
                case INVITATIONS:
                    return db.query("invitation", projection, selection, selectionArgs, null,
                            null, sortOrder);
                case FRIENDS:
                    return db.query("friend", projection, selection, selectionArgs, null, null,
                            sortOrder);
                case KEYVALUE:
                    return db.query("keyvalue", projection, selection, selectionArgs, null, null,
                            sortOrder);
                case FOLLOW:
                    return db.query("follow", projection, selection, selectionArgs, null, null,
                            sortOrder);
            }
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Only messages is typed as a directory; the other five tables report item types, and an
        // unknown URI gives null.
        switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                return "vnd.android.cursor.dir/vnd.messages";
            case ACCOUNTS:
                return "vnd.android.cursor.item/vnd.accounts";
            case INVITATIONS:
                return "vnd.android.cursor.item/vnd.invitations";
            case FRIENDS:
                return "vnd.android.cursor.item/vnd.friends";
            case KEYVALUE:
                return "vnd.android.cursor.item/vnd.keyvalue";
            case FOLLOW:
                return "vnd.android.cursor.item/vnd.follow";
        }

        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            long rowId = -1;
            switch (sUriMatcher.match(uri)) {
                case MESSAGES:
                    // msg_servertime is NOT NULL, so a message without one gets one above every
                    // stored value: with a current maximum of 41 the new row gets 42. The put
                    // changes the caller's ContentValues.
                    if (values.get("msg_servertime") == null) {
                        Cursor cursor;
                        long maxservertime = 0;
                        cursor = db.rawQuery("select max(msg_servertime) from messages", null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                maxservertime = cursor.getLong(0);
                            }
                            cursor.close();
                        }
                        values.put("msg_servertime", maxservertime + 1);
                    }

                    // messages has no UNIQUE key, so each call adds a new row; insert returns -1
                    // on failure, turned into null below.
                    rowId = db.insert("messages", null, values);

                    if (rowId < 0) {
                        return null;
                    }

                    // The result is the table's content URI with the new row id appended, such as
                    // .../message/17.
                    uri = Uri.withAppendedPath(CONTENT_MESSAGE_URI, String.valueOf(rowId));

                    break;
                case ACCOUNTS:
                    // replaceOrThrow throws on failure, which the outer catch turns into null;
                    // under the table's ON CONFLICT REPLACE, a row with the same ac_supa_no is
                    // removed and the id returned belongs to the new row.
                    rowId = db.replaceOrThrow("account", null, values);

                    if (rowId < 0) {
                        return null;
                    }

                    uri = Uri.withAppendedPath(CONTENT_ACCOUNT_URI, String.valueOf(rowId));

                    break;
                case INVITATIONS:
                    // Same replace path as account; here the unique key is finvitation_supano,
                    // finvitation_owner, finvitation_type and finvitation_ctime together.
                    rowId = db.replaceOrThrow("invitation", null, values);

                    if (rowId < 0) {
                        return null;
                    }

                    uri = Uri.withAppendedPath(CONTENT_INVITATION_URI, String.valueOf(rowId));
                    break;
                case FRIENDS:
                    rowId = db.replaceOrThrow("friend", null, values);

                    if (rowId < 0) {
                        return null;
                    }

                    uri = Uri.withAppendedPath(CONTENT_FRIEND_URI, String.valueOf(rowId));
                    break;
                case KEYVALUE:
                    rowId = db.replaceOrThrow("keyvalue", null, values);

                    if (rowId < 0) {
                        return null;
                    }

                    uri = Uri.withAppendedPath(CONTENT_KEYVALUE_URI, String.valueOf(rowId));
                    break;
                case FOLLOW:
                    rowId = db.replaceOrThrow("follow", null, values);

                    if (rowId < 0) {
                        return null;
                    }

                    uri = Uri.withAppendedPath(CONTENT_FOLLOW_URI, String.valueOf(rowId));
                    break;
                // Unmatched URIs, including every URI before updateDBUri runs, insert nothing and
                // return null.
                default:
                    return null;
            }

            return uri;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            // Returns the number of rows deleted; -1 marks an unmatched URI or an exception, so it
            // can be told apart from zero rows.
            switch (sUriMatcher.match(uri)) {
                case MESSAGES:
                    return db.delete("messages", where, selectionArgs);
                case ACCOUNTS:
                    return db.delete("account", where, selectionArgs);
                case INVITATIONS:
                    return db.delete("invitation", where, selectionArgs);
                case FRIENDS:
                    return db.delete("friend", where, selectionArgs);
                case KEYVALUE:
                    return db.delete("keyvalue", where, selectionArgs);
                case FOLLOW:
                    return db.delete("follow", where, selectionArgs);
            }
        } catch (Exception e) {
        }
        return -1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            // Same contract as delete. Updating messages does not run updateMsgSendStatus; only
            // query does.
            switch (sUriMatcher.match(uri)) {
                case MESSAGES:
                    return db.update("messages", values, selection, selectionArgs);
                case ACCOUNTS:
                    return db.update("account", values, selection, selectionArgs);
                case INVITATIONS:
                    return db.update("invitation", values, selection, selectionArgs);
                case FRIENDS:
                    return db.update("friend", values, selection, selectionArgs);
                case KEYVALUE:
                    return db.update("keyvalue", values, selection, selectionArgs);
                case FOLLOW:
                    return db.update("follow", values, selection, selectionArgs);
            }
        } catch (Exception e) {
        }

        return -1;
    }
}
