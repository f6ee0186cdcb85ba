package com.torberex.gma.client.cache;

import com.torberex.gma.core.android.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Files kept in one folder under a key, at most maxSize bytes of them; past that, the entries read
 * or written longest ago are deleted first.
 * <p>
 * An entry is valueCount files named "key.0", "key.1"... and a "key.info" text file, one line:
 * the application version, then the size and the modification timestamp of the original file
 * (-1 when unknown). The info file is written last, so an entry without one is unfinished, and its
 * last-modified time is the last use of the entry.
 * <p>
 * An Editor writes into "key.N.new" files; commit() moves them over the entry files. Until then
 * readers see the entry as it was, and an edit that is never committed leaves it that way.
 */
public final class DiskLruCache
{
    private static final String INFO_SUFFIX = ".info";
    private static final String NEW_SUFFIX = ".new";

    private final File mDirectory;
    private final int mAppVersion;
    private final int mValueCount;
    private final long mMaxSize;

    /** In access order: the first entry is the one used longest ago. */
    private final LinkedHashMap<String, Entry> mEntries = new LinkedHashMap<>(16, 0.75f, true);
    /** The open edit of each key; a newer edit of the key drops the older one. */
    private final Map<String, Editor> mEditors = new HashMap<>();
    /** Bytes in the value files of mEntries. */
    private long mSize;
    private boolean mClosed;

    private DiskLruCache(final File directory, final int appVersion, final int valueCount, final long maxSize)
    {
        mDirectory = directory;
        mAppVersion = appVersion;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache kept in directory, creating the folder when missing. Entries written under
     * another appVersion, with files missing, or left unfinished are deleted.
     *
     * @throws IllegalArgumentException valueCount or maxSize is not positive
     * @throws IOException              the folder cannot be created or listed
     */
    public static DiskLruCache open(final File directory, final int appVersion, final int valueCount,
                                    final long maxSize) throws IOException
    {
        Log.v("public DiskLruCache open(directory='", directory, "', appVersion='", appVersion,
                "', valueCount='", valueCount, "', maxSize='", maxSize, "')");
        if (valueCount <= 0 || maxSize <= 0)
        {
            throw new IllegalArgumentException(
                    "valueCount and maxSize must be positive: " + valueCount + ", " + maxSize);
        }
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            throw new IOException("Cannot create cache folder " + directory);
        }
        final DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        cache.load();
        return cache;
    }

    private void load() throws IOException
    {
        final File[] files = mDirectory.listFiles();
        if (files == null)
        {
            throw new IOException("Cannot list cache folder " + mDirectory);
        }
        // Oldest use first, so that the map ends in access order.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (final File file : files)
        {
            final String name = file.getName();
            if (name.endsWith(NEW_SUFFIX))
            {
                file.delete();
            }
            else if (name.endsWith(INFO_SUFFIX))
            {
                final String key = name.substring(0, name.length() - INFO_SUFFIX.length());
                final Entry entry = readEntry(key, file);
                if (entry != null)
                {
                    mEntries.put(key, entry);
                    mSize += entry.size();
                }
            }
        }
        // Value files of no entry: an unfinished first write, a removal cut short, a dropped entry.
        for (final File file : files)
        {
            final String name = file.getName();
            final int dot = name.lastIndexOf('.');
            if (dot > 0 && file.exists() && !mEntries.containsKey(name.substring(0, dot))
                    && name.substring(dot + 1).matches("\\d+"))
            {
                file.delete();
            }
        }
        trimToSize();
        Log.d("[CLIENT][CACHE] Disk cache opened with ", mEntries.size(), " entries, ", mSize, " bytes");
    }

