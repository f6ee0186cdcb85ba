package com.torberex.gma.client;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.StringHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the text the runtime sends and hands each change to a Handler.
 * <p>
 * The text holds one or more of these lines:
 * <pre>
 * order     := "om" orderId "{" command* "}"
 * meta      := "meta" TypeName "{" attribute* "}"
 * command   := "{" "an" parentId TypeName nodeId "{" attribute* "}" "{" an-command* "}" "}"
 *            | "{" "un" nodeId "{" attribute* "}" "}"
 *            | "{" "rn" nodeId "}"
 * attribute := "{" name "\"" value "\"" "}"
 * </pre>
 * Tokens may be separated by blanks. In a value a backslash escapes the next character; "\n",
 * "\r" and "\t" stand for a line feed, a carriage return and a tab. Type and attribute names are
 * the full names or the abbreviations of AbstractNode.NodeType and AbstractNode.AttributeType;
 * unknown names are passed on as strings. A nested an-command is a child of the node that
 * encloses it. The meta line adds the root node (parentless, id CONNECTION_NODE_ID).
 * <p>
 * A line is read entirely before any change is handed on, so a syntax error leaves the tree
 * untouched.
 */
public class Parser
{
    /**
     * Id of the root node built from the meta line. Nodes from orders use ids from 0.
     */
    public static final int CONNECTION_NODE_ID = -1;

    public enum ParseResult
    {
        FINISHED,
        ERROR
    }

    /**
     * Receives the changes read by the parser. Types are AbstractNode.NodeType values, or the name
     * as a String when unknown; attributes are AbstractNode.AttributeType values or a String.
     */
    public interface Handler
    {
        AbstractNode getNode(int idRef);

        /**
         * A null parent attaches the node to the root.
         */
        AbstractNode addNode(AbstractNode parent, Object type, int idRef);

        void removeNode(AbstractNode node);

        void setNodeAttribute(AbstractNode node, Object attribute, String value);
    }

    /**
     * Syntax error with the offset where it was found.
     */
    public static class SyntaxException extends Exception
    {
        public SyntaxException(final String message, final int offset)
        {
            super(message + " at offset " + offset);
        }
    }

    private static final String ORDER = "om";
    private static final String META = "meta";
    private static final String ADD_NODE = "an";
    private static final String UPDATE_NODE = "un";
    private static final String REMOVE_NODE = "rn";

    /**
     * One command read from the text, applied once the whole line is read.
     */
    private static final class Command
    {
        String mName;
        int mParentId;
        String mType;
        int mNodeId;
        final ArrayList<String[]> mAttributes = new ArrayList<>();
        final ArrayList<Command> mChildren = new ArrayList<>();
    }

    private final Handler mHandler;
    private String mError = null;

    public Parser(final Handler handler)
    {
        Log.v("public Parser(handler='", handler, "')");
        mHandler = handler;
    }

    /**
     * The message of the last failed parse, or null.
     */
    public String getError()
    {
        return mError;
    }

    public ParseResult parse(final String content)
    {
        Log.v("public ParseResult parse(content='", content, "')");

        mError = null;
        final List<Command> commands;
        try
        {
            commands = read(content);
        }
        catch (final SyntaxException e)
        {
            mError = "[CLIENT][PARSER] Unable to parse '" + content + "': " + e.getMessage();
            return ParseResult.ERROR;
        }

        for (final Command command : commands)
        {
            apply(command, null);
        }
        return ParseResult.FINISHED;
    }

    /**
     * Reads the attributes of a meta line, by name, in their order.
     */
    public static LinkedHashMap<String, String> parseMeta(final String content) throws SyntaxException
    {
        final Reader reader = new Reader(content);
        reader.skipBlanks();
        final String keyword = reader.readWord();
        if (!META.equals(keyword))
        {
            throw new SyntaxException("'" + META + "' expected, found '" + keyword + "'", 0);
        }
        reader.readWord();
        final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        for (final String[] attribute : reader.readAttributes())
        {
            attributes.put(attribute[0], attribute[1]);
        }
        reader.skipBlanks();
        if (!reader.atEnd())
        {
            throw new SyntaxException("end of line expected", reader.mPosition);
        }
        return attributes;
    }

