package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Action offered on the rows of a table or scroll grid. ACTION_ID_REF points to the Action node
 * it stands for; row-bound ones are drawn by the line controllers as row buttons or menu items.
 */
public final class TableActionNode extends AbstractNode implements IActionNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTION_ID_REF,
        AttributeType.ACTIVE,
        AttributeType.HIDDEN,
        AttributeType.IMAGE,
        AttributeType.NAME,
        AttributeType.ROW_BOUND,
        AttributeType.TEXT,
    };

    private int        mAuiActionIdRef = 0;
    private boolean    mAuiActive      = false;
    private Visibility mAuiHidden      = Visibility.VISIBLE;
    private String     mAuiImage       = "";
    private String     mAuiName        = "";
    private boolean    mAuiRowBound    = false;
    private String     mAuiText        = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiActionIdRef = false;
    private boolean mHasAuiActive      = false;
    private boolean mHasAuiHidden      = false;
    private boolean mHasAuiImage       = false;
    private boolean mHasAuiName        = false;
    private boolean mHasAuiRowBound    = false;
    private boolean mHasAuiText        = false;

    public TableActionNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TableActionNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.TABLE_ACTION;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case ACTION_ID_REF:
                return mHasAuiActionIdRef;
            case ACTIVE:
                return mHasAuiActive;
            case HIDDEN:
                return mHasAuiHidden;
            case IMAGE:
                return mHasAuiImage;
            case NAME:
                return mHasAuiName;
            case ROW_BOUND:
                return mHasAuiRowBound;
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
            case ACTION_ID_REF:
                return Integer.toString(mAuiActionIdRef);
            case ACTIVE:
                return mAuiActive ? "1" : "0";
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case IMAGE:
                return mAuiImage;
            case NAME:
                return mAuiName;
            case ROW_BOUND:
                return mAuiRowBound ? "1" : "0";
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
            case ACTION_ID_REF:
                mAuiActionIdRef = Integer.parseInt(value);
                mHasAuiActionIdRef = true;
                break;
            case ACTIVE:
                mAuiActive = (Integer.parseInt(value) != 0);
                mHasAuiActive = true;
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
            case ROW_BOUND:
                mAuiRowBound = (Integer.parseInt(value) != 0);
                mHasAuiRowBound = true;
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
    public final int getAuiActionIdRef() { return mAuiActionIdRef; }
    public final boolean isAuiActive() { return mAuiActive; }
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final String getAuiName() { return mAuiName; }
    public final boolean isAuiRowBound() { return mAuiRowBound; }
    public final String getAuiText() { return mAuiText; }

    // has-attribute predicates
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    public final boolean hasAuiImage() { return mHasAuiImage; }
    public final boolean hasAuiText() { return mHasAuiText; }

    @Override
    public boolean isActionActive() {
        return mAuiActive;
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
}
