package com.torberex.gma.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ConnectionNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.DvmChunk;
import com.torberex.gma.vm.DvmEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** This class manages AUI nodes.
 * The client will add/remove children to parents and create the new nodes from
 *  the events received. It will also queue attributes (width, text, image,
 *  color ...) changes for nodes.
 * This class is where these informations are stored before the UI is updated.
 *
 * The G.M.A. is designed to receive and queue several DVM events before
 *  "displaying" all of them at once.
 * The method handleDvmEvents() notifies the nodes of the queued removals,
 *  additions and attribute changes, then clears the queue.
 */
public class NodesManager implements Parser.Handler {

	/**
	 * Key under which the whole AUI tree is saved to and restored from the instance-state Bundle.
	 */
	private static final String AUI_TREE = "auiTree";

	/**
	 * Nodes indexed by idRef. Registering a second node with the same idRef replaces the first
	 * one.
	 */
	private final SparseArray<AbstractNode> mNodes = new SparseArray<AbstractNode>();
	/**
	 * Nodes whose OnChildrenChangedCallback is posted when a batch touches their subtree. A node
	 * registered twice gets the callback posted twice per batch.
	 */
	private final List<AbstractNode> mNodesListeningForChildrenChanges = new ArrayList<AbstractNode>();

	/**
	 * Former parents of the nodes removed in the current batch, emptied with the batch.
	 */
	private final List<AbstractNode> mRemovedNodesParents = new ArrayList<AbstractNode>();

	/**
	 * Pending changes for the current batch. handleDvmEvents() empties it once they have been
	 * delivered.
	 */
	private DvmEvents mDvmEvents = new DvmEvents();

	private final Application mApplication;
	private final Parser mParser = new Parser(this);
	private ConnectionNode mRootNode = null;

	public NodesManager(Application application) {
        Log.v("public NodesManager(application='", application, "')");

		mApplication = application;
	}

	/** Parse the XML sent by the server and add its nodes.
	 * The new nodes are not displayed yet. They will be when handleDvmEvents()
	 *  is called.
	 * @param content the XML to parse
	 */
	public Parser.ParseResult parse(String content) {

        Log.v("public parse(content='", content, "')");

		return mParser.parse(content);
	}

    public Parser getParser() {
        return mParser;
    }
	public SparseArray<AbstractNode> getNodes() {
		return mNodes;
	}

	@Override
	public final AbstractNode getNode(int idRef) {
		return mNodes.get(idRef);
	}

	public final ConnectionNode getRootNode() {
		return mRootNode;
	}

	public final UserInterfaceNode getUserInterfaceNode() {

		// The user interface node is taken to be the root's first child. Returns null until a
		// CONNECTION root exists.
		return mRootNode != null ? (UserInterfaceNode) mRootNode.getChild(0) : null;
	}

	public final void registerNode(AbstractNode node) {

        Log.v("public void registerNode(node='", node, "')");

		mNodes.put(node.getIdRef(), node);
	}

	public final void unregisterNode(AbstractNode node) {

        Log.v("public void unregisterNode(node='", node, "')");

		mNodes.delete(node.getIdRef());

        // Remove node from StylesManager
        mApplication.getStylesManager().delete(node);
    }

	/**
	 * A null parent with a non-CONNECTION type attaches the node under the current root. The node
	 * is queued only if createNode() returns one, and controllerState is kept so handleDvmEvents()
	 * can restore it after the batch is applied.
	 */
	public AbstractNode addNode(AbstractNode parent, AbstractNode.NodeType nodeType, int idRef, Bundle controllerState) {

        Log.v("public AbstractNode addNode(parent='", parent, "', type='", nodeType, "', idRef='", idRef, "', state='", controllerState, "')");

		AbstractNode node;
		if (parent != null) {
			node = AbstractNode.createNode(nodeType, mApplication, idRef, parent);
		}
		else if (nodeType == AbstractNode.NodeType.CONNECTION) {
			node = AbstractNode.createNode(nodeType, mApplication, idRef, null);
			mRootNode = (ConnectionNode) node;
		}
		else {
			node = AbstractNode.createNode(nodeType, mApplication, idRef, mRootNode);
		}

		if (node != null) {
			mDvmEvents.mAddedNodes.add( new DvmEvents.NodeData(node, controllerState));
		}

		return node;
	}

	@Override
	public final AbstractNode addNode(AbstractNode parent, AbstractNode.NodeType nodeType, int idRef) {

        Log.v("public AbstractNode addNode(parent='", parent, "', type='", nodeType, "', idRef='", idRef, "')");

		// With a null state, handleDvmEvents() restores nothing for this node.
		return addNode(parent, nodeType, idRef, null);
	}

