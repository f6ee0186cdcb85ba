/*
 * Receives parser callbacks that build a node tree indexed by idRef, and records each addition,
 * removal and known attribute change in a DvmEvents batch instead of acting on it at once.
 * handleDvmEvents then applies the batch in a fixed order: removals, additions, attribute
 * notifications, and controller state restoration. It then posts callbacks to registered nodes
 * whose descendants were touched, and clears the batch. The CONNECTION node added without a parent
 * becomes the root, and the whole tree is saved to and restored from a Bundle under one key.
 */
package com.torberex.gma.client;

import android.content.Intent;
import android.os.Bundle;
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

public class NodesManager implements Parser.Handler
{
	private static final String AUI_TREE = "auiTree";
	/**
	 * Nodes keyed by idRef; putting a node with an idRef already present replaces the earlier
	 * entry.
	 */
	private final SparseArray<AbstractNode> mNodes = new SparseArray<AbstractNode>();
	private final List<AbstractNode> mNodesListeningForChildrenChanges = new ArrayList<AbstractNode>();
	/**
	 * Changes gathered by the parser callbacks between two handleDvmEvents calls, cleared after
	 * each run whether it succeeds or fails.
	 */
	private DvmEvents mDvmEvents = new DvmEvents();
	private final Parser mParser;
	private final Application mApplication;
	/**
	 * Set only when a CONNECTION node is added without a parent; parentless nodes of other types
	 * are attached under it.
	 */
	private ConnectionNode  mRootNode = null;

	public NodesManager(final Application application)
	{
		Log.v("public NodesManager(application='", application, "')");

		mParser = new Parser(this);
		mApplication = application;
	}

	public Parser.ParseResult parse(final String content)
	{
		Log.v("public parse(content='", content, "')");

		return mParser.parse(content);
	}

	public Parser getParser()
	{
		return mParser;
	}

	public SparseArray<AbstractNode> getNodes()
	{
		return mNodes;
	}

	@Override
	public final AbstractNode getNode(final int idRef)
	{
		return mNodes.get(idRef);
	}

	public final ConnectionNode getRootNode()
	{
		return mRootNode;
	}

	public final UserInterfaceNode getUserInterfaceNode()
	{
		// Takes the root's first child as the user interface node; the cast throws
		// ClassCastException if that child is another type.
		return mRootNode != null? (UserInterfaceNode) mRootNode.getChild(0) : null;
	}

	public final void registerNode(final AbstractNode node)
	{
		Log.v("public void registerNode(node='", node, "')");

		mNodes.put(node.getIdRef(), node);
	}

	public final void unregisterNode(final AbstractNode node)
	{
		Log.v("public void unregisterNode(node='", node, "')");

		mNodes.delete(node.getIdRef());
		mApplication.getStylesManager().delete(node);
	}

	public AbstractNode addNode(final AbstractNode parent, final Object type, final int idRef, final Bundle state)
	{
		Log.v("public AbstractNode addNode(parent='", parent, "', type='", type, "', idRef='", idRef, "', state='", state, "')");

		AbstractNode node;
		// With an explicit parent the node goes there; without one, a CONNECTION node becomes the
		// new root and any other type is attached under the current root, which is null if no root
		// was added yet.
		if(parent != null)
		{
			node = AbstractNode.createNode(type, mApplication, idRef, parent);
		}
		else
		{
			if(type == AbstractNode.NodeType.CONNECTION)
			{
				node = AbstractNode.createNode(type, mApplication, idRef, null);
				mRootNode = (ConnectionNode) node;
			}
			else
			{
				node = AbstractNode.createNode(type, mApplication, idRef, mRootNode);
			}
		}
		// Only non-null nodes are queued, so the later event handling never sees a null entry.
		if(node != null)
		{
			// The optional state bundle travels with the node so that handleDvmEvents can restore
			// its controller once the node is fully added.
			mDvmEvents.mAddedNodes.add(new DvmEvents.NodeData(node, state));
		}
		return node;
	}

	@Override
	public final AbstractNode addNode(final AbstractNode parent, final Object type, final int idRef)
	{
		Log.v("public AbstractNode addNode(parent='", parent, "', type='", type, "', idRef='", idRef, "')");

		return addNode(parent, type, idRef, null);
	}

