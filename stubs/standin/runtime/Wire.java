// Stand-in for the runtime (the DVM), a program this machine lacks: the framing of its stream connections (raw lines before the handshake ends, then chunks).
package standin.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A chunk is an int32 length, the same int32 again, a type byte and the payload, big-endian, as
 * the client's DvmChunk writes and its StreamDvmReader reads them. A file transfer payload is a
 * transfer type byte, an int32 transfer id and a body; its strings are an int32 length counting a
 * trailing NUL, the bytes and the NUL.
 */
final class Wire
{
    static final byte AUI = 0x01;
    static final byte PING = 0x02;
    static final byte INTERRUPT = 0x03;
    static final byte CLOSE = 0x04;
    static final byte FILE_TRANSFER = 0x05;

    static final byte FT_SENDFILE = 1;
    static final byte FT_GETFILE = 2;
    static final byte FT_BODY = 3;
    static final byte FT_EOF = 4;
    static final byte FT_STATUS = 5;
    static final byte FT_ACK = 6;

    static final int STATUS_OK = 0;
    static final int STATUS_SOCKET_ERROR = 2;
    static final int STATUS_SOURCE_ERROR = 4;
    static final int STATUS_DESTINATION_ERROR = 5;

    /**
     * Names of the transfer statuses, by value, as the client's FileTransfer.Status has them.
     */
    private static final String[] STATUS_NAMES = {"OK", "INTERRUPTED", "SOCKET_ERROR", "ABORTED", "SOURCE_ERROR", "DESTINATION_ERROR", "INVALID_STATE", "NOT_AVAILABLE"};

    /**
     * Largest body of one BODY chunk, as the client's own uploads.
     */
    static final int BODY_SIZE = 32768;

    static final class Chunk
    {
        final byte mType;
        final byte[] mData;

        Chunk(final byte type, final byte[] data)
        {
            mType = type;
            mData = data;
        }
    }

    private final DataInputStream mIn;
    private final DataOutputStream mOut;

    Wire(final InputStream in, final OutputStream out)
    {
        mIn = new DataInputStream(new BufferedInputStream(in));
        mOut = new DataOutputStream(new BufferedOutputStream(out));
    }

    static String statusName(final int status)
    {
        return (status >= 0 && status < STATUS_NAMES.length) ? STATUS_NAMES[status] : "STATUS_" + status;
    }

    /**
     * Text sent as is, before the chunks: the meta line and the "filetransfer" line. The client
     * reads it byte by byte, so it is ASCII.
     */
    void writeRaw(final String text) throws IOException
    {
        synchronized (mOut)
        {
            mOut.write(text.getBytes(StandardCharsets.US_ASCII));
            mOut.flush();
        }
    }

    /**
     * A raw line up to its line feed, which is not returned.
     */
    String readRawLine() throws IOException
    {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = mIn.read()) != '\n')
        {
            if (b < 0)
            {
                throw new EOFException("end of stream in a raw line");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    void writeChunk(final byte type, final byte[] data) throws IOException
    {
        final int length = (data == null) ? 0 : data.length;
        synchronized (mOut)
        {
            mOut.writeInt(length);
            mOut.writeInt(length);
            mOut.writeByte(type);
            if (data != null)
            {
                mOut.write(data);
            }
            mOut.flush();
        }
    }

    Chunk readChunk() throws IOException
    {
        final int length = mIn.readInt();
        final int completeLength = mIn.readInt();
        if (length < 0 || length > completeLength)
        {
            throw new IOException("invalid chunk lengths " + length + "/" + completeLength);
        }
        final byte type = mIn.readByte();
        final byte[] data = new byte[length];
        mIn.readFully(data);
        return new Chunk(type, data);
    }

    /**
     * One file transfer chunk: the transfer type, the id, then the body (none for null).
     */
    void writeTransfer(final byte transferType, final int id, final byte[] body, final int length) throws IOException
    {
        final ByteBuffer buffer = ByteBuffer.allocate(5 + length);
        buffer.put(transferType);
        buffer.putInt(id);
        if (body != null)
        {
            buffer.put(body, 0, length);
        }
        writeChunk(FILE_TRANSFER, buffer.array());
    }

    void writeTransferStatus(final int id, final int status) throws IOException
    {
        writeTransfer(FT_STATUS, id, ByteBuffer.allocate(4).putInt(status).array(), 4);
    }

    void writeTransferStrings(final byte transferType, final int id, final Charset charset, final Object... values) throws IOException
    {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (final Object value : values)
        {
            if (value instanceof Integer)
            {
                body.writeBytes(ByteBuffer.allocate(4).putInt((Integer) value).array());
            }
            else
            {
                final byte[] bytes = String.valueOf(value).getBytes(charset);
                body.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length + 1).array());
                body.writeBytes(bytes);
                body.write(0);
            }
        }
        final byte[] bytes = body.toByteArray();
        writeTransfer(transferType, id, bytes, bytes.length);
    }

    static String readString(final ByteBuffer buffer, final Charset charset)
    {
        final int length = buffer.getInt();
        final String value = new String(buffer.array(), buffer.position(), Math.max(length - 1, 0), charset);
        buffer.position(buffer.position() + length);
        return value;
    }
}
