package com.torberex.gma.client.cache;

import com.torberex.gma.core.android.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A cache of files in one directory, bounded in size: when the files grow past the maximum size,
 * the entries used least recently are deleted.
 * <p>
 * Each entry has a key and valueCount files, "&lt;key&gt;.&lt;index&gt;", plus the size and the
 * modification timestamp of the original file, as the runtime reported them. An entry is written
 * through an Editor, into "&lt;key&gt;.&lt;index&gt;.tmp" files that replace the entry files when
 * it is committed; it is read through a Snapshot.
 * <p>
 * The directory holds a journal of the operations, one per line, read again when the cache is
 * opened:
 * <pre>
 * com.torberex.gma.client.cache.DiskLruCache
 * 1
 * &lt;application version&gt;
 * &lt;value count&gt;
 *
 * DIRTY &lt;key&gt;                                             an edit started
 * CLEAN &lt;key&gt; &lt;length&gt;... &lt;file size&gt; &lt;mod timestamp&gt;   an edit committed
 * REMOVE &lt;key&gt;                                            an entry removed or an edit dropped
 * READ &lt;key&gt;                                              an entry read
 * </pre>
 * The journal is written again, without the lines no longer needed, when those outnumber the
 * entries.
 */
public final class DiskLruCache
{
    static final String JOURNAL_FILE = "journal";
    static final String JOURNAL_FILE_TMP = "journal.tmp";
    static final String MAGIC = "com.torberex.gma.client.cache.DiskLruCache";
    static final String VERSION = "1";

    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";

    private static final Pattern KEY_PATTERN = Pattern.compile("[a-z0-9_-]{1,120}");
    private static final int REDUNDANT_OPERATIONS_THRESHOLD = 2000;

    private final File mDirectory;
    private final File mJournalFile;
    private final File mJournalFileTmp;
    private final int mAppVersion;
    private final int mValueCount;
    private final long mMaxSize;

    private long mSize = 0;
    private Writer mJournalWriter;
    private int mRedundantOperationCount = 0;

    /**
     * Entries by key, least recently used first.
     */
    private final LinkedHashMap<String, Entry> mEntries = new LinkedHashMap<>(0, 0.75f, true);

