/*
 * Keeps the attributes of one start menu command as typed fields, each paired with a flag that
 * records whether it was ever set. setAttribute converts the incoming string into its field,
 * raises the flag, then forwards the same pair to AbstractNode. getAttribute turns each field back
 * into a string, and hasAttribute reports the flag. The three switches and mAttributeTypes cover
 * the same nine types, and each method hands any other type to the super class.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Command of the start menu: the program EXEC starts. No controller draws it.
 */
public final class StartMenuCommandNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.COMMENT,
        AttributeType.DISABLED,
        AttributeType.EXEC,
        AttributeType.HIDDEN,
        AttributeType.IMAGE,
        AttributeType.NAME,
        AttributeType.TAG,
        AttributeType.TEXT,
        AttributeType.WAITING,
    };

    /**
     * These defaults are what getAttribute returns before any set: empty strings, both booleans
     * false (read as "0"), and hidden as Visibility.VISIBLE.
     */
    private String     mAuiComment  = "";
    private boolean    mAuiDisabled = false;
    private String     mAuiExec     = "";
    private Visibility mAuiHidden   = Visibility.VISIBLE;
    private String     mAuiImage    = "";
    private String     mAuiName     = "";
    private String     mAuiTag      = "";
    private String     mAuiText     = "";
    private boolean    mAuiWaiting  = false;

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiComment  = false;
    private boolean mHasAuiDisabled = false;
    private boolean mHasAuiExec     = false;
    private boolean mHasAuiHidden   = false;
    private boolean mHasAuiImage    = false;
    private boolean mHasAuiName     = false;
    private boolean mHasAuiTag      = false;
    private boolean mHasAuiText     = false;
    private boolean mHasAuiWaiting  = false;

    /**
     * The node starts with every attribute at its default and every has-flag false; only
     * setAttribute changes them.
     */
    public StartMenuCommandNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public StartMenuCommandNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.START_MENU_COMMAND;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    /**
     * A flag tells whether a value was set, not what it is: after setAttribute(TEXT, "") this
     * returns true while getAttribute still gives "".
     */
    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case COMMENT:
                return mHasAuiComment;
            case DISABLED:
                return mHasAuiDisabled;
            case EXEC:
                return mHasAuiExec;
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
            case WAITING:
                return mHasAuiWaiting;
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
            case COMMENT:
                return mAuiComment;
            case DISABLED:
                // Reading back loses the number that was set: "5" is stored as true and read back
                // as "1".
                return mAuiDisabled ? "1" : "0";
            case EXEC:
                return mAuiExec;
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case IMAGE:
                return mAuiImage;
            case NAME:
                return mAuiName;
            case TAG:
                return mAuiTag;
            case TEXT:
                return mAuiText;
            case WAITING:
                return mAuiWaiting ? "1" : "0";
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
            case COMMENT:
                mAuiComment = value;
                mHasAuiComment = true;
                break;
            case DISABLED:
                // Any non-zero integer means disabled, so "1" and "-2" give true and "0" gives
                // false. "true" or null throws NumberFormatException and leaves both the field and
                // the flag unchanged.
                mAuiDisabled = (Integer.parseInt(value) != 0);
                mHasAuiDisabled = true;
                break;
            case EXEC:
                mAuiExec = value;
                mHasAuiExec = true;
                break;
            case HIDDEN:
                // The flag is set only after fromDvmName returns, so if that call throws, neither
                // the field nor the flag changes.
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
            case WAITING:
                mAuiWaiting = (Integer.parseInt(value) != 0);
                mHasAuiWaiting = true;
                break;
            default:
                break;
        }

        // This runs after the switch, so a type this node does not list still reaches
        // AbstractNode. A failed parse above skips this call as well.
        super.setAttribute(attr, value);
    }
}
