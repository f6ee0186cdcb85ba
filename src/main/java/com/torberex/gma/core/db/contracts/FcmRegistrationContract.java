/*
 * Supplies the SQL and names for a table of push registrations, one row each with a project id,
 * the registration token and the app version. The create statement has no IF NOT EXISTS, so it
 * fails if the table is already there. It must run on a fresh database or after the drop, as the
 * settings database helper does.
 */
package com.torberex.gma.core.db.contracts;

import android.provider.BaseColumns;

import com.torberex.gma.core.android.Log;

public class FcmRegistrationContract {
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INT";
    private static final String COMMA_SEP = ",";
    public static final  String SQL_CREATE_ENTRIES =
                    "CREATE TABLE " + FcmRegistrationEntry.TABLE_NAME + " (" +
                    FcmRegistrationEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    FcmRegistrationEntry.COLUMN_NAME_PROJECT_ID + INT_TYPE + COMMA_SEP +
                    FcmRegistrationEntry.COLUMN_NAME_REG_TOKEN + TEXT_TYPE + COMMA_SEP +
                    FcmRegistrationEntry.COLUMN_NAME_APP_VERSION + INT_TYPE + " )";
    public static final  String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FcmRegistrationEntry.TABLE_NAME;

    public FcmRegistrationContract() {
        Log.v("public FcmRegistrationContract()");
    }

    /**
     * _ID is inherited from BaseColumns and becomes the integer primary key in the create
     * statement.
     */
    public static abstract class FcmRegistrationEntry implements BaseColumns {
        public static final String TABLE_NAME = "fcm_registrations";
        public static final String COLUMN_NAME_PROJECT_ID = "project_id";
        public static final String COLUMN_NAME_REG_TOKEN = "reg_token";
        public static final String COLUMN_NAME_APP_VERSION = "app_version";
    }
}
