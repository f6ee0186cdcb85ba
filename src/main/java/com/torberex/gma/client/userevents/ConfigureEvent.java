package com.torberex.gma.client.userevents;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.Parser;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells the runtime new attribute values of a node (a field value, the current row, the offset...):
 * {an 0 ConfigureEvent &lt;id&gt; {{idRef "&lt;node&gt;"}{&lt;attribute&gt; "&lt;value&gt;"}...} {}}
 */
public class ConfigureEvent extends AbstractUserEvent
{
    private final LinkedHashMap<AbstractNode.AttributeType, String> mAttributes = new LinkedHashMap<>();

    public ConfigureEvent(final INode node)
    {
        super(node);
        Log.v("public ConfigureEvent(node='", node, "')");
    }

    /**
     * Sets an attribute value; a second value for the same attribute replaces the first.
     */
    public ConfigureEvent add(final AbstractNode.AttributeType attribute, final String value)
    {
        Log.v("public ConfigureEvent add(attribute='", attribute, "', value='", value, "')");
        mAttributes.put(attribute, value);
        return this;
    }

    public LinkedHashMap<AbstractNode.AttributeType, String> getAttributes()
    {
        return mAttributes;
    }

    public boolean isEmpty()
    {
        return mAttributes.isEmpty();
    }

    /**
     * Fires the event after dropping the queued configure events of the same node that set the
     * same attributes, which this one makes out of date.
     */
    public void fireUniq()
    {
        Log.v("public void fireUniq()");
        final Application application = getNode().getApplication();
        if (application != null)
        {
            final ArrayList<AbstractUserEvent> userEvents = application.getUserEvents();
            synchronized (userEvents)
            {
                final Iterator<AbstractUserEvent> iterator = userEvents.iterator();
                while (iterator.hasNext())
                {
                    final AbstractUserEvent userEvent = iterator.next();
                    if (userEvent instanceof ConfigureEvent && userEvent.getNode() == getNode()
                        && ((ConfigureEvent) userEvent).mAttributes.keySet().equals(mAttributes.keySet()))
                    {
                        iterator.remove();
                    }
                }
            }
        }
        fire();
    }

    @Override
    protected String getEventName()
    {
        return "ConfigureEvent";
    }

    @Override
    protected void appendAttributes(final StringBuilder builder)
    {
        for (final Map.Entry<AbstractNode.AttributeType, String> entry : mAttributes.entrySet())
        {
            Parser.appendAttribute(builder, entry.getKey().getDvmName(), entry.getValue());
        }
    }
}
