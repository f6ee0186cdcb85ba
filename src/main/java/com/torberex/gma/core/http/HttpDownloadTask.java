/*
 * Downloads the first given URL into a target file on an AsyncTask worker thread and reports a
 * Boolean result. The steps run in a fixed order. onPreExecute takes a timed partial wake lock on
 * the UI thread. doInBackground opens a GET request, checks for HTTP 200 and streams the body into
 * the file while publishing percentages. Either onPostExecute or onCancelled then releases the
 * lock. Only onPostExecute passes the result on to the Callback.
 */
package com.torberex.gma.core.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.http.HttpRequests;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;

/**
 * The type parameters are the URL strings, progress percentages from 0 to 100, and the success
 * flag.
 */
public class HttpDownloadTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * Called on the UI thread after a download that was not cancelled; a cancelled task never
     * reaches it.
     */
    public interface Callback {
        void onPostExecute(Boolean result);
    }

    private       File                 mTargetFile;
    /**
     * Stays null when onPreExecute gets no PowerManager, so releaseWakeLock must check for null.
     */
    private       PowerManager.WakeLock mWakeLock;
    private final Callback             mOnPostExecuteCallback;
    private final AbstractDvmConnection mConnection;
    /**
     * Weak, so the pending task does not keep the caller's context alive; it is read only in
     * onPreExecute.
     */
    private WeakReference<Context> mWeakReferenceContext;

    public HttpDownloadTask(Context context, AbstractDvmConnection connection, File targetFile, Callback onPostExecuteCallback) {

        Log.v("public HttpDownloadTask(context='", context
            , "', connection='", connection
            , "', targetFile='", targetFile
            , "', onPostExecuteCallback='", onPostExecuteCallback
            , "')");

        this.mWeakReferenceContext = new WeakReference<>(context);
        this.mTargetFile = targetFile;
        this.mOnPostExecuteCallback = onPostExecuteCallback;
        this.mConnection = connection;
    }

    @Override
    protected Boolean doInBackground(final String... sUrl) {
        Log.v("protected Boolean doInBackground(sUrl='", sUrl, "')");

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try {

            // Only the first URL is used; a malformed string throws here and the outer catch
            // returns false.
            URL url = new URL(sUrl[0]);

            try {

                connection = new HttpRequests.Builder(mConnection, url)
                    .setMethod(HttpRequests.Method.GET)
                    .connect();
            } catch (CertificateException e) {
                // A rejected certificate ends the task before the target file is opened or
                // truncated.
                String error = "Stopping HTTP connection: certificate not allowed";
                Log.d(error);
                return false;
            }

            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("[CORE] Download file '", mTargetFile, "' error response: " + connection.getResponseCode());
                return false;
            } else {
                Log.d("[CORE] Download file '", mTargetFile, "' response: " + connection.getResponseCode());
            }

            // Returns -1 when the server sends no length; progress is then skipped but the
            // download continues.
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // Opened only after the 200 check; append=false truncates any earlier content.
            output = new FileOutputStream(mTargetFile, false);

            byte[] data = new byte[4096];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {

                // stop if the task has been cancelled
                if (isCancelled()) {
                    Log.e("[CORE] Download of file '", mTargetFile, "' cancelled");
                    input.close();
                    return false;
                }

                // Example: with fileLength 10000 and two 4096-byte reads, total is 8192 and
                // progress is 8192*100/10000 = 81.
                total += count;

                // publishing the progress....
                if (fileLength > 0) {
                    // only if total length is known
                    int progress = (int) (total * 100 / fileLength);
                    publishProgress(progress);
                }

                // Writes only count bytes, because a read can fill less than the 4096-byte buffer.
                output.write(data, 0, count);
            }

        } catch (Exception e) {
            // Any failure, including I/O errors mid-stream, yields false; bytes already written
            // stay in the file.
            Log.e("[CORE] Download of file '", mTargetFile, "' error: ", e);
            return false;
        } finally {
            // Errors while closing are ignored, so they never change the returned result.
            try {
                if (output != null) {
                    output.close();
                }

                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }

        }

        // Reached only when the read loop hits end of stream without cancellation or exception.
        return true;
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
        super.onProgressUpdate(progress);
        Log.v("protected void onProgressUpdate(progress='", progress, "')");
        Log.d("[CORE] Download of file '", mTargetFile, "' progress: ", progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.v("protected void onPreExecute()");

        // read caller context from the weak reference
        Context  context = mWeakReferenceContext.get();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        if (powerManager != null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The timeout is 10*60*1000 = 600000 ms, after which the system drops the lock even if
            // it is never released.
            mWakeLock.acquire(10*60*1000L /*10 minutes*/);
        }
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        Log.v("protected void onPostExecute(result='", result, "')");
        Log.d("[CORE] Download of file '", mTargetFile, "' finished with ", result ? "success" : "error. Please see previous error logs");

        // The lock is released before the callback runs, so the callback can start new work
        // without the lock still held.
        releaseWakeLock();

        if(mOnPostExecuteCallback != null) {
            mOnPostExecuteCallback.onPostExecute(result);
        }
    }

    @Override
    protected void onCancelled(final Boolean result) {
        super.onCancelled(result);
        // Needed because AsyncTask calls onCancelled instead of onPostExecute after cancel.
        releaseWakeLock();
    }

    private void releaseWakeLock() {
        // isHeld guards against releasing a lock whose timeout already expired, which would throw.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
