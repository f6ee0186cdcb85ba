/*
 * Holds pending node changes in three public collections: added nodes paired with a controller
 * state, removed nodes, and the changed attribute types of each node; callers fill the collections
 * directly, and clear empties all three so the same instance can be reused.
 */
package com.torberex.gma.vm;

import android.os.Bundle;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Structure to hold events to send to the DVM.
 */
public class DvmEvents
{
    /**
     * An added node with its controller state.
     */
    public static class NodeData
    {
        public AbstractNode mNode;
        public Bundle mControllerState;

        public NodeData(AbstractNode node, Bundle controllerState)
        {
            Log.v("public NodeData(node='", node, "', controllerState='", controllerState, "')");
            mNode = node;
            mControllerState = controllerState;
        }
    }

    public ArrayList<NodeData> mAddedNodes = new ArrayList<NodeData>();
    public ArrayList<AbstractNode> mRemovedNodes = new ArrayList<AbstractNode>();
    /**
     * LinkedHashMap keeps nodes in the order they were first put in, and each node is a key at
     * most once, so repeated changes to one node share a single list.
     */
    public LinkedHashMap<AbstractNode, ArrayList<AbstractNode.AttributeType>> mSetAttributes = new LinkedHashMap<AbstractNode, ArrayList<AbstractNode.AttributeType>>();

    public void clear()
    {
        Log.v("public void clear()");
        mAddedNodes.clear();
        mRemovedNodes.clear();
        mSetAttributes.clear();
    }
}
