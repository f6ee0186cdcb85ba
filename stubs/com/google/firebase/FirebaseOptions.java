// Stand-in for Firebase Common (com.google.firebase:firebase-common): the app's Firebase settings, read from its resources.
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;

public final class FirebaseOptions {
    /** String resource that carries the sender id (the project number) of the app's Firebase settings. */
    private static final String SENDER_ID_RESOURCE = "gcm_defaultSenderId";

    private final String mGcmSenderId;

    private FirebaseOptions(String gcmSenderId) {
        mGcmSenderId = gcmSenderId;
    }

    /** The settings of the app's resources, or null when the app carries none. */
    public static FirebaseOptions fromResource(Context context) {
        final Resources resources = context.getResources();
        final int id = resources.getIdentifier(SENDER_ID_RESOURCE, "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        return new FirebaseOptions(resources.getString(id));
    }

    public String getGcmSenderId() {
        return mGcmSenderId;
    }
}
