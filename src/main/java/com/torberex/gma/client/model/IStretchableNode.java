package com.torberex.gma.client.model;

/**
 * A widget that can stretch in its grid, in the directions given by its stretch attribute.
 */
public interface IStretchableNode {

	public AbstractNode.Stretch getAuiStretch();

	public boolean hasAuiStretch();
}
