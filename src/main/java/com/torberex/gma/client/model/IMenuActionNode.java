/*
 * Extends IActionNode with comment, hidden, image and tag attributes, each paired with a
 * has-method, plus visibility and floating checks for menu actions.
 */
package com.torberex.gma.client.model;

public interface IMenuActionNode extends IActionNode {
	public String getAuiComment();
	public AbstractNode.Visibility getAuiHidden();
	public String getAuiImage();
	public String getAuiTag();
	public boolean hasAuiComment();
	public boolean hasAuiHidden();
	public boolean hasAuiImage();
	public boolean hasAuiTag();
	public boolean isVisible();
	public boolean isFloating();
}
