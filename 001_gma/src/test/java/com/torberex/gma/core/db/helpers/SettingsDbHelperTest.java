package com.torberex.gma.core.db.helpers;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torberex.gma.core.db.contracts.AllowedCertificateContract.AllowedCertificateEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsDbHelperTest {
    @Test
    public void allowedCertificatesAreAddedListedAndDeleted() {
        SettingsDbHelper helper = new SettingsDbHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        long first = insert(db, "CN=first", "first.localhost");
        insert(db, "CN=second", "second.localhost");

        assertEquals(List.of("CN=first@first.localhost", "CN=second@second.localhost"), list(db));

        db.delete(AllowedCertificateEntry.TABLE_NAME, AllowedCertificateEntry._ID + " = ?",
                new String[]{String.valueOf(first)});
        assertEquals(List.of("CN=second@second.localhost"), list(db));
        helper.close();
    }

    private static long insert(SQLiteDatabase db, String name, String domain) {
        ContentValues values = new ContentValues();
        values.put(AllowedCertificateEntry.COLUMN_NAME_NAME, name);
        values.put(AllowedCertificateEntry.COLUMN_NAME_DOMAIN, domain);
        return db.insert(AllowedCertificateEntry.TABLE_NAME, null, values);
    }

    private static List<String> list(SQLiteDatabase db) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.query(AllowedCertificateEntry.TABLE_NAME, null, null, null, null, null,
                AllowedCertificateEntry._ID)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndexOrThrow(AllowedCertificateEntry.COLUMN_NAME_NAME))
                        + "@" + cursor.getString(cursor.getColumnIndexOrThrow(AllowedCertificateEntry.COLUMN_NAME_DOMAIN)));
            }
        }
        return rows;
    }
}
