/*
 * Exposes a node's children, its ICompletableController and its text, so completion code can read
 * all three through one type.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.controllers.ICompletableController;

import java.util.ArrayList;

public interface ICompletableNode {
	public ArrayList<AbstractNode> getChildren();
	public ICompletableController getController();
	public String getAuiText();	
}