	@Override
	public final void removeNode(final AbstractNode node) {

        Log.v("public void removeNode(node='", node, "')");

		// The node is detached from its parent at once, but its removal is only delivered in
		// onRemoved(). mNodes is not touched here.
		if (node != null) {
			final AbstractNode parent = node.getParent();
			if (parent != null) {
				parent.removeChild(node);
				mRemovedNodesParents.add(parent);
			}
			mDvmEvents.mRemovedNodes.add(node);
		} else {
			Log.e("[CLIENT] Tried to remove a null node");
		}
	}

	@Override
	public final void setNodeAttribute(AbstractNode node, AbstractNode.AttributeType attribute, String value) {

        Log.v("public void setNodeAttribute(node='", node, "', attribute='", attribute, "', value='", value, "')");

		if (node != null) {

			// The value is stored on the node immediately and only the attribute type is queued.
			// Setting the same attribute twice in one batch queues it twice.
			node.setAttribute(attribute, value);

			final ArrayList<AbstractNode.AttributeType> attributes = mDvmEvents.mSetAttributes.get(node);
			if (attributes != null) {
				attributes.add(attribute);
			}
			else {
				final ArrayList<AbstractNode.AttributeType> newAttributes = new ArrayList<AbstractNode.AttributeType>();
				newAttributes.add(attribute);
				mDvmEvents.mSetAttributes.put(node, newAttributes);
			}
		}
	}

	public DvmEvents getDvmEvents() {
		return mDvmEvents;
	}

	public final void onSaveInstanceState(final Bundle state) {

        Log.v("public void onSaveInstanceState(state='", state, "')");

		if (mRootNode != null) {
			Log.d(this + " Saving AUI tree:" + mRootNode);

			final Bundle bundle = new Bundle();
			mRootNode.onSaveInstanceState(bundle);
			state.putBundle(AUI_TREE, bundle);
		}
	}

	public final void onRestoreInstanceState(Bundle state) {

        Log.v("public void onRestoreInstanceState(state='", state, "')");

		Bundle bundle = state.getBundle(AUI_TREE);
		if (bundle != null) {
			// A null parent with CONNECTION is the path that assigns mRootNode, which the next
			// line relies on.
			addNode(null, AbstractNode.NodeType.CONNECTION, -1000000);
			mRootNode.onRestoreInstanceState(bundle);

			Log.d(this + " AUI tree restored: " + mRootNode);
		}
	}

	// ------------------------------- OTHERS  ----------------------------------------------

	private void handleNoDvmEvents() {

        Log.v("private void handleNoDvmEvents()");

		int nsize = mNodes.size();

		for (int i = 0; i < nsize; i++) {

			AbstractNode node = mNodes.valueAt(i);
			node.onNoVMRespond();
		}
	}

