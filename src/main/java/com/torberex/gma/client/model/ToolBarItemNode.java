package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractActionController;
import com.torberex.gma.client.controllers.ActionBarMenuActionController;
import com.torberex.gma.client.controllers.ActionBarMenuController;
import com.torberex.gma.core.android.Log;

/**
 * Item of a ToolBar. Toolbars are shown in the action bar, so each item gets a menu item there.
 */
public final class ToolBarItemNode extends AbstractActionNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTION_ACTIVE,
        AttributeType.COMMENT,
        AttributeType.HIDDEN,
        AttributeType.IMAGE,
        AttributeType.NAME,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.TEXT,
    };

    private boolean    mAuiActionActive = false;
    private String     mAuiComment      = "";
    private Visibility mAuiHidden       = Visibility.VISIBLE;
    private String     mAuiImage        = "";
    private String     mAuiName         = "";
    private String     mAuiStyle        = "";
    private String     mAuiTag          = "";
    private String     mAuiText         = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiActionActive = false;
    private boolean mHasAuiComment      = false;
    private boolean mHasAuiHidden       = false;
    private boolean mHasAuiImage        = false;
    private boolean mHasAuiName         = false;
    private boolean mHasAuiStyle        = false;
    private boolean mHasAuiTag          = false;
    private boolean mHasAuiText         = false;

    public ToolBarItemNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ToolBarItemNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.TOOL_BAR_ITEM;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case ACTION_ACTIVE:
                return mHasAuiActionActive;
            case COMMENT:
                return mHasAuiComment;
            case HIDDEN:
                return mHasAuiHidden;
            case IMAGE:
                return mHasAuiImage;
            case NAME:
                return mHasAuiName;
            case STYLE:
                return mHasAuiStyle;
            case TAG:
                return mHasAuiTag;
            case TEXT:
                return mHasAuiText;
            default:
                return super.hasAttribute(attr);
        }
    }

    /**
     * Returns the stored value even when the attribute was never set; booleans come back as
     * "1" or "0".
     */
    @Override
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
            case ACTION_ACTIVE:
                return mAuiActionActive ? "1" : "0";
            case COMMENT:
                return mAuiComment;
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case IMAGE:
                return mAuiImage;
            case NAME:
                return mAuiName;
            case STYLE:
                return mAuiStyle;
            case TAG:
                return mAuiTag;
            case TEXT:
                return mAuiText;
            default:
                return super.getAttribute(attr);
        }
    }

    /**
     * Numeric and boolean values go through Integer.parseInt, so a non-numeric value throws
     * before the has-flag is set. Every attribute is also passed to the super class.
     */
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
            case ACTION_ACTIVE:
                mAuiActionActive = (Integer.parseInt(value) != 0);
                mHasAuiActionActive = true;
                break;
            case COMMENT:
                mAuiComment = value;
                mHasAuiComment = true;
                break;
            case HIDDEN:
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
                break;
            case IMAGE:
                mAuiImage = value;
                mHasAuiImage = true;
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
            case TEXT:
                mAuiText = value;
                mHasAuiText = true;
                break;
            default:
                break;
        }

        super.setAttribute(attr, value);
    }

    // attribute getters
    public final String getAuiComment() { return mAuiComment; }
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final String getAuiImage() { return mAuiImage; }
    public final String getAuiTag() { return mAuiTag; }

    // has-attribute predicates
    public final boolean hasAuiComment() { return mHasAuiComment; }
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    public final boolean hasAuiImage() { return mHasAuiImage; }
    public final boolean hasAuiTag() { return mHasAuiTag; }

    private AbstractActionController mController;

    @Override
    public boolean isActionActive() {
        return mAuiActionActive;
    }

    /**
     * The name with everything up to and including the first dot removed, so "dialog.accept"
     * gives "accept". A name without a dot is returned whole.
     */
    @Override
    public String getActionName() {
        final int i = mAuiName.indexOf(".");
        if (i != -1) {
            return mAuiName.substring(i + 1);
        }
        return mAuiName;
    }

    @Override
    public String getQualifiedActionName() {
        return mAuiName;
    }

    @Override
    public boolean hasActionName() {
        return mHasAuiName;
    }

    /**
     * An empty text counts as none, so callers show the action name instead.
     */
    @Override
    public boolean hasActionText() {
        return mHasAuiText && !mAuiText.isEmpty();
    }

    @Override
    public String getActionText() {
        return mAuiText;
    }

    @Override
    public boolean isVisible() {
        return mAuiHidden == Visibility.VISIBLE;
    }

    @Override
    public void onAdded() {
        Log.v("public void onAdded()");
        super.onAdded();

        final AbstractNode parent = getParent();
        if (parent != null && parent.getController() instanceof ActionBarMenuController) {
            mController = new ActionBarMenuActionController(this);
        }
    }

    /**
     * Null until onAdded, and when the toolbar has no action bar controller.
     */
    @Override
    public AbstractActionController getController() {
        return mController;
    }
}