    /**
     * Appends one attribute as {name "value"}, the value escaped; a null value is written empty.
     */
    public static void appendAttribute(final StringBuilder builder, final String name, final String value)
    {
        builder.append('{').append(name).append(" \"").append(value == null ? "" : StringHelper.escape(value)).append("\"}");
    }

    private static List<Command> read(final String content) throws SyntaxException
    {
        final ArrayList<Command> commands = new ArrayList<>();
        if (content == null)
        {
            return commands;
        }
        final Reader reader = new Reader(content);
        reader.skipBlanks();
        while (!reader.atEnd())
        {
            final int start = reader.mPosition;
            final String keyword = reader.readWord();
            if (ORDER.equals(keyword))
            {
                reader.readInt();
                reader.expect('{');
                reader.skipBlanks();
                while (reader.peek() == '{')
                {
                    commands.add(reader.readCommand(false));
                    reader.skipBlanks();
                }
                reader.expect('}');
            }
            else if (META.equals(keyword))
            {
                final Command command = new Command();
                command.mName = META;
                command.mParentId = CONNECTION_NODE_ID;
                command.mType = reader.readWord();
                command.mNodeId = CONNECTION_NODE_ID;
                command.mAttributes.addAll(reader.readAttributes());
                commands.add(command);
            }
            else
            {
                throw new SyntaxException("unknown order '" + keyword + "'", start);
            }
            reader.skipBlanks();
        }
        return commands;
    }

    private void apply(final Command command, final AbstractNode enclosingNode)
    {
        switch (command.mName)
        {
            case META:
            case ADD_NODE:
            {
                final AbstractNode parent;
                if (enclosingNode != null)
                {
                    parent = enclosingNode;
                }
                else if (META.equals(command.mName))
                {
                    parent = null;
                }
                else
                {
                    parent = mHandler.getNode(command.mParentId);
                }
                final AbstractNode.NodeType nodeType = AbstractNode.NodeType.fromDvmName(command.mType);
                final Object type = (nodeType == AbstractNode.NodeType.UNKNOWN) ? command.mType : nodeType;
                final AbstractNode node = mHandler.addNode(parent, type, command.mNodeId);
                if (node == null)
                {
                    Log.w("[CLIENT][PARSER] Node '", command.mType, "' ", command.mNodeId, " was not created; its attributes and children are skipped");
                    return;
                }
                setAttributes(node, command.mAttributes);
                for (final Command child : command.mChildren)
                {
                    apply(child, node);
                }
                break;
            }
            case UPDATE_NODE:
            {
                final AbstractNode node = mHandler.getNode(command.mNodeId);
                if (node == null)
                {
                    Log.w("[CLIENT][PARSER] Cannot update node ", command.mNodeId, ": not found");
                    return;
                }
                setAttributes(node, command.mAttributes);
                break;
            }
            case REMOVE_NODE:
                mHandler.removeNode(mHandler.getNode(command.mNodeId));
                break;
            default:
                break;
        }
    }

    private void setAttributes(final AbstractNode node, final List<String[]> attributes)
    {
        for (final String[] attribute : attributes)
        {
            final AbstractNode.AttributeType attributeType = AbstractNode.AttributeType.fromDvmName(attribute[0]);
            final Object key = (attributeType == AbstractNode.AttributeType.UNKNOWN) ? attribute[0] : attributeType;
            mHandler.setNodeAttribute(node, key, attribute[1]);
        }
    }

    /**
     * Cursor over the text of one or more lines.
     */
    private static final class Reader
    {
        private final String mText;
        private int mPosition = 0;

