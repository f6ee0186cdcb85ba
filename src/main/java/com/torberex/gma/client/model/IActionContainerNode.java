package com.torberex.gma.client.model;

/**
 * A node holding actions (Dialog, Menu, ToolBar, Table). Windows ask the active one for their
 * actions by qualified name.
 */
public interface IActionContainerNode extends INode {

	/**
	 * Null when no action of that qualified name is found.
	 */
	public IMenuActionNode getActionNode(String qualifiedActionName);

	public boolean containsActionWithImage();

	public boolean isActive();

	public String getAuiName();

	public boolean hasAuiName();
}
