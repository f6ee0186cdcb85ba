/*
 * Keeps at most one push registration per project, written by storeProject, and a queue of
 * received push messages, all in the settings database reached through one lazily built
 * SettingsDbHelper that the database methods share. storeProject and removeProject update the
 * registration row and the PROJECT_ID preference together. getRegistrationFromProjectId hands back
 * a token only while the stored app version matches the running one, so after a version change
 * callers get "" as if unregistered. Messages are queued by storePushNotification, announced with
 * sendNotificationBroadcast, and read in rowid order by getAllPush before removeAllPush clears
 * them; hasPendingData reports whether any rows remain.
 */
package com.torberex.gma.client.fcm;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.functioncalls.mobile.RegisterForRemoteNotifications;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.db.contracts.FcmNotificationContract.FcmNotificationEntry;
import com.torberex.gma.core.db.contracts.FcmRegistrationContract.FcmRegistrationEntry;
import com.torberex.gma.core.db.helpers.SettingsDbHelper;

import java.util.LinkedList;

/**
 * Push registrations and received push messages. A registration (project id, token, app version)
 * is kept in the fcm_registrations table and the registered project id in the shared
 * preferences; messages wait in the fcm_notifications table until the program reads them.
 */
public final class FCMUtils {

    /**
     * Name of the private preferences file and of the key in it that holds the last stored project
     * id; hasProjectInSharedPreferences only tests that the key exists, not its value.
     */
    private static final String FCM_PREFERENCES = "GMA_FCM";
    private static final String PROJECT_ID_PREFERENCE = "PROJECT_ID";

    /**
     * Built on first use and kept for the life of the process; it is given the application
     * context, so the static field never holds on to the caller's activity.
     */
    private static SettingsDbHelper sSettingsDbHelper;

    private FCMUtils() {
    }

