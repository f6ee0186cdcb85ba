// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): an operation's outcome, handed to listeners on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Tasks of the stand-in services are finished when they are made (see {@link Tasks}); a listener
 * added to one runs on the main thread.
 */
public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    /** The result; throws the failure wrapped in an IllegalStateException if the task failed. */
    public TResult getResult() {
        if (mException != null) {
            throw new IllegalStateException("Task failed", mException);
        }
        return mResult;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
