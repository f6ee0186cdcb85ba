/*
 * Declares the common node contract: identity by idRef, links to the Application, NodesManager and
 * controller, and tree navigation through parent, ancestors, children and descendants, optionally
 * filtered by class or by controller type. It also covers style attribute lookups with fallback
 * values and generic attribute access keyed by AbstractNode.AttributeType.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.NodesManager;
import com.torberex.gma.client.controllers.AbstractController;

import java.util.ArrayList;

public interface INode {
	public int getIdRef();
	public Application getApplication();
	public NodesManager getNodesManager();
	public AbstractController getController();
	public AbstractNode getParent();
	public <T> T getAncestor(Class<T> type);
	public ArrayList<AbstractNode> getChildren();
	public <T> Iterable<T> getChildren(Class<T> type);
	public <T> T getFirstChild(Class<T> type);
	public <T> T getLastChild(Class<T> type);
	public ArrayList<AbstractNode> getDescendants();

	public <T> Iterable<T> getDescendants(Class<T> type);

	public <C> Iterable<AbstractNode> getChildrenWithControllerType(Class<C> cls);
	public <C> Iterable<AbstractNode> getDescendantsWithControllerType(Class<C> cls);
	public void resetAttributes();

	public String getStyleAttributeString(String style);

	public String getStyleAttributeString(String name, Class<?> cls);

	public String getStyleAttributeString(String style, String defaultVal);

	public int getStyleAttributeInt(String style, int defVal);
	public boolean getStyleAttributeBool(String style, boolean defVal);
	/**
	 * In the node classes shown, hasAttribute and getAttribute answer a node's own attribute types
	 * from its fields and hand every other type to AbstractNode.
	 */
	public boolean hasAttribute(AbstractNode.AttributeType attr);
	public String getAttribute(AbstractNode.AttributeType attr);
	public int getIndex();
	public int getSameTypeIndex();
	public boolean isFocused();
}
