/*
 * Declares read access to a node's password, underline, reverse and color display attributes.
 */
package com.torberex.gma.client.model;

public interface IAttributeNode {
	public boolean isAuiIsPassword();
	public boolean isAuiUnderline();
	public boolean isAuiReverse();
	public AbstractNode.Color getAuiColor();
}