    /**
     * The entry described by its info file, or null (and the info file deleted) when it was
     * written by another application version, cannot be read, or misses a value file.
     */
    private Entry readEntry(final String key, final File infoFile)
    {
        final Entry entry = new Entry();
        try (BufferedReader reader = new BufferedReader(new FileReader(infoFile)))
        {
            final String line = reader.readLine();
            final String[] fields = line == null ? new String[0] : line.split(" ");
            if (fields.length == 3 && Integer.parseInt(fields[0]) == mAppVersion)
            {
                entry.mFileSize = Long.parseLong(fields[1]);
                entry.mFileModTimestamp = Long.parseLong(fields[2]);
                for (int i = 0; i < mValueCount; i++)
                {
                    final File value = valueFile(key, i);
                    if (!value.isFile())
                    {
                        throw new FileNotFoundException(value.getPath());
                    }
                    entry.mLengths[i] = value.length();
                }
                return entry;
            }
        }
        catch (IOException | NumberFormatException e)
        {
            Log.d("[CLIENT][CACHE] Dropping cache entry '", key, "': ", e);
        }
        infoFile.delete();
        return null;
    }

    private File valueFile(final String key, final int index)
    {
        return new File(mDirectory, key + "." + index);
    }

    private File newValueFile(final String key, final int index)
    {
        return new File(mDirectory, key + "." + index + NEW_SUFFIX);
    }

    private File infoFile(final String key)
    {
        return new File(mDirectory, key + INFO_SUFFIX);
    }

    private void checkOpen() throws IOException
    {
        if (mClosed)
        {
            throw new IOException("Disk cache " + mDirectory + " is closed");
        }
    }

    /**
     * The entry under key, or null when there is none. Reading counts as a use of the entry.
     */
    public synchronized Snapshot get(final String key) throws IOException
    {
        Log.v("public Snapshot get(key='", key, "')");
        checkOpen();
        final Entry entry = mEntries.get(key);
        if (entry == null)
        {
            return null;
        }
        // The info file's time records the use for the next open; failing, the entry left disk.
        if (!infoFile(key).setLastModified(System.currentTimeMillis()))
        {
            removeEntry(key);
            return null;
        }
        return new Snapshot(key, entry);
    }

    /**
     * Starts writing the entry under key, new or not. An edit of the key still open is dropped.
     */
    public synchronized Editor edit(final String key) throws IOException
    {
        Log.v("public Editor edit(key='", key, "')");
        checkOpen();
        final Editor previous = mEditors.get(key);
        if (previous != null)
        {
            previous.drop();
        }
        final Editor editor = new Editor(key, mEntries.get(key));
        mEditors.put(key, editor);
        return editor;
    }

    /**
     * Deletes the entry under key; false when there was none.
     */
    public synchronized boolean remove(final String key) throws IOException
    {
        Log.v("public boolean remove(key='", key, "')");
        checkOpen();
        return removeEntry(key);
    }

    /**
     * Deletes the info file first, so an entry cut short here is dropped at the next open.
     */
    private boolean removeEntry(final String key)
    {
        infoFile(key).delete();
        for (int i = 0; i < mValueCount; i++)
        {
            valueFile(key, i).delete();
        }
        final Entry entry = mEntries.remove(key);
        if (entry == null)
        {
            return false;
        }
        mSize -= entry.size();
        return true;
    }

    private void trimToSize()
    {
        while (mSize > mMaxSize && !mEntries.isEmpty())
        {
            final String eldest = mEntries.keySet().iterator().next();
            Log.d("[CLIENT][CACHE] Disk cache over ", mMaxSize, " bytes, deleting '", eldest, "'");
            removeEntry(eldest);
        }
    }

    /**
     * Commits and removals reach the folder as they happen, so there is nothing buffered to write:
     * this only brings the cache back under its maximum size.
     */
    public synchronized void flush() throws IOException
    {
        Log.v("public void flush()");
        checkOpen();
        trimToSize();
    }

    public synchronized boolean isClosed()
    {
        return mClosed;
    }

    /**
     * Drops the open edits; committed entries stay in the folder for the next open.
     */
    public synchronized void close() throws IOException
    {
        Log.v("public void close()");
        for (final Editor editor : mEditors.values().toArray(new Editor[0]))
        {
            editor.drop();
        }
        mClosed = true;
    }

