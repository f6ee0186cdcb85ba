package com.torberex.gma.client;

import com.torberex.gma.client.model.AbstractNode;

/**
 * Told when the runtime status of the user interface (interactive, processing...) changes.
 */
public interface IRuntimeStatusListener
{
    void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus);
}