    /**
     * Synchronized so two threads arriving together cannot both see null and build two helpers;
     * the database object itself is fetched again on every call.
     */
    private static synchronized SQLiteDatabase getDatabase(Context context) {
        if (sSettingsDbHelper == null) {
            sSettingsDbHelper = new SettingsDbHelper(context.getApplicationContext());
        }
        return sSettingsDbHelper.getWritableDatabase();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FCM_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The running package's versionCode is stored with each registration and compared on lookup; a
     * missing own package becomes an IllegalStateException rather than a default version.
     */
    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Couldn't get the package of the running application", e);
        }
    }

    public static boolean hasProjectInSharedPreferences(Context context) {
        return getPreferences(context).contains(PROJECT_ID_PREFERENCE);
    }

    /**
     * The token registered for the project, or "" when there is none or when it was registered by
     * another version of the application.
     */
    public static String getRegistrationFromProjectId(Context context, String projectId) {
        Log.v("public static String getRegistrationFromProjectId(context='", context, "', projectId='", projectId, "')");

        // Stays "" when no row matches the project id or when the stored version differs from the
        // running one.
        String registrationToken = "";
        Cursor cursor = getDatabase(context).query(FcmRegistrationEntry.TABLE_NAME,
                new String[]{FcmRegistrationEntry.COLUMN_NAME_REG_TOKEN, FcmRegistrationEntry.COLUMN_NAME_APP_VERSION},
                FcmRegistrationEntry.COLUMN_NAME_PROJECT_ID + " = ?", new String[]{projectId},
                null, null, null);
        try {
            // Only the first matching row is read; storeProject deletes before inserting, so that
            // path leaves at most one row per project id.
            if (cursor.moveToFirst()) {
                // Example: a token stored under version 12 while the app now runs version 13 fails
                // this check, so "" is returned and the caller has to register again.
                if (cursor.getInt(1) == getAppVersion(context)) {
                    registrationToken = cursor.getString(0);
                } else {
                    Log.i("Application version changed, the registration must be renewed");
                }
            }
        } finally {
            // Closed in finally, so an exception from getAppVersion still releases the cursor.
            cursor.close();
        }
        // A NULL token column comes back from getString as null; it is mapped to "" so callers
        // never receive null.
        return registrationToken != null ? registrationToken : "";
    }

    /**
     * Records the token of the project, replacing any earlier one.
     */
    public static void storeProject(Context context, String registrationToken, String projectId) {
        Log.v("public static void storeProject(context='", context, "', registrationToken='", registrationToken, "', projectId='", projectId, "')");

        SQLiteDatabase db = getDatabase(context);
        ContentValues values = new ContentValues();
        values.put(FcmRegistrationEntry.COLUMN_NAME_PROJECT_ID, projectId);
        values.put(FcmRegistrationEntry.COLUMN_NAME_REG_TOKEN, registrationToken);
        values.put(FcmRegistrationEntry.COLUMN_NAME_APP_VERSION, getAppVersion(context));

        // One transaction makes the replacement all or nothing: if the insert throws,
        // endTransaction runs without setTransactionSuccessful and the delete is rolled back.
        db.beginTransaction();
        try {
            db.delete(FcmRegistrationEntry.TABLE_NAME, FcmRegistrationEntry.COLUMN_NAME_PROJECT_ID + " = ?", new String[]{projectId});
            db.insert(FcmRegistrationEntry.TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Written only after the transaction ends; apply writes the preference to disk
        // asynchronously.
        getPreferences(context).edit().putString(PROJECT_ID_PREFERENCE, projectId).apply();
    }

    public static void removeProject(Context context, String projectId) {
        Log.v("public static void removeProject(context='", context, "', projectId='", projectId, "')");

        getDatabase(context).delete(FcmRegistrationEntry.TABLE_NAME, FcmRegistrationEntry.COLUMN_NAME_PROJECT_ID + " = ?", new String[]{projectId});
        // The key is removed whatever project id it held, not only when it equals projectId.
        getPreferences(context).edit().remove(PROJECT_ID_PREFERENCE).apply();
    }

    /**
     * Makes the activity ask the program to process its events when a push message arrives, so a
     * waiting message is announced by the "notificationpushed" action.
     */
    public static void registerBroadcast(final AbstractClientActivity activity) {
        Log.v("public static void registerBroadcast(activity='", activity, "')");

        // The current application is looked up when a broadcast arrives, not at registration, so
        // the receiver follows whichever application is current at that moment; with none, the
        // broadcast is ignored.
        activity.setFcmBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("[CLIENT][FCM] Push notification received");
                Application application = activity.getCurrentApplication();
                if (application != null) {
                    application.notifyProcessEvents();
                }
            }
        });
        activity.registerFcmReceiver();
    }

    /**
     * Tells the running application that a push message was stored.
     */
    public static void sendNotificationBroadcast(Context context) {
        Log.v("public static void sendNotificationBroadcast(context='", context, "')");

        Intent intent = new Intent(RegisterForRemoteNotifications.NOTIFICATION_INTENT_FILTER);
        // setPackage limits delivery to receivers inside this application.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void storePushNotification(Context context, int type, String notification, String from) {
        Log.v("public static void storePushNotification(context='", context, "', type='", type, "', notification='", notification, "', from='", from, "')");

        // type is stored as an int that getAllPush maps back through
        // FcmNotification.Type.values(), so it must be a valid ordinal, such as 0 for MESSAGE.
        ContentValues values = new ContentValues();
        values.put(FcmNotificationEntry.COLUMN_NAME_PUSH_TYPE, type);
        values.put(FcmNotificationEntry.COLUMN_NAME_PUSH_FROM, from);
        values.put(FcmNotificationEntry.COLUMN_NAME_PUSH_NOTIF, notification);
        getDatabase(context).insert(FcmNotificationEntry.TABLE_NAME, null, values);
    }

    /**
     * The stored messages, oldest first.
     */
    public static LinkedList<FcmNotification> getAllPush(Context context) {
        Log.v("public static LinkedList<FcmNotification> getAllPush(context='", context, "')");

        LinkedList<FcmNotification> notifications = new LinkedList<>();
        // Ordered by rowid, so messages come back in the order their rows were numbered.
        Cursor cursor = getDatabase(context).query(FcmNotificationEntry.TABLE_NAME,
                new String[]{FcmNotificationEntry.COLUMN_NAME_PUSH_TYPE, FcmNotificationEntry.COLUMN_NAME_PUSH_FROM, FcmNotificationEntry.COLUMN_NAME_PUSH_NOTIF},
                null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 is the type, 1 the sender, 2 the data. A
                // stored type outside Type.values() throws ArrayIndexOutOfBoundsException and the
                // whole read fails.
                notifications.add(new FcmNotification(FcmNotification.Type.values()[cursor.getInt(0)], cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return notifications;
    }

    public static void removeAllPush(Context context) {
        Log.v("public static void removeAllPush(context='", context, "')");

        // A null where-clause deletes every queued row, including any stored after the last
        // getAllPush.
        getDatabase(context).delete(FcmNotificationEntry.TABLE_NAME, null, null);
    }

    /**
     * True while stored messages wait for the program.
     */
    public static boolean hasPendingData(Context context) {
        // queryNumEntries counts the whole table, so every row counts as pending until
        // removeAllPush deletes it.
        return DatabaseUtils.queryNumEntries(getDatabase(context), FcmNotificationEntry.TABLE_NAME) > 0;
    }
}
