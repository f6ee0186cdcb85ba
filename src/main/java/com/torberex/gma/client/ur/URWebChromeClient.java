/*
 * Forwards the page's console messages to the app log, with warnings and errors at their own
 * levels and every other level logged as info.
 */
package com.torberex.gma.client.ur;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import androidx.annotation.NonNull;

import com.torberex.gma.core.android.Log;

public class URWebChromeClient extends WebChromeClient {
    URWebChromeClient() {
        Log.d("[CLIENT][UR] Created UR web chrome client");
    }

    @Override
    public boolean onConsoleMessage(final @NonNull ConsoleMessage consoleMessage) {
        Log.v("public boolean onConsoleMessage(consoleMessage='", consoleMessage, "')" );

        final String messagePrefix = "[UR] onConsoleMessage";
        // Formats as source - line - message, e.g. a.js - 12 - text.
        final String messageContent = String.valueOf(consoleMessage.sourceId() + " - " + consoleMessage.lineNumber() + " - " + consoleMessage.message());

        switch(consoleMessage.messageLevel()) {
            case WARNING:
                Log.w(messagePrefix, " [WARN] ", messageContent);
                break;
            case ERROR:
                Log.e(messagePrefix, " [ERROR] ", messageContent);
                break;
            default:
                Log.d(messagePrefix, " [INFO] ", messageContent);
                break;
        }

        // Returning true marks the message as handled, so WebChromeClient does not report it again
        // by default.
        return true;
    }
}
