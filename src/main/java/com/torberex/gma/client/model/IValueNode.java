/*
 * Extends INode with an optional name and value, each paired with a has-check.
 */
package com.torberex.gma.client.model;

public interface IValueNode extends INode {

	public abstract boolean hasAuiName();

	public abstract String getAuiName();

	public abstract String getAuiValue();

	public abstract boolean hasAuiValue();

}
