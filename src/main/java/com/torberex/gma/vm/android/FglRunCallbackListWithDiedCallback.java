package com.torberex.gma.vm.android;

import android.os.IInterface;
import android.os.RemoteCallbackList;

import com.torberex.gma.core.android.Log;

/**
 * Callbacks registered by FglRun processes; the death of a process is handed to an
 * IFglRunCallbackDied with the cookie given at registration.
 *
 * @param <E> the callback interface
 */
public class FglRunCallbackListWithDiedCallback<E extends IInterface> extends RemoteCallbackList<E>
{
    private final IFglRunCallbackDied<E> mCallbackDied;

    public FglRunCallbackListWithDiedCallback(final IFglRunCallbackDied<E> callbackDied)
    {
        Log.v("public FglRunCallbackListWithDiedCallback(callbackDied='", callbackDied, "')");
        mCallbackDied = callbackDied;
    }

    @Override
    public void onCallbackDied(final E callback, final Object cookie)
    {
        Log.v("public void onCallbackDied(callback='", callback, "', cookie='", cookie, "')");
        if (mCallbackDied != null)
        {
            mCallbackDied.remoteCallbackDied(callback, cookie);
        }
    }
}
