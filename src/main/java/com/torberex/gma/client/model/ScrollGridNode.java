/*
 * Keeps the attributes of a scroll grid as typed fields and serves them to the value-container
 * code of AbstractMultipleValuesContainerNode. setAttribute parses each incoming string into its
 * field and raises a has-flag, getAttribute formats the fields back to strings, and typed getters
 * let controllers read the values directly. onAdded creates a ScrollGridController unless the node
 * sits in a navigator window, and a line height passed in through setGridMinimumHeight becomes the
 * minimum grid height used in layout. The DOUBLE_CLICK string serves as the action fired by row
 * taps, and createLineController gives each row value its own MatrixLineController.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.MatrixLineController;
import com.torberex.gma.client.controllers.ScrollGridController;
import com.torberex.gma.core.android.Log;

/**
 * Scroll grid of a form: a list whose every line repeats a small grid of Matrix fields, each
 * Matrix holding one Value per row. One line controller per row. A current row of -1 means
 * none.
 */
public final class ScrollGridNode extends AbstractMultipleValuesContainerNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTIVE,
        AttributeType.BUFFER_SIZE,
        AttributeType.COMMENT,
        AttributeType.CURRENT_ROW,
        AttributeType.DIALOG_TYPE,
        AttributeType.DOUBLE_CLICK,
        AttributeType.FILTER,
        AttributeType.FOCUS_ON_FIELD,
        AttributeType.FONT_PITCH,
        AttributeType.GRID_HEIGHT,
        AttributeType.GRID_WIDTH,
        AttributeType.HEIGHT,
        AttributeType.HIDDEN,
        AttributeType.NAME,
        AttributeType.NO_FILTER,
        AttributeType.OFFSET,
        AttributeType.PAGE_SIZE,
        AttributeType.POS_X,
        AttributeType.POS_Y,
        AttributeType.SIZE,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.WANT_FIXED_PAGE_SIZE,
        AttributeType.WIDTH,
    };

    /**
     * Starts false, so isActionActive reports an inactive list until ACTIVE is sent.
     */
    private boolean       mAuiActive            = false;
    private int           mAuiBufferSize        = 0;
    private String        mAuiComment           = "";
    /**
     * Starts at -1, the no-current-row value, and getAttribute reports "-1" until CURRENT_ROW is
     * set.
     */
    private int           mAuiCurrentRow        = -1;
    private DialogType    mAuiDialogType        = DialogType.NONE;
    /**
     * Empty until DOUBLE_CLICK is set; the same string is returned as action name, qualified
     * action name and action text.
     */
    private String        mAuiDoubleClick       = "";
    private String        mAuiFilter            = "";
    private boolean       mAuiFocusOnField      = false;
    private FontPitch     mAuiFontPitch         = FontPitch.DEFAULT;
    /**
     * A one-by-one grid cell by default; getWidth and getHeight fall back to these counts when
     * WIDTH or HEIGHT was never set.
     */
    private int           mAuiGridHeight        = 1;
    private int           mAuiGridWidth         = 1;
    private SizeAttribute mAuiHeight            = new SizeAttribute();
    private Visibility    mAuiHidden            = Visibility.VISIBLE;
    private String        mAuiName              = "";
    private boolean       mAuiNoFilter          = false;
    /**
     * Offset, page size and size start at 0 and are stored exactly as sent, with no check against
     * each other.
     */
    private int           mAuiOffset            = 0;
    private int           mAuiPageSize          = 0;
    private int           mAuiPosX              = 0;
    private int           mAuiPosY              = 0;
    private int           mAuiSize              = 0;
    private String        mAuiStyle             = "";
    private String        mAuiTag               = "";
    private boolean       mAuiWantFixedPageSize = false;
    private SizeAttribute mAuiWidth             = new SizeAttribute();

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiActive            = false;
    private boolean mHasAuiBufferSize        = false;
    private boolean mHasAuiComment           = false;
    private boolean mHasAuiCurrentRow        = false;
    private boolean mHasAuiDialogType        = false;
    private boolean mHasAuiDoubleClick       = false;
    private boolean mHasAuiFilter            = false;
    private boolean mHasAuiFocusOnField      = false;
    private boolean mHasAuiFontPitch         = false;
    private boolean mHasAuiGridHeight        = false;
    private boolean mHasAuiGridWidth         = false;
    private boolean mHasAuiHeight            = false;
    private boolean mHasAuiHidden            = false;
    private boolean mHasAuiName              = false;
    private boolean mHasAuiNoFilter          = false;
    private boolean mHasAuiOffset            = false;
    private boolean mHasAuiPageSize          = false;
    private boolean mHasAuiPosX              = false;
    private boolean mHasAuiPosY              = false;
    private boolean mHasAuiSize              = false;
    private boolean mHasAuiStyle             = false;
    private boolean mHasAuiTag               = false;
    private boolean mHasAuiWantFixedPageSize = false;
    private boolean mHasAuiWidth             = false;

    /**
     * app, idRef and parent go unchanged to the super class; the constructor itself only logs.
     */
    public ScrollGridNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ScrollGridNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.SCROLL_GRID;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Each of the listed types is answered from its own flag; any other type goes to the super
        // class, so the list and this switch must cover the same types.
        switch (attr) {
            case ACTIVE:
                return mHasAuiActive;
            case BUFFER_SIZE:
                return mHasAuiBufferSize;
            case COMMENT:
                return mHasAuiComment;
            case CURRENT_ROW:
                return mHasAuiCurrentRow;
            case DIALOG_TYPE:
                return mHasAuiDialogType;
            case DOUBLE_CLICK:
                return mHasAuiDoubleClick;
            case FILTER:
                return mHasAuiFilter;
            case FOCUS_ON_FIELD:
                return mHasAuiFocusOnField;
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
            case NAME:
                return mHasAuiName;
            case NO_FILTER:
                return mHasAuiNoFilter;
            case OFFSET:
                return mHasAuiOffset;
            case PAGE_SIZE:
                return mHasAuiPageSize;
            case POS_X:
                return mHasAuiPosX;
            case POS_Y:
                return mHasAuiPosY;
            case SIZE:
                return mHasAuiSize;
            case STYLE:
                return mHasAuiStyle;
            case TAG:
                return mHasAuiTag;
            case WANT_FIXED_PAGE_SIZE:
                return mHasAuiWantFixedPageSize;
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
        // For example, with ACTIVE never set this returns "0", and with CURRENT_ROW never set it
        // returns "-1".
        switch (attr) {
            case ACTIVE:
                return mAuiActive ? "1" : "0";
            case BUFFER_SIZE:
                return Integer.toString(mAuiBufferSize);
            case COMMENT:
                return mAuiComment;
            case CURRENT_ROW:
                return Integer.toString(mAuiCurrentRow);
            case DIALOG_TYPE:
                return mAuiDialogType.getDvmName();
            case DOUBLE_CLICK:
                return mAuiDoubleClick;
            case FILTER:
                return mAuiFilter;
            case FOCUS_ON_FIELD:
                return mAuiFocusOnField ? "1" : "0";
            case FONT_PITCH:
                return mAuiFontPitch.getDvmName();
            case GRID_HEIGHT:
                return Integer.toString(mAuiGridHeight);
            case GRID_WIDTH:
                return Integer.toString(mAuiGridWidth);
            case HEIGHT:
                return mAuiHeight.toString();
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case NAME:
                return mAuiName;
            case NO_FILTER:
                return mAuiNoFilter ? "1" : "0";
            case OFFSET:
                return Integer.toString(mAuiOffset);
            case PAGE_SIZE:
                return Integer.toString(mAuiPageSize);
            case POS_X:
                return Integer.toString(mAuiPosX);
            case POS_Y:
                return Integer.toString(mAuiPosY);
            case SIZE:
                return Integer.toString(mAuiSize);
            case STYLE:
                return mAuiStyle;
            case TAG:
                return mAuiTag;
            case WANT_FIXED_PAGE_SIZE:
                return mAuiWantFixedPageSize ? "1" : "0";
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
        // Logged before parsing, so a rejected value still appears in the log.
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
            case ACTIVE:
                // Any nonzero integer counts as true: "1" and "2" both give true, "0" gives false,
                // and a word such as "true" throws.
                mAuiActive = (Integer.parseInt(value) != 0);
                mHasAuiActive = true;
                break;
            case BUFFER_SIZE:
                mAuiBufferSize = Integer.parseInt(value);
                mHasAuiBufferSize = true;
                break;
            case COMMENT:
                mAuiComment = value;
                mHasAuiComment = true;
                break;
            case CURRENT_ROW:
                // Stored as sent with no range check; -1 again stands for no current row.
                mAuiCurrentRow = Integer.parseInt(value);
                mHasAuiCurrentRow = true;
                break;
            case DIALOG_TYPE:
                // Enum attributes are mapped from their text name by each enum's fromDvmName;
                // getAttribute maps them back with getDvmName.
                mAuiDialogType = DialogType.fromDvmName(value);
                mHasAuiDialogType = true;
                break;
            case DOUBLE_CLICK:
                mAuiDoubleClick = value;
                mHasAuiDoubleClick = true;
                break;
            case FILTER:
                mAuiFilter = value;
                mHasAuiFilter = true;
                break;
            case FOCUS_ON_FIELD:
                mAuiFocusOnField = (Integer.parseInt(value) != 0);
                mHasAuiFocusOnField = true;
                break;
            case FONT_PITCH:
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
                mAuiHeight = new SizeAttribute(value);
                mHasAuiHeight = true;
                break;
            case HIDDEN:
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case NO_FILTER:
                mAuiNoFilter = (Integer.parseInt(value) != 0);
                mHasAuiNoFilter = true;
                break;
            case OFFSET:
                mAuiOffset = Integer.parseInt(value);
                mHasAuiOffset = true;
                break;
            case PAGE_SIZE:
                mAuiPageSize = Integer.parseInt(value);
                mHasAuiPageSize = true;
                break;
            case POS_X:
                mAuiPosX = Integer.parseInt(value);
                mHasAuiPosX = true;
                break;
            case POS_Y:
                mAuiPosY = Integer.parseInt(value);
                mHasAuiPosY = true;
                break;
            case SIZE:
                mAuiSize = Integer.parseInt(value);
                mHasAuiSize = true;
                break;
            case STYLE:
                mAuiStyle = value;
                mHasAuiStyle = true;
                break;
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            case WANT_FIXED_PAGE_SIZE:
                mAuiWantFixedPageSize = (Integer.parseInt(value) != 0);
                mHasAuiWantFixedPageSize = true;
                break;
            case WIDTH:
                mAuiWidth = new SizeAttribute(value);
                mHasAuiWidth = true;
                break;
            default:
                break;
        }

        // Reached only when the switch did not throw, so a value that fails to parse is kept from
        // the super class as well.
        super.setAttribute(attr, value);
    }

    // attribute getters
    public final boolean isAuiActive() { return mAuiActive; }
    /**
     * These return the same fields getAttribute formats, holding the defaults until the matching
     * attribute has been set.
     */
    public final int getAuiBufferSize() { return mAuiBufferSize; }
    public final int getAuiCurrentRow() { return mAuiCurrentRow; }
    public final String getAuiFilter() { return mAuiFilter; }
    public final FontPitch getAuiFontPitch() { return mAuiFontPitch; }
    public final int getAuiGridHeight() { return mAuiGridHeight; }
    public final int getAuiGridWidth() { return mAuiGridWidth; }
    public final SizeAttribute getAuiHeight() { return mAuiHeight; }
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final boolean isAuiNoFilter() { return mAuiNoFilter; }
    public final int getAuiOffset() { return mAuiOffset; }
    public final int getAuiPageSize() { return mAuiPageSize; }
    public final int getAuiPosX() { return mAuiPosX; }
    public final int getAuiPosY() { return mAuiPosY; }
    public final int getAuiSize() { return mAuiSize; }
    public final SizeAttribute getAuiWidth() { return mAuiWidth; }

    // has-attribute predicates
    public final boolean hasAuiFontPitch() { return mHasAuiFontPitch; }
    /**
     * These read the has-flags directly; hasAuiWidth and hasAuiHeight pick the branch taken by
     * getWidth and getHeight.
     */
    public final boolean hasAuiGridHeight() { return mHasAuiGridHeight; }
    public final boolean hasAuiGridWidth() { return mHasAuiGridWidth; }
    public final boolean hasAuiHeight() { return mHasAuiHeight; }
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    public final boolean hasAuiPosX() { return mHasAuiPosX; }
    public final boolean hasAuiPosY() { return mHasAuiPosY; }
    public final boolean hasAuiWidth() { return mHasAuiWidth; }

    /**
     * Null until createController runs, and it stays null when onAdded skips creation.
     */
    private ScrollGridController mController;

    /**
     * The height of one line, set by the controller once its lines are measured, so that the
     * container is at least one line high in its grid.
     */
    private int mGridMinimumHeight = 0;

    /**
     * Stored as given, with no check for negative values; getGridMinimumHeight hands it to the
     * grid layout.
     */
    public void setGridMinimumHeight(int height) {
        Log.v("public void setGridMinimumHeight(height='", height, "')");
        mGridMinimumHeight = height;
    }

    /**
     * Both this and isActionActive read their attribute fields directly, which are false until
     * FOCUS_ON_FIELD or ACTIVE arrive.
     */
    @Override
    public boolean isFocusOnField() {
        return mAuiFocusOnField;
    }

    @Override
    public boolean isActionActive() {
        return mAuiActive;
    }

    /**
     * A tap on a row fires the container as an action named by its double-click action.
     */
    @Override
    public boolean hasActionName() {
        // Tests the flag rather than the text, so DOUBLE_CLICK set to an empty string still counts
        // as having an action name.
        return mHasAuiDoubleClick;
    }

    @Override
    public boolean hasActionText() {
        // Reports no action text whatever DOUBLE_CLICK holds.
        return false;
    }

    @Override
    public String getActionName() {
        // The name, the qualified name and the text all come from the same DOUBLE_CLICK string,
        // empty until it is set.
        return mAuiDoubleClick;
    }

    @Override
    public String getQualifiedActionName() {
        return mAuiDoubleClick;
    }

    @Override
    public String getActionText() {
        return mAuiDoubleClick;
    }

    /**
     * The set width, else the grid width in characters.
     */
    @Override
    public SizeAttribute getWidth() {
        // With WIDTH never set and GRID_WIDTH "20", this gives 20 characters; once WIDTH has been
        // set the grid width is ignored, since the flag is never cleared.
        return hasAuiWidth() ? mAuiWidth : new SizeAttribute(mAuiGridWidth, SizeAttribute.Unit.CHARACTER);
    }

    /**
     * The set height, else the grid height in lines of characters.
     */
    @Override
    public SizeAttribute getHeight() {
        // With HEIGHT never set and GRID_HEIGHT "5", this gives 5 in character units.
        return hasAuiHeight() ? mAuiHeight : new SizeAttribute(mAuiGridHeight, SizeAttribute.Unit.CHARACTER);
    }

    /**
     * The list may shrink and grow and stretches in both directions.
     */
    @Override
    public int getGridWidthLayoutFlags() {
        // 3 | 0x10 equals 19; getGridHeightLayoutFlags returns the same mask, so both axes are
        // laid out alike.
        return 3 | 0x10;
    }

    @Override
    public int getGridHeightLayoutFlags() {
        return 3 | 0x10;
    }

    @Override
    public int getGridMinimumWidth() {
        // No minimum width is asked of the grid layout.
        return 0;
    }

    @Override
    public int getGridMinimumHeight() {
        // 0 until setGridMinimumHeight is called, so before that the list asks for no minimum
        // height.
        return mGridMinimumHeight;
    }

    @Override
    public ScrollGridController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        // Logged with both arguments even though neither is read below.
        Log.v("public ScrollGridController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        // Each call builds a new controller and replaces any one already held, and getController
        // then returns the newest.
        mController = new ScrollGridController(this);
        return mController;
    }

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        // No controller inside a navigator window
        final WindowNode windowNode = getAncestor(WindowNode.class);
        // With no WindowNode ancestor a controller is still made; only a navigator window stops
        // it.
        if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
            // Passing null is enough here because createController does not read its arguments.
            createController(null, null);
        }
    }

    /**
     * Null before onAdded and inside a navigator window.
     */
    @Override
    public ScrollGridController getController() {
        return mController;
    }

    @Override
    public AbstractLineController createLineController(ValueNode valueNode) {
        Log.v("public AbstractLineController createLineController(valueNode='", valueNode, "')");
        // Each call wraps the given row value in a new MatrixLineController, and this node keeps
        // no reference to it.
        return new MatrixLineController(valueNode);
    }
}
