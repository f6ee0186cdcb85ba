/*
 * Declares a widget's password, reverse, color, justify, hidden, bold and underline attributes,
 * each as a has-method plus getter. Unlike IAttributeNode, it also reports whether an attribute
 * was given.
 */
package com.torberex.gma.client.model;

public interface IWidgetNode {

	public abstract boolean hasAuiIsPassword();

	public abstract boolean isAuiIsPassword();

	public abstract boolean hasAuiReverse();

	public abstract boolean isAuiReverse();

	public abstract boolean hasAuiColor();

	public abstract AbstractNode.Color getAuiColor();

	public abstract boolean hasAuiJustify();

	public abstract AbstractNode.TextJustify getAuiJustify();

	public abstract boolean hasAuiHidden();

	public abstract AbstractNode.Visibility getAuiHidden();

	public abstract boolean hasAuiBold();

	public abstract boolean isAuiBold();

	public abstract boolean hasAuiUnderline();

	public abstract boolean isAuiUnderline();

}
