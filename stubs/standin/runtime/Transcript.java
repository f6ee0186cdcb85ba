// Stand-in for the runtime (the DVM), a program this machine lacks: what it saw of a conversation, printed and kept for a test to read.
package standin.runtime;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each line is printed with the prefix "STANDIN " and kept without it:
 * <ul>
 *     <li>{@code CLIENTMETA <client meta line>}, {@code GROUP <n>} (group n, from 1, being sent),
 *     {@code EVENT <events>} (one event batch: what the client put inside
 *     {@code event _om <k>{}{...}}), {@code INTERRUPT}, {@code CLOSE runtime|client},
 *     {@code END};</li>
 *     <li>{@code SERVEFILE <requested name> OK|CACHED|SOURCE_ERROR} (the client fetched a file),
 *     {@code RECEIVEFILE <name> <status>} (the client sent one),
 *     {@code GETFILE <clientPath> <name> <status>} and {@code PUTFILE <name> <clientPath> <status>}
 *     (the program's transfers).</li>
 * </ul>
 */
public final class Transcript
{
    public static final String PREFIX = "STANDIN ";

    private static final String EVENT = "EVENT ";

    private final List<String> mLines = new ArrayList<>();
    private final List<String> mEvents = new ArrayList<>();
    private volatile PrintStream mOut;

    Transcript(final PrintStream out)
    {
        mOut = out;
    }

    void setOutput(final PrintStream out)
    {
        mOut = out;
    }

    synchronized void add(final String line)
    {
        mLines.add(line);
        if (line.startsWith(EVENT))
        {
            mEvents.add(line.substring(EVENT.length()));
        }
        final PrintStream out = mOut;
        if (out != null)
        {
            out.println(PREFIX + line);
            out.flush();
        }
        notifyAll();
    }

    /**
     * Every line so far, without the prefix.
     */
    public synchronized List<String> getLines()
    {
        return new ArrayList<>(mLines);
    }

    /**
     * The event batches received so far, each as the text inside {@code event _om <k>{}{...}}.
     */
    public synchronized List<String> getEvents()
    {
        return new ArrayList<>(mEvents);
    }

    /**
     * Waits until the first line starting with the given text exists.
     *
     * @return the line, or null when it did not come in time
     */
    public synchronized String awaitLine(final String start, final long timeoutMillis) throws InterruptedException
    {
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true)
        {
            for (final String line : mLines)
            {
                if (line.startsWith(start))
                {
                    return line;
                }
            }
            final long left = deadline - System.currentTimeMillis();
            if (left <= 0)
            {
                return null;
            }
            wait(left);
        }
    }

    /**
     * Waits until at least count event batches have come.
     *
     * @return whether they came in time
     */
    public synchronized boolean awaitEvents(final int count, final long timeoutMillis) throws InterruptedException
    {
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        while (mEvents.size() < count)
        {
            final long left = deadline - System.currentTimeMillis();
            if (left <= 0)
            {
                return false;
            }
            wait(left);
        }
        return true;
    }
}
