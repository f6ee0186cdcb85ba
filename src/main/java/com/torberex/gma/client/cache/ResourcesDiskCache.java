/*
 * Queues named resources to be written into a DiskLruCache-backed store on a background thread of
 * its own, and serves reads, removals and snapshots from that store on the caller's thread. add
 * and addWithCallback only enqueue PendingData items. The thread started in the constructor takes
 * them in order and, while holding mDiskCacheLock, either copies the item's stream into an entry
 * or hands the existing snapshot to a callback. The worker, the readers and the maintenance
 * methods share mDiskLruCache under that lock, and readers wait on it until initDiskCache clears
 * mDiskCacheStarting. close enqueues a sentinel that ends the worker once the items queued before
 * it are done.
 */
package com.torberex.gma.client.cache;

import android.annotation.SuppressLint;

import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.android.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ResourcesDiskCache implements Runnable
{
    /**
     * 30 MiB, which is 31,457,280 bytes. It is the starting size in ResourcesCacheParams and also
     * the threshold below which initDiskCache logs a low-space error.
     */
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 30;
    private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;
    private static final boolean DEFAULT_INIT_DISK_CACHE_ON_CREATE = true;

    public static final int DISK_CACHE_INDEX = 0;

    /**
     * Null until initDiskCache opens it successfully, and set back to null by clearCache and
     * close. Every method that uses it checks it first, except createEditorFromKey.
     */
    private DiskLruCache mDiskLruCache;
    private final Object mDiskCacheLock = new Object();
    private ResourcesCacheParams mCacheParams;
    /**
     * Stays true from construction until the first initDiskCache finishes. get, getSnapshotFromKey
     * and removeFromDiskCache wait on mDiskCacheLock while it is set, so if initDiskCacheOnCreate
     * is false they block until someone calls initDiskCache.
     */
    private boolean mDiskCacheStarting = true;

    /**
     * Sentinel compared by identity in run. Its fields are all null, and only close enqueues it.
     */
    private final PendingData POISON = new PendingData();
    /**
     * Unbounded queue shared by the producers (add, addWithCallback, close) and the single worker
     * thread. clearCache empties it, which drops any writes not yet taken.
     */
    private final BlockingQueue<PendingData> mPendingData = new LinkedBlockingQueue<PendingData>();

    /**
     * One queued request. A non-null mCallback selects the callback path in
     * recordToCacheWithCallback, and mInputStream is then unused. Items from add carry a stream
     * and no callback.
     */
    public class PendingData
    {
        public String mName;
        public InputStream mInputStream;
        public Callback mCallback;

        public PendingData()
        {
            Log.v("public PendingData()");
        }

        public PendingData(final String name, final InputStream inputStream, final Callback callback)
        {
            Log.v("public PendingData(name='", name,
                    "', inputStream='", inputStream, "', callback='", callback, "')");
            mName = name;
            mInputStream = inputStream;
            mCallback = callback;
        }
    }

    /**
     * Settings handed to the cache. initDiskCache overwrites diskCacheSize with half the usable
     * space, and it sets diskCacheDir to null when opening the cache fails.
     */
    public static class ResourcesCacheParams
    {
        public File diskCacheDir;
        public long diskCacheSize;
        public boolean diskCacheEnabled;
        public boolean initDiskCacheOnCreate;

        public ResourcesCacheParams(final File cacheFolderFile)
        {
            Log.v("public ResourcesCacheParams(cacheFolderFile='",
                    cacheFolderFile,"')");
            diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
            diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
            initDiskCacheOnCreate = DEFAULT_INIT_DISK_CACHE_ON_CREATE;

            diskCacheDir = cacheFolderFile;
        }
    }

    /**
     * The disk cache may be opened here, on the caller's thread, before the worker thread starts.
     * One worker thread is started for each instance.
     */
    public ResourcesDiskCache(final ResourcesCacheParams cacheParams)
    {
        Log.v("public ResourcesDiskCache(cacheParams='", cacheParams, "')");
        init(cacheParams);
        new Thread(this, "ResourcesDiskCache").start();
    }

    private void init(final ResourcesCacheParams cacheParams)
    {
        Log.v("private void init(cacheParams='", cacheParams, "')");
        mCacheParams = cacheParams;
        // When this is false, the cache stays unopened and mDiskCacheStarting stays true, so
        // readers block until initDiskCache is called.
        if (cacheParams.initDiskCacheOnCreate)
        {
            initDiskCache();
        }
        Log.d("[CLIENT][CACHE] Initializing disk cache");
        Log.d("[CLIENT][CACHE] Disk cache folder path: ", mCacheParams.diskCacheDir);
        Log.d("[CLIENT][CACHE] Disk cache enabled: ", mCacheParams.diskCacheEnabled);
        Log.d("[CLIENT][CACHE] Disk cache size: ", mCacheParams.diskCacheSize);
        Log.d("[CLIENT][CACHE] Disk cache init on create: ", mCacheParams.initDiskCacheOnCreate);
    }

    @Override
    public void run()
    {
        Log.d("[CLIENT][CACHE] Resources disk cache thread started");
        try
        {
            PendingData pendingData;
            // take blocks while the queue is empty. The loop ends only when the POISON instance
            // itself is taken, so items enqueued before close are written first.
            while ((pendingData = mPendingData.take()) != POISON)
            {
                recordToCacheWithCallback(pendingData);
            }
        }
        catch (InterruptedException e)
        {
            Log.e("[CLIENT] Interrupting BlockingQueue.take should never happen", e);
        }
        Log.d("[CLIENT][CACHE] Resource disk cache thread stopped");
    }

    public void initDiskCache()
    {
        Log.v("public void initDiskCache()");
        // Set up disk cache
        synchronized (mDiskCacheLock)
        {
            // This makes repeated calls harmless: an already open cache is kept. The code below
            // still clears the starting flag and wakes waiters either way.
            if (mDiskLruCache == null || mDiskLruCache.isClosed())
            {
                File diskCacheDir = mCacheParams.diskCacheDir;
                if (mCacheParams.diskCacheEnabled && diskCacheDir != null)
                {
                    if (!diskCacheDir.exists())
                    {
                        diskCacheDir.mkdirs();
                    }
                    // check size
                    mCacheParams.diskCacheSize = getUsableSpace(diskCacheDir) / 2;
                    // Example: with 100 MiB usable, the size becomes 50 MiB and no warning is
                    // logged. With 40 MiB usable it becomes 20 MiB, which is below 30 MiB, so the
                    // error is logged, but the cache still opens with 20 MiB.
                    if (mCacheParams.diskCacheSize < DEFAULT_DISK_CACHE_SIZE)
                    {
                        Log.e("[CLIENT] Available disk size is low: ", mCacheParams.diskCacheSize,
                                ". Resource disk cache may not well work");
                    }
                    try
                    {
                        // The size passed here is the halved usable space, not the default.
                        // DISK_CACHE_INDEX 0 is the only stream index this class reads or writes.
                        mDiskLruCache = DiskLruCache.open(
                                diskCacheDir, 1, 1, mCacheParams.diskCacheSize);
                        if (BuildConfig.DEBUG)
                        {
                            Log.d("[CLIENT][CACHE] Disk cache initialized");
                        }
                    }
                    catch (IllegalArgumentException | IOException e)
                    {
                        // Clearing the directory makes a later clearCache take its
                        // close-and-return branch instead of trying to recreate the cache.
                        mCacheParams.diskCacheDir = null;
                        Log.e("[CLIENT] initDiskCache - " + e);
                    }
                }
            }
            // This runs whether or not opening succeeded. Waiters then see either an open cache or
            // null, and treat null as a miss.
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        }
    }

    public void add(final String name, final InputStream inputStream)
    {
        Log.v("public void add(data='", name, "', inputStream='", inputStream, "')");
        Log.d("[CLIENT][CACHE] Adding resource for name '", name, "'");
        try
        {
            // Returns immediately, because the unbounded queue does not block on put. The write
            // happens later on the worker thread, and the stream is read and closed there.
            mPendingData.put(new PendingData(name, inputStream, null));
        }
        catch (InterruptedException e)
        {
            Log.e(e);
        }
    }

    public void addWithCallback(final String name, final Callback callback)
    {
        Log.v("public void addWithCallback(data='", name, "', callback='", callback, "')");
        Log.d("[CLIENT][CACHE] Adding resource with callback for name '", name, "'");
        try
        {
            // No stream is attached: the callback decides what to do with the entry once the
            // worker reaches this item.
            mPendingData.put(new PendingData(name, null, callback));
        }
        catch (InterruptedException e)
        {
            Log.e(e);
        }
    }

    /**
     * Runs only on the worker thread. It does not wait on mDiskCacheStarting; if the cache is not
     * open, the item is dropped without a log entry.
     */
    private void recordToCacheWithCallback(final PendingData pendingData)
    {
        Log.v("private void recordToCacheWithCallback(pendingData='", pendingData, "')");
        if (pendingData.mName == null)
        {
            Log.d("[CLIENT][CACHE] Cannot add resource: name is null");
            return;
        }
        Log.d("[CLIENT][CACHE] Wants to record resource '", pendingData.mName, "' to disk cache");
        // Add to disk cache
        synchronized (mDiskCacheLock)
        {
            if (mDiskLruCache != null)
            {
                final String key = hashKeyForDisk(pendingData.mName);
                OutputStream outputStream = null;
                try
                {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    // The callback runs while mDiskCacheLock is held. Because Java monitors are
                    // reentrant, it can call createEditorFromKey or other locked methods of this
                    // class on the same thread without deadlocking.
                    if (pendingData.mCallback != null)
                    {
                        pendingData.mCallback.onDiskCacheProcessing(key, snapshot);
                    }
                    else
                    {
                        if (snapshot != null)
                        {
                            Log.d("[CLIENT][CACHE] Resource '", pendingData.mName,
                                    "' already present in disk cache. Rewrite it");
                        }
                        // An existing entry is overwritten, not skipped. When edit returns null,
                        // nothing is written and the input stream is not read.
                        final DiskLruCache.Editor editor = createEditorFromKey(key);
                        if (editor != null)
                        {
                            Log.d("[CLIENT][CACHE] Created disk cache output stream for name '", pendingData.mName,
                                    "' added to disk cache");
                            outputStream = editor.newOutputStream(DISK_CACHE_INDEX);
                            final byte[] buffer = new byte[1024];
                            int read;
                            // The stream is copied in 1 KiB chunks until read returns a
                            // non-positive count. commit runs before the streams are closed.
                            while ((read = pendingData.mInputStream.read(buffer)) > 0)
                            {
                                outputStream.write(buffer, 0, read);
                            }
                            editor.commit();
                            pendingData.mInputStream.close();
                            outputStream.close();
                            Log.d("[CLIENT][CACHE] Resource '", pendingData.mName, "' added to disk cache");
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e(e);
                    try
                    {
                        if (outputStream != null)
                        {
                            outputStream.close();
                        }
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }
    }

    /**
     * Expects the already hashed key from hashKeyForDisk, not the resource name. It takes no lock
     * itself, so callers are expected to hold mDiskCacheLock, as the worker does.
     */
    public DiskLruCache.Editor createEditorFromKey(final String key) throws IOException
    {
        Log.v("public createEditorFromKey(key='", key, "')");
        return mDiskLruCache.edit(key);
    }

    public void removeFromDiskCache(final String file)
    {
        Log.v("public void removeFromDiskCache(name='", file, "')");
        final String key = hashKeyForDisk(file);
        synchronized (mDiskCacheLock)
        {
            while (mDiskCacheStarting)
            {
                try
                {
                    // An interrupt is swallowed and the loop simply waits again, so this returns
                    // only after startup has finished.
                    mDiskCacheLock.wait();
                }
                catch (InterruptedException ignored)
                {

                }
            }
            if (mDiskLruCache != null)
            {
                try
                {
                    // The entry is looked up first so that a missing entry is logged instead of
                    // being passed to remove.
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot != null)
                    {
                        mDiskLruCache.remove(key);
                    }
                    else
                    {
                        Log.e("[CLIENT] Cannot remove '", key,
                                "' from disk cache: file doesn't exist");
                    }
                }
                catch (IOException e)
                {
                    Log.e("[CLIENT] Cannot remove '", key,
                            "' from disk cache: ", e.toString());
                }
            }
            else
            {
                Log.e("[CLIENT] Cannot remove '", key,
                        "' from disk cache: disk cache doesn't exist");
            }
        }
    }

    /**
     * Takes the resource name, despite the parameter name, and hashes it itself. It returns null
     * when the cache is not open, the entry is missing, or the lookup throws IOException.
     */
    public DiskLruCache.Snapshot getSnapshotFromKey(final String file)
    {
        final String key = hashKeyForDisk(file);
        synchronized (mDiskCacheLock)
        {
            while (mDiskCacheStarting)
            {
                try
                {
                    mDiskCacheLock.wait();
                }
                catch (InterruptedException ignored)
                {

                }
            }
            if (mDiskLruCache == null)
            {
                return null;
            }
            else
            {
                try
                {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    return (snapshot != null) ? snapshot : null;
                }
                catch (IOException ignored)
                {
                    return null;
                }
            }
        }
    }

    /**
     * Returns null for a miss or an unopened cache. Unlike the other readers, an interrupt during
     * the startup wait propagates as InterruptedException, and an IOException or OutOfMemoryError
     * from the lookup is rethrown after the lock is released.
     */
    public InputStream get(final String file) throws Throwable
    {
        Log.d("[CLIENT][CACHE] Search resource '", file, "' in disk cache");
        final String key = hashKeyForDisk(file);
        InputStream inputStream = null;
        Throwable innerException = null;
        synchronized (mDiskCacheLock)
        {
            while (mDiskCacheStarting)
            {
                mDiskCacheLock.wait();
            }
            if (mDiskLruCache != null)
            {
                try
                {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot != null)
                    {
                        inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                    }
                }
                catch (IOException | OutOfMemoryError e)
                {
                    innerException = e;
                }
            }
            if (innerException != null)
            {
                throw innerException;
            }
        }
        return inputStream;
    }

    // Clear the disk cache
    public void clearCache()
    {
        Log.v("public void clearCache()");
        synchronized (mDiskCacheLock)
        {
            // When the directory is missing or is not a directory, the cache is closed instead of
            // cleared. close also enqueues POISON, so the worker thread stops.
            if (mCacheParams.diskCacheDir == null || !(mCacheParams.diskCacheDir.exists() && mCacheParams.diskCacheDir
                    .isDirectory()))
            {
                Log.d("[CLIENT][CACHE] Disk cache directory doesn't exists. Closing disk cache");
                close();
                return;
            }
            // Nothing happens when the cache is already null or closed. This includes the state
            // after close, so clearCache does not reopen a closed cache.
            if (mDiskLruCache != null && !mDiskLruCache.isClosed())
            {
                // The lock is held through initDiskCache below, which clears this flag again.
                mDiskCacheStarting = true;
                try
                {
                    mDiskLruCache.delete();
                    if (BuildConfig.DEBUG)
                    {
                        Log.d("[CLIENT][CACHE] Disk cache cleared");
                    }
                }
                catch (IOException e)
                {
                    Log.e("[CLIENT] clearCache - " + e);
                }
                mDiskLruCache = null;
                // initDiskCache re-enters the lock on this thread, reopens a new, empty cache in
                // the same directory with a freshly computed size, and clears mDiskCacheStarting.
                initDiskCache();
                // Items queued before the clear are discarded, so they are not written into the
                // new cache.
                mPendingData.clear();
            }
        }
    }

    public void flush()
    {
        Log.v("public void flush()");
        synchronized (mDiskCacheLock)
        {
            // Does nothing when the cache is not open. An IOException is only logged.
            if (mDiskLruCache != null)
            {
                try
                {
                    mDiskLruCache.flush();
                    if (BuildConfig.DEBUG)
                    {
                        Log.d("[CLIENT][CACHE] Disk cache flushed");
                    }
                }
                catch (IOException e)
                {
                    Log.e("[CLIENT] flush - " + e);
                }
            }
        }
    }

    public void close()
    {
        Log.v("public void close()");
        synchronized (mDiskCacheLock)
        {
            if (mDiskLruCache != null)
            {
                try
                {
                    if (!mDiskLruCache.isClosed())
                    {
                        mDiskLruCache.close();
                        // The field is nulled only after a successful close. If close throws, the
                        // reference stays.
                        mDiskLruCache = null;
                        if (BuildConfig.DEBUG)
                        {
                            Log.d("[CLIENT][CACHE] Disk cache closed");
                        }
                    }
                }
                catch (IOException e)
                {
                    Log.e("[CLIENT] close - " + e);
                }
            }
            // Enqueued on every call, even when no cache was open. The worker finishes the items
            // already queued and then exits.
            mPendingData.add(POISON);
        }
    }

    /**
     * Hex MD5 of the key, or its hash code if MD5 is not available.
     */
    public static String hashKeyForDisk(final String key)
    {
        String cacheKey;
        try
        {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            // A null key throws NullPointerException here, since only NoSuchAlgorithmException is
            // caught. An MD5 digest is 16 bytes, which gives a 32-character lowercase hex key.
            mDigest.update(key.getBytes());
            cacheKey = bytesToHexString(mDigest.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            // hashCode can be negative, so the fallback key may start with a minus sign, for
            // example "-12345".
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHexString(final byte[] bytes)
    {
        Log.v("private String bytesToHexString(bytes='", bytes, "')");
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking turns a signed byte into 0..255: byte -1 gives "ff", while byte 10 gives
            // "a", which the check below pads to "0a". Each byte therefore yields exactly two
            // characters.
            final String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1)
            {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Invoked on the worker thread with the hashed key and the current snapshot, or null when
     * there is no entry, while the cache lock is held.
     */
    public interface Callback
    {
        void onDiskCacheProcessing(final String key, final DiskLruCache.Snapshot snapshot);
    }

    @SuppressLint("UsableSpace")
    public static long getUsableSpace(final File path)
    {
        // Returns the bytes available to this process on the volume that holds path, per
        // java.io.File, or 0 when the path does not name a partition. In that case initDiskCache
        // would ask for a zero-sized cache.
        return path.getUsableSpace();
    }
}
