package com.torberex.gma.client.model;

/**
 * A field whose text the user types, limited by maxLength (0 when unset).
 */
public interface IEditableNode {

	public int getAuiMaxLength();

	public boolean hasAuiMaxLength();
}
