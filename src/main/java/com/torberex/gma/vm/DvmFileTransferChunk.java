package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * DVM File transfer chunk
 *
 */
public class DvmFileTransferChunk extends DvmChunk
{
    public FileTransfer.Type mFileTransferType;
    public int mFileTransferId;
    public int mOffset;
    /**
     * mOffset and mLength are passed as the offset and count to stream.write in write().
     */
    public int mLength;

    /**
     * DVM file transfer chunk without data constructor
     *
     * @param type FileTransfer Type
     * @param id FileTransfer Id
     */
    public DvmFileTransferChunk(FileTransfer.Type type, int id)
    {
        // With no data, mLength is 0, so the content is only the 5-byte sub-header.
        this(type, id, null, 0, 0);
        Log.v("public DvmFileTransferChunk(type='", type, "', id='", id, "')");
    }

    /**
     * DVM file transfer chunk with data constructor
     *
     * @param type FileTransfer type
     * @param id   FileTransfer Id
     * @param data byte array
     */
    public DvmFileTransferChunk(FileTransfer.Type type, int id, byte[] data)
    {
        this(type, id, data, 0, data != null ? data.length : 0);
        Log.v("public DvmFileTransferChunk(type='", type, "', id='", id, "', data='", data, "')");
    }

    /**
     * DVM file transfer chunk with partial data constructor
     *
     * @param type   FileTransfer Type
     * @param id     FileTransfer Id
     * @param data   byte array
     * @param offset offset
     * @param length data length
     */
    public DvmFileTransferChunk(FileTransfer.Type type, int id, byte[] data, int offset, int length)
    {
        super(Type.FILE_TRANSFER, data);
        Log.v("public DvmFileTransferChunk(type='", type, "', id='", id, "', data='", data, "', offset='", offset, "', length='", length, "')");
        mFileTransferType = type;
        mFileTransferId = id;
        mOffset = offset;
        mLength = length;
    }

    /**
     * File transfer chunk is a sub-chunk so the content length is different from the one in DvmChunk.<br>
     * <code>5 = file transfer id (4b) + file transfer chunk type (1b)</code>
     *
     * @return Content length (data + file transfer subchunk header)
     */
    @Override
    public int getContentLength()
    {
        // For example, mLength 100 with mOffset 0 gives 105, and getCompleteLength gives 114.
        return 5 + mLength;
    }

    @Override
    public void write(final DataOutputStream stream) throws IOException
    {
        Log.v("public void write(stream='", stream, "')");
        // +1 stands for the filetransfer type (byte)
        // +4 stands for the filetransfer id (integer)
        final int length = mLength + 1 + 4;

        stream.writeInt(length);
        stream.writeInt(length); //LengthFromLastCompleteSubChunk
        stream.writeByte(mType.getByte());
        // Sub-header order is the transfer type byte, then the 4-byte id, then the payload.
        stream.writeByte(mFileTransferType.getByte());
        stream.writeInt(mFileTransferId);

        if(mData != null)
        {
            // Writes mLength bytes starting at mOffset. Throws IndexOutOfBoundsException if
            // mOffset + mLength exceeds mData.length.
            stream.write(mData, mOffset, mLength);
        }
    }

    /**
     * Creates a GETFILE FileTransferDvmChunk
     *
     * @param id FileTransfer id
     * @param Encoding DVM Codec
     * @param filename String FileTransfer fileName
     * @param extensions Extensions
     * @return FileTransferDvmChunk
     */
    public static DvmFileTransferChunk createGetFile(int id, String Encoding, String filename, String extensions) throws UnsupportedEncodingException
    {
        Log.v("public DvmFileTransferChunk createGetFile(id='", id, "', encoding='", Encoding, "', filename='", filename, "', extensions='", extensions, "')");
        // An unknown charset name throws UnsupportedEncodingException to the caller, unlike
        // createAck, which logs it.
        final byte[] stringFilename = filename.getBytes(Encoding);
        final byte[] stringExtensions = extensions.getBytes(Encoding);

        // Each string is a 4-byte length that counts the trailing NUL, then the bytes, then the
        // NUL. For example, "a.txt" and "*.txt" in UTF-8 give 20 bytes, with both length fields
        // set to 6.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(4 + stringFilename.length + 1 + 4 + stringExtensions.length + 1);
        byteBuffer.putInt(stringFilename.length + 1);
        byteBuffer.put(stringFilename);
        byteBuffer.put((byte)0x0);
        byteBuffer.putInt(stringExtensions.length + 1);
        byteBuffer.put(stringExtensions);
        byteBuffer.put((byte)0x0);

        // The buffer was allocated to the exact size, so array() holds exactly the encoded bytes.
        // ByteBuffer is big-endian by default, matching DataOutputStream.
        return new DvmFileTransferChunk(FileTransfer.Type.GETFILE, id, byteBuffer.array());
    }

    /**
     * Creates a STATUS FileTransferDvmChunk
     *
     * @param id FileTransfer id
     * @param status FileTransfer status
     * @return FileTransferDvmChunk
     */
    public static DvmFileTransferChunk createStatus(int id, FileTransfer.Status status) {
        Log.v("public DvmFileTransferChunk createStatus(id='", id, "', status='", status, "')");
        // The payload is the status value as a 4-byte big-endian int.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.putInt(status.getValue());

        return new DvmFileTransferChunk(FileTransfer.Type.STATUS, id, byteBuffer.array());

    }

    /**
     * Creates an ACK FileTransferDvmChunk
     *
     * @param id FileTransfer id
     * @param Encoding DVM Codec
     * @param filename String FileTransfer fileName
     * @return FileTransferDvmChunk
     */
    public static DvmFileTransferChunk createAck(int id, String Encoding, String filename)
    {
        Log.v("public DvmFileTransferChunk createAck(id='", id, "', encoding='", Encoding, "', filename='", filename, "')");
        // If encoding fails, data stays null and the ACK chunk is built with an empty payload.
        byte[] data = null;
        try
        {
            final byte[] stringFilename = filename.getBytes(Encoding);

            final ByteBuffer byteBuffer = ByteBuffer.allocate(4 + stringFilename.length + 1);
            byteBuffer.putInt(stringFilename.length + 1);
            byteBuffer.put(stringFilename);
            byteBuffer.put((byte) 0x0);

            data = byteBuffer.array();
        }
        catch(UnsupportedEncodingException e)
        {
            Log.e("[VM] Unable to encode file transfer parameters", e);
        }
        return new DvmFileTransferChunk(FileTransfer.Type.ACK, id, data);
    }
}