    private DiskLruCache(final File directory, final int appVersion, final int valueCount, final long maxSize)
    {
        mDirectory = directory;
        mJournalFile = new File(directory, JOURNAL_FILE);
        mJournalFileTmp = new File(directory, JOURNAL_FILE_TMP);
        mAppVersion = appVersion;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache in a directory, created if missing. A journal written with another version,
     * application version or value count, or that cannot be read, empties the directory.
     *
     * @throws IllegalArgumentException valueCount or maxSize is not positive
     * @throws IOException              the directory cannot be written
     */
    public static DiskLruCache open(final File directory, final int appVersion, final int valueCount, final long maxSize) throws IOException
    {
        Log.v("public DiskLruCache open(directory='", directory, "', appVersion='", appVersion, "', valueCount='", valueCount, "', maxSize='", maxSize, "')");
        if (maxSize <= 0)
        {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0)
        {
            throw new IllegalArgumentException("valueCount <= 0");
        }
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            throw new IOException("Unable to create the cache directory " + directory);
        }

        final DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        if (cache.mJournalFile.exists())
        {
            try
            {
                cache.readJournal();
                cache.processJournal();
                cache.mJournalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cache.mJournalFile, true), StandardCharsets.UTF_8));
                return cache;
            }
            catch (final IOException e)
            {
                Log.w("[CLIENT][CACHE] Disk cache journal ", cache.mJournalFile, " is unreadable (", e.getMessage(), "): emptying the cache");
                deleteContents(directory);
                cache.mEntries.clear();
                cache.mSize = 0;
            }
        }
        cache.rebuildJournal();
        return cache;
    }

    //
    // Journal
    //

    private void readJournal() throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mJournalFile), StandardCharsets.UTF_8)))
        {
            final String magic = reader.readLine();
            final String version = reader.readLine();
            final String appVersion = reader.readLine();
            final String valueCount = reader.readLine();
            final String blank = reader.readLine();
            if (!MAGIC.equals(magic) || !VERSION.equals(version) || !Integer.toString(mAppVersion).equals(appVersion)
                || !Integer.toString(mValueCount).equals(valueCount) || !"".equals(blank))
            {
                throw new IOException("unexpected journal header");
            }

            int lineCount = 0;
            String line;
            while ((line = reader.readLine()) != null)
            {
                readJournalLine(line);
                lineCount++;
            }
            mRedundantOperationCount = lineCount - mEntries.size();
        }
    }

    private void readJournalLine(final String line) throws IOException
    {
        final String[] parts = line.split(" ");
        if (parts.length < 2)
        {
            throw new IOException("unexpected journal line: " + line);
        }
        final String key = parts[1];

        if (parts[0].equals(REMOVE) && parts.length == 2)
        {
            mEntries.remove(key);
            return;
        }

        Entry entry = mEntries.get(key);
        if (entry == null)
        {
            entry = new Entry(key);
            mEntries.put(key, entry);
        }

        if (parts[0].equals(CLEAN) && parts.length == 2 + mValueCount + 2)
        {
            try
            {
                for (int i = 0; i < mValueCount; i++)
                {
                    entry.mLengths[i] = Long.parseLong(parts[2 + i]);
                }
                entry.mFileSize = Long.parseLong(parts[2 + mValueCount]);
                entry.mFileModTimestamp = Long.parseLong(parts[3 + mValueCount]);
            }
            catch (final NumberFormatException e)
            {
                throw new IOException("unexpected journal line: " + line);
            }
            entry.mReadable = true;
            entry.mEditor = null;
        }
        else if (parts[0].equals(DIRTY) && parts.length == 2)
        {
            entry.mEditor = new Editor(entry);
        }
        else if (parts[0].equals(READ) && parts.length == 2)
        {
            // The access already moved the entry to the end of the LRU order
        }
        else
        {
            throw new IOException("unexpected journal line: " + line);
        }
    }

    /**
     * Adds up the size of the entries and drops the edits the journal left open.
     */
    private void processJournal()
    {
        deleteIfExists(mJournalFileTmp);
        final Iterator<Entry> iterator = mEntries.values().iterator();
        while (iterator.hasNext())
        {
            final Entry entry = iterator.next();
            if (entry.mEditor == null)
            {
                for (int i = 0; i < mValueCount; i++)
                {
                    mSize += entry.mLengths[i];
                }
            }
            else
            {
                entry.mEditor = null;
                for (int i = 0; i < mValueCount; i++)
                {
                    deleteIfExists(entry.getCleanFile(i));
                    deleteIfExists(entry.getDirtyFile(i));
                }
                iterator.remove();
            }
        }
    }

    /**
     * Writes a journal holding only the current entries, in place of the old one.
     */
    private synchronized void rebuildJournal() throws IOException
    {
        if (mJournalWriter != null)
        {
            mJournalWriter.close();
        }

        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mJournalFileTmp), StandardCharsets.UTF_8)))
        {
            writer.write(MAGIC + "\n" + VERSION + "\n" + mAppVersion + "\n" + mValueCount + "\n\n");
            for (final Entry entry : mEntries.values())
            {
                if (entry.mEditor != null)
                {
                    writer.write(DIRTY + ' ' + entry.mKey + '\n');
                }
                else
                {
                    writer.write(CLEAN + ' ' + entry.mKey + entry.getLengthsAndInfo() + '\n');
                }
            }
        }

        if (!mJournalFileTmp.renameTo(mJournalFile))
        {
            throw new IOException("Unable to replace the journal " + mJournalFile);
        }
        mJournalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mJournalFile, true), StandardCharsets.UTF_8));
        mRedundantOperationCount = 0;
    }

    private void writeJournalLine(final String line) throws IOException
    {
        mJournalWriter.write(line);
        mJournalWriter.write('\n');
    }

    private void afterRedundantOperation() throws IOException
    {
        mRedundantOperationCount++;
        if (mRedundantOperationCount >= REDUNDANT_OPERATIONS_THRESHOLD && mRedundantOperationCount >= mEntries.size())
        {
            rebuildJournal();
        }
    }

    //
    // Public API
    //

    /**
     * The entry with this key, or null when there is none or its files are gone.
     */
    public synchronized Snapshot get(final String key) throws IOException
    {
        checkNotClosed();
        validateKey(key);
        final Entry entry = mEntries.get(key);
        if (entry == null || !entry.mReadable)
        {
            return null;
        }
        for (int i = 0; i < mValueCount; i++)
        {
            if (!entry.getCleanFile(i).exists())
            {
                removeEntry(entry);
                return null;
            }
        }

        writeJournalLine(READ + ' ' + key);
        afterRedundantOperation();
        mJournalWriter.flush();
        return new Snapshot(entry);
    }

    /**
     * Starts writing the entry with this key, or returns null when it is already being written.
     */
    public synchronized Editor edit(final String key) throws IOException
    {
        checkNotClosed();
        validateKey(key);
        Entry entry = mEntries.get(key);
        if (entry != null && entry.mEditor != null)
        {
            return null;
        }
        if (entry == null)
        {
            entry = new Entry(key);
            mEntries.put(key, entry);
        }
        final Editor editor = new Editor(entry);
        entry.mEditor = editor;

        writeJournalLine(DIRTY + ' ' + key);
        mJournalWriter.flush();
        return editor;
    }

    /**
     * Deletes the entry with this key. Returns false when there is none or it is being written.
     */
    public synchronized boolean remove(final String key) throws IOException
    {
        checkNotClosed();
        validateKey(key);
        final Entry entry = mEntries.get(key);
        if (entry == null || entry.mEditor != null)
        {
            return false;
        }
        removeEntry(entry);
        return true;
    }

    private void removeEntry(final Entry entry) throws IOException
    {
        for (int i = 0; i < mValueCount; i++)
        {
            final File file = entry.getCleanFile(i);
            if (file.exists() && !file.delete())
            {
                throw new IOException("Unable to delete " + file);
            }
            mSize -= entry.mLengths[i];
            entry.mLengths[i] = 0;
        }
        mEntries.remove(entry.mKey);
        writeJournalLine(REMOVE + ' ' + entry.mKey);
        afterRedundantOperation();
    }

    public synchronized boolean isClosed()
    {
        return mJournalWriter == null;
    }

    /**
     * Writes the journal to the disk.
     */
    public synchronized void flush() throws IOException
    {
        checkNotClosed();
        trimToSize();
        mJournalWriter.flush();
    }

    /**
     * Drops the edits in progress and closes the journal.
     */
    public synchronized void close() throws IOException
    {
        if (mJournalWriter == null)
        {
            return;
        }
        for (final Entry entry : new ArrayList<>(mEntries.values()))
        {
            if (entry.mEditor != null)
            {
                completeEdit(entry.mEditor, false);
            }
        }
        trimToSize();
        mJournalWriter.close();
        mJournalWriter = null;
    }

    /**
     * Closes the cache and deletes its directory with all the entries.
     */
    public void delete() throws IOException
    {
        close();
        deleteContents(mDirectory);
        if (mDirectory.exists() && !mDirectory.delete())
        {
            throw new IOException("Unable to delete the cache directory " + mDirectory);
        }
    }

    private void trimToSize() throws IOException
    {
        while (mSize > mMaxSize)
        {
            Entry eldest = null;
            for (final Map.Entry<String, Entry> candidate : mEntries.entrySet())
            {
                if (candidate.getValue().mEditor == null)
                {
                    eldest = candidate.getValue();
                    break;
                }
            }
            if (eldest == null)
            {
                return;
            }
            Log.d("[CLIENT][CACHE] Disk cache full: evicting ", eldest.mKey);
            removeEntry(eldest);
        }
    }

    private synchronized void completeEdit(final Editor editor, final boolean success) throws IOException
    {
        final Entry entry = editor.mEntry;
        editor.closeStreams();
        if (entry.mEditor != editor || mJournalWriter == null)
        {
            // The cache was closed meanwhile, which dropped the edit
            Log.w("[CLIENT][CACHE] The edit of '", entry.mKey, "' was dropped when the disk cache closed");
            return;
        }

        // A new entry needs all its values
        boolean complete = success;
        if (complete && !entry.mReadable)
        {
            for (int i = 0; i < mValueCount; i++)
            {
                if (!entry.getDirtyFile(i).exists())
                {
                    Log.w("[CLIENT][CACHE] Entry '", entry.mKey, "' has no value ", i, ": edit dropped");
                    complete = false;
                    break;
                }
            }
        }

        for (int i = 0; i < mValueCount; i++)
        {
            final File dirty = entry.getDirtyFile(i);
            if (complete)
            {
                if (dirty.exists())
                {
                    final File clean = entry.getCleanFile(i);
                    deleteIfExists(clean);
                    if (!dirty.renameTo(clean))
                    {
                        throw new IOException("Unable to rename " + dirty + " to " + clean);
                    }
                    final long oldLength = entry.mLengths[i];
                    entry.mLengths[i] = clean.length();
                    mSize = mSize - oldLength + entry.mLengths[i];
                }
            }
            else
            {
                deleteIfExists(dirty);
            }
        }

        entry.mEditor = null;
        if (complete)
        {
            if (editor.mHasFileSize)
            {
                entry.mFileSize = editor.mFileSize;
            }
            if (editor.mHasFileModTimestamp)
            {
                entry.mFileModTimestamp = editor.mFileModTimestamp;
            }
            entry.mReadable = true;
            writeJournalLine(CLEAN + ' ' + entry.mKey + entry.getLengthsAndInfo());
        }
        else if (entry.mReadable)
        {
            // The entry keeps its previous values
            writeJournalLine(CLEAN + ' ' + entry.mKey + entry.getLengthsAndInfo());
        }
        else
        {
            mEntries.remove(entry.mKey);
            writeJournalLine(REMOVE + ' ' + entry.mKey);
        }
        mJournalWriter.flush();

        trimToSize();
        afterRedundantOperation();
    }

    private void checkNotClosed()
    {
        if (mJournalWriter == null)
        {
            throw new IllegalStateException("The disk cache is closed");
        }
    }

    private static void validateKey(final String key)
    {
        if (key == null || !KEY_PATTERN.matcher(key).matches())
        {
            throw new IllegalArgumentException("Keys must match [a-z0-9_-]{1,120}: '" + key + "'");
        }
    }

    private static void deleteIfExists(final File file)
    {
        if (file.exists() && !file.delete())
        {
            Log.w("[CLIENT][CACHE] Unable to delete ", file);
        }
    }

    private static void deleteContents(final File directory) throws IOException
    {
        final File[] files = directory.listFiles();
        if (files == null)
        {
            return;
        }
        for (final File file : files)
        {
            if (file.isDirectory())
            {
                deleteContents(file);
            }
            if (!file.delete())
            {
                throw new IOException("Unable to delete " + file);
            }
        }
    }

    //
    // Entries
    //

    private final class Entry
    {
        private final String mKey;
        private final long[] mLengths;
        private long mFileSize = -1;
        private long mFileModTimestamp = -1;
        private boolean mReadable = false;
        private Editor mEditor = null;

        private Entry(final String key)
        {
            mKey = key;
            mLengths = new long[mValueCount];
        }

        private File getCleanFile(final int index)
        {
            return new File(mDirectory, mKey + "." + index);
        }

        private File getDirtyFile(final int index)
        {
            return new File(mDirectory, mKey + "." + index + ".tmp");
        }

        private String getLengthsAndInfo()
        {
            final StringBuilder builder = new StringBuilder();
            for (final long length : mLengths)
            {
                builder.append(' ').append(length);
            }
            builder.append(' ').append(mFileSize).append(' ').append(mFileModTimestamp);
            return builder.toString();
        }
    }

    /**
     * The values of an entry when it was read.
     */
    public final class Snapshot
    {
        private final String mKey;
        private final File[] mFiles;
        private final long mFileSize;
        private final long mFileModTimestamp;

        private Snapshot(final Entry entry)
        {
            mKey = entry.mKey;
            mFiles = new File[mValueCount];
            for (int i = 0; i < mValueCount; i++)
            {
                mFiles[i] = entry.getCleanFile(i);
            }
            mFileSize = entry.mFileSize;
            mFileModTimestamp = entry.mFileModTimestamp;
        }

        public File getFile(final int index)
        {
            return mFiles[index];
        }

        /**
         * A new stream on the value, or null when its file is gone.
         */
        public InputStream getInputStream(final int index)
        {
            try
            {
                return new FileInputStream(mFiles[index]);
            }
            catch (final FileNotFoundException e)
            {
                Log.w("[CLIENT][CACHE] Cached file ", mFiles[index], " is gone");
                return null;
            }
        }

        /**
         * Size of the original file, as recorded by the editor (-1 when unknown).
         */
        public long getFileSize()
        {
            return mFileSize;
        }

        /**
         * Modification timestamp of the original file, as recorded by the editor (-1 when
         * unknown).
         */
        public long getFileModTimestamp()
        {
            return mFileModTimestamp;
        }

        @Override
        public String toString()
        {
            return "Snapshot{" + mKey + ", size=" + mFileSize + ", timestamp=" + mFileModTimestamp + "}";
        }
    }

    /**
     * Writes the values of an entry. Nothing is visible to readers until commit(); a value that
     * fails to be written drops the whole edit.
     */
    public final class Editor
    {
        private final Entry mEntry;
        private final ArrayList<OutputStream> mStreams = new ArrayList<>();
        private boolean mHasErrors = false;
        private boolean mIsCommited = false;
        private long mFileSize;
        private boolean mHasFileSize = false;
        private long mFileModTimestamp;
        private boolean mHasFileModTimestamp = false;

        private Editor(final Entry entry)
        {
            mEntry = entry;
        }

        /**
         * A stream writing the value at this index, replacing its previous content.
         */
        public OutputStream newOutputStream(final int index) throws IOException
        {
            if (index < 0 || index >= mValueCount)
            {
                throw new IllegalArgumentException("Value index " + index + " out of 0.." + (mValueCount - 1));
            }
            synchronized (DiskLruCache.this)
            {
                if (mEntry.mEditor != this)
                {
                    throw new IllegalStateException("The editor of '" + mEntry.mKey + "' is finished");
                }
                final OutputStream stream = new ErrorTrackingOutputStream(new FileOutputStream(mEntry.getDirtyFile(index)));
                mStreams.add(stream);
                return stream;
            }
        }

        public void setEntryFileSize(final long fileSize)
        {
            mFileSize = fileSize;
            mHasFileSize = true;
        }

        public void setEntryFileModTimestamp(final long fileModTimestamp)
        {
            mFileModTimestamp = fileModTimestamp;
            mHasFileModTimestamp = true;
        }

        /**
         * Closes the streams still open and makes the written values visible. When writing
         * failed, or a new entry lacks a value, the edit is dropped instead. Further calls do
         * nothing.
         */
        public void commit() throws IOException
        {
            if (mIsCommited)
            {
                return;
            }
            mIsCommited = true;
            synchronized (DiskLruCache.this)
            {
                closeStreams();
                if (!mHasErrors)
                {
                    completeEdit(this, true);
                    return;
                }
                Log.w("[CLIENT][CACHE] Writing '", mEntry.mKey, "' failed: entry removed");
                final boolean isEdited = (mEntry.mEditor == this && mJournalWriter != null);
                completeEdit(this, false);
                if (isEdited)
                {
                    remove(mEntry.mKey);
                }
            }
        }

        public boolean isCommited()
        {
            return mIsCommited;
        }

        private void closeStreams()
        {
            for (final OutputStream stream : mStreams)
            {
                try
                {
                    stream.close();
                }
                catch (final IOException e)
                {
                    mHasErrors = true;
                }
            }
            mStreams.clear();
        }

        /**
         * Records the write failures instead of losing them in the caller.
         */
        private final class ErrorTrackingOutputStream extends FilterOutputStream
        {
            private boolean mIsClosed = false;

            private ErrorTrackingOutputStream(final OutputStream out)
            {
                super(out);
            }

            @Override
            public void write(final int oneByte) throws IOException
            {
                try
                {
                    out.write(oneByte);
                }
                catch (final IOException e)
                {
                    mHasErrors = true;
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
                catch (final IOException e)
                {
                    mHasErrors = true;
                    throw e;
                }
            }

            @Override
            public void flush() throws IOException
            {
                try
                {
                    out.flush();
                }
                catch (final IOException e)
                {
                    mHasErrors = true;
                    throw e;
                }
            }

            @Override
            public void close() throws IOException
            {
                if (mIsClosed)
                {
                    return;
                }
                mIsClosed = true;
                try
                {
                    out.close();
                }
                catch (final IOException e)
                {
                    mHasErrors = true;
                    throw e;
                }
            }
        }
    }
}