        Reader(final String text)
        {
            mText = text;
        }

        boolean atEnd()
        {
            return mPosition >= mText.length();
        }

        char peek()
        {
            return atEnd() ? '\0' : mText.charAt(mPosition);
        }

        void skipBlanks()
        {
            while (!atEnd() && Character.isWhitespace(mText.charAt(mPosition)))
            {
                mPosition++;
            }
        }

        void expect(final char c) throws SyntaxException
        {
            skipBlanks();
            if (peek() != c)
            {
                throw new SyntaxException("'" + c + "' expected", mPosition);
            }
            mPosition++;
        }

        /**
         * A run of characters other than blanks, braces and double quotes.
         */
        String readWord() throws SyntaxException
        {
            skipBlanks();
            final int start = mPosition;
            while (!atEnd())
            {
                final char c = mText.charAt(mPosition);
                if (Character.isWhitespace(c) || c == '{' || c == '}' || c == '"')
                {
                    break;
                }
                mPosition++;
            }
            if (start == mPosition)
            {
                throw new SyntaxException("word expected", start);
            }
            return mText.substring(start, mPosition);
        }

        int readInt() throws SyntaxException
        {
            final int start = mPosition;
            final String word = readWord();
            try
            {
                return Integer.parseInt(word);
            }
            catch (final NumberFormatException e)
            {
                throw new SyntaxException("number expected, found '" + word + "'", start);
            }
        }

        String readQuoted() throws SyntaxException
        {
            expect('"');
            final StringBuilder builder = new StringBuilder();
            while (true)
            {
                if (atEnd())
                {
                    throw new SyntaxException("unterminated value", mPosition);
                }
                char c = mText.charAt(mPosition++);
                if (c == '"')
                {
                    return builder.toString();
                }
                if (c == '\\')
                {
                    if (atEnd())
                    {
                        throw new SyntaxException("unterminated escape", mPosition);
                    }
                    c = mText.charAt(mPosition++);
                    switch (c)
                    {
                        case 'n':
                            c = '\n';
                            break;
                        case 'r':
                            c = '\r';
                            break;
                        case 't':
                            c = '\t';
                            break;
                        default:
                            break;
                    }
                }
                builder.append(c);
            }
        }

        /**
         * "{" ( "{" name "\"" value "\"" "}" )* "}"
         */
        List<String[]> readAttributes() throws SyntaxException
        {
            final ArrayList<String[]> attributes = new ArrayList<>();
            expect('{');
            skipBlanks();
            while (peek() == '{')
            {
                mPosition++;
                final String name = readWord();
                final String value = readQuoted();
                expect('}');
                attributes.add(new String[] {name, value});
                skipBlanks();
            }
            expect('}');
            return attributes;
        }

        Command readCommand(final boolean nested) throws SyntaxException
        {
            expect('{');
            final int start = mPosition;
            final Command command = new Command();
            command.mName = readWord();
            switch (command.mName)
            {
                case ADD_NODE:
                    command.mParentId = readInt();
                    command.mType = readWord();
                    command.mNodeId = readInt();
                    command.mAttributes.addAll(readAttributes());
                    expect('{');
                    skipBlanks();
                    while (peek() == '{')
                    {
                        command.mChildren.add(readCommand(true));
                        skipBlanks();
                    }
                    expect('}');
                    break;
                case UPDATE_NODE:
                    if (nested)
                    {
                        throw new SyntaxException("only 'an' may be nested", start);
                    }
                    command.mNodeId = readInt();
                    command.mAttributes.addAll(readAttributes());
                    break;
                case REMOVE_NODE:
                    if (nested)
                    {
                        throw new SyntaxException("only 'an' may be nested", start);
                    }
                    command.mNodeId = readInt();
                    break;
                default:
                    throw new SyntaxException("unknown command '" + command.mName + "'", start);
            }
            expect('}');
            return command;
        }
    }
}
