// Stand-in for the runtime (the DVM), a program this machine lacks: plays a program written as a text file of orders to the client, over its TCP server (remote), a given stream pair or socket (embedded) or a loopback HTTP server (application server).
package standin.runtime;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One program and the folder its files are served from and received into. Each conversation
 * plays the program from its first group; what the runtime sees is printed to the output (stdout
 * unless set) and kept in the transcript.
 * <pre>
 * java standin.runtime.Runtime remote   [--host 127.0.0.1] [--port 6400] --program FILE [--files DIR]
 * java standin.runtime.Runtime embedded [--fglserver HOST[:PORT]] --program FILE [--files DIR]
 * java standin.runtime.Runtime server   [--port 0] --program FILE|DIR [--files DIR]
 * </pre>
 * "embedded" takes the address from the FGLSERVER environment variable when not given, as the
 * client's EmbeddedFglServer hands it to FglRun. "server" prints "STANDIN LISTENING &lt;url&gt;" and
 * serves until killed. The files folder is the program's own folder when not given.
 */
public final class Runtime
{
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 6400;
    public static final String FGLSERVER = "FGLSERVER";
    public static final String RUNTIME_VERSION = "3.20.14";

    private static final Pattern ENCODING = Pattern.compile("\\{\\s*encoding\\s+\"([^\"]*)\"\\s*\\}");
    private static final Pattern EVENT_BATCH = Pattern.compile("event\\s+_om\\s+\\d+\\s*\\{\\s*\\}\\s*\\{(.*)\\}\\s*", Pattern.DOTALL);
    private static final AtomicInteger PROCESSES = new AtomicInteger();

    private final File mProgram;
    private final File mFilesDir;
    private final Transcript mTranscript = new Transcript(System.out);
    private volatile Socket mSocket = null;
    private volatile InputStream mIn = null;
    private volatile OutputStream mOut = null;

    /**
     * @param program  the program's text file (for the application server, also a folder of
     *                 "&lt;application&gt;.txt" files)
     * @param filesDir folder of the file transfers; null for the program's folder
     */
    public Runtime(final File program, final File filesDir) throws IOException
    {
        mProgram = program;
        mFilesDir = (filesDir != null) ? filesDir : program.getAbsoluteFile().getParentFile();
        if (!program.isDirectory())
        {
            Program.load(program);
        }
    }

    /**
     * Where the lines are printed; null prints nothing (the transcript keeps them).
     */
    public Runtime setOutput(final PrintStream out)
    {
        mTranscript.setOutput(out);
        return this;
    }

    public Transcript getTranscript()
    {
        return mTranscript;
    }

    File getProgram()
    {
        return mProgram;
    }

    /**
     * Plays the program over a stream pair; returns when the client has closed or left.
     */
    public void run(final InputStream in, final OutputStream out) throws IOException
    {
        mIn = in;
        mOut = out;
        try
        {
            new StreamSession(Program.load(mProgram), mFilesDir, mTranscript, in, out).run();
        }
        finally
        {
            mIn = null;
            mOut = null;
        }
    }

