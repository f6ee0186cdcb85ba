/*
 * Downloads a resource with an HTTP GET built from the connection and the resource name, writes a
 * 200 body into the disk cache and answers with a snapshot of that entry. A worker thread opens
 * the request, unwraps gzip and streams the body into a cache editor inside the disk cache
 * callback, while the calling thread blocks on a latch. Each worker path counts the latch down.
 * The caller then disconnects the HTTP connection kept in an instance field and returns the shared
 * response, which stays FAILED unless the snapshot read back has a file.
 */
package com.torberex.gma.client.cache;

import androidx.annotation.NonNull;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.http.HttpRequests;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

/**
 * Fetches a resource over HTTP through the connection and stores a 200 body in the disk cache
 * before returning it from there.
 */
public class HTTPResourcesCacheManager extends AbstractCacheManager
{
    /**
     * Receives each downloaded body; close() closes it.
     */
    private final ResourcesDiskCache mResourcesDiskCache;

    /**
     * Instance field written by the worker thread and disconnected by the caller after the wait.
     * Calls made through askForResource are serialised by the static lock.
     */
    private HttpURLConnection mHttpURLConnection;


    public HTTPResourcesCacheManager(ResourcesDiskCache resourcesDiskCache)
    {
        Log.v("public HTTPResourcesCacheManager(resourcesDiskCache='", resourcesDiskCache, "')");

        mResourcesDiskCache = resourcesDiskCache;
    }


    /**
     * Runs the request on a worker thread and waits for it with no timeout. The answer is the
     * shared response, filled only from the cache entry the worker writes.
     */
    @Override
    @NonNull
    public Response askForResourceSynchronously(final AbstractDvmConnection resourceDvmConnection, final String resourceName)
    {
        Log.v("public Response askForResourceSynchronously(resourceDvmConnection='", resourceDvmConnection, "', resourceName='", resourceName, "')");

        Log.d("[CLIENT][CACHE] Fetching resource URL ", resourceName);

        // Counted down by unlock(). Counting down at zero does nothing, so if the outer catch runs
        // after the callback's finally has already unlocked, the second call is harmless.
        final CountDownLatch lock = new CountDownLatch(1);
        final Response response = new Response();


        new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final HashMap<String, String> requestProperties = new HashMap<>();

                        requestProperties.put("User-Agent", "GMA");
                        requestProperties.put("Accept", "*/*");
                        // Because gzip is accepted, a body whose Content-Encoding is exactly
                        // "gzip" is unwrapped before caching; any other encoding is stored as
                        // received.
                        requestProperties.put("Accept-Encoding", "gzip");

                        try {
                            // Stored in the field before any header or body is read, so the caller
                            // can disconnect it once the latch is released.
                            mHttpURLConnection = new HttpRequests.Builder(resourceDvmConnection, resourceName).setMethod(HttpRequests.Method.GET)
                                    .setFollowRedirects(true)
                                    .setUseCache(true)
                                    .setRequestProperties(requestProperties)
                                    .connect();

                            Log.d(
                                    "[CLIENT][CACHE] HTTP response code for ", resourceName, " is ", mHttpURLConnection.getResponseCode()
                            );

                            // For HTTP error codes getInputStream throws, and the outer catch
                            // wakes the caller with a FAILED response.
                            final InputStream inputStream = mHttpURLConnection.getInputStream();
                            final String      encode      = mHttpURLConnection.getContentEncoding();
                            final InputStream finalInputStream;

                            // A null Content-Encoding header falls to the else branch.
                            // GZIPInputStream reads the gzip header in its constructor, so a
                            // malformed body throws here into the outer catch.
                            if(encode != null && encode.equals("gzip")) {
                                finalInputStream = new GZIPInputStream(inputStream);
                            } else {
                                finalInputStream = inputStream;
                            }

                            // Only 200 is stored. Other codes, 304 included, wake the caller with
                            // the default FAILED response.
                            if(mHttpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                // The snapshot passed to the callback is ignored, so a 200 body
                                // always replaces any cached entry under that key.
                                mResourcesDiskCache.addWithCallback(resourceName, new ResourcesDiskCache.Callback()
                                                                           {
                                                                               @Override
                                                                               public void onDiskCacheProcessing(String key, DiskLruCache.Snapshot snapshot)
                                                                               {
                                                                                   Log.v("public void onDiskCacheProcessing(key='", key, "', snapshot='", snapshot, "')");

                                                                                   OutputStream outputStream = null;

                                                                                   try {
                                                                                       // The editor is opened for the callback key, while
                                                                                       // the snapshot below is read back by resourceName.
                                                                                       DiskLruCache.Editor editor = mResourcesDiskCache.createEditorFromKey(key);
                                                                                       outputStream = editor.newOutputStream(0);

                                                                                       // Copies in 1024-byte chunks until read returns -1.
                                                                                       final byte[] buffer = new byte[1024];

                                                                                       int size;

                                                                                       while ((size = finalInputStream.read(buffer)) > 0) {
                                                                                           outputStream.write(buffer, 0, size);
                                                                                       }

                                                                                       // The editor is committed before the output stream
                                                                                       // is closed, and the entry is read back only after
                                                                                       // both.
                                                                                       editor.commit();

                                                                                       outputStream.close();

                                                                                       // The response is built from the cache entry just
                                                                                       // written, not from the network stream.
                                                                                       response.fromSnapshot(mResourcesDiskCache.getSnapshotFromKey(resourceName));
                                                                                   } catch (IOException e) {
                                                                                       Log.e("[CLIENT][CACHE] An exception has been raised: ", e);

                                                                                       // outputStream is still null if opening the editor
                                                                                       // or its stream failed, and closeQuietly ignores
                                                                                       // null.
                                                                                       closeQuietly(outputStream);
                                                                                   } finally {
                                                                                       // Wakes the caller even after an IOException; the
                                                                                       // response then stays FAILED.
                                                                                       closeQuietly(finalInputStream);
                                                                                       unlock();
                                                                                   }
                                                                               }
                                                                           }
                                );
                            } else {
                                // Non-200 codes still close the body stream and release the
                                // caller.
                                closeQuietly(finalInputStream);
                                unlock();
                            }
                        } catch (Exception e) {
                            Log.e("[CLIENT][CACHE] An exception has been raised: ", e);

                            // Reached for connect failures, HTTP error codes, a bad gzip header
                            // and anything addWithCallback throws.
                            unlock();
                        }
                    }


                    // Every path of the worker must call this once, or the caller waits forever.
                    private void unlock()
                    {
                        Log.v("private void unlock()");

                        lock.countDown();
                    }
                }
        ).start();

        try {
            lock.await();
            
            // Disconnects only after the worker has finished with the stream.
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
        } catch (final InterruptedException e) {
            Log.e("[CLIENT][CACHE] Lock interrupted while loading resource '", resourceName, "'", e);

            Thread.currentThread().interrupt();

            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }

            // The worker may still finish and fill the shared response, but this caller gets a
            // fresh FAILED one.
            return new Response();
        } 

        // Returned after a failure with whatever state the worker had set.
        return response;
    }


    /**
     * Ignores null and swallows IOException from close, so cleanup never changes the outcome
     * already decided.
     */
    private static void closeQuietly(Closeable closeable)
    {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }


    @Override
    public void close()
    {
        Log.v("public void close()");

        // Closing this manager closes the disk cache given to its constructor.
        mResourcesDiskCache.close();
    }
}
