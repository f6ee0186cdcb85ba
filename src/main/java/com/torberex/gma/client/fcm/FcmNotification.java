package com.torberex.gma.client.fcm;

import com.torberex.gma.core.android.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored push message: its type, its sender and its data as JSON text.
 */
public class FcmNotification {

    /**
     * Stored by ordinal in the push_type column, so constants may only be appended.
     */
    public enum Type {
        MESSAGE
    }

    private final Type mType;
    private final String mFrom;
    private final String mNotification;

    public FcmNotification(Type type, String from, String notification) {
        mType = type;
        mFrom = from;
        mNotification = notification;
    }

    /**
     * The message data as a JSON object, as the program reads it. Data that is not a JSON object
     * gives an empty object.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject(mNotification);
        } catch (JSONException e) {
            Log.e("[CLIENT][FCM] Stored notification from ", mFrom, " isn't a JSON object: ", mNotification);
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return "FcmNotification{type=" + mType + ", from=" + mFrom + ", notification=" + mNotification + "}";
    }
}
