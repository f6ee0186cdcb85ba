/*
 * Supplies the SQL and the table and column names for a table of allowed certificates, where each
 * row holds a name and a domain as text under an integer primary key. The create and drop strings
 * are built from the nested entry constants, so renaming a constant changes both the schema and
 * every lookup by that name.
 */
package com.torberex.gma.core.db.contracts;

import android.provider.BaseColumns;

import com.torberex.gma.core.android.Log;

public class AllowedCertificateContract {
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    public static final  String SQL_CREATE_ENTRIES =
                    "CREATE TABLE " + AllowedCertificateEntry.TABLE_NAME + " (" +
                    AllowedCertificateEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    AllowedCertificateEntry.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    AllowedCertificateEntry.COLUMN_NAME_DOMAIN + TEXT_TYPE + " )";
    public static final  String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + AllowedCertificateEntry.TABLE_NAME;

    public AllowedCertificateContract() {
        Log.v("public AllowedCertificateContract()");
    }

    public static abstract class AllowedCertificateEntry implements BaseColumns {
        public static final String TABLE_NAME = "allowed_certificates";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_DOMAIN = "domain";
    }
}
