package com.torberex.gma.client.model;

/**
 * A node that fires an action: ActionEvent sends it back to the runtime. The qualified name is the
 * one the containers look actions up by, the action name the one shown and matched by controllers.
 */
public interface IActionNode extends INode {

	public boolean isActionActive();

	public boolean hasActionName();

	public boolean hasActionText();

	public String getActionName();

	public String getQualifiedActionName();

	/**
	 * Only meaningful when hasActionText is true; callers fall back to getActionName otherwise.
	 */
	public String getActionText();
}
