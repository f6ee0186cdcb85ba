/*
 * Turns the exceptions recorded on a DVM connection into popup activities, one per exception,
 * started from the running ConnectivityService. When ConnectivityService.getInstance() returns
 * null, nothing is shown. The HTTP variant opens HttpConnectionExceptionPopupActivity with the
 * connection's base URL and its formatted message. The stream variant opens the generic
 * MessagePopupActivity with the exception's class name and localized message.
 */
package com.torberex.gma.core.helpers;

import android.content.Intent;

import com.torberex.gma.client.MessagePopupActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.android.HttpConnectionExceptionPopupActivity;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

public class NotificationsHelper {

    public static void onException(HttpDvmConnection httpDvmConnection) {
        Log.v("public void onException(httpDvmConnection='", httpDvmConnection, "')");

        ConnectivityService connectivityService = ConnectivityService.getInstance();
        if (connectivityService != null) {
            for (Exception exception : httpDvmConnection.getRaisedExceptions()) {
                Intent httpConnectionExceptionPopupActivity = new Intent(connectivityService, HttpConnectionExceptionPopupActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service,
                // not from an activity.
                httpConnectionExceptionPopupActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                httpConnectionExceptionPopupActivity.putExtra("BASE_URL", httpDvmConnection.getBaseUrl());
                // The title comes from the http_connection_error string with the exception's
                // simple class name filled in, while the message text comes from the connection's
                // own formatException.
                httpConnectionExceptionPopupActivity.putExtra("TITLE", connectivityService.getString(R.string.http_connection_error, new Object[]{exception.getClass().getSimpleName()}));
                httpConnectionExceptionPopupActivity.putExtra("MESSAGE", httpDvmConnection.formatException(exception));
                connectivityService.startActivity(httpConnectionExceptionPopupActivity);
            }
        }
    }

    public static void onException(StreamDvmConnection streamDvmConnection) {
        Log.v("public void onException(streamDvmConnection='", streamDvmConnection, "')");

        ConnectivityService connectivityService = ConnectivityService.getInstance();
        if (connectivityService != null) {
            for (Exception exception : streamDvmConnection.getRaisedExceptions()) {
                Intent messagePopup = new Intent(connectivityService, MessagePopupActivity.class);
                messagePopup.putExtra("TITLE", exception.getClass().getSimpleName());
                // getLocalizedMessage can be null for exceptions created without a message, and
                // that null is passed on as the extra.
                messagePopup.putExtra("MESSAGE", exception.getLocalizedMessage());
                messagePopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                connectivityService.startActivity(messagePopup);
            }
        }
    }

}
