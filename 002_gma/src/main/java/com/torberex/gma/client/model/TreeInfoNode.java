/*
 * Models a tree-info node that keeps two integer-coded attributes, the current parent row and a
 * has-children flag, as typed fields, each with a presence flag. setAttribute parses the incoming
 * string into the field, marks it present, then forwards the raw value to the base class.
 * getAttribute turns the field back into text. Attributes not listed here fall through to the base
 * class in every accessor. Adding the node creates no controller.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class TreeInfoNode extends AbstractNode {

    /**
     * Attribute kinds this node answers itself; getAttributeTypes returns this same array instance
     * on each call.
     */
    private static final AttributeType[] mAttributeTypes = {
            AttributeType.CURRENT_PARENT_ROW,
            AttributeType.HAS_CHILDREN
    };

    private int mAuiCurrentParentRow = 0;
    private boolean mAuiHasChildren = false;

    /**
     * Presence flags separate a value received from the defaults above: a row set to "0" reads 0
     * either way, but only then does hasAttribute report true.
     */
    private boolean mHasAuiCurrentParentRow = false;
    private boolean mHasAuiHasChildren      = false;

    public TreeInfoNode(final Application app, final int idRef, final AbstractNode parent) {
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
    public final boolean hasAttribute(final AttributeType attr) {
        switch (attr) {
            case CURRENT_PARENT_ROW: return mHasAuiCurrentParentRow;
            case HAS_CHILDREN:       return mHasAuiHasChildren;
            default:                 return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(final AttributeType attr) {
        switch (attr) {
            case CURRENT_PARENT_ROW: return Integer.toString(mAuiCurrentParentRow);
            case HAS_CHILDREN:       return mAuiHasChildren ? "1" : "0";
            default:                 return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(final AttributeType attr, final String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
            case CURRENT_PARENT_ROW:
                // Integer.parseInt throws NumberFormatException on null or non-numeric text; the
                // flag then stays unchanged and the base setAttribute is skipped.
                mAuiCurrentParentRow = Integer.parseInt(value);
                mHasAuiCurrentParentRow = true;
                break;
            case HAS_CHILDREN:
                // Any non-zero number counts as true, so "2" is stored as true and later read back
                // by getAttribute as "1".
                mAuiHasChildren = Integer.parseInt(value) != 0;
                mHasAuiHasChildren = true;
                break;
        }

        super.setAttribute(attr, value);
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

    @Override
    public void onAdded() {
        Log.v("public void onAdded()");

        // Adding the node goes straight to the application's unsupported-operation call with the
        // label "TreeView"; no controller is created.
        getApplication().throwUnsupportedOperationException("TreeView");
    }
}
