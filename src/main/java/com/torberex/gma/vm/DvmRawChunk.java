package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Text sent as is, without the chunk header: the client meta line and the "filetransfer" line,
 * written before the runtime switches to chunks. The text is ASCII.
 */
public class DvmRawChunk extends DvmChunk
{
    private static final String ENCODING = "US-ASCII";

    public DvmRawChunk(final String content) throws UnsupportedEncodingException
    {
        super(Type.RAW, content.getBytes(ENCODING));
        Log.v("public DvmRawChunk(content='", content, "')");
    }

    @Override
    public void write(final DataOutputStream stream) throws IOException
    {
        Log.v("public void write(stream='", stream, "')");
        if (mData != null)
        {
            stream.write(mData);
        }
    }
}
