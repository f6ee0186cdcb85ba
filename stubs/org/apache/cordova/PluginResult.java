// Stand-in for the Apache Cordova Android fork this app is built against: the result a plugin hands back for one call.
package org.apache.cordova;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A status and a typed message. getMessage gives the message encoded as JSON text (a string is
 * quoted, bytes are Base64), getStrMessage the raw string of a string message.
 */
public class PluginResult {
    public enum Status {
        NO_RESULT,
        OK,
        CLASS_NOT_FOUND_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION,
        ERROR
    }

    public static final int MESSAGE_TYPE_STRING = 1;
    public static final int MESSAGE_TYPE_JSON = 2;
    public static final int MESSAGE_TYPE_NUMBER = 3;
    public static final int MESSAGE_TYPE_NULL = 5;
    public static final int MESSAGE_TYPE_ARRAYBUFFER = 6;

    private final int mStatus;
    private final int mMessageType;
    private final String mStrMessage;
    private final String mEncodedMessage;
    private boolean mKeepCallback = false;

    public PluginResult(Status status, String message) {
        this(status, message == null ? MESSAGE_TYPE_NULL : MESSAGE_TYPE_STRING, message,
                message == null ? "null" : JSONObject.quote(message));
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, MESSAGE_TYPE_JSON, null, String.valueOf(message));
    }

    public PluginResult(Status status, JSONArray message) {
        this(status, MESSAGE_TYPE_JSON, null, String.valueOf(message));
    }

    public PluginResult(Status status, int i) {
        this(status, MESSAGE_TYPE_NUMBER, null, Integer.toString(i));
    }

    public PluginResult(Status status, byte[] data) {
        this(status, MESSAGE_TYPE_ARRAYBUFFER, null, Base64.encodeToString(data, Base64.NO_WRAP));
    }

    private PluginResult(Status status, int messageType, String strMessage, String encodedMessage) {
        mStatus = status.ordinal();
        mMessageType = messageType;
        mStrMessage = strMessage;
        mEncodedMessage = encodedMessage;
    }

    public void setKeepCallback(boolean keepCallback) {
        mKeepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return mKeepCallback;
    }

    /** The ordinal of the status. */
    public int getStatus() {
        return mStatus;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public String getMessage() {
        return mEncodedMessage;
    }

    public String getStrMessage() {
        return mStrMessage;
    }

    @Override
    public String toString() {
        return "PluginResult{status=" + Status.values()[mStatus] + ", type=" + mMessageType
                + ", message=" + mEncodedMessage + ", keepCallback=" + mKeepCallback + "}";
    }
}
