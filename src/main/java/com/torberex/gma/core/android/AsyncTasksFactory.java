package com.torberex.gma.core.android;

import android.os.AsyncTask;

/**
 * Builds {@link AsyncTask}s whose work is given by a {@link Callback}, so callers need no
 * AsyncTask subclass of their own.
 */
public final class AsyncTasksFactory {

    /**
     * The work of a task: {@link #doInBackground} runs on a worker thread, {@link #onPostExecute}
     * on the main thread with its result. A throwable raised in the background is logged and
     * gives a null result.
     */
    public static abstract class Callback<Params, Result> {

        public abstract Result doInBackground(AsyncTask<Params, Integer, Result> asyncTask, Params... params) throws Throwable;

        public void onPostExecute(Result result) {
        }
    }

    private AsyncTasksFactory() {
    }

    public static <Params, Result> AsyncTask<Params, Integer, Result> create(final Callback<Params, Result> pCallback) {
        Log.v("public static AsyncTask create(callback='", pCallback, "')");
        return new AsyncTask<Params, Integer, Result>() {
            @SafeVarargs
            @Override
            protected final Result doInBackground(Params... pParams) {
                try {
                    return pCallback.doInBackground(this, pParams);
                } catch (Throwable lThrowable) {
                    Log.e("[CORE] Background task failed: ", lThrowable);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Result pResult) {
                pCallback.onPostExecute(pResult);
            }
        };
    }

    /**
     * Creates the task and starts it at once on the thread pool, so a long task does not hold
     * back the others.
     */
    @SafeVarargs
    public static <Params, Result> AsyncTask<Params, Integer, Result> createAndExecute(final Callback<Params, Result> pCallback, Params... pParams) {
        Log.v("public static AsyncTask createAndExecute(callback='", pCallback, "', params='", pParams, "')");
        return create(pCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pParams);
    }
}
