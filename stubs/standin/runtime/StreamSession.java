// Stand-in for the runtime (the DVM), a program this machine lacks: one conversation over a stream pair, as with the client's remote and embedded connections.
package standin.runtime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The runtime writes its meta line, reads the client meta line (or, for a universal rendering,
 * exchanges the "filetransfer" lines and reads the client meta from the first AUI chunk), then
 * sends the first group of orders. Each event batch of the client is printed and answered with the
 * next group, and the batch after the last group with CLOSE. A reader thread takes the client's
 * chunks all along: events, INTERRUPT, CLOSE, and the file transfers, which it answers from and
 * into the files folder.
 */
final class StreamSession
{
    private static final String CACHED_FLAG = "!!__cached__!!";

    /**
     * Put in the inbox when an event batch came, or when the client is gone.
     */
    private static final Object EVENT_BATCH = new Object();
    private static final Object END = new Object();

    /**
     * A transfer the runtime started (getfile, putfile) or a file the client sends.
     */
    private static final class Transfer
    {
        final int mId;
        final File mFile;
        final String mReport;
        OutputStream mOut = null;
        final CompletableFuture<Boolean> mAcknowledged = new CompletableFuture<>();
        final CompletableFuture<Integer> mDone = new CompletableFuture<>();

        /**
         * @param report line printed when it ends (with its status), or null when the player
         *               prints it
         */
        Transfer(final int id, final File file, final String report)
        {
            mId = id;
            mFile = file;
            mReport = report;
        }
    }

    private final Program mProgram;
    private final File mFilesDir;
    private final Transcript mTranscript;
    private final Wire mWire;
    private final String mMeta;
    private final Charset mCharset;

    private final BlockingQueue<Object> mInbox = new LinkedBlockingQueue<>();
    private final CountDownLatch mClientMeta = new CountDownLatch(1);
    private final Map<Integer, Transfer> mTransfers = new HashMap<>();
    private int mNextTransferId = 0;
    private final ByteArrayOutputStream mAuiBuffer = new ByteArrayOutputStream();

    StreamSession(final Program program, final File filesDir, final Transcript transcript, final InputStream in, final OutputStream out)
    {
        mProgram = program;
        mFilesDir = filesDir;
        mTranscript = transcript;
        mWire = new Wire(in, out);
        mMeta = Runtime.metaLine(program);
        mCharset = Runtime.charsetOf(mMeta);
    }

    /**
     * Plays the whole conversation; returns when the client has closed or left.
     */
    void run() throws IOException
    {
        mWire.writeRaw(mMeta + "\n");
        final String line = mWire.readRawLine();
        if (line.startsWith("filetransfer"))
        {
            // Universal rendering on a remote connection: the client meta comes in the first AUI
            // chunk once both sides have said "filetransfer".
            mWire.writeRaw("filetransfer\n");
        }
        else
        {
            mTranscript.add("CLIENTMETA " + line);
            mClientMeta.countDown();
        }

        final Thread reader = new Thread(this::read, "standin-runtime-reader");
        reader.setDaemon(true);
        reader.start();
        try
        {
            play();
        }
        catch (final IOException e)
        {
            // The client left while the runtime was writing; the reader sees the end too.
        }
        catch (final InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        try
        {
            reader.join();
        }
        catch (final InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        mTranscript.add("END");
    }

    private void play() throws IOException, InterruptedException
    {
        mClientMeta.await();
        final List<List<Program.Step>> groups = mProgram.getGroups();
        int next = 0;
        while (mInbox.peek() != END)
        {
            if (next == groups.size())
            {
                mWire.writeChunk(Wire.CLOSE, null);
                mTranscript.add("CLOSE runtime");
                return;
            }
            next++;
            mTranscript.add("GROUP " + next);
            for (final Program.Step step : groups.get(next - 1))
            {
                if (step.isOrder())
                {
                    mWire.writeChunk(Wire.AUI, (step.mOrder + "\n").getBytes(mCharset));
                }
                else if (step.mTransfer[0].equals(Program.GETFILE))
                {
                    getFile(step.mTransfer[1], step.mTransfer[2]);
                }
                else
                {
                    putFile(step.mTransfer[1], step.mTransfer[2]);
                }
            }
            if (mInbox.take() == END)
            {
                return;
            }
        }
    }

    //
    // The client's chunks
    //

    private void read()
    {
        try
        {
            while (true)
            {
                final Wire.Chunk chunk = mWire.readChunk();
                if (chunk.mType == Wire.AUI)
                {
                    readAui(chunk.mData);
                }
                else if (chunk.mType == Wire.FILE_TRANSFER)
                {
                    readTransfer(ByteBuffer.wrap(chunk.mData));
                }
                else if (chunk.mType == Wire.INTERRUPT)
                {
                    mTranscript.add("INTERRUPT");
                }
                else if (chunk.mType == Wire.CLOSE)
                {
                    mTranscript.add("CLOSE client");
                    break;
                }
                else if (chunk.mType != Wire.PING)
                {
                    mTranscript.add("CHUNK " + chunk.mType);
                }
            }
        }
        catch (final IOException e)
        {
            // The client closed the stream, or the runtime was stopped.
        }
        finally
        {
            synchronized (mTransfers)
            {
                for (final Transfer transfer : mTransfers.values())
                {
                    closeQuietly(transfer);
                    transfer.mAcknowledged.complete(false);
                    transfer.mDone.complete(Wire.STATUS_SOCKET_ERROR);
                }
                mTransfers.clear();
            }
            mInbox.add(END);
            mClientMeta.countDown();
        }
    }

    /**
     * An order that does not end in a chunk is kept until the line feed comes.
     */
    private void readAui(final byte[] data)
    {
        int start = 0;
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == '\n')
            {
                mAuiBuffer.write(data, start, i - start);
                final String line = new String(mAuiBuffer.toByteArray(), mCharset);
                mAuiBuffer.reset();
                start = i + 1;
                onClientLine(line);
            }
        }
        mAuiBuffer.write(data, start, data.length - start);
    }

