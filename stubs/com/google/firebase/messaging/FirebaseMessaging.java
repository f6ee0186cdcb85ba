// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the registration token is made on the device and kept until it is deleted; no server is reached.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String TOKEN = "token";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context mContext;

    private FirebaseMessaging(Context context) {
        mContext = context;
    }

    /** The messaging of the default Firebase app; throws IllegalStateException when it is not set up. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** The token of this app install, made on first request. */
    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            final SharedPreferences preferences = preferences();
            String token = preferences.getString(TOKEN, null);
            if (token == null) {
                final byte[] bytes = new byte[96];
                RANDOM.nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                if (!preferences.edit().putString(TOKEN, token).commit()) {
                    return Tasks.forException(new IOException("Couldn't store the registration token"));
                }
            }
            return Tasks.forResult(token);
        }
    }

    /** Forgets the token; the next getToken makes a new one. */
    public Task<Void> deleteToken() {
        synchronized (FirebaseMessaging.class) {
            if (!preferences().edit().remove(TOKEN).commit()) {
                return Tasks.forException(new IOException("Couldn't delete the registration token"));
            }
            return Tasks.forResult(null);
        }
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
