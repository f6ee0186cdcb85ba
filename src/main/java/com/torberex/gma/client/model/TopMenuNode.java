/*
 * Models a top-menu node with file name, name, style and tag attributes, each stored as a string
 * with a presence flag. setAttribute updates the matching field and flag and always forwards to
 * the base class; the read methods defer unknown kinds to the base class. onAdded builds a
 * TopMenuController unless the menu lies inside a navigator window. isGlobal tells a menu attached
 * directly under the user-interface node from one nested elsewhere.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.TopMenuController;
import com.torberex.gma.core.android.Log;

public final class TopMenuNode extends AbstractNode {

    private static final AttributeType[] mAttributeTypes = {
            AttributeType.FILE_NAME,
            AttributeType.NAME,
            AttributeType.STYLE,
            AttributeType.TAG
    };

    /**
     * Empty-string defaults cannot be told apart from an explicitly sent empty value except
     * through the presence flags.
     */
    private String mAuiFileName = "";
    private String mAuiName = "";
    private String mAuiStyle = "";
    private String mAuiTag = "";

    private boolean mHasAuiFileName = false;
    private boolean mHasAuiName     = false;
    private boolean mHasAuiStyle    = false;
    private boolean mHasAuiTag      = false;

    private TopMenuController mTopMenuController;

    public TopMenuNode(final Application app, final int idRef, final AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TopMenuNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.TOP_MENU;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(final AttributeType attr) {
        switch (attr) {
            case FILE_NAME: return mHasAuiFileName;
            case NAME:      return mHasAuiName;
            case STYLE:     return mHasAuiStyle;
            case TAG:       return mHasAuiTag;
            default:        return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(final AttributeType attr) {
        switch (attr) {
            case FILE_NAME: return mAuiFileName;
            case NAME:      return mAuiName;
            case STYLE:     return mAuiStyle;
            case TAG:       return mAuiTag;
            default:        return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(final AttributeType attr, final String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        // Unlisted kinds skip this switch and are handled by the base class alone.
        switch (attr) {
            case FILE_NAME:
                mAuiFileName = value;
                mHasAuiFileName = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case STYLE:
                mAuiStyle = value;
                mHasAuiStyle = true;
                break;
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
        }

        // Forwarded after the local fields are set, for listed and unlisted kinds alike.
        super.setAttribute(attr, value);
    }

    public final String getAuiFileName() {
        return mAuiFileName;
    }

    public final String getAuiName() {
        return mAuiName;
    }

    public final String getAuiStyle() {
        return mAuiStyle;
    }

    public final String getAuiTag() {
        return mAuiTag;
    }

    public final boolean hasAuiFileName() {
        return mHasAuiFileName;
    }

    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiStyle() {
        return mHasAuiStyle;
    }

    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        // Null when the menu has no WindowNode ancestor, which still leads to a controller below.
        final WindowNode windowNode = getAncestor(WindowNode.class);

        // No controller for a top menu inside a navigator window
        if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
            // Any window type other than NAVIGATOR, or no window at all, gets a controller;
            // otherwise getController returns null.
            mTopMenuController = new TopMenuController(this);
        }
    }

    @Override
    public TopMenuController getController() {
        return mTopMenuController;
    }

    /**
     * True only when the direct parent is a UserInterfaceNode; a menu under any other node, such
     * as a window, gives false, and so does a null parent, since instanceof fails on null.
     */
    public boolean isGlobal() {
        return getParent() instanceof UserInterfaceNode;
    }
}