    private void onClientLine(final String line)
    {
        if (line.isEmpty())
        {
            return;
        }
        if (line.startsWith("meta"))
        {
            mTranscript.add("CLIENTMETA " + line);
            mClientMeta.countDown();
            return;
        }
        final String events = Runtime.eventBatch(line);
        if (events == null)
        {
            mTranscript.add("AUI " + line);
            return;
        }
        mTranscript.add("EVENT " + events);
        mInbox.add(EVENT_BATCH);
    }

    private void readTransfer(final ByteBuffer buffer) throws IOException
    {
        final byte type = buffer.get();
        final int id = buffer.getInt();
        final Transfer transfer;
        synchronized (mTransfers)
        {
            transfer = mTransfers.get(id);
        }
        switch (type)
        {
            case Wire.FT_GETFILE:
                serveFile(id, Wire.readString(buffer, mCharset), Wire.readString(buffer, mCharset));
                break;
            case Wire.FT_SENDFILE:
                buffer.getInt();
                receiveFile(id, Wire.readString(buffer, mCharset));
                break;
            case Wire.FT_ACK:
                if (transfer != null)
                {
                    if (transfer.mFile != null && transfer.mOut == null && !transfer.mAcknowledged.isDone())
                    {
                        openReceiving(transfer);
                    }
                    transfer.mAcknowledged.complete(true);
                }
                break;
            case Wire.FT_BODY:
                if (transfer != null && transfer.mOut != null)
                {
                    try
                    {
                        transfer.mOut.write(buffer.array(), buffer.position(), buffer.remaining());
                    }
                    catch (final IOException e)
                    {
                        mWire.writeTransferStatus(id, Wire.STATUS_DESTINATION_ERROR);
                        end(transfer, Wire.STATUS_DESTINATION_ERROR);
                    }
                }
                break;
            case Wire.FT_EOF:
                if (transfer != null && transfer.mOut != null)
                {
                    int status = Wire.STATUS_OK;
                    try
                    {
                        transfer.mOut.close();
                    }
                    catch (final IOException e)
                    {
                        status = Wire.STATUS_DESTINATION_ERROR;
                    }
                    mWire.writeTransferStatus(id, status);
                    end(transfer, status);
                }
                break;
            case Wire.FT_STATUS:
                if (transfer != null)
                {
                    end(transfer, buffer.getInt());
                }
                break;
            default:
                mTranscript.add("FILETRANSFER " + type + " " + id);
        }
    }

    private void openReceiving(final Transfer transfer) throws IOException
    {
        try
        {
            final File parent = transfer.mFile.getParentFile();
            if (parent != null)
            {
                parent.mkdirs();
            }
            transfer.mOut = new FileOutputStream(transfer.mFile);
        }
        catch (final IOException e)
        {
            mWire.writeTransferStatus(transfer.mId, Wire.STATUS_DESTINATION_ERROR);
            end(transfer, Wire.STATUS_DESTINATION_ERROR);
        }
    }

    private void end(final Transfer transfer, final int status)
    {
        synchronized (mTransfers)
        {
            mTransfers.remove(transfer.mId);
        }
        closeQuietly(transfer);
        transfer.mAcknowledged.complete(false);
        transfer.mDone.complete(status);
        if (transfer.mReport != null)
        {
            mTranscript.add(transfer.mReport + " " + Wire.statusName(status));
        }
    }

    private static void closeQuietly(final Transfer transfer)
    {
        if (transfer.mOut != null)
        {
            try
            {
                transfer.mOut.close();
            }
            catch (final IOException ignored)
            {
            }
        }
    }

    //
    // Transfers the client starts
    //

