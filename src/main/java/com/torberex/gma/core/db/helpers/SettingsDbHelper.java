/*
 * Opens settings.db and creates its three tables for allowed certificates, push registrations and
 * push notifications. SQLiteOpenHelper calls onCreate for a new database, and onUpgrade or
 * onDowngrade when the stored version differs from DATABASE_VERSION. Both of those paths rename
 * legacy gcm_ tables to their fcm_ names when present, then drop and recreate all three tables.
 */
package com.torberex.gma.core.db.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.db.contracts.AllowedCertificateContract;
import com.torberex.gma.core.db.contracts.FcmNotificationContract;
import com.torberex.gma.core.db.contracts.FcmRegistrationContract;

public class SettingsDbHelper extends SQLiteOpenHelper {
    public static final int    DATABASE_VERSION = 1;
    public static final String DATABASE_NAME    = "settings.db";

    public SettingsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.v("public SettingsDbHelper(context='", context, "')");
    }

    public void onCreate(SQLiteDatabase db) {
        Log.v("public void onCreate(db='", db, "')");

        db.execSQL(AllowedCertificateContract.SQL_CREATE_ENTRIES);
        db.execSQL(FcmRegistrationContract.SQL_CREATE_ENTRIES);
        db.execSQL(FcmNotificationContract.SQL_CREATE_ENTRIES);
    }

    /**
     * Returns true when sqlite_master lists a table with exactly that name. The name is bound as a
     * query argument rather than concatenated, and the cursor is closed before returning.
     */
    private boolean checkGCMDB(SQLiteDatabase db, String tableName) {
        Log.v("private boolean checkGCMDB(db='", db, "', tableName='", tableName, "')");
        boolean isExist = false;

        String whereclause = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

        Cursor cursor = db.rawQuery(whereclause, new String[]{String.valueOf(tableName)});

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                isExist = true;
            }

            cursor.close();
        }

        return isExist;
    }

    private static final String GCM_REGISTRATION_TABLE_NAME = "gcm_registrations";
    private static final String GCM_NOTIFICATION_TABLE_NAME = "gcm_notifications";

    /**
     * Renaming only when the old table exists keeps the ALTER from failing on databases that never
     * had it.
     */
    public void migrateGCMToFCM(SQLiteDatabase db, String gcm_table_name, String fcm_table_name) {
        if(checkGCMDB(db, gcm_table_name)) {
            db.execSQL("ALTER TABLE " + gcm_table_name + " RENAME TO " + fcm_table_name);
        }
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrateGCMToFCM(db, GCM_REGISTRATION_TABLE_NAME, FcmRegistrationContract.FcmRegistrationEntry.TABLE_NAME);
        migrateGCMToFCM(db, GCM_NOTIFICATION_TABLE_NAME, FcmNotificationContract.FcmNotificationEntry.TABLE_NAME);

        // The drops run after the renames, so a renamed legacy table is dropped as well, and its
        // rows are gone once onCreate rebuilds the schema.
        db.execSQL(AllowedCertificateContract.SQL_DELETE_ENTRIES);
        db.execSQL(FcmRegistrationContract.SQL_DELETE_ENTRIES);
        db.execSQL(FcmNotificationContract.SQL_DELETE_ENTRIES);

        onCreate(db);
    }
    /**
     * A downgrade runs exactly the same steps as an upgrade, so either direction ends with the
     * current schema and empty tables.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
