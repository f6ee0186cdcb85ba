// Stand-in for the runtime (the DVM), a program this machine lacks: the program it plays, read from a text file of orders.
package standin.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text of a program:
 * <ul>
 *     <li>lines starting with '#' are comments;</li>
 *     <li>blank lines separate the groups, which are sent one at a time;</li>
 *     <li>an order line, {@code om <orderId> {<command>...}}, is sent as it is, one order per AUI
 *     chunk (or per response line over HTTP);</li>
 *     <li>{@code getfile <clientPath> <name>} fetches a file from the client into the files folder,
 *     {@code putfile <name> <clientPath>} sends one of the folder to the client (a token with blanks
 *     goes between double quotes); the group goes on once the transfer has ended;</li>
 *     <li>a {@code meta ...} line before the first group replaces the runtime's meta line.</li>
 * </ul>
 */
final class Program
{
    static final String GETFILE = "getfile";
    static final String PUTFILE = "putfile";

    /**
     * One line of a group: an order, or a file transfer (its name and two arguments).
     */
    static final class Step
    {
        final String mOrder;
        final String[] mTransfer;

        private Step(final String order, final String[] transfer)
        {
            mOrder = order;
            mTransfer = transfer;
        }

        boolean isOrder()
        {
            return mOrder != null;
        }
    }

    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final String mMeta;
    private final List<List<Step>> mGroups;

    private Program(final String meta, final List<List<Step>> groups)
    {
        mMeta = meta;
        mGroups = groups;
    }

    /**
     * The meta line the program gives, without its line feed, or null.
     */
    String getMeta()
    {
        return mMeta;
    }

    List<List<Step>> getGroups()
    {
        return mGroups;
    }

    static Program load(final File file) throws IOException
    {
        return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), file.getPath());
    }

    static Program parse(final String text, final String source)
    {
        String meta = null;
        final List<List<Step>> groups = new ArrayList<>();
        List<Step> group = null;
        final String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++)
        {
            final String line = lines[i].strip();
            if (line.startsWith("#"))
            {
                continue;
            }
            if (line.isEmpty())
            {
                group = null;
                continue;
            }
            final String keyword = firstWord(line);
            if (keyword.equals("meta"))
            {
                if (meta != null || !groups.isEmpty())
                {
                    throw new IllegalArgumentException(source + ":" + (i + 1) + ": a meta line may only come once, before the first group");
                }
                meta = line;
                continue;
            }
            final Step step;
            if (keyword.equals("om"))
            {
                step = new Step(line, null);
            }
            else if (keyword.equals(GETFILE) || keyword.equals(PUTFILE))
            {
                final List<String> tokens = new ArrayList<>();
                final Matcher matcher = TOKEN.matcher(line);
                while (matcher.find())
                {
                    tokens.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
                }
                if (tokens.size() != 3)
                {
                    throw new IllegalArgumentException(source + ":" + (i + 1) + ": " + keyword + " takes two arguments");
                }
                step = new Step(null, tokens.toArray(new String[0]));
            }
            else
            {
                throw new IllegalArgumentException(source + ":" + (i + 1) + ": an order (om ...), getfile or putfile expected, found '" + keyword + "'");
            }
            if (group == null)
            {
                group = new ArrayList<>();
                groups.add(group);
            }
            group.add(step);
        }
        return new Program(meta, Collections.unmodifiableList(groups));
    }

    private static String firstWord(final String line)
    {
        int end = 0;
        while (end < line.length() && !Character.isWhitespace(line.charAt(end)) && line.charAt(end) != '{')
        {
            end++;
        }
        return line.substring(0, end);
    }
}
