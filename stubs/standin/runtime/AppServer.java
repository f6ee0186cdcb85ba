// Stand-in for the runtime (the DVM), a program this machine lacks: the application server in front of it, answering the /ua/ requests of the client's HttpDvmConnection on a loopback port.
package standin.runtime;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The requests, below any path prefix:
 * <ul>
 *     <li>{@code GET /ua/r/<application>} starts a session: the answer carries X-TorbeRex-Id (the
 *     session) and X-TorbeRex-Timeout, and its body is the meta line alone. With a folder of
 *     programs, the application is "&lt;application&gt;.txt" in it (404 when there is none);</li>
 *     <li>{@code POST /ua/sua/<session>?appId=&pageId=}: a body holding the client meta is answered
 *     with the first group of orders, one holding an event batch with the next group, one order a
 *     line; the batch after the last group with X-TorbeRex-Closed: true. An empty body (a poll) gets
 *     an empty answer;</li>
 *     <li>{@code /ua/ping/<session>}, {@code /ua/interrupt/<session>}, {@code /ua/close/<session>}.</li>
 * </ul>
 * The client says filetransfer "0" over HTTP, so the program's getfile and putfile lines are
 * skipped (printed as NOT_AVAILABLE).
 */
public final class AppServer
{
    static final String ID_HEADER = "X-TorbeRex-Id";
    static final String TIMEOUT_HEADER = "X-TorbeRex-Timeout";
    static final String CLOSED_HEADER = "X-TorbeRex-Closed";

    /**
     * Seconds announced in X-TorbeRex-Timeout; the client pings 5 s before it runs out.
     */
    static final int TIMEOUT_SECONDS = 60;

    private static final String UA = "/ua/";
    private static final AtomicInteger SESSIONS = new AtomicInteger();

    private static final class Session
    {
        final Program mProgram;
        final Charset mCharset;
        int mNextGroup = 0;
        boolean mClosed = false;

        Session(final Program program, final Charset charset)
        {
            mProgram = program;
            mCharset = charset;
        }
    }

    private final Runtime mRuntime;
    private final Transcript mTranscript;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Map<String, Session> mSessions = new HashMap<>();

    AppServer(final Runtime runtime, final int port) throws IOException
    {
        mRuntime = runtime;
        mTranscript = runtime.getTranscript();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "standin-runtime-http");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    /**
     * The start URL of an application, for HttpDvmConnection.Builder.
     */
    public String getUrl(final String application)
    {
        return "http://" + Runtime.DEFAULT_HOST + ":" + getPort() + UA + "r/" + application;
    }

    public void stop()
    {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        try
        {
            final String path = exchange.getRequestURI().getPath();
            final int ua = path.indexOf(UA);
            if (ua < 0)
            {
                send(exchange, 404, null, null);
                return;
            }
            final String rest = path.substring(ua + UA.length());
            final int slash = rest.indexOf('/');
            final String verb = (slash < 0) ? rest : rest.substring(0, slash);
            final String argument = (slash < 0) ? "" : rest.substring(slash + 1);
            if (verb.equals("r"))
            {
                start(exchange, argument);
                return;
            }
            final Session session;
            synchronized (mSessions)
            {
                session = mSessions.get(argument);
            }
            if (session == null)
            {
                send(exchange, 404, null, null);
                return;
            }
            synchronized (session)
            {
                switch (verb)
                {
                    case "sua":
                        answer(exchange, session, new String(exchange.getRequestBody().readAllBytes(), session.mCharset));
                        break;
                    case "ping":
                        send(exchange, 200, null, null);
                        break;
                    case "interrupt":
                        mTranscript.add("INTERRUPT");
                        send(exchange, 200, null, null);
                        break;
                    case "close":
                        if (!session.mClosed)
                        {
                            session.mClosed = true;
                            mTranscript.add("CLOSE client");
                            mTranscript.add("END");
                        }
                        exchange.getResponseHeaders().set(CLOSED_HEADER, "true");
                        send(exchange, 200, null, null);
                        break;
                    default:
                        send(exchange, 404, null, null);
                }
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private void start(final HttpExchange exchange, final String application) throws IOException
    {
        final File programFile = mRuntime.getProgram().isDirectory() ? new File(mRuntime.getProgram(), application + ".txt") : mRuntime.getProgram();
        if (!programFile.isFile())
        {
            send(exchange, 404, null, null);
            return;
        }
        final Program program = Program.load(programFile);
        final String meta = Runtime.metaLine(program);
        final Charset charset = Runtime.charsetOf(meta);
        final String id = "standin" + SESSIONS.incrementAndGet();
        synchronized (mSessions)
        {
            mSessions.put(id, new Session(program, charset));
        }
        mTranscript.add("START " + application + " " + id);
        exchange.getResponseHeaders().set(ID_HEADER, id);
        exchange.getResponseHeaders().set(TIMEOUT_HEADER, Integer.toString(TIMEOUT_SECONDS));
        send(exchange, 200, meta + "\n", charset);
    }

    /**
     * The body of a sua request: the client meta, an event batch, or nothing (a poll).
     */
    private void answer(final HttpExchange exchange, final Session session, final String body) throws IOException
    {
        if (session.mClosed)
        {
            send(exchange, 404, null, null);
            return;
        }
        boolean next = false;
        for (final String line : body.split("\n"))
        {
            if (line.isEmpty())
            {
                continue;
            }
            if (line.startsWith("meta"))
            {
                mTranscript.add("CLIENTMETA " + line);
                next = true;
                continue;
            }
            final String events = Runtime.eventBatch(line);
            if (events == null)
            {
                mTranscript.add("AUI " + line);
                continue;
            }
            mTranscript.add("EVENT " + events);
            next = true;
        }
        if (!next)
        {
            send(exchange, 200, null, null);
            return;
        }

        final List<List<Program.Step>> groups = session.mProgram.getGroups();
        if (session.mNextGroup == groups.size())
        {
            session.mClosed = true;
            mTranscript.add("CLOSE runtime");
            mTranscript.add("END");
            exchange.getResponseHeaders().set(CLOSED_HEADER, "true");
            send(exchange, 200, null, null);
            return;
        }
        session.mNextGroup++;
        mTranscript.add("GROUP " + session.mNextGroup);
        final StringBuilder orders = new StringBuilder();
        for (final Program.Step step : groups.get(session.mNextGroup - 1))
        {
            if (step.isOrder())
            {
                orders.append(step.mOrder).append('\n');
            }
            else
            {
                mTranscript.add(step.mTransfer[0].toUpperCase(Locale.ROOT) + " " + step.mTransfer[1] + " " + step.mTransfer[2] + " NOT_AVAILABLE");
            }
        }
        send(exchange, 200, orders.toString(), session.mCharset);
    }

    /**
     * A plain text answer; no body for null.
     */
    private static void send(final HttpExchange exchange, final int status, final String body, final Charset charset) throws IOException
    {
        if (body == null)
        {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        final byte[] bytes = body.getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset.name());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
