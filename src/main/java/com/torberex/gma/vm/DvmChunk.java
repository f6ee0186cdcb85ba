package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base DVM chunk type
 *
 */
public class DvmChunk
{
    /**
     * DVM chunk type byte values
     */
    public enum Type
    {
        /**
         * -1 is written on the wire as the byte 0xFF.
         */
        RAW((byte)-1),
        UNKNOWN((byte)0x00),
        AUI((byte)0x01),
        PING((byte)0x02),
        INTERRUPT((byte)0x03),
        CLOSE((byte)0x04),
        FILE_TRANSFER((byte)0x05);

        private final byte byteValue;

        /**
         * Type byte constructor
         *
         * @param byteValue constructor
         */
        Type(byte byteValue)
        {
            this.byteValue = byteValue;
        }

        /**
         * Type byte value getter
         *
         * @return Type byte value
         */
        public final byte getByte()
        {
            return byteValue;
        }

        /**
         * Returns a Type object from a byte value
         *
         * @param value byte value
         * @return Type object
         */
        public static Type fromByte(byte value)
        {
            Log.v("public Type fromByte(value='", value, "')");
            // Never returns null. Unmatched bytes map to UNKNOWN, and so does 0x00.
            if(value == RAW.byteValue)
            {
                return RAW;
            }
            if(value == AUI.byteValue)
            {
                return AUI;
            }
            if(value == PING.byteValue)
            {
                return PING;
            }
            if(value == INTERRUPT.byteValue)
            {
                return INTERRUPT;
            }
            if(value == CLOSE.byteValue)
            {
                return CLOSE;
            }
            if(value == FILE_TRANSFER.byteValue)
            {
                return FILE_TRANSFER;
            }
            return UNKNOWN;
        }
    }

    /**
     * Public and mutable. write() requires mType to be non-null.
     */
    public Type mType = null;
    public byte[] mData = null;

    /**
     * Creates an UNKNOWN chunk with no data
     */
    public DvmChunk()
    {
        this(Type.UNKNOWN, null);
        Log.v("public DvmChunk()");
    }

    /**
     * Creates a typed chunk with no data
     *
     * @param type DVM chunk type
     */
    public DvmChunk(Type type)
    {
        this(type, null);
        Log.v("public DvmChunk(type='", type, "')");
    }

    /**
     * Creates a typed chunk with data
     *
     * @param type DVM chunk type
     * @param data byte array
     */
    public DvmChunk(Type type, byte[] data)
    {
        Log.v("public DvmChunk(type='", type, "', data='", data, "')");
        mType = type;
        mData = data;
    }

    /**
     * DVM sub-chunk content length
     * @return Content length (data)
     */
    public int getContentLength()
    {
        // A null payload counts as length 0.
        return (mData == null) ? 0 : mData.length;
    }

    /**
     * Returns the complete DVM chunk length.<br>
     * <code>9 = type (1b) + complete (4b) + length (4b)</code>
     *
     * @return DVM chunk length
     */
    public int getCompleteLength()
    {
        // For example, 10 data bytes give 19.
        return(9 + getContentLength());
    }

    /**
     * Writes a DVM chunk to a stream<br>
     * DVM chunk format is:<br>
     * <ul>
     *     <li>4 bytes: data length (int)</li>
     *     <li>4 bytes: data length from last complete sub-chunk (int)</li>
     *     <li>1 byte : type (byte)</li>
     *     <li>x bytes: data (bytes)</li>
     * </ul>
     *
     * @param stream DataOutputStream used to write
     * @throws IOException
     */
    public void write(final DataOutputStream stream) throws IOException
    {
        Log.v("public void write(stream='", stream, "')");
        final int length = getContentLength();
        // Both int fields get the same value and are written big-endian by DataOutputStream. They
        // are followed by the type byte, and the length excludes this 9-byte header.
        stream.writeInt(length);    //Length
        stream.writeInt(length);    //LengthFromLastCompleteSubChunk
        stream.writeByte(mType.getByte());
        if(mData != null)
        {
            // With null data only the 9-byte header is written, with length 0.
            stream.write(mData);
        }
    }
}
