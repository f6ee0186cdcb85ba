/*
 * Supplies the SQL and names for a table named cache that records a file's path, size and
 * modification timestamp under an integer primary key. Unlike the other contracts here it offers
 * only a create statement. That statement uses IF NOT EXISTS, so running it against a database
 * that already has the table leaves the table and its rows untouched.
 */
package com.torberex.gma.core.db.contracts;

import android.provider.BaseColumns;

import com.torberex.gma.core.android.Log;

public class URRemoteFglCacheContract {
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INT";
    private static final String COMMA_SEP = ",";
    public static final  String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + URRemoteFglCacheEntry.TABLE_NAME + " (" +
                    URRemoteFglCacheEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    URRemoteFglCacheEntry.COLUMN_NAME_FILE_PATH + TEXT_TYPE + COMMA_SEP +
                    URRemoteFglCacheEntry.COLUMN_NAME_FILE_SIZE + INT_TYPE + COMMA_SEP +
                    URRemoteFglCacheEntry.COLUMN_NAME_FILE_MODIFICATION_TIMESTAMP + INT_TYPE + " )";

    public URRemoteFglCacheContract() {
        Log.v("public FcmRegistrationContract()");
    }

    public static abstract class URRemoteFglCacheEntry implements BaseColumns {
        public static final String TABLE_NAME = "cache";
        public static final String COLUMN_NAME_FILE_PATH = "file_path";
        public static final String COLUMN_NAME_FILE_SIZE = "file_size";
        public static final String COLUMN_NAME_FILE_MODIFICATION_TIMESTAMP = "file_modification_timestamp";
    }
}
