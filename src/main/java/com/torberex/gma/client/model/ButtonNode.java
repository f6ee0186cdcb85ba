/*
 * Holds a form button's attributes as typed fields, each paired with a flag that records whether
 * it has ever been set. setAttribute parses the incoming string into a field and its flag, then
 * forwards the call to the superclass. hasAttribute and getAttribute read the fields back as
 * strings and pass unlisted types to the superclass. The stored name and text also serve the
 * action interface. onAdded creates a ButtonController unless a navigator window encloses the
 * button, and the layout queries return flag values from the stored size policy.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.ButtonController;
import com.torberex.gma.core.android.Log;

/**
 * Button of a form: NAME is the action it fires.
 */
public final class ButtonNode extends AbstractGridLayoutableNode implements IActionNode, IStackLayoutableNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTION_ACTIVE,
        AttributeType.COMMENT,
        AttributeType.FONT_PITCH,
        AttributeType.GRID_HEIGHT,
        AttributeType.GRID_WIDTH,
        AttributeType.HEIGHT,
        AttributeType.HIDDEN,
        AttributeType.IMAGE,
        AttributeType.NAME,
        AttributeType.POS_X,
        AttributeType.POS_Y,
        AttributeType.SIZE_POLICY,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.TEXT,
        AttributeType.WIDTH,
    };

    /**
     * Until setAttribute runs, getAttribute reports these initial values, so an unset
     * ACTION_ACTIVE reads "0" and an unset POS_X reads "0".
     */
    private boolean       mAuiActionActive = false;
    private String        mAuiComment      = "";
    private FontPitch     mAuiFontPitch    = FontPitch.DEFAULT;
    /**
     * Both grid spans start at one cell rather than zero.
     */
    private int           mAuiGridHeight   = 1;
    private int           mAuiGridWidth    = 1;
    private SizeAttribute mAuiHeight       = new SizeAttribute();
    private Visibility    mAuiHidden       = Visibility.VISIBLE;
    private String        mAuiImage        = "";
    private String        mAuiName         = "";
    private int           mAuiPosX         = 0;
    private int           mAuiPosY         = 0;
    /**
     * Starts as INITIAL, but getGridWidthLayoutFlags ignores it until SIZE_POLICY has actually
     * been set.
     */
    private SizePolicy    mAuiSizePolicy   = SizePolicy.INITIAL;
    private String        mAuiStyle        = "";
    private String        mAuiTag          = "";
    private String        mAuiText         = "";
    private SizeAttribute mAuiWidth        = new SizeAttribute();

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiActionActive = false;
    private boolean mHasAuiComment      = false;
    private boolean mHasAuiFontPitch    = false;
    private boolean mHasAuiGridHeight   = false;
    private boolean mHasAuiGridWidth    = false;
    private boolean mHasAuiHeight       = false;
    private boolean mHasAuiHidden       = false;
    private boolean mHasAuiImage        = false;
    private boolean mHasAuiName         = false;
    private boolean mHasAuiPosX         = false;
    private boolean mHasAuiPosY         = false;
    private boolean mHasAuiSizePolicy   = false;
    private boolean mHasAuiStyle        = false;
    private boolean mHasAuiTag          = false;
    private boolean mHasAuiText         = false;
    private boolean mHasAuiWidth        = false;

    public ButtonNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ButtonNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.BUTTON;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Any type not listed in mAttributeTypes falls through to AbstractGridLayoutableNode, so
        // the answer for those types comes from the superclass.
        switch (attr) {
            case ACTION_ACTIVE:
                return mHasAuiActionActive;
            case COMMENT:
                return mHasAuiComment;
            case FONT_PITCH:
                return mHasAuiFontPitch;
            case GRID_HEIGHT:
                return mHasAuiGridHeight;
            case GRID_WIDTH:
                return mHasAuiGridWidth;
            case HEIGHT:
                return mHasAuiHeight;
            case HIDDEN:
                return mHasAuiHidden;
            case IMAGE:
                return mHasAuiImage;
            case NAME:
                return mHasAuiName;
            case POS_X:
                return mHasAuiPosX;
            case POS_Y:
                return mHasAuiPosY;
            case SIZE_POLICY:
                return mHasAuiSizePolicy;
            case STYLE:
                return mHasAuiStyle;
            case TAG:
                return mHasAuiTag;
            case TEXT:
                return mHasAuiText;
            case WIDTH:
                return mHasAuiWidth;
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
            case FONT_PITCH:
                // Enum-valued attributes are written with getDvmName; the two SizeAttribute values
                // use their own toString.
                return mAuiFontPitch.getDvmName();
            case GRID_HEIGHT:
                return Integer.toString(mAuiGridHeight);
            case GRID_WIDTH:
                return Integer.toString(mAuiGridWidth);
            case HEIGHT:
                return mAuiHeight.toString();
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case IMAGE:
                return mAuiImage;
            case NAME:
                return mAuiName;
            case POS_X:
                return Integer.toString(mAuiPosX);
            case POS_Y:
                return Integer.toString(mAuiPosY);
            case SIZE_POLICY:
                return mAuiSizePolicy.getDvmName();
            case STYLE:
                return mAuiStyle;
            case TAG:
                return mAuiTag;
            case TEXT:
                return mAuiText;
            case WIDTH:
                return mAuiWidth.toString();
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
                // Any non-zero integer counts as true. For example, "2" and "-1" both store true,
                // and getAttribute then returns "1", not the original text.
                mAuiActionActive = (Integer.parseInt(value) != 0);
                mHasAuiActionActive = true;
                break;
            case COMMENT:
                mAuiComment = value;
                mHasAuiComment = true;
                break;
            case FONT_PITCH:
                // The enum is looked up by name through fromDvmName. The flag is set only after
                // that lookup returns.
                mAuiFontPitch = FontPitch.fromDvmName(value);
                mHasAuiFontPitch = true;
                break;
            case GRID_HEIGHT:
                mAuiGridHeight = Integer.parseInt(value);
                mHasAuiGridHeight = true;
                break;
            case GRID_WIDTH:
                mAuiGridWidth = Integer.parseInt(value);
                mHasAuiGridWidth = true;
                break;
            case HEIGHT:
                // A new SizeAttribute replaces the old one, so a reference obtained earlier from
                // getAuiHeight or getHeight keeps the previous value.
                mAuiHeight = new SizeAttribute(value);
                mHasAuiHeight = true;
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
            case POS_X:
                mAuiPosX = Integer.parseInt(value);
                mHasAuiPosX = true;
                break;
            case POS_Y:
                mAuiPosY = Integer.parseInt(value);
                mHasAuiPosY = true;
                break;
            case SIZE_POLICY:
                mAuiSizePolicy = SizePolicy.fromDvmName(value);
                mHasAuiSizePolicy = true;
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
            case WIDTH:
                mAuiWidth = new SizeAttribute(value);
                mHasAuiWidth = true;
                break;
            default:
                // Types this class does not hold store nothing locally, but they still reach the
                // superclass call below.
                break;
        }

        // This runs after the local switch for every type, listed or not. If a parse above throws,
        // such as "abc" for POS_X, the exception leaves this method before this call.
        super.setAttribute(attr, value);
    }

    // attribute getters
    public final FontPitch getAuiFontPitch() { return mAuiFontPitch; }
    /**
     * These return the stored fields whether or not the attribute was set; pair them with the
     * hasAui predicates below to tell a default from a received value.
     */
    public final int getAuiGridHeight() { return mAuiGridHeight; }
    public final int getAuiGridWidth() { return mAuiGridWidth; }
    public final SizeAttribute getAuiHeight() { return mAuiHeight; }
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final String getAuiImage() { return mAuiImage; }
    public final String getAuiName() { return mAuiName; }
    public final int getAuiPosX() { return mAuiPosX; }
    public final int getAuiPosY() { return mAuiPosY; }
    public final String getAuiText() { return mAuiText; }
    public final SizeAttribute getAuiWidth() { return mAuiWidth; }

    // has-attribute predicates
    public final boolean hasAuiFontPitch() { return mHasAuiFontPitch; }
    public final boolean hasAuiGridHeight() { return mHasAuiGridHeight; }
    public final boolean hasAuiGridWidth() { return mHasAuiGridWidth; }
    public final boolean hasAuiHeight() { return mHasAuiHeight; }
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    public final boolean hasAuiImage() { return mHasAuiImage; }
    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiPosX() { return mHasAuiPosX; }
    public final boolean hasAuiPosY() { return mHasAuiPosY; }
    public final boolean hasAuiSizePolicy() { return mHasAuiSizePolicy; }
    public final boolean hasAuiWidth() { return mHasAuiWidth; }

    /**
     * Stays null until createController runs, which onAdded skips inside a navigator window.
     */
    private ButtonController mController;

    @Override
    public boolean isActionActive() {
        // Reflects the last ACTION_ACTIVE value, or false if it was never set.
        return mAuiActionActive;
    }

    /**
     * The name with everything up to and including the first dot removed, so "dialog.accept"
     * gives "accept". A name without a dot is returned whole.
     */
    @Override
    public String getActionName() {
        // Only the first dot counts. For example, "a.b.c" gives "b.c", and a name ending in a dot,
        // such as "x.", gives an empty string.
        final int i = mAuiName.indexOf(".");
        if (i != -1) {
            return mAuiName.substring(i + 1);
        }
        return mAuiName;
    }

    @Override
    public String getQualifiedActionName() {
        // The full name, including any prefix that getActionName strips.
        return mAuiName;
    }

    @Override
    public boolean hasActionName() {
        // This becomes true once NAME has been set, even if the value set was an empty string.
        return mHasAuiName;
    }

    /**
     * An empty text counts as none, so callers show the action name instead.
     */
    @Override
    public boolean hasActionText() {
        // For example, TEXT set to "" gives false here, although hasAttribute(TEXT) returns true.
        return mHasAuiText && !mAuiText.isEmpty();
    }

    @Override
    public String getActionText() {
        return mAuiText;
    }

    @Override
    public ButtonController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        Log.v("public ButtonController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        // Both arguments are ignored. Each call builds a fresh controller and replaces the one
        // held in mController.
        mController = new ButtonController(this);
        return mController;
    }

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        // No controller inside a navigator window
        final WindowNode windowNode = getAncestor(WindowNode.class);
        // A button with no WindowNode ancestor still gets a controller. Only an enclosing window
        // whose type is NAVIGATOR suppresses it.
        if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
            createController(null, null);
        }
    }

    @Override
    public ButtonController getController() {
        // Returns null when onAdded skipped creation and createController has not been called
        // otherwise.
        return mController;
    }

    @Override
    public SizeAttribute getWidth() {
        // This is the same object that getAuiWidth returns, and it is replaced on each WIDTH set.
        return mAuiWidth;
    }

    @Override
    public SizeAttribute getHeight() {
        return mAuiHeight;
    }

    /**
     * A set height is kept in a stacked layout (counted in button lines), otherwise the button
     * wraps its content.
     */
    @Override
    public int getStackHeightFlags() {
        return 3;
    }

    @Override
    public int getStackMinimumHeight() {
        return 0;
    }

    /**
     * Without a size policy the width is fixed; DYNAMIC gives 3 and INITIAL 4.
     */
    @Override
    public int getGridWidthLayoutFlags() {
        // Trace: with no SIZE_POLICY ever set, the result stays 8 even though the field defaults
        // to INITIAL. A set DYNAMIC gives 3, a set INITIAL gives 4, and any other set policy keeps
        // 8.
        int flags = 8;
        if (hasAuiSizePolicy()) {
            if (mAuiSizePolicy == SizePolicy.DYNAMIC) {
                flags = 3;
            } else if (mAuiSizePolicy == SizePolicy.INITIAL) {
                flags = 4;
            }
        }
        return flags;
    }

    @Override
    public int getGridHeightLayoutFlags() {
        return 7;
    }

    @Override
    public int getGridMinimumWidth() {
        // No minimum width is imposed from this node; only the height has a floor.
        return 0;
    }

    /**
     * At least one button line high.
     */
    @Override
    public int getGridMinimumHeight() {
        return Application.BUTTON_LINE_HEIGHT;
    }
}
