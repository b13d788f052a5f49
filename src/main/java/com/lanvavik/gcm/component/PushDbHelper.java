/*
 * Creates the version 1 schema of the apus_push_db SQLite file that DbProvider reads and writes:
 * six tables, each keyed by an autoincrement _id. Every table except messages declares a UNIQUE
 * key with ON CONFLICT REPLACE, so storing a row whose key already exists removes the old row and
 * keeps the new one under a new _id.
 */
package com.lanvavik.gcm.component;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PushDbHelper extends SQLiteOpenHelper {
    public PushDbHelper(Context context) {
        // onCreate runs only when the database file does not exist yet, so edits to its statements
        // never reach databases already created at this version.
        super(context, "apus_push_db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        String sql;
        // The six CREATE statements commit together only after setTransactionSuccessful; an
        // exception from any execSQL skips that call.
        db.beginTransaction();
        // ac_supa_no is the account key, so DbProvider's replaceOrThrow on account swaps out the
        // row with the same ac_supa_no.
        sql = ("CREATE TABLE account ( _id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT,ac_login_type INTEGER NOT NULL,ac_supa_no TEXT NOT NULL,ac_name "
                + "TEXT ,ac_nickname TEXT,ac_gender TEXT,ac_email TEXT,ac_picture_url "
                + "TEXT,ac_picture_local TEXT,ac_birth TEXT,ac_status INTEGER NOT NULL,ac_sid "
                + "TEXT NOT NULL,ac_domain TEXT ,ac_path TEXT "

                + ",ac_session_status INTEGER NOT NULL,ac_accesstoken TEXT,"
                + "ac_mobile TEXT,ac_cn TEXT,ac_identity TEXT,ac_servertime INTEGER,"
                + "ac_random TEXT," + "UNIQUE(ac_supa_no) ON CONFLICT REPLACE);");
        db.execSQL(sql);
        // msg_servertime and msg_localtime are NOT NULL; DbProvider fills a missing msg_servertime
        // but not msg_localtime, so an insert without msg_localtime fails its constraint. msg_type
        // defaults to 1.
        sql = ("CREATE TABLE messages ( _id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT,msg_content TEXT,msg_id TEXT,msg_servertime INTEGER "
                + "NOT NULL,msg_localtime INTEGER NOT NULL,msg_localexpire INTEGER,io_type INTEGER "
                + "NOT NULL,msg_from TEXT,msg_to TEXT,msg_status INTEGER NOT NULL,servertime "
                + "INTEGER,msg_type INTEGER DEFAULT 1);");
        db.execSQL(sql);

        // A friend row is unique per pair of friend_supa_no and self_supa, so the same
        // friend_supa_no may appear once for each self_supa value.
        sql = ("CREATE TABLE friend ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "friend_login_type INTEGER NOT NULL,friend_supa_no TEXT NOT NULL,friend_name TEXT"
                + " ,friend_nickname TEXT,friend_gender TEXT,friend_email "
                + "TEXT,friend_picture_url TEXT,friend_birth TEXT,friend_group "
                + "TEXT,friend_type INTEGER ,self_supa TEXT NOT NULL,friend_time "
                + "TEXT NOT NULL,friend_status INTEGER NOT NULL,"
                + "ac_mobile TEXT,ac_cn TEXT," + "UNIQUE(friend_supa_no,self_supa) "
                + "ON CONFLICT REPLACE);");

        db.execSQL(sql);

        // Uniqueness spans four columns together, so two invitations differing only in
        // finvitation_ctime are kept as separate rows.
        sql = ("CREATE TABLE invitation ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "finvitation_utype INTEGER NOT NULL,finvitation_supano TEXT NOT "
                + "NULL,finvitaion_uname TEXT ,finvitation_nickname TEXT,finvitation_upic "
                + "TEXT,finvitation_email TEXT,finvitation_owner TEXT NOT NULL,"
                + "finvitation_type INTEGER NOT NULL,"
                + "finvitation_ctime INTEGER NOT NULL,finvitation_mtime INTEGER "
                + ",finvitation_status INTEGER ,finvitation_valid INTEGER ,"
                + "UNIQUE(finvitation_supano,finvitation_owner,finvitation_type,"
                + "finvitation_ctime) ON CONFLICT REPLACE);");

        db.execSQL(sql);

        // key is unique, so writing an existing key replaces its row.
        sql = ("CREATE TABLE keyvalue ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "key TEXT NOT NULL,value TEXT,UNIQUE(key) ON CONFLICT REPLACE);");

        db.execSQL(sql);

        // follow repeats the friend table's columns and unique pair exactly.
        sql = ("CREATE TABLE follow ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "friend_login_type INTEGER NOT NULL,friend_supa_no TEXT NOT NULL,friend_name TEXT"
                + " ,friend_nickname TEXT,friend_gender TEXT,friend_email "
                + "TEXT,friend_picture_url TEXT,friend_birth TEXT,friend_group "
                + "TEXT,friend_type INTEGER ,self_supa TEXT NOT NULL,friend_time "
                + "TEXT NOT NULL,friend_status INTEGER NOT NULL,"
                + "ac_mobile TEXT,ac_cn TEXT," + "UNIQUE(friend_supa_no,self_supa) "
                + "ON CONFLICT REPLACE);");

        db.execSQL(sql);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Empty, so opening with a higher version number leaves the existing tables unchanged.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
