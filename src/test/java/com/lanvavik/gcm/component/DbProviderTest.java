/*
 * Checks that querying messages rewrites the status of status-4 rows whose local time window does
 * not contain the present. sending inserts an outgoing row with io_type 2 and an expiry 60 seconds
 * after its local time; status reads one row back by _id.
 */
package com.lanvavik.gcm.component;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

public class DbProviderTest extends SdkTestCase {
    private Uri sending(long localTime) {
        ContentValues values = new ContentValues();
        values.put("io_type", 2);
        values.put("msg_to", "100002");
        values.put("msg_localtime", localTime);
        values.put("msg_localexpire", localTime + 60);
        values.put("msg_status", 4);
        return app.getContentResolver().insert(DbProvider.CONTENT_MESSAGE_URI, values);
    }

    private int status(Uri row) {
        Cursor cursor = app.getContentResolver().query(DbProvider.CONTENT_MESSAGE_URI,
                new String[] {"msg_status"}, "_id=" + row.getLastPathSegment(), null, null);
        cursor.moveToFirst();
        int status = cursor.getInt(0);
        cursor.close();
        return status;
    }

    @Test
    public void aQueryMarksSendingRowsOutsideTheirWindowAsFailed() {
        // Seconds, the unit of msg_localtime. With now = 1000, current spans 1000..1060 and keeps
        // 4. Expired spans 939..999 and future starts at 1005, so both read back as 2.
        long now = System.currentTimeMillis() / 1000;
        Uri current = sending(now);
        Uri expired = sending(now - 61);
        Uri future = sending(now + 5);
        assertEquals(4, status(current));
        assertEquals(2, status(expired));
        assertEquals(2, status(future));
    }
}
