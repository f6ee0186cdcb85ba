/*
 * Models a tree-item node holding an expanded flag, a has-children flag and a row number. All
 * three arrive as integer text and are parsed into typed fields. setAttribute parses and stores
 * the value, marks it present, then forwards to the base class. getAttribute writes booleans as
 * "1" or "0" and the row in decimal, deferring other kinds to the base class. No controller or
 * onAdded handling is defined here.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class TreeItemNode extends AbstractNode {

    private static final AttributeType[] mAttributeTypes = {
            AttributeType.EXPANDED,
            AttributeType.HAS_CHILDREN,
            AttributeType.ROW
    };

    private boolean mAuiExpanded = false;
    private boolean mAuiHasChildren = false;
    private int mAuiRow = 0;

    /**
     * Needed because the defaults (false, false, 0) are also valid received values; for example a
     * row set to "0" differs from an unset row only in hasAuiRow.
     */
    private boolean mHasAuiExpanded    = false;
    private boolean mHasAuiHasChildren = false;
    private boolean mHasAuiRow         = false;

    public TreeItemNode(final Application app, final int idRef, final AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TreeItemNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.TREE_ITEM;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(final AttributeType attr) {
        switch (attr) {
            case EXPANDED:     return mHasAuiExpanded;
            case HAS_CHILDREN: return mHasAuiHasChildren;
            case ROW:          return mHasAuiRow;
            default:           return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(final AttributeType attr) {
        switch (attr) {
            // Booleans are always written as "1"/"0", so an expanded value set as "5" reads back
            // as "1".
            case EXPANDED:     return mAuiExpanded ? "1" : "0";
            case HAS_CHILDREN: return mAuiHasChildren ? "1" : "0";
            case ROW:          return Integer.toString(mAuiRow);
            default:           return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(final AttributeType attr, final String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
            case EXPANDED:
                // Any non-zero integer, including "-1", means expanded; non-numeric or null text
                // throws NumberFormatException before the flag or base class is touched.
                mAuiExpanded = Integer.parseInt(value) != 0;
                mHasAuiExpanded = true;
                break;
            case HAS_CHILDREN:
                mAuiHasChildren = Integer.parseInt(value) != 0;
                mHasAuiHasChildren = true;
                break;
            case ROW:
                // Negative numbers are accepted as they are; values outside the int range make
                // parseInt throw.
                mAuiRow = Integer.parseInt(value);
                mHasAuiRow = true;
                break;
        }

        super.setAttribute(attr, value);
    }

    public final boolean isAuiExpanded() {
        return mAuiExpanded;
    }

    public final boolean isAuiHasChildren() {
        return mAuiHasChildren;
    }

    public final int getAuiRow() {
        return mAuiRow;
    }

    public final boolean hasAuiExpanded() {
        return mHasAuiExpanded;
    }

    public final boolean hasAuiHasChildren() {
        return mHasAuiHasChildren;
    }

    public final boolean hasAuiRow() {
        return mHasAuiRow;
    }
}