	@Override
	public final void removeNode(final AbstractNode node)
	{
		Log.v("public void removeNode(node='", node, "')");

		if(node != null)
		{
			final AbstractNode parent = node.getParent();
			if(parent != null)
			{
				// The node is detached here, but onRecursiveRemoved is deferred until
				// handleDvmEvents runs.
				parent.removeChild(node);
			}
			mDvmEvents.mRemovedNodes.add(node);
		}
		else
		{
			Log.e("[CLIENT] Tried to remove a null node");
		}
	}

	@Override
	public final void setNodeAttribute(final AbstractNode node, final Object attribute, final String value)
	{
		Log.v("public void setNodeAttribute(node='", node, "', attribute='", attribute, "', value='", value, "')");

		if(node != null)
		{
			if(attribute instanceof AbstractNode.AttributeType)
			{
				node.setAttribute((AbstractNode.AttributeType) attribute, value);
				ArrayList<AbstractNode.AttributeType> attributes = mDvmEvents.mSetAttributes.get(node);
				if(attributes != null)
				{
					attributes.add((AbstractNode.AttributeType) attribute);
				}
				else
				{
					attributes = new ArrayList<AbstractNode.AttributeType>();
					attributes.add((AbstractNode.AttributeType) attribute);
					mDvmEvents.mSetAttributes.put(node, attributes);
				}
			}
			else if(attribute instanceof String)
			{
				// Attributes given as raw strings are stored on the node but are not recorded as
				// events.
				node.setUnknownAttribute((String) attribute, value);
			}
		}
	}

	public DvmEvents getDvmEvents()
	{
		return mDvmEvents;
	}

	public final void onSaveInstanceState(final Bundle state)
	{
		Log.v("public void onSaveInstanceState(state='", state, "')");

		if(mRootNode != null)
		{
			Log.d(this + " Saving AUI tree:" + mRootNode);
			final Bundle bundle = new Bundle();
			// The tree is saved recursively from the root; with no root, nothing is written and a
			// later restore does nothing.
			mRootNode.onSaveInstanceState(bundle);
			state.putBundle(AUI_TREE, bundle);
		}
	}

	public final void onRestoreInstanceState(final Bundle state)
	{
		Log.v("public void onRestoreInstanceState(state='", state, "')");

		final Bundle bundle = state.getBundle(AUI_TREE);
		if(bundle != null)
		{
			// addNode with a null parent and CONNECTION type sets mRootNode, so the next line can
			// dereference it; the restored root is also queued as an added node.
			addNode(null, AbstractNode.NodeType.CONNECTION, AbstractNode.INTERNAL_NODE_ID_START); //restore connection node
			mRootNode.onRestoreInstanceState(bundle);
			Log.d(this + " AUI tree restored: " + mRootNode);
		}
	}

	private void handleNoDvmEvents()
	{
		Log.v("private void handleNoDvmEvents()");

		// Notify every registered node that the VM did not respond.
		for (int i = 0, nsize = mNodes.size(); i < nsize; i++)
		{
			AbstractNode node = mNodes.valueAt(i);
			node.onNoVMRespond();
		}
	}

