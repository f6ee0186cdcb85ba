/*
 * Keeps two attributes, CURRENT_PARENT_ROW as an integer and HAS_CHILDREN as a flag, each paired
 * with a flag recording whether it has been assigned. setAttribute parses the string and always
 * forwards the pair to AbstractNode, getAttribute writes values back as decimal or "1"/"0", and
 * hasAttribute reports assignment; other attribute types are left to the superclass.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class TreeInfoNode extends AbstractNode {

	private static final AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.CURRENT_PARENT_ROW,
			AttributeType.HAS_CHILDREN, };

	private int mAuiCurrentParentRow = 0;
	private boolean mAuiHasChildren = false;

	private boolean mHasAuiCurrentParentRow = false;
	private boolean mHasAuiHasChildren = false;

	public TreeInfoNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public TreeInfoNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		return NodeType.TREE_INFO;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(AttributeType attr) {
		switch (attr) {
		case CURRENT_PARENT_ROW:
			return mHasAuiCurrentParentRow;
		case HAS_CHILDREN:
			return mHasAuiHasChildren;
		default:
			return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(AttributeType attr) {
		switch (attr) {
		case CURRENT_PARENT_ROW:
			return Integer.toString(mAuiCurrentParentRow);
		case HAS_CHILDREN:
			return mAuiHasChildren ? "1" : "0";
		default:
			return super.getAttribute(attr);
		}
	}

	/**
	 * Integer.parseInt throws on non-numeric input before the presence flag or the superclass is
	 * touched. HAS_CHILDREN treats any non-zero number as true, so "2" is stored as true and read
	 * back by getAttribute as "1".
	 */
	@Override
	public void setAttribute(AttributeType attr, String str) {
		Log.v("public void setAttribute(attr='", attr, "', value='", str, "')");
		switch (attr) {
		case CURRENT_PARENT_ROW:
			mAuiCurrentParentRow = Integer.parseInt(str);
			mHasAuiCurrentParentRow = true;
			break;
		case HAS_CHILDREN:
			mAuiHasChildren = Integer.parseInt(str) != 0;
			mHasAuiHasChildren = true;
			break;
		default:
			break;
		}
		super.setAttribute(attr, str);
	}

	public final int getAuiCurrentParentRow() {
		return mAuiCurrentParentRow;
	}

	public final boolean isAuiHasChildren() {
		return mAuiHasChildren;
	}

	public final boolean hasAuiCurrentParentRow() {
		return mHasAuiCurrentParentRow;
	}

	public final boolean hasAuiHasChildren() {
		return mHasAuiHasChildren;
	}

	/**
	 * Only logs; super.onAdded is not called.
	 */
	@Override
	public void onAdded() {
		Log.v("public void onAdded()");
	}
}
