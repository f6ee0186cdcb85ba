/*
 * Supplies the SQL and names for a table of received push notifications, one row each holding an
 * integer type, the sender and the notification text. Both statements are built once from the
 * nested entry constants. The drop uses IF EXISTS, so it can run whether or not the table was ever
 * created.
 */
package com.torberex.gma.core.db.contracts;

import android.provider.BaseColumns;

import com.torberex.gma.core.android.Log;

public class FcmNotificationContract {
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INT";
    private static final String COMMA_SEP = ",";
    /**
     * Columns are created in the order id, type, from, notif, which is not the order in which the
     * name constants are declared below.
     */
    public static final  String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FcmNotificationEntry.TABLE_NAME + " (" +
                    FcmNotificationEntry._ID + " INTEGER AUTO_INCREMENT PRIMARY KEY" + COMMA_SEP +
                    FcmNotificationEntry.COLUMN_NAME_PUSH_TYPE + INT_TYPE + COMMA_SEP +
                    FcmNotificationEntry.COLUMN_NAME_PUSH_FROM + TEXT_TYPE + COMMA_SEP +
                    FcmNotificationEntry.COLUMN_NAME_PUSH_NOTIF + TEXT_TYPE + " )";
    public static final  String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FcmNotificationEntry.TABLE_NAME;

    public FcmNotificationContract() {
        Log.v("public FcmNotificationContract()");
    }

    public static abstract class FcmNotificationEntry implements BaseColumns {
        public static final String TABLE_NAME = "fcm_notifications";
        public static final String COLUMN_NAME_PUSH_TYPE = "push_type";
        public static final String COLUMN_NAME_PUSH_NOTIF = "push_notif";
        public static final String COLUMN_NAME_PUSH_FROM = "push_from";
    }
}
