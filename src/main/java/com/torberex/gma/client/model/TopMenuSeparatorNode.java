/*
 * Models a top-menu separator with hidden, name, style and tag attributes, each stored in a field
 * with a presence flag. setAttribute updates the matching field and flag and always forwards the
 * raw value to the base class. Unlike the menu and group nodes, it creates its controller on every
 * add, without looking at the enclosing window. The hidden state is held as a Visibility and
 * written back out through its dvm name.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.TopMenuSeparatorController;
import com.torberex.gma.core.android.Log;

public final class TopMenuSeparatorNode extends AbstractNode {

    private static final AttributeType[] mAttributeTypes = {
            AttributeType.HIDDEN,
            AttributeType.NAME,
            AttributeType.STYLE,
            AttributeType.TAG
    };

    /**
     * Starts as VISIBLE, so a separator with no HIDDEN attribute set reads as shown; hasAuiHidden
     * tells whether that value was actually set.
     */
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private String mAuiName = "";
    private String mAuiStyle = "";
    private String mAuiTag = "";

    private boolean mHasAuiHidden = false;
    private boolean mHasAuiName   = false;
    private boolean mHasAuiStyle  = false;
    private boolean mHasAuiTag    = false;

    private TopMenuSeparatorController mTopMenuSeparatorController;

    public TopMenuSeparatorNode(final Application app, final int idRef, final AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TopMenuSeparatorNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.TOP_MENU_SEPARATOR;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(final AttributeType attr) {
        switch (attr) {
            case HIDDEN: return mHasAuiHidden;
            case NAME:   return mHasAuiName;
            case STYLE:  return mHasAuiStyle;
            case TAG:    return mHasAuiTag;
            default:     return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(final AttributeType attr) {
        switch (attr) {
            // Returns the wire name of the stored Visibility rather than the raw string that was
            // passed in.
            case HIDDEN: return mAuiHidden.getDvmName();
            case NAME:   return mAuiName;
            case STYLE:  return mAuiStyle;
            case TAG:    return mAuiTag;
            default:     return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(final AttributeType attr, final String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        // Kinds other than these four leave every local field untouched and reach only the base
        // class.
        switch (attr) {
            case HIDDEN:
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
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

        // Called after the local update for every kind.
        super.setAttribute(attr, value);
    }

    public final Visibility getAuiHidden() {
        return mAuiHidden;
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

    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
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

        // No window check here, so a separator inside a navigator window still gets a controller.
        mTopMenuSeparatorController = new TopMenuSeparatorController(this);
    }

    @Override
    public TopMenuSeparatorController getController() {
        // Null only if onAdded has not run yet.
        return mTopMenuSeparatorController;
    }
}