    /**
     * The client asks for a file of the folder, by a name that may end in "?s=<size>&t=<mtime>"
     * (what it holds in its cache; the time in seconds) and with extensions to try when the name
     * has none. The answer is ACK "!!__cached__!!" when its copy is current; else ACK with the
     * name, size and time, the BODY chunks and EOF; or STATUS SOURCE_ERROR when there is no such
     * file.
     */
    private void serveFile(final int id, final String requested, final String extensions) throws IOException
    {
        final int query = requested.indexOf('?');
        final String name = (query >= 0) ? requested.substring(0, query) : requested;
        final Map<String, String> parameters = new HashMap<>();
        if (query >= 0)
        {
            for (final String parameter : requested.substring(query + 1).split("&"))
            {
                final int equals = parameter.indexOf('=');
                if (equals > 0)
                {
                    parameters.put(parameter.substring(0, equals), parameter.substring(equals + 1));
                }
            }
        }

        File file = new File(mFilesDir, name);
        if (!file.isFile())
        {
            for (final String extension : extensions.split("[;:]"))
            {
                if (!extension.isEmpty() && new File(mFilesDir, name + extension).isFile())
                {
                    file = new File(mFilesDir, name + extension);
                    break;
                }
            }
        }
        if (!file.isFile())
        {
            mWire.writeTransferStatus(id, Wire.STATUS_SOURCE_ERROR);
            mTranscript.add("SERVEFILE " + requested + " SOURCE_ERROR");
            return;
        }

        final String size = Long.toString(file.length());
        final String time = Long.toString(file.lastModified() / 1000);
        if (size.equals(parameters.get("s")) && time.equals(parameters.get("t")))
        {
            mWire.writeTransferStrings(Wire.FT_ACK, id, mCharset, CACHED_FLAG);
            mTranscript.add("SERVEFILE " + requested + " CACHED");
            return;
        }
        mWire.writeTransferStrings(Wire.FT_ACK, id, mCharset, name + "?s=" + size + "&t=" + time);
        sendBody(id, file);
        mTranscript.add("SERVEFILE " + requested + " OK");
    }

    /**
     * The client sends a file: it is written in the folder under the last part of its name.
     */
    private void receiveFile(final int id, final String name) throws IOException
    {
        final Transfer transfer = new Transfer(id, new File(mFilesDir, new File(name.replace('\\', '/')).getName()), "RECEIVEFILE " + name);
        synchronized (mTransfers)
        {
            mTransfers.put(id, transfer);
        }
        openReceiving(transfer);
        if (transfer.mOut != null)
        {
            mWire.writeTransferStrings(Wire.FT_ACK, id, mCharset, name);
        }
    }

    private void sendBody(final int id, final File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            final byte[] buffer = new byte[Wire.BODY_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                mWire.writeTransfer(Wire.FT_BODY, id, buffer, read);
            }
        }
        mWire.writeTransfer(Wire.FT_EOF, id, null, 0);
    }

    //
    // Transfers the program starts
    //

    private Transfer register(final File file)
    {
        synchronized (mTransfers)
        {
            final Transfer transfer = new Transfer(mNextTransferId++, file, null);
            mTransfers.put(transfer.mId, transfer);
            return transfer;
        }
    }

    /**
     * GETFILE: the client answers ACK, the BODY chunks and EOF (the runtime then ends with STATUS
     * OK), or STATUS.
     */
    private void getFile(final String clientPath, final String name) throws IOException, InterruptedException
    {
        final Transfer transfer = register(new File(mFilesDir, name));
        mWire.writeTransferStrings(Wire.FT_GETFILE, transfer.mId, mCharset, clientPath, "");
        mTranscript.add("GETFILE " + clientPath + " " + name + " " + Wire.statusName(waitFor(transfer.mDone)));
    }

    /**
     * SENDFILE: the client answers ACK (or STATUS), the runtime sends the BODY chunks and EOF, the
     * client ends with STATUS.
     */
    private void putFile(final String name, final String clientPath) throws IOException, InterruptedException
    {
        final File file = new File(mFilesDir, name);
        if (!file.isFile())
        {
            mTranscript.add("PUTFILE " + name + " " + clientPath + " SOURCE_ERROR");
            return;
        }
        final Transfer transfer = register(null);
        mWire.writeTransferStrings(Wire.FT_SENDFILE, transfer.mId, mCharset, (int) Math.min(file.length(), Integer.MAX_VALUE), clientPath);
        if (waitFor(transfer.mAcknowledged))
        {
            sendBody(transfer.mId, file);
        }
        mTranscript.add("PUTFILE " + name + " " + clientPath + " " + Wire.statusName(waitFor(transfer.mDone)));
    }

    private static <T> T waitFor(final CompletableFuture<T> future) throws InterruptedException
    {
        try
        {
            return future.get();
        }
        catch (final ExecutionException e)
        {
            throw new IllegalStateException(e.getCause());
        }
    }
}
