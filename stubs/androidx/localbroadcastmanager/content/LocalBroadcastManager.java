// Stand-in for AndroidX LocalBroadcastManager (androidx.localbroadcastmanager:localbroadcastmanager): delivers intents to the receivers of this process whose filter matches.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * sendBroadcast picks the matching registrations at once and calls their onReceive later on the
 * main thread, skipping those unregistered in between.
 */
public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";
    private static final Object sLock = new Object();
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mMainHandler;
    private final Map<BroadcastReceiver, List<Registration>> mRegistrations = new LinkedHashMap<>();

    private static final class Registration {
        final BroadcastReceiver mReceiver;
        final IntentFilter mFilter;
        volatile boolean mRemoved;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            mReceiver = receiver;
            mFilter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
        mMainHandler = new Handler(context.getMainLooper());
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mRegistrations) {
            List<Registration> registrations = mRegistrations.get(receiver);
            if (registrations == null) {
                registrations = new ArrayList<>();
                mRegistrations.put(receiver, registrations);
            }
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mRegistrations) {
            final List<Registration> registrations = mRegistrations.remove(receiver);
            if (registrations != null) {
                for (Registration registration : registrations) {
                    registration.mRemoved = true;
                }
            }
        }
    }

    /** Returns true when at least one registered filter matches the intent. */
    public boolean sendBroadcast(final Intent intent) {
        final String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        final List<Registration> matches = new ArrayList<>();
        synchronized (mRegistrations) {
            for (List<Registration> registrations : mRegistrations.values()) {
                for (Registration registration : registrations) {
                    // AndroidX LocalBroadcastManager looks receivers up by the intent's action, so
                    // an intent without an action reaches none. Here IntentFilter.match skips the
                    // action test when the action is null, so such an intent can reach any filter
                    // whose type, scheme, data and categories match.
                    if (registration.mFilter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                            intent.getCategories(), TAG) >= 0) {
                        matches.add(registration);
                    }
                }
            }
        }
        if (matches.isEmpty()) {
            return false;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : matches) {
                    if (!registration.mRemoved) {
                        registration.mReceiver.onReceive(mAppContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
