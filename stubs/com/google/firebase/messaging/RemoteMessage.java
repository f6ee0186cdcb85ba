// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): a received message, read from the extras of the intent that delivers it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String FROM = "from";

    private final Bundle mBundle;
    private Map<String, String> mData;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle != null ? bundle : new Bundle();
    }

    public String getFrom() {
        return mBundle.getString(FROM);
    }

    /** The message's key/value pairs: every string extra but the sender and the transport's own "google."/"gcm." keys. */
    public Map<String, String> getData() {
        if (mData == null) {
            final Map<String, String> data = new HashMap<>();
            for (String key : mBundle.keySet()) {
                final Object value = mBundle.get(key);
                if (value instanceof String && !key.equals(FROM) && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                    data.put(key, (String) value);
                }
            }
            mData = Collections.unmodifiableMap(data);
        }
        return mData;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + getFrom() + ", data=" + getData() + "}";
    }
}
