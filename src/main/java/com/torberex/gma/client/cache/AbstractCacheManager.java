/*
 * Defines the base for resolving a named resource through a VM connection, returning a Response
 * that carries a status, an optional file, a stream and an origin. askForResource serializes every
 * request across all instances with one static lock. When the connection is closed it returns the
 * default failed Response; otherwise it hands off to the subclass's askForResourceSynchronously. A
 * Response can be filled from a DiskLruCache snapshot, from a file, or through its setters.
 */
package com.torberex.gma.client.cache;

import androidx.annotation.NonNull;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractCacheManager
{
    public enum Status
    {
        OK, FAILED
    }


    public enum From
    {
        VM, CACHE
    }


    public class Response
    {
        /**
         * Defaults to FAILED so that a Response returned untouched, such as for a closed
         * connection or a null snapshot, reads as not OK.
         */
        private Status mStatus = Status.FAILED;

        private File mFile;

        private InputStream mInputStream;

        /**
         * Stays VM unless setFrom changes it; neither fromSnapshot nor fromFile touches it.
         */
        private From mFrom = From.VM;


        /**
         * Takes both the file and the stream from entry index 0 of the snapshot. A null snapshot
         * leaves every default in place, and the status becomes OK only when the snapshot yields a
         * file.
         */
        Response fromSnapshot(DiskLruCache.Snapshot snapshot)
        {
            if(snapshot == null) {
                return this;
            }

            mFile = snapshot.getFile(0);
            mInputStream = snapshot.getInputStream(0);
            mStatus = (mFile != null) ? Status.OK : Status.FAILED;

            return this;
        }


        /**
         * mFile is assigned before the stream is opened, so if FileInputStream throws, the file is
         * set but the status is still FAILED.
         */
        Response fromFile(File file) throws FileNotFoundException
        {
            if(file == null) {
                return this;
            }

            mFile = file;
            mInputStream = new FileInputStream(file);
            mStatus = (mFile != null) ? Status.OK : Status.FAILED;

            return this;
        }


        public void setStatus(Status status)
        {
            Log.v("public void setStatus(status='", status, "')");

            mStatus = status;
        }


        public void setFrom(From from)
        {
            Log.v("public void setFrom(from='", from, "')");

            mFrom = from;
        }


        public void setInputStream(InputStream inputStream)
        {
            Log.v("public void setInputStream(inputStream='", inputStream, "')");

            mInputStream = inputStream;
        }


        public boolean isOK()
        {
            return mStatus == Status.OK;
        }


        public InputStream getInputStream()
        {
            return mInputStream;
        }


        public File getFile()
        {
            return mFile;
        }


        public From getFrom()
        {
            return mFrom;
        }


        @Override
        public String toString()
        {
            // Only the status and the file path are shown, so responses backed by a stream alone
            // print FILE=NULL.
            return "{STATUS=" + mStatus.name() + ", FILE=" + (mFile != null ? mFile.getAbsolutePath() : "NULL") + "}";
        }
    }

    /** Allow only one asking for resource, even if the cache is used directly with multiple dvmConnection.
     */

    private static final ReentrantLock REENTRANT_LOCK = new ReentrantLock();

    /**
     * The static lock makes a second caller block until the first subclass call returns, even
     * across different connections and manager instances. Being reentrant, it lets the same thread
     * nest calls, and the finally block releases it even if the subclass throws.
     */
    public Response askForResource(final AbstractDvmConnection dvmConnection, String resourceName)
    {
        Log.v("public Response askForResource(resourceDvmConnection='", dvmConnection, "', askedResourceName='", resourceName, "')");

        REENTRANT_LOCK.lock();
        try {
            Response response = new Response();

            // A closed connection skips the subclass entirely and yields the default FAILED
            // response.
            if(dvmConnection.isClosed() == false) {
                response = askForResourceSynchronously(dvmConnection, resourceName);
            }

            Log.d("[CLIENT][CACHE] Responded with ", response, " for resource ", resourceName, " with dvm connection ", dvmConnection.getType().name());

            return response;
        } finally {
            REENTRANT_LOCK.unlock();
        }
    }


    /**
     * The result is logged and returned by askForResource as is, so implementations must not
     * return null.
     */
    @NonNull
    public abstract Response askForResourceSynchronously(AbstractDvmConnection dvmConnection, String resourceName);

    public abstract void close();
}
