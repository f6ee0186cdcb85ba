/*
 * Holds the attributes of a top-menu group (comment, hidden state, image, name, style, tag and
 * text) as fields with matching presence flags. It creates a TopMenuGroupController once the node
 * is added, unless the node sits in a navigator window. setAttribute stores the value, sets the
 * flag and then forwards to the base class. hasAttribute and getAttribute answer these seven kinds
 * and defer any other to the base class. The hidden state is kept as a Visibility and converted
 * through its dvm name in both directions.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.TopMenuGroupController;
import com.torberex.gma.core.android.Log;

public final class TopMenuGroupNode extends AbstractNode {

    private static final AttributeType[] mAttributeTypes = {
            AttributeType.COMMENT,
            AttributeType.HIDDEN,
            AttributeType.IMAGE,
            AttributeType.NAME,
            AttributeType.STYLE,
            AttributeType.TAG,
            AttributeType.TEXT
    };

    /**
     * Defaults are empty strings and VISIBLE; only the presence flags below show whether a value
     * was actually set.
     */
    private String mAuiComment = "";
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private String mAuiImage = "";
    private String mAuiName = "";
    private String mAuiStyle = "";
    private String mAuiTag = "";
    private String mAuiText = "";

    private boolean mHasAuiComment = false;
    private boolean mHasAuiHidden  = false;
    private boolean mHasAuiImage   = false;
    private boolean mHasAuiName    = false;
    private boolean mHasAuiStyle   = false;
    private boolean mHasAuiTag     = false;
    private boolean mHasAuiText    = false;

    private TopMenuGroupController mTopMenuGroupController;

    public TopMenuGroupNode(final Application app, final int idRef, final AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TopMenuGroupNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.TOP_MENU_GROUP;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(final AttributeType attr) {
        switch (attr) {
            case COMMENT: return mHasAuiComment;
            case HIDDEN:  return mHasAuiHidden;
            case IMAGE:   return mHasAuiImage;
            case NAME:    return mHasAuiName;
            case STYLE:   return mHasAuiStyle;
            case TAG:     return mHasAuiTag;
            case TEXT:    return mHasAuiText;
            default:      return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(final AttributeType attr) {
        switch (attr) {
            case COMMENT: return mAuiComment;
            // Converts the stored Visibility back to its wire name, so a HIDDEN value set through
            // fromDvmName is read back through getDvmName.
            case HIDDEN:  return mAuiHidden.getDvmName();
            case IMAGE:   return mAuiImage;
            case NAME:    return mAuiName;
            case STYLE:   return mAuiStyle;
            case TAG:     return mAuiTag;
            case TEXT:    return mAuiText;
            default:      return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(final AttributeType attr, final String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        // Kinds outside this switch change no field or flag here; they reach only the base class.
        switch (attr) {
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
        }

        // Runs for every kind after the local update, so the base class also receives the raw
        // string.
        super.setAttribute(attr, value);
    }

    public final String getAuiComment() {
        return mAuiComment;
    }

    public final Visibility getAuiHidden() {
        return mAuiHidden;
    }

    public final String getAuiImage() {
        return mAuiImage;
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

    public final String getAuiText() {
        return mAuiText;
    }

    public final boolean hasAuiComment() {
        return mHasAuiComment;
    }

    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
    }

    public final boolean hasAuiImage() {
        return mHasAuiImage;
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

    public final boolean hasAuiText() {
        return mHasAuiText;
    }

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        // Null when no WindowNode is among this node's ancestors.
        final WindowNode windowNode = getAncestor(WindowNode.class);

        // No controller for a top menu group inside a navigator window
        if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
            // Reached when there is no enclosing window or its type is anything other than
            // NAVIGATOR; otherwise the field stays null.
            mTopMenuGroupController = new TopMenuGroupController(this);
        }
    }

    /**
     * Null until onAdded has run, and stays null for a group inside a navigator window.
     */
    @Override
    public TopMenuGroupController getController() {
        return mTopMenuGroupController;
    }
}