	public final void handleDvmEvents()
	{
		Log.v("public void handleDvmEvents()");

		if(mDvmEvents == null)
		{
			// The VM is not responding.
			handleNoDvmEvents();
			return;
		}

		try
		{
			// Order matters: removed nodes are torn down before the added ones are set up, and
			// attribute notifications come last.
			onRemoved();
			onAdded();
			onSetAttributes();

			for(DvmEvents.NodeData n : mDvmEvents.mAddedNodes)
			{
				// Runs after all adds and attribute updates; for a node under an
				// IValueContainerNode, the parent's controller receives the saved state.
				if(n.mControllerState != null && !n.mControllerState.isEmpty())
				{
					AbstractController controller = null;
					if (n.mNode.getParent() instanceof IValueContainerNode)
					{
						controller = n.mNode.getParent().getController();
					}
					else
					{
						controller = n.mNode.getController();
					}
					if(controller != null)
					{
						controller.onRestoreInstanceState(n.mControllerState);
					}
				}
			}

			if(!mNodesListeningForChildrenChanges.isEmpty())
			{
				// A listener counts as changed if any added, removed or attribute-changed node is
				// among its current descendants, or if a removed node's parent is the listener or
				// one of those descendants.
				for(final AbstractNode listeningNode : mNodesListeningForChildrenChanges)
				{
					ArrayList<AbstractNode> children = listeningNode.getChildrenRecursively();
					boolean childrenChanged = !Collections.disjoint(mDvmEvents.mAddedNodes, children);
					childrenChanged |= !Collections.disjoint(mDvmEvents.mRemovedNodes, children);
					childrenChanged |= !Collections.disjoint(mDvmEvents.mSetAttributes.keySet(), children);
					// Removed nodes are already detached, so their former parents are checked instead.
					for(AbstractNode removedNode : mDvmEvents.mRemovedNodes)
					{
						childrenChanged |= removedNode.getParent() == listeningNode || children.contains(removedNode.getParent());
					}

					if(!childrenChanged)
					{
						// An added node may still be a descendant of the listening node:
						// walk up its parents to find out.
						for(DvmEvents.NodeData n : mDvmEvents.mAddedNodes)
						{
							AbstractNode parentNode = n.mNode.getParent();
							while(parentNode != null)
							{
								if(parentNode == listeningNode)
								{
									childrenChanged = true;
									break;
								}
								else
								{
									parentNode = parentNode.getParent();
								}
							}

							if(childrenChanged)
							{
								break;
							}
						}
					}
					if(childrenChanged)
					{
						// The callback runs later on the DVM input handler, and it is checked
						// again at run time because it may have changed by then.
						mApplication.getDvmInputHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								if(listeningNode.getOnChildrenChangedCallback() != null)
								{
									listeningNode.getOnChildrenChangedCallback().onChanged();
								}
							}
						});
					}
				}
			}
			// Clearing here makes the next batch start empty, so events are never applied twice.
			mDvmEvents.clear();
		}
		catch(UnsupportedOperationException e)
		{
			// The batch is dropped first so partial changes are not applied again. The connection
			// is then closed, an error popup shows the unsupported feature, and a CLOSE message is
			// sent to the DVM input handler.
			mDvmEvents.clear();

			AbstractClientActivity activity = mApplication.getActivity();
			activity.getDvmConnection().close();
			Log.e("[CLIENT] Unsupported feature: '", e.getMessage(), "'. Stopping", e);
			String message = activity.getResources().getString(R.string.unsupported_feature_detected);
			Intent messagePopupIntent = new Intent(activity, MessagePopupActivity.class);
			messagePopupIntent.putExtra("TITLE", activity.getString(R.string.error));
			// The string resource serves as a format pattern, with the exception message as its
			// argument.
			messagePopupIntent.putExtra("MESSAGE", String.format(message, e.getMessage()));
			activity.startActivity(messagePopupIntent);
			mApplication.getDvmInputHandler().sendMessage(Message.obtain(mApplication.getDvmInputHandler(), DvmChunk.Type.CLOSE.getByte()));
		}
	}

	private void onRemoved()
	{
		Log.v("private void onRemoved()");

		for(AbstractNode n : mDvmEvents.mRemovedNodes)
		{
			n.onRecursiveRemoved();
		}
	}

	private void onAdded()
	{
		Log.v("private void onAdded()");

		for(DvmEvents.NodeData n : mDvmEvents.mAddedNodes)
		{
			// For each added node in insertion order, the styles mapping is set before onAdded and
			// the styles are applied after it.
			n.mNode.updateStylesMapping();
			n.mNode.onAdded();
			n.mNode.onUpdateStyles();
		}
	}

	public void onSetAttributes()
	{
		Log.v("public void onSetAttributes()");

		for(Map.Entry<AbstractNode, ArrayList<AbstractNode.AttributeType>> entry: mDvmEvents.mSetAttributes.entrySet())
		{
			entry.getKey().onSetAttributes(entry.getValue());
		}
	}

	public void cleanup()
	{
		Log.v("public void cleanup()");

		// Resets all state, the root included, so getUserInterfaceNode returns null until a new
		// CONNECTION node is added.
		mNodes.clear();
		mNodesListeningForChildrenChanges.clear();
		mDvmEvents.mAddedNodes.clear();
		mDvmEvents.mRemovedNodes.clear();
		mDvmEvents.mSetAttributes.clear();
		mRootNode = null;
	}

	public void registerNodeForChildrenChanges(AbstractNode abstractNode)
	{
		Log.v("public void registerNodeForChildrenChanges(abstractNode='", abstractNode, "')");

		// Duplicates are not checked: a node registered twice is evaluated twice and can get two
		// posted callbacks, and each unregister call removes only one entry.
		mNodesListeningForChildrenChanges.add(abstractNode);
	}

	public void unregisterNodeFromChildrenChanges(AbstractNode abstractNode)
	{
		Log.v("public void unregisterNodeFromChildrenChanges(abstractNode='", abstractNode, "')");

		mNodesListeningForChildrenChanges.remove(abstractNode);
	}
}