    /**
     * Closes the cache and deletes its folder with every file in it.
     */
    public synchronized void delete() throws IOException
    {
        Log.v("public void delete()");
        close();
        final File[] files = mDirectory.listFiles();
        if (files != null)
        {
            for (final File file : files)
            {
                if (!file.delete())
                {
                    throw new IOException("Cannot delete " + file);
                }
            }
        }
        mEntries.clear();
        mSize = 0;
        if (mDirectory.exists() && !mDirectory.delete())
        {
            throw new IOException("Cannot delete cache folder " + mDirectory);
        }
    }

    /**
     * Ends an edit: moves its new files over the entry files and writes the info file, or, when a
     * write failed, deletes the entry. Called by Editor.commit with the streams already closed.
     */
    private synchronized void complete(final Editor editor) throws IOException
    {
        final String key = editor.mKey;
        mEditors.remove(key);
        if (editor.mFailed)
        {
            Log.e("[CLIENT][CACHE] A write to cache entry '", key, "' failed, deleting it");
            editor.deleteNewFiles();
            removeEntry(key);
            return;
        }
        // Each value comes from this edit or from the entry as it was; with one missing, the
        // entry cannot be whole and stays as it was.
        final boolean existing = mEntries.containsKey(key);
        for (int i = 0; i < mValueCount; i++)
        {
            if (!newValueFile(key, i).exists() && !(existing && valueFile(key, i).exists()))
            {
                Log.d("[CLIENT][CACHE] Edit of '", key, "' wrote no value ", i, ", nothing to commit");
                editor.deleteNewFiles();
                return;
            }
        }
        infoFile(key).delete();
        final Entry entry = new Entry();
        entry.mFileSize = editor.mFileSize;
        entry.mFileModTimestamp = editor.mFileModTimestamp;
        for (int i = 0; i < mValueCount; i++)
        {
            final File fresh = newValueFile(key, i);
            final File value = valueFile(key, i);
            if (fresh.exists() && !fresh.renameTo(value))
            {
                editor.deleteNewFiles();
                removeEntry(key);
                throw new IOException("Cannot move " + fresh + " to " + value);
            }
            entry.mLengths[i] = value.length();
        }
        try (OutputStream out = new FileOutputStream(infoFile(key)))
        {
            out.write((mAppVersion + " " + entry.mFileSize + " " + entry.mFileModTimestamp + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            removeEntry(key);
            throw e;
        }
        final Entry old = mEntries.put(key, entry);
        mSize += entry.size() - (old != null ? old.size() : 0);
        trimToSize();
    }

    /** What the cache keeps in memory of a committed entry. */
    private final class Entry
    {
        final long[] mLengths = new long[mValueCount];
        long mFileSize = -1L;
        long mFileModTimestamp = -1L;

        long size()
        {
            long size = 0;
            for (final long length : mLengths)
            {
                size += length;
            }
            return size;
        }
    }

    /**
     * An entry as it was when read: its files and the original file's size and timestamp. Streams
     * are opened on demand; one opened before a later commit keeps reading the older content.
     */
    public final class Snapshot
    {
        private final String mKey;
        private final long mFileSize;
        private final long mFileModTimestamp;

        private Snapshot(final String key, final Entry entry)
        {
            mKey = key;
            mFileSize = entry.mFileSize;
            mFileModTimestamp = entry.mFileModTimestamp;
        }

        public File getFile(final int index)
        {
            return valueFile(mKey, index);
        }

        /**
         * A new stream on value index, for the caller to close; null when the file is gone.
         */
        public InputStream getInputStream(final int index)
        {
            try
            {
                return new FileInputStream(getFile(index));
            }
            catch (FileNotFoundException e)
            {
                Log.e("[CLIENT][CACHE] Cache entry '", mKey, "' lost its value ", index, ": ", e);
                return null;
            }
        }

        public long getFileSize()
        {
            return mFileSize;
        }

        public long getFileModTimestamp()
        {
            return mFileModTimestamp;
        }

        @Override
        public String toString()
        {
            return "{KEY=" + mKey + ", SIZE=" + mFileSize + ", TIMESTAMP=" + mFileModTimestamp + "}";
        }
    }

    /**
     * One write of an entry. The size and timestamp start as the entry's own (-1 for a new entry)
     * and are kept unless set.
     */
    public final class Editor
    {
        private final String mKey;
        private final OutputStream[] mStreams = new OutputStream[mValueCount];
        private long mFileSize = -1L;
        private long mFileModTimestamp = -1L;
        /** A write or the close of one of the streams threw. */
        private volatile boolean mFailed;
        /** Committed, or dropped for a newer edit or by close(). */
        private boolean mDone;

        private Editor(final String key, final Entry entry)
        {
            mKey = key;
            if (entry != null)
            {
                mFileSize = entry.mFileSize;
                mFileModTimestamp = entry.mFileModTimestamp;
            }
        }

        /**
         * A stream writing value index anew; a stream opened before for the index is closed and
         * its bytes discarded.
         */
        public OutputStream newOutputStream(final int index) throws IOException
        {
            Log.v("public OutputStream newOutputStream(index='", index, "')");
            synchronized (DiskLruCache.this)
            {
                if (mDone)
                {
                    throw new IOException("The edit of '" + mKey + "' has ended");
                }
                closeQuietly(mStreams[index]);
                mStreams[index] = new ValueOutputStream(new FileOutputStream(newValueFile(mKey, index)));
                return mStreams[index];
            }
        }

        public void setEntryFileSize(final long fileSize)
        {
            mFileSize = fileSize;
        }

        public void setEntryFileModTimestamp(final long fileModTimestamp)
        {
            mFileModTimestamp = fileModTimestamp;
        }

        /**
         * Closes the streams still open and makes the written values the entry's, or deletes the
         * entry when a write failed. Does nothing once the edit has ended.
         */
        public void commit() throws IOException
        {
            Log.v("public void commit()");
            synchronized (DiskLruCache.this)
            {
                if (mDone)
                {
                    return;
                }
                mDone = true;
                for (final OutputStream stream : mStreams)
                {
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch (IOException ignored)
                        {
                            // Recorded in mFailed by the stream itself.
                        }
                    }
                }
                complete(this);
            }
        }

        /**
         * True once the edit has ended, by commit() or because it was dropped.
         */
        public boolean isCommited()
        {
            synchronized (DiskLruCache.this)
            {
                return mDone;
            }
        }

        private void drop()
        {
            Log.d("[CLIENT][CACHE] Dropping unfinished edit of '", mKey, "'");
            mDone = true;
            mEditors.remove(mKey);
            for (final OutputStream stream : mStreams)
            {
                closeQuietly(stream);
            }
            deleteNewFiles();
        }

        private void deleteNewFiles()
        {
            for (int i = 0; i < mValueCount; i++)
            {
                newValueFile(mKey, i).delete();
            }
        }

        private void closeQuietly(final OutputStream stream)
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ignored)
                {
                    // The stream is being discarded.
                }
            }
        }

        /**
         * Passes the bytes to the file (whose flush does nothing) and marks the edit failed when
         * it throws.
         */
        private final class ValueOutputStream extends FilterOutputStream
        {
            ValueOutputStream(final OutputStream out)
            {
                super(out);
            }

            @Override
            public void write(final int b) throws IOException
            {
                try
                {
                    out.write(b);
                }
                catch (IOException e)
                {
                    mFailed = true;
                    throw e;
                }
            }

            @Override
            public void write(final byte[] buffer, final int offset, final int length) throws IOException
            {
                try
                {
                    out.write(buffer, offset, length);
                }
                catch (IOException e)
                {
                    mFailed = true;
                    throw e;
                }
            }

            @Override
            public void close() throws IOException
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    mFailed = true;
                    throw e;
                }
            }
        }
    }
}
