package com.torberex.gma.client.controllers;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IdleActionNode;
import com.torberex.gma.core.android.Log;

/**
 * Base of the controllers of an action container (dialog, menu, toolbar). The idle and timer
 * actions of the container only run while the container is active.
 */
public abstract class AbstractActionContainerController extends AbstractController {

    private final IActionContainerNode mActionContainerNode;

    public AbstractActionContainerController(final IActionContainerNode actionContainerNode) {
        super(actionContainerNode);
        Log.v("public AbstractActionContainerController(actionContainerNode='", actionContainerNode, "')");
        mActionContainerNode = actionContainerNode;
    }

    @Override
    public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        super.onSetAttribute(attributeType);
        if (attributeType == AbstractNode.AttributeType.ACTIVE) {
            // The timers of the container follow its active state
            final boolean active = mActionContainerNode.isActive();
            for (final IdleActionNode idleActionNode : mActionContainerNode.getChildren(IdleActionNode.class)) {
                final AbstractIdleActionController idleActionController = idleActionNode.getController();
                if (idleActionController != null) {
                    if (active) {
                        idleActionController.scheduleTimerTask();
                    } else {
                        idleActionController.cancelTimer();
                    }
                }
            }
        }
    }
}