	public final void handleDvmEvents() {

        Log.v("public void handleDvmEvents()");

		// With no batch, every registered node is told that the VM did not respond.
		if (mDvmEvents == null) {
			handleNoDvmEvents();
			return;
		}

		try {

			// Send the events to the controllers (the order the functions are called is important)
			onRemoved();
			onAdded();
			// Attribute changes for nodes added in this batch are delivered after their onAdded().
			onSetAttributes();

            /// Restore controllers state for all nodes added
			for (DvmEvents.NodeData n : mDvmEvents.mAddedNodes) {

				// State is restored after the attributes are applied, so the saved controller
				// state is applied last.
				if (n.mControllerState != null && !n.mControllerState.isEmpty()) {

					AbstractController controller;

					// When the parent is an IValueContainerNode, the saved state belongs to the
					// parent's controller.
					if (n.mNode.getParent() instanceof IValueContainerNode)
						controller = n.mNode.getParent().getController();
					else
						controller = n.mNode.getController();

					if (controller != null) {
						controller.onRestoreInstanceState(n.mControllerState);
					}
				}
			}

			// Prepare for ChildrenChanged callbacks
			if (!mNodesListeningForChildrenChanges.isEmpty()) {
				for (final AbstractNode listeningNode : mNodesListeningForChildrenChanges) {
					final ArrayList<AbstractNode> children = listeningNode.getChildrenRecursively();

					// The callback is sent if any added, removed or changed node is among the
					// listener's current descendants, or a removed node was detached from the
					// listener or one of its descendants.
					boolean sendChildrenChangedCallback = !Collections.disjoint(mDvmEvents.mAddedNodes, children);
					sendChildrenChangedCallback |= !Collections.disjoint(mDvmEvents.mRemovedNodes, children);
					sendChildrenChangedCallback |= mRemovedNodesParents.contains(listeningNode)
							|| !Collections.disjoint(mRemovedNodesParents, children);
					sendChildrenChangedCallback |= !Collections.disjoint(mDvmEvents.mSetAttributes.keySet(), children);

					if (!sendChildrenChangedCallback) {

						// An added node may have the listening node as an ancestor
						for (final DvmEvents.NodeData n : mDvmEvents.mAddedNodes) {
							AbstractNode node = n.mNode.getParent();
							while(node != null) {
								if (node == listeningNode) {
									sendChildrenChangedCallback = true;
									break;
								}
								node = node.getParent();
							}
							if (sendChildrenChangedCallback)
								break;
						}
					}

					if (sendChildrenChangedCallback) {

						final Handler inputHandler = mApplication.getDvmInputHandler();
						// The callback is posted to the DVM input handler rather than called here,
						// so it runs after this batch is finished. It is read again at run time
						// because it may have changed by then.
						inputHandler.post(new Runnable() {
							@Override
							public void run() {
								if (listeningNode.getOnChildrenChangedCallback() != null)
									listeningNode.getOnChildrenChangedCallback().onChanged();
							}
						});
					}
				}
			}

			// Clear the events
			mDvmEvents.clear();
			mRemovedNodesParents.clear();
		} catch (UnsupportedOperationException e) {
			// The queue is cleared so the failed batch is not delivered again. The connection is
			// then closed, an error popup is shown and a CLOSE message is sent.
			mDvmEvents.clear();
			mRemovedNodesParents.clear();
			AbstractClientActivity activity = mApplication.getActivity();
			activity.getDvmConnection().close();
			Log.e("[CLIENT] Unsupported feature: '", e.getMessage(), "'. Stopping", e);

			final String message = activity.getResources().getString(
					R.string.unsupported_feature_detected);
			Intent messagePopupIntent = new Intent(activity,
					MessagePopupActivity.class);
			messagePopupIntent.putExtra("TITLE", activity.getString(R.string.error));
			messagePopupIntent.putExtra("MESSAGE", String.format(message,
					e.getMessage()));
			activity.startActivity(messagePopupIntent);

			mApplication.getDvmInputHandler().sendMessage(
					Message.obtain(mApplication.getDvmInputHandler(), DvmChunk.Type.CLOSE.getByte()));
		}
	}

	/** Notify the removed nodes, recursively.
	 */
	private void onRemoved() {

        Log.v("private void onRemoved()");

		// Send the removed events to the controllers
        for (final AbstractNode n : mDvmEvents.mRemovedNodes) {
			n.onRecursiveRemoved();
		}

    }

	/** Notify the controllers of the added nodes.
	 */
	private void onAdded() {

        Log.v("private void onAdded()");

		/// Notify all nodes that have been added
		for (final DvmEvents.NodeData n : mDvmEvents.mAddedNodes) {
			// The style mapping is updated before onAdded(), and styles are applied after it.
			n.mNode.updateStylesMapping();
			n.mNode.onAdded();
			n.mNode.onUpdateStyles();
		}
	}

	public void onSetAttributes() {
        Log.v("public void onSetAttributes()");
		for (final Map.Entry<AbstractNode,ArrayList<AbstractNode.AttributeType>> entry : mDvmEvents.mSetAttributes.entrySet()) {
        			entry.getKey().onSetAttributes(entry.getValue());
		}
    }

	/**
	 * Resets all tree state. The same DvmEvents object is kept; only its three collections are
	 * emptied.
	 */
	public void cleanup() {
        Log.v("public void cleanup()");
		mNodes.clear();
		mNodesListeningForChildrenChanges.clear();
		mDvmEvents.mAddedNodes.clear();
		mDvmEvents.mRemovedNodes.clear();
		mDvmEvents.mSetAttributes.clear();
		mRemovedNodesParents.clear();

		mRootNode = null;
	}

	public void registerNodeForChildrenChanges(AbstractNode abstractNode) {
        Log.v("public void registerNodeForChildrenChanges(abstractNode='", abstractNode, "')");
		mNodesListeningForChildrenChanges.add(abstractNode);
	}

	public void unregisterNodeFromChildrenChanges(AbstractNode abstractNode) {
        Log.v("public void unregisterNodeFromChildrenChanges(abstractNode='", abstractNode, "')");
		// Removes only one registration, so a node added twice stays registered once.
		mNodesListeningForChildrenChanges.remove(abstractNode);
	}
}
