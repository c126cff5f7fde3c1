/*
 * Checks that a lock row inserted through the app's content resolver can be found again by its
 * lock id written in lower case, with its name and auto-lock time unchanged.
 */
package me.quavovio.smartlock.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.HostRunner;

@RunWith(HostRunner.class)
public class SmartLockContentProviderTest {

    @Test
    public void storesALockRowAndReadsItBack() {
        // The resolver sends this URI to the app's own provider, so the test goes through the same
        // path as the app.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(SmartLockContract.SmartLocks.SMARTLOCK_ID, "0F0E0D0C-0B0A-0908-0706-050403020100");
        values.put(SmartLockContract.SmartLocks.LOCK_NAME, "Front door");
        values.put(SmartLockContract.SmartLocks.AUTOLOCK_TIME, 15);
        // The insert gives back the new row's Uri; null would mean the provider took nothing.
        Uri row = resolver.insert(SmartLockContract.SmartLocks.CONTENT_URI, values);
        assertNotNull(row);

        // The lock id is matched without regard to case.
        try (Cursor cursor = resolver.query(SmartLockContract.SmartLocks.CONTENT_URI, null,
                SmartLockContract.SmartLocks.SMARTLOCK_ID + " = ?",
                new String[] {"0f0e0d0c-0b0a-0908-0706-050403020100"}, null)) {
            // False here would mean the lower-case id matched no row, since the row was stored in
            // upper case.
            assertTrue(cursor.moveToFirst());
            assertEquals("Front door", cursor.getString(cursor.getColumnIndexOrThrow(SmartLockContract.SmartLocks.LOCK_NAME)));
            assertEquals(15, cursor.getInt(cursor.getColumnIndexOrThrow(SmartLockContract.SmartLocks.AUTOLOCK_TIME)));
            // Only one row may match, so the insert must not have added a second copy of the row.
            assertEquals(1, cursor.getCount());
        }
    }
}
