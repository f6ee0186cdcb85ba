/*
 * Holds the six attributes of a start menu group as a typed field plus a has-flag for each.
 * setAttribute writes them, getAttribute and hasAttribute read them, and every other type is
 * handed to AbstractNode. Nothing numeric is parsed: only HIDDEN converts its string, through
 * Visibility.fromDvmName, and every other value is stored as given.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Group of the start menu. No controller draws it; it holds its attributes.
 */
public final class StartMenuGroupNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.COMMENT,
        AttributeType.HIDDEN,
        AttributeType.IMAGE,
        AttributeType.NAME,
        AttributeType.TAG,
        AttributeType.TEXT,
    };

    /**
     * A group starts visible with all texts empty, and getAttribute returns these values until the
     * matching set arrives.
     */
    private String     mAuiComment = "";
    private Visibility mAuiHidden  = Visibility.VISIBLE;
    private String     mAuiImage   = "";
    private String     mAuiName    = "";
    private String     mAuiTag     = "";
    private String     mAuiText    = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiComment = false;
    private boolean mHasAuiHidden  = false;
    private boolean mHasAuiImage   = false;
    private boolean mHasAuiName    = false;
    private boolean mHasAuiTag     = false;
    private boolean mHasAuiText    = false;

    public StartMenuGroupNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public StartMenuGroupNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.START_MENU_GROUP;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    /**
     * Only the six listed types are answered here; hasAttribute(STYLE), for example, goes to the
     * super class, since a group keeps no style field.
     */
    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case COMMENT:
                return mHasAuiComment;
            case HIDDEN:
                return mHasAuiHidden;
            case IMAGE:
                return mHasAuiImage;
            case NAME:
                return mHasAuiName;
            case TAG:
                return mHasAuiTag;
            case TEXT:
                return mHasAuiText;
            default:
                return super.hasAttribute(attr);
        }
    }

    /**
     * Returns the stored value even when the attribute was never set.
     */
    @Override
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
            case COMMENT:
                return mAuiComment;
            case HIDDEN:
                // HIDDEN is the only value not returned as stored: getDvmName turns the Visibility
                // back into its name.
                return mAuiHidden.getDvmName();
            case IMAGE:
                return mAuiImage;
            case NAME:
                return mAuiName;
            case TAG:
                return mAuiTag;
            case TEXT:
                return mAuiText;
            default:
                return super.getAttribute(attr);
        }
    }

    /**
     * Every attribute is also passed to the super class.
     */
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
            case COMMENT:
                // Strings are stored as given, including null or "", and the flag is raised either
                // way, so hasAttribute(COMMENT) turns true even for an empty comment.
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

        // Forwarding happens for every type, listed or not, after the local field has been
        // updated.
        super.setAttribute(attr, value);
    }
}
