package com.torberex.gma.client.userevents;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.Parser;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.core.android.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An event the user (or the client on his behalf) sends to the runtime about one node.
 * <p>
 * On the wire, toString() gives one command that StreamDvmWriter or the HTTP connection wraps in
 * "event _om &lt;k&gt;{}{...}":
 * <pre>{an 0 &lt;EventName&gt; &lt;eventId&gt; {{idRef "&lt;node id&gt;"}&lt;attributes&gt;} {&lt;children&gt;}}</pre>
 * Two events are equal when they are of the same class, target the same node and carry the same
 * attributes and children; the event id is left out, so a no-sibling event is dropped when an
 * equal one is already queued.
 */
public abstract class AbstractUserEvent
{
    private static final AtomicInteger NEXT_EVENT_ID = new AtomicInteger(1);

    private final INode mNode;
    private final int mEventId;
    private boolean mIsNoSibling = false;
    private boolean mIsLowPriority = false;

    protected AbstractUserEvent(final INode node)
    {
        Log.v("protected AbstractUserEvent(node='", node, "')");
        mNode = node;
        mEventId = nextEventId();
    }

    /**
     * Ids of event nodes and of their children, unique in the process.
     */
    protected static int nextEventId()
    {
        return NEXT_EVENT_ID.getAndIncrement();
    }

    public INode getNode()
    {
        return mNode;
    }

    protected int getEventId()
    {
        return mEventId;
    }

    /**
     * The event is not queued when an equal one is already waiting.
     */
    public AbstractUserEvent noSibling()
    {
        mIsNoSibling = true;
        return this;
    }

    public boolean isNoSibling()
    {
        return mIsNoSibling;
    }

    /**
     * The event is sent after the other events of the same batch.
     */
    public AbstractUserEvent lowPriority()
    {
        mIsLowPriority = true;
        return this;
    }

    public boolean isLowPriority()
    {
        return mIsLowPriority;
    }

    /**
     * Queues the event in the application of its node.
     */
    public void fire()
    {
        Log.v("public void fire()");
        final Application application = mNode.getApplication();
        if (application == null)
        {
            Log.e("[CLIENT][EVENT] No application for node ", mNode, ": event dropped");
            return;
        }
        application.sendUserEvent(this);
    }

    /**
     * Queues the event as a QA event, sent when the application has no other event to send.
     */
    public void fireQA()
    {
        Log.v("public void fireQA()");
        final Application application = mNode.getApplication();
        if (application == null)
        {
            Log.e("[CLIENT][EVENT] No application for node ", mNode, ": QA event dropped");
            return;
        }
        application.sendUserQAEvent(this);
    }

    /**
     * Node type name of the event on the wire.
     */
    protected abstract String getEventName();

    /**
     * Appends the event attributes after idRef, as {name "value"} items.
     */
    protected void appendAttributes(final StringBuilder builder)
    {
    }

    /**
     * Appends the child an-commands of the event.
     */
    protected void appendChildren(final StringBuilder builder)
    {
    }

    private String getBody()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append('{');
        Parser.appendAttribute(builder, "idRef", Integer.toString(mNode.getIdRef()));
        appendAttributes(builder);
        builder.append("} {");
        appendChildren(builder);
        builder.append('}');
        return builder.toString();
    }

    @Override
    public String toString()
    {
        return "{an 0 " + getEventName() + " " + mEventId + " " + getBody() + "}";
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (other == null || other.getClass() != getClass())
        {
            return false;
        }
        final AbstractUserEvent event = (AbstractUserEvent) other;
        return event.mNode == mNode && event.getBody().equals(getBody());
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode() * 31 + System.identityHashCode(mNode);
    }
}
