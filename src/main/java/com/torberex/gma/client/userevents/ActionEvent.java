/*
 * Sends the runtime the activation of an action node. It adds no attributes or children, so two
 * action events on the same node have equal bodies and compare equal.
 */
package com.torberex.gma.client.userevents;

import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.core.android.Log;

/**
 * Triggers an action: {an 0 ActionEvent &lt;id&gt; {{idRef "&lt;action node&gt;"}} {}}
 */
public class ActionEvent extends AbstractUserEvent
{
    public ActionEvent(final IActionNode node)
    {
        super(node);
        Log.v("public ActionEvent(node='", node, "')");
    }

    @Override
    public IActionNode getNode()
    {
        return (IActionNode) super.getNode();
    }

    @Override
    protected String getEventName()
    {
        return "ActionEvent";
    }
}
