// Stand-in for Firebase Common (com.google.firebase:firebase-common): the default Firebase app, set up at process start by FirebaseInitProvider.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final Object LOCK = new Object();
    private static FirebaseApp sDefaultApp;

    private final Context mApplicationContext;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        mApplicationContext = applicationContext;
        mOptions = options;
    }

    /** Sets up the default app from the resources; null when they hold no Firebase settings. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            if (sDefaultApp == null) {
                final FirebaseOptions options = FirebaseOptions.fromResource(context);
                if (options == null) {
                    return null;
                }
                sDefaultApp = new FirebaseApp(context.getApplicationContext(), options);
            }
            return sDefaultApp;
        }
    }

    /** The default app; throws IllegalStateException when it has not been set up. */
    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            if (sDefaultApp == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
            }
            return sDefaultApp;
        }
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