    /**
     * Connects to the client's server (its remote TCP server, or the embedded one) on a loopback
     * address and plays the program; returns when the conversation has ended.
     */
    public void connect(final String host, final int port) throws IOException
    {
        final InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress())
        {
            throw new IllegalArgumentException("The stand-in runtime only connects to a loopback address, not " + host);
        }
        try (Socket socket = new Socket(address, port))
        {
            socket.setTcpNoDelay(true);
            mSocket = socket;
            run(socket.getInputStream(), socket.getOutputStream());
        }
        finally
        {
            mSocket = null;
        }
    }

    /**
     * Same, with the address as FGLSERVER gives it: "host[:port]", port 6400 when not given.
     */
    public void connect(final String fglServer) throws IOException
    {
        final int colon = fglServer.lastIndexOf(':');
        if (colon < 0)
        {
            connect(fglServer, DEFAULT_PORT);
        }
        else
        {
            connect(fglServer.substring(0, colon), Integer.parseInt(fglServer.substring(colon + 1)));
        }
    }

    /**
     * Starts the application server on a loopback port (0 for any free one).
     */
    public AppServer serve(final int port) throws IOException
    {
        return new AppServer(this, port);
    }

    /**
     * Ends the running stream conversation by closing its socket or streams.
     */
    public void stop()
    {
        closeQuietly(mSocket);
        closeQuietly(mIn);
        closeQuietly(mOut);
    }

    private static void closeQuietly(final Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (final IOException ignored)
            {
            }
        }
    }

    //
    // In-process shortcuts
    //

    /**
     * The value of FGLSERVER in an environment given as "NAME=value" items, or null.
     */
    public static String fglServer(final List<String> environment)
    {
        if (environment != null)
        {
            for (final String variable : environment)
            {
                if (variable.startsWith(FGLSERVER + "="))
                {
                    return variable.substring(FGLSERVER.length() + 1);
                }
            }
        }
        return null;
    }

    //
    // The text shared by the stream and HTTP conversations
    //

    /**
     * The program's meta line, or the runtime's: encoding, process id and version.
     */
    static String metaLine(final Program program)
    {
        if (program.getMeta() != null)
        {
            return program.getMeta();
        }
        return "meta Connection{{encoding \"UTF-8\"}{procId \"standin-" + ProcessHandle.current().pid() + "-" + PROCESSES.incrementAndGet()
               + "\"}{runtimeVersion \"" + RUNTIME_VERSION + "\"}}";
    }

    static Charset charsetOf(final String meta)
    {
        final Matcher matcher = ENCODING.matcher(meta);
        return matcher.find() ? Charset.forName(matcher.group(1)) : StandardCharsets.UTF_8;
    }

    /**
     * The events inside an "event _om &lt;k&gt;{}{...}" line, or null for another line.
     */
    static String eventBatch(final String line)
    {
        final Matcher matcher = EVENT_BATCH.matcher(line);
        return matcher.matches() ? matcher.group(1) : null;
    }

    //
    // Command line
    //

    public static void main(final String[] args) throws Exception
    {
        if (args.length == 0)
        {
            usage();
            return;
        }
        String host = DEFAULT_HOST;
        Integer port = null;
        String fglServer = null;
        File program = null;
        File files = null;
        for (int i = 1; i + 1 < args.length; i += 2)
        {
            switch (args[i])
            {
                case "--host":
                    host = args[i + 1];
                    break;
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--fglserver":
                    fglServer = args[i + 1];
                    break;
                case "--program":
                    program = new File(args[i + 1]);
                    break;
                case "--files":
                    files = new File(args[i + 1]);
                    break;
                default:
                    usage();
                    return;
            }
        }
        if (program == null || args.length % 2 == 0)
        {
            usage();
            return;
        }
        final Runtime runtime = new Runtime(program, files);
        switch (args[0])
        {
            case "remote":
                runtime.connect(host, (port != null) ? port : DEFAULT_PORT);
                break;
            case "embedded":
                if (fglServer == null)
                {
                    fglServer = System.getenv(FGLSERVER);
                }
                runtime.connect((fglServer != null) ? fglServer : DEFAULT_HOST);
                break;
            case "server":
                final AppServer server = runtime.serve((port != null) ? port : 0);
                final String name = program.isDirectory() ? "<application>" : program.getName().replaceFirst("\\.[^.]*$", "");
                System.out.println(Transcript.PREFIX + "LISTENING " + server.getUrl(name));
                System.out.flush();
                Thread.currentThread().join();
                break;
            default:
                usage();
        }
    }

    private static void usage()
    {
        System.err.println("usage: java standin.runtime.Runtime remote [--host 127.0.0.1] [--port 6400] --program FILE [--files DIR]");
        System.err.println("       java standin.runtime.Runtime embedded [--fglserver HOST[:PORT]] --program FILE [--files DIR]");
        System.err.println("       java standin.runtime.Runtime server [--port 0] --program FILE|DIR [--files DIR]");
    }
}
