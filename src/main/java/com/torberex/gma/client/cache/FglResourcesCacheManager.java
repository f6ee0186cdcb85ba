/*
 * Fetches a resource through a stream connection's file transfer, keeps it in a disk cache and
 * blocks the calling thread until the transfer ends. A readable local file is returned at once.
 * Otherwise the disk cache callback supplies a key and any cached snapshot, and for newer runtimes
 * the requested name carries the cached size and timestamp. The transfer's output-stream listener
 * opens a cache editor only when data must be written. Its end listener commits that editor, fills
 * the shared response and counts down the latch the caller awaits. The response, the editor holder
 * and the latch are shared between the calling thread and the listeners.
 */
package com.torberex.gma.client.cache;

import androidx.annotation.NonNull;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.FileTransfer;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FglResourcesCacheManager extends AbstractCacheManager
{
    /**
     * Lets the anonymous listeners share the editor. It is created in createOutputStream and later
     * read in onTransferEnded, and the captured variable has to stay final.
     */
    private class DiskCacheEditorHolder
    {
        /**
         * Null until createOutputStream has run; once set, the end listener commits it with the
         * parsed metadata, or the finally block commits it if no branch did.
         */
        DiskLruCache.Editor mEditor;
    }

    /**
     * versions below this one does not support file transfer cache
     */
    private static final double MINIMAL_FT_RUNTIME_VERSION = 3.20D;

    /**
     * Sent only when the requested name contains no dot, to restrict the transfer to these image
     * and font types.
     */
    private static final String EXTENSIONS             = ".png;.PNG;.jpg;.JPG;.jpeg;.JPEG;.gif;.GIF;.ttf;.TTF;";
    /**
     * Both patterns take the digits after "s=" or "t=" following a '?'. For
     * "logo.png?s=1234&t=5678" they give 1234 and 5678. An empty digit run makes the later parse
     * throw NumberFormatException, which ends in FAILED.
     */
    private final Pattern mSizePattern         = Pattern.compile("^.*\\?.*s=(\\d*)\\D?.*$");
    /**
     * Because the leading .* is greedy, the last "t=" after a '?' is taken, so "a.png?t=1&t=2"
     * yields 2; the size pattern treats "s=" the same way.
     */
    private final Pattern mModificationTimestampPattern = Pattern.compile("^.*\\?.*t=(\\d*)\\D?.*$");

    /**
     * Supplies the per-name callback, the editors that write entries and the snapshots read back
     * after a commit.
     */
    private final ResourcesDiskCache mResourcesDiskCache;


    /**
     * The cache is not created here; the one passed in is used for every request and is closed by
     * close().
     */
    public FglResourcesCacheManager(ResourcesDiskCache resourcesDiskCache)
    {
        Log.v("public FglResourcesCacheManager(resourcesDiskCache='", resourcesDiskCache, "')");

        mResourcesDiskCache = resourcesDiskCache;
    }


    /**
     * Returns a readable local file directly. Otherwise starts a file transfer inside the disk
     * cache callback and blocks on the latch until the end listener has filled the shared
     * response, which is then returned.
     */
    @Override
    @NonNull
    public Response askForResourceSynchronously(final AbstractDvmConnection dvmConnection, final String askedResourceName)
    {
        Log.v("public Response askForResourceSynchronously(resourceDvmConnection='", dvmConnection, "', askedResourceName='", askedResourceName, "')");

        Log.d("[CLIENT][CACHE] Asking for resource ", askedResourceName);

        // Counted down in the finally block of the end listener; with a count of one, the first
        // end notification releases the await below.
        final CountDownLatch lock = new CountDownLatch(1);
        // Shared with the listeners; it stays FAILED from VM unless a branch of the end listener
        // changes it.
        final Response response = new Response();

        // File transfer exists only on stream connections; any other connection fails at once.
        if((dvmConnection instanceof StreamDvmConnection) == false) {
            response.setStatus(Status.FAILED);
            return response;
        }

        final StreamDvmConnection streamDvmConnection = (StreamDvmConnection)dvmConnection;

        final String resourceName = askedResourceName.replaceAll("(^file://)", "");

        // A relative name is resolved against the process working directory, as java.io.File does.
        File resourceFile = new File(resourceName);

        // A readable local file is returned directly and bypasses the disk cache. If opening it
        // fails, the request falls through to a file transfer.
        if(resourceFile.exists() && resourceFile.canRead()) {
            Log.d("[CLIENT][CACHE] Found file at ", resourceFile.getAbsolutePath(), ", don't ask with file transfer");

            try {
                // This path skips both the latch and the disk cache and returns OK, with From left
                // at VM.
                return new Response().fromFile(resourceFile);
            } catch (FileNotFoundException e) {
                Log.e("[CLIENT][CACHE] ", e);
            }
        }

        try {
            // The callback gets the cache key for the name and the current snapshot, which the
            // code below treats as no cached copy when it is null.
            mResourcesDiskCache.addWithCallback(resourceName, new ResourcesDiskCache.Callback()
            {
                @Override
                public void onDiskCacheProcessing(final String key, final DiskLruCache.Snapshot snapshot)
                {
                    Log.v("public void onDiskCacheProcessing(key='", key, "', snapshot='", snapshot, "')");

                    final DiskCacheEditorHolder editorHolder = new DiskCacheEditorHolder();
                    // Final so the listeners below can capture it; each branch assigns it once.
                    final String                requestedName;

                    // On runtime 3.20 or later the cached size and timestamp are appended, so the
                    // VM can report whether the copy is still current. Older runtimes get the bare
                    // name and every transfer rewrites the entry.
                    if(streamDvmConnection.getRuntimeNumericVersion() >= MINIMAL_FT_RUNTIME_VERSION) {
                        if (snapshot == null) {
                            Log.d(
                                    "[CLIENT][CACHE] No cached resource for ", resourceName, ", creating a new one"
                            );

                            // No cached copy: "logo.png" becomes "logo.png?s=0&t=0".
                            requestedName = resourceName + "?s=0&t=0";
                        } else {
                            Log.d("[CLIENT][CACHE] Got a cache resource ", snapshot);

                            // A cached copy of 2048 bytes with timestamp 99 turns "logo.png" into
                            // "logo.png?s=2048&t=99".
                            requestedName = resourceName + "?s=" + snapshot.getFileSize() + "&t=" + snapshot.getFileModTimestamp();
                        }
                    } else {
                        // With the same runtime version, the end listener also takes the
                        // older-runtime branch and rewrites the entry with -1 values.
                        requestedName = resourceName;
                    }

                    Log.d("[CLIENT][CACHE] Asking for resource '", requestedName, "'");

                    // Extensions are decided from requestedName, so a dot anywhere counts, even in
                    // a directory: "img/logo" gets EXTENSIONS while "v1.2/logo" gets null. Both
                    // listeners are attached before start(), and they carry the rest of the work.
                    streamDvmConnection.newFileTransferRequest()
                            .setRequestedName(requestedName).setExtensions(requestedName.lastIndexOf(".") == -1
                                                                           ? EXTENSIONS : null) //If no extension, restrict to the known image and font types
                            .setOnCreateOutputStreamListener(
                                    new FileTransfer.OnCreateOutputStreamListener()
                                    {
                                        // The editor is created only when the transfer asks for an
                                        // output stream. If it never asks, mEditor stays null and
                                        // the finally block skips the commit.
                                        @Override
                                        public OutputStream createOutputStream()
                                        {
                                            Log.v("public OutputStream createOutputStream()");

                                            try {
                                                // The editor is stored before newOutputStream is
                                                // called, so if only that call throws, the finally
                                                // block of the end listener still commits the
                                                // editor.
                                                editorHolder.mEditor = mResourcesDiskCache.createEditorFromKey(key);
                                                return editorHolder.mEditor.newOutputStream(0);
                                            } catch (IOException e) {
                                                Log.e(e);

                                                // Returning null leaves mEditor either unset or
                                                // unable to give a stream.
                                                return null;
                                            }
                                        }
                                    }
                            )
                            .setOnTransferEndedListener(new FileTransfer.OnTransferEndedListener()
                                                        {
                                                            @Override
                                                            public void onTransferEnded(FileTransfer fileTransfer, FileTransfer.Status status)
                                                            {
                                                                Log.v("public void onTransferEnded(fileTransfer='", fileTransfer, "', status='", status, "')");

                                                                Log.d("[CLIENT][CACHE] File transfer ended: ", fileTransfer.getRequestedFileName(), "  ", status);

                                                                try {
                                                                    // The switch reads the status from the transfer
                                                                    // object; the status parameter is only logged.
                                                                    switch(fileTransfer.getTransferEndedStatus())
                                                                    {
                                                                        case OK:

                                                                            // Uses the same threshold that decided whether
                                                                            // requestedName got the size and timestamp suffix,
                                                                            // so parsing runs only on the runtimes that were
                                                                            // sent one.
                                                                            if(streamDvmConnection.getRuntimeNumericVersion() >= MINIMAL_FT_RUNTIME_VERSION) {
                                                                                // A returned name such as "logo.png?s=2048&t=99"
                                                                                // gives size 2048 and timestamp 99 through the two
                                                                                // patterns.
                                                                                String sourceFileName = fileTransfer.getSourceFileName();

                                                                                // First download: size and timestamp come from the
                                                                                // source file name sent back by the VM. They are
                                                                                // stored in the entry and committed before the
                                                                                // snapshot is read back.
                                                                                if (snapshot == null) {
                                                                                    Matcher sizeMatcher = mSizePattern.matcher(sourceFileName);
                                                                                    Matcher modificationTimestampMatcher = mModificationTimestampPattern.matcher(sourceFileName);

                                                                                    // Both patterns must match. A name without "s=" or
                                                                                    // "t=" after a '?' takes the else branch and stores
                                                                                    // nothing.
                                                                                    if (sizeMatcher.find() && modificationTimestampMatcher.find()) {
                                                                                        long size = Long.parseLong(sizeMatcher.group(1));
                                                                                        long modificationTimestamp = Long.parseLong(modificationTimestampMatcher.group(1));

                                                                                        editorHolder.mEditor.setEntryFileSize(size);
                                                                                        editorHolder.mEditor.setEntryFileModTimestamp(modificationTimestamp);
                                                                                        editorHolder.mEditor.commit();

                                                                                        Log.d(
                                                                                                "[CLIENT][CACHE] Recorded file in disk cache ", resourceName
                                                                                        );

                                                                                        // The snapshot is looked up by resourceName, not by
                                                                                        // the callback key. fromSnapshot marks the response
                                                                                        // OK only if the entry has a file at index 0.
                                                                                        response.fromSnapshot(mResourcesDiskCache.getSnapshotFromKey(resourceName));
                                                                                        response.setFrom(From.VM);
                                                                                    } else {
                                                                                        // The editor opened for the transfer is not
                                                                                        // committed here; the finally block commits it.
                                                                                        response.setStatus(Status.FAILED);

                                                                                        Log.e(
                                                                                                "[CLIENT][CACHE] Didn't found size or modification timestamp in source filename"
                                                                                        );
                                                                                    }
                                                                                } else {
                                                                                    // The VM reported the cached copy as current, so the
                                                                                    // existing snapshot is returned and nothing is
                                                                                    // written.
                                                                                    if (fileTransfer.isCached()) {
                                                                                        Log.d(
                                                                                                "[CLIENT][CACHE] Resource with name ",
                                                                                                requestedName,
                                                                                                " is cached, return cached file"
                                                                                        );

                                                                                        // Nothing is written on this path, so unless
                                                                                        // createOutputStream was called the holder stays
                                                                                        // null and the finally block has nothing to commit.
                                                                                        response.fromSnapshot(snapshot);
                                                                                        response.setFrom(From.CACHE);
                                                                                    } else {
                                                                                        // The VM sent new data for a cached copy it did not
                                                                                        // report as current. The same size and timestamp
                                                                                        // parsing as the first download updates the entry.
                                                                                        Matcher sizeMatcher = mSizePattern.matcher(sourceFileName);
                                                                                        Matcher modificationTimestampMatcher = mModificationTimestampPattern.matcher(sourceFileName);

                                                                                        if (sizeMatcher.find() && modificationTimestampMatcher.find()) {
                                                                                            // Parsed as long here, like the first-download
                                                                                            // path.
                                                                                            long size = Long.parseLong(sizeMatcher.group(1));
                                                                                            long modificationTimestamp = Long.parseLong(
                                                                                                    modificationTimestampMatcher.group(1)
                                                                                            );

                                                                                            editorHolder.mEditor.setEntryFileSize(size);
                                                                                            editorHolder.mEditor.setEntryFileModTimestamp(modificationTimestamp);
                                                                                            editorHolder.mEditor.commit();

                                                                                            Log.d(
                                                                                                    "[CLIENT][CACHE] Override file in disk cache ", resourceName
                                                                                            );

                                                                                            // Read back after the commit, so the response
                                                                                            // reflects the overwritten entry rather than the
                                                                                            // snapshot passed to the callback.
                                                                                            response.fromSnapshot(mResourcesDiskCache.getSnapshotFromKey(resourceName));
                                                                                            response.setFrom(From.VM);
                                                                                        } else {
                                                                                            response.setStatus(Status.FAILED);

                                                                                            Log.e(
                                                                                                    "[CLIENT][CACHE] Didn't found size or modification timestamp in source filename"
                                                                                            );
                                                                                        }
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                // Older runtimes report no size or timestamp, so -1
                                                                                // marks both as unknown.
                                                                                editorHolder.mEditor.setEntryFileSize(-1L);
                                                                                editorHolder.mEditor.setEntryFileModTimestamp(-1L);
                                                                                editorHolder.mEditor.commit();

                                                                                Log.d(
                                                                                        "[CLIENT][CACHE] Recorded file in disk cache ", resourceName
                                                                                );

                                                                                // From is not set on this branch, so it keeps the
                                                                                // default From.VM.
                                                                                response.fromSnapshot(mResourcesDiskCache.getSnapshotFromKey(resourceName));
                                                                            }

                                                                            break;
                                                                        // Any transfer status other than OK fails the
                                                                        // request.
                                                                        default:
                                                                            response.setStatus(Status.FAILED);
                                                                            break;
                                                                    }
                                                                } catch (final Throwable throwable) {
                                                                    // Catches every failure in the switch and turns it
                                                                    // into FAILED. This includes a NumberFormatException
                                                                    // from an empty digit run and a NullPointerException
                                                                    // when no editor was created.
                                                                    response.setStatus(Status.FAILED);
                                                                    Log.e(throwable);
                                                                } 
                                                                finally {
                                                                    try {
                                                                        // Commits an editor that no branch committed, so the
                                                                        // entry is not left open after a failure.
                                                                        if (editorHolder.mEditor != null && editorHolder.mEditor.isCommited() == false) {
                                                                            editorHolder.mEditor.commit();
                                                                        }
                                                                    } catch (final IOException e) {
                                                                        // A failed commit is only logged; the latch below is
                                                                        // still counted down.
                                                                        Log.e(e);
                                                                    }
                                                                    
                                                                    // Notified only after the response is fully set, so
                                                                    // the caller reads the final state.
                                                                    lock.countDown();
                                                                }
                                                            }
                                                        }
                            ).start();
                }
            });

            // Blocks until onTransferEnded notifies; there is no timeout.
            lock.await();
        } catch (final InterruptedException e) {
            Log.e("[CLIENT][CACHE] Lock interrupted while loading resource '", askedResourceName, "'", e);
            Thread.currentThread().interrupt();
            // A fresh FAILED response is returned instead of the shared one, which the listeners
            // may still update after this method has returned.
            return new Response();
        }

        // Holds whatever the end listener set before it counted down the latch.
        return response;
    }


    @Override
    public void close()
    {
        Log.v("public void close()");

        // Closing this manager closes the disk cache given to its constructor.
        mResourcesDiskCache.close();
    }
}
