/*
 * Uploads a file to a URL through the current HTTP VM connection for the fgl_getfile front call.
 * invoke checks for two arguments, then hands the file name and URL to a background task built by
 * AsyncTasksFactory. doInBackground opens the source as a content URI or a plain file and POSTs
 * its bytes. It returns any IOException as a value instead of throwing it. onPostExecute turns
 * that result into an error or a return value of 1. With any other connection type the call raises
 * an error and starts no task.
 */
package com.torberex.gma.client.controllers.functioncalls.standard;

import android.net.Uri;
import android.os.AsyncTask;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.AsyncTasksFactory;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.core.helpers.http.HttpRequests;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.HashMap;

public class Fgl_GetFile extends AbstractFunctionCall {
    /**
     * Connect timeout handed to the request builder, in milliseconds (10 seconds).
     */
    private static final int CONNECTION_TIMEOUT_MS = 10000;

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        //A Fgl_getFile() is require two arguments in param

        // Check given parameters
        if (args.length != 2) {
            throwIllegalArgumentException(Arg.TWO); // Throw an exception so the developer knows she must have two params
        }

        // The cast requires the current activity to be an AbstractClientActivity; any other
        // activity throws ClassCastException here.
        final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
        final AbstractDvmConnection connection = activity.getDvmConnection();

        if (connection instanceof HttpDvmConnection) {

            // Root path used to resolve relative file names
            final String fileTransferRootPath = Path.getPublicAppdataCachePath(getCurrentActivity());

            // The args given to execute below shadow invoke's args: inside doInBackground, args[0]
            // is the file name and args[1] the destination URL.
            AsyncTasksFactory.create(new AsyncTasksFactory.Callback<String, Exception>() {
                @Override
                public Exception doInBackground(AsyncTask task, String... args) {
                    Log.v("public Exception doInBackground(args='", args, "')");

                    final String fileName = args[0];
                    try {
                        // Each backslash becomes a forward slash before parsing, so a name like
                        // dir\a.txt is read as dir/a.txt.
                        Uri uri = Uri.parse(fileName.replaceAll("\\\\", "/"));
                        InputStream fileStream = null;

                        // Any scheme containing "content" counts as a content URI, read through
                        // the ContentResolver; all other names are opened as plain files.
                        boolean isUriContent = (uri.getScheme() != null && uri.getScheme().contains("content"));

                        /* On an Android device the '\' char isn't manage. However, the '\' char is one of the two directory separators on windows and ios platform. */
                        if (isUriContent) {

                            uri = UriHelper.parseAndCleanUri(fileName.replaceAll("\\\\", "/"));

                            fileStream = getCurrentActivity().getContentResolver().openInputStream(uri);
                        } else {
                            File localFile = new File(uri.toString());

                            // With root /cache, the relative name docs/a.txt resolves to
                            // /cache/docs/a.txt; a name that FileHelper.isUnixOrWindowsAbsolute
                            // accepts is used as it stands.
                            if (fileTransferRootPath != null && !fileTransferRootPath.isEmpty()) {
                                // Relative file names are resolved against the file transfer root path
                                File file;
                                if (FileHelper.isUnixOrWindowsAbsolute(localFile)) {
                                    file = new File(localFile.getPath());
                                } else {
                                    file = new File(fileTransferRootPath, localFile.getPath());
                                }
                                fileStream = new FileInputStream(file);
                            } else {
                                fileStream = new FileInputStream(new File(localFile.getPath()));
                            }
                        }

                        // Be sure we can read the stream
                        if (fileStream == null) {
                            // A content provider can return a null stream, so this check turns
                            // that case into a FileNotFoundException reported like any other read
                            // failure.
                            throw new FileNotFoundException("Cannot get the input stream from the file name '" + fileName + "'");
                        }

                        final String url = args[1];

                        Log.d("[CLIENT][CONTROLLER] Sending file to the GAS, path: '", uri.toString() + "', url: '" + url + "'");

                        final URL fileUrl = new URL(url);

                        final HashMap<String, String> requestProperties = new HashMap<>();
                        requestProperties.put("User-Agent", "GMA");
                        requestProperties.put("Content-Type", "application/octet-stream");
                        // Only plain files send a Content-Length, taken from available(); content
                        // URI streams are sent without a length header.
                        if (!isUriContent) {
                            requestProperties.put("Content-Length", Long.toString(fileStream.available()));
                        }

                        HttpURLConnection httpURLConnection = null;
                        OutputStream outputStream = null;
                        try {

                            final HttpRequests.Builder httpRequestBuilder = new HttpRequests.Builder(connection, fileUrl)
                                    .setMethod(HttpRequests.Method.POST)
                                    .setFollowRedirects(true)
                                    .setDoOutput(true)
                                    .setRequestProperties(requestProperties)
                                    .setConnectTimeout(CONNECTION_TIMEOUT_MS);
                            // Order matters: connect, then obtain the output stream, then copy the
                            // file into it as the POST body.
                            httpURLConnection = httpRequestBuilder.connect();
                            outputStream = httpURLConnection.getOutputStream();

                            // Copy file
                            FileHelper.copy(fileStream, outputStream);

                            // CleanUp
                            fileStream.close();
                            // The body is flushed and closed before getInputStream is called, so
                            // the request is complete before the server reply is read; an error
                            // status there surfaces as an IOException.
                            outputStream.flush();
                            outputStream.close();

                            // Read the server response
                            httpURLConnection.getInputStream();

                            httpURLConnection.disconnect();

                        } catch (CertificateException exception) {
                            // CertificateException extends GeneralSecurityException, so it must be
                            // caught first to get its own message; both become
                            // FileNotFoundException so they reach the IOException handler below.
                            final String errorMessage = "Stopping HTTP connection: certificate not allowed";
                            Log.d(errorMessage);
                            throw new FileNotFoundException(errorMessage);
                        } catch (GeneralSecurityException exception) {
                            throw new FileNotFoundException("Cannot get the input stream from the file name '" + fileName + "'");
                        } finally {
                            // This cleanup also runs when an exception skipped the closes above;
                            // close failures are swallowed so they don't replace the error being
                            // propagated.
                            try {
                                fileStream.close();
                            } catch (IOException ignored) {
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (httpURLConnection != null) {
                                httpURLConnection.disconnect();
                            }
                        }

                        // A null result tells onPostExecute that the upload succeeded.
                        return null;

                    } catch (IOException e) {
                        // Returning the exception lets onPostExecute report it through raiseError
                        // instead of it being thrown on the background thread.
                        return e;
                    }
                }

                @Override
                public void onPostExecute(Exception exception) {
                    Log.v("public void onPostExecute(exception='", exception, "')");
                    if (exception != null) {
                        Log.e(exception);
                        raiseError(exception.getMessage());
                    } else {
                        // Success is reported to the caller as the value 1.
                        returnValues(1);
                    }
                }
            }).execute(new String[]{(String) args[0], (String) args[1]});
        } else {
            // Non-HTTP connections have no URL to post to, so the front call fails immediately.
            raiseError("fgl_getfile front call is only available with HTTP connections");
        }
    }
}
