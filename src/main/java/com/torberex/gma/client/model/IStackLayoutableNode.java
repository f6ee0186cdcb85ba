/*
 * Extends INode with the height data stack layout reads: declared height with its has-check,
 * height, stack flags, minimum height, full-screen capability.
 */
package com.torberex.gma.client.model;

public interface IStackLayoutableNode extends INode {

	public abstract SizeAttribute getAuiHeight();

	public abstract boolean hasAuiHeight();

	public abstract SizeAttribute getHeight();

	public abstract int getStackHeightFlags();

	public abstract int getStackMinimumHeight();
	public abstract boolean canTakeFullScreen();

}
