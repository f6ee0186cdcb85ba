/*
 * Reads status, headers and body from the connection once, in the constructor, so every getter
 * afterwards works on stored values and does no more network I/O. The headers are flattened into
 * two parallel lists that the index getters address from 1, and getHeader searches by name.
 * Reading failures, an index out of range and an unsupported charset are all turned into
 * ComHttpException codes that the COM API caller receives.
 */
package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The response to an HttpRequest of the webservice COM API, read entirely when built: status,
 * headers and body. The body is limited to the maximum length set on the request (-1 for none);
 * a longer body fails with COM_HTTP_RUNTIME_ERROR. Text is decoded with the charset of the
 * Content-Type, ISO-8859-1 when it has none.
 */
public class HttpResponse
{
    /**
     * Used by getCharset when there is no Content-Type, or when it has no charset parameter.
     */
    private static final String DEFAULT_CHARSET = "ISO-8859-1";

    private final int mStatusCode;
    private final String mStatusDescription;
    private final String mContentType;
    /**
     * Parallel to mHeaderValues: entry i of one list belongs with entry i of the other. A header
     * with several values gets one entry per value, so two Set-Cookie values give two entries with
     * the same name.
     */
    private final ArrayList<String> mHeaderNames = new ArrayList<>();
    private final ArrayList<String> mHeaderValues = new ArrayList<>();
    private final byte[] mBody;

    public HttpResponse(final HttpURLConnection connection, final int maxResponseLength) throws ComHttpException
    {
        Log.v("public HttpResponse(connection='", connection, "', maxResponseLength='", maxResponseLength, "')");
        if (connection == null)
        {
            throw new ComHttpException(ComHttpException.COM_STREAM_NO_REQUEST_SENT);
        }
        try
        {
            // HttpURLConnection performs the request here if it has not been made yet, so a
            // network failure surfaces in this block as COM_HTTP_RUNTIME_ERROR.
            mStatusCode = connection.getResponseCode();
            // A null message becomes "", so getStatusDescription never returns null.
            mStatusDescription = connection.getResponseMessage() != null ? connection.getResponseMessage() : "";
            mContentType = connection.getContentType();

            // Index 0 of the header fields may be the status line, which has a null name
            for (final Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
            {
                if (header.getKey() == null)
                {
                    continue;
                }
                for (final String value : header.getValue())
                {
                    mHeaderNames.add(header.getKey());
                    mHeaderValues.add(value);
                }
            }

            // HttpURLConnection.getInputStream throws for a status of 400 or more, so the error
            // body comes from the error stream instead. That stream can be null when there is no
            // body, which gives an empty array rather than null.
            final InputStream inputStream = (mStatusCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
            mBody = (inputStream != null) ? read(inputStream, maxResponseLength) : new byte[0];
        }
        catch (final IOException e)
        {
            Log.e("[VM] HttpResponse ", e.getMessage());
            throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, e.getMessage());
        }
    }

    private static byte[] read(final InputStream inputStream, final int maxResponseLength) throws IOException, ComHttpException
    {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        try
        {
            int read;
            while ((read = inputStream.read(buffer)) != -1)
            {
                // The limit is checked before the bytes are kept. With a limit of 10 and 8 bytes
                // held, a read of 3 gives 11 > 10 and fails, while a body of exactly 10 passes. A
                // negative limit disables the check, and a limit of 0 accepts only an empty body.
                if (maxResponseLength >= 0 && outputStream.size() + read > maxResponseLength)
                {
                    throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "The response exceeds the maximum length of " + maxResponseLength + " bytes");
                }
                outputStream.write(buffer, 0, read);
            }
        }
        finally
        {
            // Closes the stream on success and also when the length check throws.
            inputStream.close();
        }
        return outputStream.toByteArray();
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }

    public String getStatusDescription()
    {
        return mStatusDescription;
    }

    public int getHeaderCount()
    {
        return mHeaderNames.size();
    }

    /**
     * @param index from 1 to getHeaderCount()
     */
    public String getHeaderName(final int index) throws ComHttpException
    {
        checkHeaderIndex(index);
        // Turns the 1-based COM index into a list index: index 1 is list entry 0.
        return mHeaderNames.get(index - 1);
    }

    /**
     * @param index from 1 to getHeaderCount()
     */
    public String getHeaderValue(final int index) throws ComHttpException
    {
        checkHeaderIndex(index);
        return mHeaderValues.get(index - 1);
    }

    /**
     * The first value of the header with this name (case ignored), or null.
     */
    public String getHeader(final String name)
    {
        for (int i = 0; i < mHeaderNames.size(); i++)
        {
            // Linear scan in arrival order, so among repeated headers the first value wins.
            if (mHeaderNames.get(i).equalsIgnoreCase(name))
            {
                return mHeaderValues.get(i);
            }
        }
        return null;
    }

    public byte[] getDataResponse()
    {
        return mBody;
    }

    public String getTextResponse() throws ComHttpException
    {
        final String charset = getCharset();
        try
        {
            // Decodes again on every call; the stored body itself is never changed.
            return new String(mBody, charset);
        }
        catch (final UnsupportedEncodingException e)
        {
            // The charset named by the server is not supported by the platform; the name is
            // reported in the error.
            throw new ComHttpException(ComHttpException.COM_CHARSET_RUNTIME_ERROR, charset);
        }
    }

    private String getCharset()
    {
        if (mContentType != null)
        {
            for (final String parameter : mContentType.split(";"))
            {
                final String trimmed = parameter.trim();
                if (trimmed.toLowerCase(Locale.US).startsWith("charset="))
                {
                    // For 'text/html; Charset="UTF-8"' the second parameter matches
                    // case-insensitively, the substring gives '"UTF-8"', and removing the quotes
                    // leaves UTF-8.
                    return trimmed.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        return DEFAULT_CHARSET;
    }

    private void checkHeaderIndex(final int index) throws ComHttpException
    {
        // Valid range is 1 to the header count, so with no headers every index fails.
        if (index < 1 || index > mHeaderNames.size())
        {
            throw new ComHttpException(ComHttpException.COM_ERROR_INDEX_OUT_OF_BOUND);
        }
    }
}
