/*
 * Keeps the attributes of a table as typed fields, parsed from the name and value strings that
 * setAttribute receives, each paired with a has-flag recording that it was set. getAttribute turns
 * the fields back into strings, and layout, focus and action code read them through the typed
 * getters and overrides. When the node is added outside a navigator window, onAdded creates its
 * TableController. Line controllers are built per ValueNode on demand, and the row-action image
 * check walks the TableActionsNode and TableActionNode children. setAttribute must reach a numeric
 * attribute before its getter returns anything but the field default.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.TableColumnLineController;
import com.torberex.gma.client.controllers.TableController;
import com.torberex.gma.core.android.Log;

/**
 * Table of a form: TableColumn children, each with one Value per row in its ValueList. The table
 * shows a window of PAGE_SIZE rows from OFFSET among SIZE, one line controller per row. A current
 * row of -1 means none.
 */
public final class TableNode extends AbstractMultipleValuesContainerNode implements IActionContainerNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTIVE,
        AttributeType.BUFFER_SIZE,
        AttributeType.COMMENT,
        AttributeType.CURRENT_COLUMN,
        AttributeType.CURRENT_ROW,
        AttributeType.DETAIL_ACTION,
        AttributeType.DIALOG_TYPE,
        AttributeType.DOUBLE_CLICK,
        AttributeType.EXPANDED_COLUMN,
        AttributeType.FILTER,
        AttributeType.FOCUS_ON_FIELD,
        AttributeType.FONT_PITCH,
        AttributeType.GRID_HEIGHT,
        AttributeType.GRID_WIDTH,
        AttributeType.HEIGHT,
        AttributeType.HIDDEN,
        AttributeType.ID_COLUMN,
        AttributeType.IMAGE_COLLAPSED,
        AttributeType.IMAGE_EXPANDED,
        AttributeType.IMAGE_LEAF,
        AttributeType.IS_TREE,
        AttributeType.MULTI_ROW_SELECTION,
        AttributeType.NAME,
        AttributeType.NO_FILTER,
        AttributeType.OFFSET,
        AttributeType.PAGE_SIZE,
        AttributeType.PARENT_ID_COLUMN,
        AttributeType.POS_X,
        AttributeType.POS_Y,
        AttributeType.SIZE,
        AttributeType.SORT_COLUMN,
        AttributeType.SORT_TYPE,
        AttributeType.STYLE,
        AttributeType.TAB_INDEX,
        AttributeType.TAG,
        AttributeType.UNHIDABLE_COLUMNS,
        AttributeType.UNMOVABLE_COLUMNS,
        AttributeType.UNSIZABLE_COLUMNS,
        AttributeType.UNSORTABLE_COLUMNS,
        AttributeType.WANT_FIXED_PAGE_SIZE,
        AttributeType.WIDTH,
    };

    /**
     * One flag answers isActive, isActionActive and isAuiActive alike, so setting ACTIVE to "0"
     * turns the table off for all three readers at once.
     */
    private boolean       mAuiActive            = false;
    private int           mAuiBufferSize        = 0;
    private String        mAuiComment           = "";
    private int           mAuiCurrentColumn     = 0;
    /**
     * Until CURRENT_ROW is sent, getAuiCurrentRow returns -1 and getAttribute(CURRENT_ROW) returns
     * the string "-1".
     */
    private int           mAuiCurrentRow        = -1;
    private String        mAuiDetailAction      = "";
    private DialogType    mAuiDialogType        = DialogType.NONE;
    private String        mAuiDoubleClick       = "";
    private String        mAuiExpandedColumn    = "";
    private String        mAuiFilter            = "";
    private boolean       mAuiFocusOnField      = false;
    private FontPitch     mAuiFontPitch         = FontPitch.DEFAULT;
    /**
     * GRID_HEIGHT and GRID_WIDTH start at 1 rather than 0, so an unsized table falls back in
     * getWidth and getHeight to one character by one line instead of zero.
     */
    private int           mAuiGridHeight        = 1;
    private int           mAuiGridWidth         = 1;
    /**
     * This default object is never returned by getHeight; hasAuiHeight gates it and the grid
     * height is used until HEIGHT is set. getAttribute(HEIGHT) and getAuiHeight do return it
     * unset.
     */
    private SizeAttribute mAuiHeight            = new SizeAttribute();
    private Visibility    mAuiHidden            = Visibility.VISIBLE;
    private String        mAuiIdColumn          = "";
    private String        mAuiImageCollapsed    = "";
    private String        mAuiImageExpanded     = "";
    private String        mAuiImageLeaf         = "";
    private boolean       mAuiIsTree            = false;
    private boolean       mAuiMultiRowSelection = false;
    private String        mAuiName              = "";
    private boolean       mAuiNoFilter          = false;
    /**
     * OFFSET and PAGE_SIZE start at 0 and are taken as given; setAttribute checks neither sign nor
     * range against SIZE.
     */
    private int           mAuiOffset            = 0;
    private int           mAuiPageSize          = 0;
    private String        mAuiParentIdColumn    = "";
    private int           mAuiPosX              = 0;
    private int           mAuiPosY              = 0;
    private int           mAuiSize              = 0;
    /**
     * Starts at -1, so getAttribute(SORT_COLUMN) returns "-1" before the attribute arrives.
     */
    private int           mAuiSortColumn        = -1;
    private SortType      mAuiSortType          = SortType.NONE;
    private String        mAuiStyle             = "";
    private int           mAuiTabIndex          = 0;
    private String        mAuiTag               = "";
    private boolean       mAuiUnhidableColumns  = false;
    private boolean       mAuiUnmovableColumns  = false;
    private boolean       mAuiUnsizableColumns  = false;
    private boolean       mAuiUnsortableColumns = false;
    private boolean       mAuiWantFixedPageSize = false;
    private SizeAttribute mAuiWidth             = new SizeAttribute();

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiActive            = false;
    private boolean mHasAuiBufferSize        = false;
    private boolean mHasAuiComment           = false;
    private boolean mHasAuiCurrentColumn     = false;
    private boolean mHasAuiCurrentRow        = false;
    private boolean mHasAuiDetailAction      = false;
    private boolean mHasAuiDialogType        = false;
    private boolean mHasAuiDoubleClick       = false;
    private boolean mHasAuiExpandedColumn    = false;
    private boolean mHasAuiFilter            = false;
    private boolean mHasAuiFocusOnField      = false;
    private boolean mHasAuiFontPitch         = false;
    private boolean mHasAuiGridHeight        = false;
    private boolean mHasAuiGridWidth         = false;
    /**
     * Unlike most flags, this one and mHasAuiWidth change behaviour: getHeight and getWidth
     * consult them to choose between the set size and the grid fallback.
     */
    private boolean mHasAuiHeight            = false;
    private boolean mHasAuiHidden            = false;
    private boolean mHasAuiIdColumn          = false;
    private boolean mHasAuiImageCollapsed    = false;
    private boolean mHasAuiImageExpanded     = false;
    private boolean mHasAuiImageLeaf         = false;
    private boolean mHasAuiIsTree            = false;
    private boolean mHasAuiMultiRowSelection = false;
    private boolean mHasAuiName              = false;
    private boolean mHasAuiNoFilter          = false;
    private boolean mHasAuiOffset            = false;
    private boolean mHasAuiPageSize          = false;
    private boolean mHasAuiParentIdColumn    = false;
    private boolean mHasAuiPosX              = false;
    private boolean mHasAuiPosY              = false;
    private boolean mHasAuiSize              = false;
    private boolean mHasAuiSortColumn        = false;
    private boolean mHasAuiSortType          = false;
    private boolean mHasAuiStyle             = false;
    private boolean mHasAuiTabIndex          = false;
    private boolean mHasAuiTag               = false;
    private boolean mHasAuiUnhidableColumns  = false;
    private boolean mHasAuiUnmovableColumns  = false;
    private boolean mHasAuiUnsizableColumns  = false;
    private boolean mHasAuiUnsortableColumns = false;
    private boolean mHasAuiWantFixedPageSize = false;
    private boolean mHasAuiWidth             = false;

    /**
     * No attribute is set here, so every has-flag starts false and every field holds its default
     * until the first setAttribute.
     */
    public TableNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TableNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.TABLE;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Attributes listed in mAttributeTypes answer from their own has-flag; any other type is
        // left to the super class.
        switch (attr) {
            case ACTIVE:
                return mHasAuiActive;
            case BUFFER_SIZE:
                return mHasAuiBufferSize;
            case COMMENT:
                return mHasAuiComment;
            case CURRENT_COLUMN:
                return mHasAuiCurrentColumn;
            case CURRENT_ROW:
                return mHasAuiCurrentRow;
            case DETAIL_ACTION:
                return mHasAuiDetailAction;
            case DIALOG_TYPE:
                return mHasAuiDialogType;
            case DOUBLE_CLICK:
                return mHasAuiDoubleClick;
            case EXPANDED_COLUMN:
                return mHasAuiExpandedColumn;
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
            case ID_COLUMN:
                return mHasAuiIdColumn;
            case IMAGE_COLLAPSED:
                return mHasAuiImageCollapsed;
            case IMAGE_EXPANDED:
                return mHasAuiImageExpanded;
            case IMAGE_LEAF:
                return mHasAuiImageLeaf;
            case IS_TREE:
                return mHasAuiIsTree;
            case MULTI_ROW_SELECTION:
                return mHasAuiMultiRowSelection;
            case NAME:
                return mHasAuiName;
            case NO_FILTER:
                return mHasAuiNoFilter;
            case OFFSET:
                return mHasAuiOffset;
            case PAGE_SIZE:
                return mHasAuiPageSize;
            case PARENT_ID_COLUMN:
                return mHasAuiParentIdColumn;
            case POS_X:
                return mHasAuiPosX;
            case POS_Y:
                return mHasAuiPosY;
            case SIZE:
                return mHasAuiSize;
            case SORT_COLUMN:
                return mHasAuiSortColumn;
            case SORT_TYPE:
                return mHasAuiSortType;
            case STYLE:
                return mHasAuiStyle;
            case TAB_INDEX:
                return mHasAuiTabIndex;
            case TAG:
                return mHasAuiTag;
            case UNHIDABLE_COLUMNS:
                return mHasAuiUnhidableColumns;
            case UNMOVABLE_COLUMNS:
                return mHasAuiUnmovableColumns;
            case UNSIZABLE_COLUMNS:
                return mHasAuiUnsizableColumns;
            case UNSORTABLE_COLUMNS:
                return mHasAuiUnsortableColumns;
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
        // Ints go out through Integer.toString, enums through getDvmName and sizes through
        // SizeAttribute.toString. For example, SORT_COLUMN set to "3" reads back as "3", and
        // HIDDEN reads back the name its Visibility value gives.
        switch (attr) {
            case ACTIVE:
                return mAuiActive ? "1" : "0";
            case BUFFER_SIZE:
                return Integer.toString(mAuiBufferSize);
            case COMMENT:
                return mAuiComment;
            case CURRENT_COLUMN:
                return Integer.toString(mAuiCurrentColumn);
            case CURRENT_ROW:
                return Integer.toString(mAuiCurrentRow);
            case DETAIL_ACTION:
                return mAuiDetailAction;
            case DIALOG_TYPE:
                return mAuiDialogType.getDvmName();
            case DOUBLE_CLICK:
                return mAuiDoubleClick;
            case EXPANDED_COLUMN:
                return mAuiExpandedColumn;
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
            case ID_COLUMN:
                return mAuiIdColumn;
            case IMAGE_COLLAPSED:
                return mAuiImageCollapsed;
            case IMAGE_EXPANDED:
                return mAuiImageExpanded;
            case IMAGE_LEAF:
                return mAuiImageLeaf;
            case IS_TREE:
                return mAuiIsTree ? "1" : "0";
            case MULTI_ROW_SELECTION:
                return mAuiMultiRowSelection ? "1" : "0";
            case NAME:
                return mAuiName;
            case NO_FILTER:
                return mAuiNoFilter ? "1" : "0";
            case OFFSET:
                return Integer.toString(mAuiOffset);
            case PAGE_SIZE:
                return Integer.toString(mAuiPageSize);
            case PARENT_ID_COLUMN:
                return mAuiParentIdColumn;
            case POS_X:
                return Integer.toString(mAuiPosX);
            case POS_Y:
                return Integer.toString(mAuiPosY);
            case SIZE:
                return Integer.toString(mAuiSize);
            case SORT_COLUMN:
                return Integer.toString(mAuiSortColumn);
            case SORT_TYPE:
                return mAuiSortType.getDvmName();
            case STYLE:
                return mAuiStyle;
            case TAB_INDEX:
                return Integer.toString(mAuiTabIndex);
            case TAG:
                return mAuiTag;
            case UNHIDABLE_COLUMNS:
                return mAuiUnhidableColumns ? "1" : "0";
            case UNMOVABLE_COLUMNS:
                return mAuiUnmovableColumns ? "1" : "0";
            case UNSIZABLE_COLUMNS:
                return mAuiUnsizableColumns ? "1" : "0";
            case UNSORTABLE_COLUMNS:
                return mAuiUnsortableColumns ? "1" : "0";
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
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        // Boolean attributes are normalised: IS_TREE set to "2" stores true, so
        // getAttribute(IS_TREE) then returns "1", not "2".
        switch (attr) {
            case ACTIVE:
                // Any non-zero number counts as true, including negatives such as "-1"; only "0"
                // or another zero form yields false.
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
            case CURRENT_COLUMN:
                mAuiCurrentColumn = Integer.parseInt(value);
                mHasAuiCurrentColumn = true;
                break;
            case CURRENT_ROW:
                mAuiCurrentRow = Integer.parseInt(value);
                mHasAuiCurrentRow = true;
                break;
            case DETAIL_ACTION:
                mAuiDetailAction = value;
                mHasAuiDetailAction = true;
                break;
            case DIALOG_TYPE:
                // Enum attributes are converted by each enum's fromDvmName and written back by
                // getDvmName in getAttribute.
                mAuiDialogType = DialogType.fromDvmName(value);
                mHasAuiDialogType = true;
                break;
            case DOUBLE_CLICK:
                mAuiDoubleClick = value;
                mHasAuiDoubleClick = true;
                break;
            case EXPANDED_COLUMN:
                mAuiExpandedColumn = value;
                mHasAuiExpandedColumn = true;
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
                // A fresh SizeAttribute is parsed from the string each time; once the flag is set,
                // getHeight returns this object instead of the grid height.
                mAuiHeight = new SizeAttribute(value);
                mHasAuiHeight = true;
                break;
            case HIDDEN:
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
                break;
            case ID_COLUMN:
                mAuiIdColumn = value;
                mHasAuiIdColumn = true;
                break;
            case IMAGE_COLLAPSED:
                mAuiImageCollapsed = value;
                mHasAuiImageCollapsed = true;
                break;
            case IMAGE_EXPANDED:
                mAuiImageExpanded = value;
                mHasAuiImageExpanded = true;
                break;
            case IMAGE_LEAF:
                mAuiImageLeaf = value;
                mHasAuiImageLeaf = true;
                break;
            case IS_TREE:
                mAuiIsTree = (Integer.parseInt(value) != 0);
                mHasAuiIsTree = true;
                break;
            case MULTI_ROW_SELECTION:
                mAuiMultiRowSelection = (Integer.parseInt(value) != 0);
                mHasAuiMultiRowSelection = true;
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
            case PARENT_ID_COLUMN:
                mAuiParentIdColumn = value;
                mHasAuiParentIdColumn = true;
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
            case SORT_COLUMN:
                mAuiSortColumn = Integer.parseInt(value);
                mHasAuiSortColumn = true;
                break;
            case SORT_TYPE:
                mAuiSortType = SortType.fromDvmName(value);
                mHasAuiSortType = true;
                break;
            case STYLE:
                mAuiStyle = value;
                mHasAuiStyle = true;
                break;
            case TAB_INDEX:
                mAuiTabIndex = Integer.parseInt(value);
                mHasAuiTabIndex = true;
                break;
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            case UNHIDABLE_COLUMNS:
                mAuiUnhidableColumns = (Integer.parseInt(value) != 0);
                mHasAuiUnhidableColumns = true;
                break;
            case UNMOVABLE_COLUMNS:
                mAuiUnmovableColumns = (Integer.parseInt(value) != 0);
                mHasAuiUnmovableColumns = true;
                break;
            case UNSIZABLE_COLUMNS:
                mAuiUnsizableColumns = (Integer.parseInt(value) != 0);
                mHasAuiUnsizableColumns = true;
                break;
            case UNSORTABLE_COLUMNS:
                mAuiUnsortableColumns = (Integer.parseInt(value) != 0);
                mHasAuiUnsortableColumns = true;
                break;
            case WANT_FIXED_PAGE_SIZE:
                mAuiWantFixedPageSize = (Integer.parseInt(value) != 0);
                mHasAuiWantFixedPageSize = true;
                break;
            case WIDTH:
                mAuiWidth = new SizeAttribute(value);
                mHasAuiWidth = true;
                break;
            // Types not listed in mAttributeTypes change no field here and reach only the super
            // class below.
            default:
                break;
        }

        // Runs after the local switch for every type, so the super class also sees listed
        // attributes; if Integer.parseInt threw above, the call is never reached.
        super.setAttribute(attr, value);
    }

    // attribute getters
    public final boolean isAuiActive() { return mAuiActive; }
    /**
     * These return the raw fields, so an unset attribute yields its declared default rather than
     * any sign of absence; pair them with the has-predicates below where that matters.
     */
    public final int getAuiBufferSize() { return mAuiBufferSize; }
    public final int getAuiCurrentRow() { return mAuiCurrentRow; }
    public final String getAuiDoubleClick() { return mAuiDoubleClick; }
    public final String getAuiFilter() { return mAuiFilter; }
    public final boolean isAuiFocusOnField() { return mAuiFocusOnField; }
    public final FontPitch getAuiFontPitch() { return mAuiFontPitch; }
    public final int getAuiGridHeight() { return mAuiGridHeight; }
    public final int getAuiGridWidth() { return mAuiGridWidth; }
    public final SizeAttribute getAuiHeight() { return mAuiHeight; }
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final String getAuiName() { return mAuiName; }
    public final boolean isAuiNoFilter() { return mAuiNoFilter; }
    public final int getAuiOffset() { return mAuiOffset; }
    public final int getAuiPageSize() { return mAuiPageSize; }
    public final int getAuiPosX() { return mAuiPosX; }
    public final int getAuiPosY() { return mAuiPosY; }
    public final int getAuiSize() { return mAuiSize; }
    public final SizeAttribute getAuiWidth() { return mAuiWidth; }

    // has-attribute predicates
    public final boolean hasAuiFontPitch() { return mHasAuiFontPitch; }
    public final boolean hasAuiGridHeight() { return mHasAuiGridHeight; }
    public final boolean hasAuiGridWidth() { return mHasAuiGridWidth; }
    public final boolean hasAuiHeight() { return mHasAuiHeight; }
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiPosX() { return mHasAuiPosX; }
    public final boolean hasAuiPosY() { return mHasAuiPosY; }
    public final boolean hasAuiWantFixedPageSize() { return mHasAuiWantFixedPageSize; }
    public final boolean hasAuiWidth() { return mHasAuiWidth; }

    /**
     * Assigned only by createController, which replaces any earlier instance on each call.
     */
    private TableController mController;

    /**
     * The height of one line, set by the controller once its lines are measured, so that the
     * container is at least one line high in its grid.
     */
    private int mGridMinimumHeight = 0;

    /**
     * Stored without checks; getGridMinimumHeight returns whatever was last passed, 0 until the
     * first call.
     */
    public void setGridMinimumHeight(int height) {
        Log.v("public void setGridMinimumHeight(height='", height, "')");
        mGridMinimumHeight = height;
    }

    /**
     * Same field as isAuiFocusOnField, exposed through the overridden method.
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
        return mHasAuiDoubleClick;
    }

    /**
     * Always false, even when DOUBLE_CLICK is set, although getActionText below still returns that
     * name.
     */
    @Override
    public boolean hasActionText() {
        return false;
    }

    /**
     * Returns "" when DOUBLE_CLICK was never set; hasActionName is the check that tells an unset
     * name from an empty one.
     */
    @Override
    public String getActionName() {
        return mAuiDoubleClick;
    }

    /**
     * Returns the double-click name unchanged, the same string as getActionName, with no qualifier
     * added.
     */
    @Override
    public String getQualifiedActionName() {
        return mAuiDoubleClick;
    }

    /**
     * Also the double-click name, the same string as the two methods above.
     */
    @Override
    public String getActionText() {
        return mAuiDoubleClick;
    }

    /**
     * The set width, else the grid width in characters.
     */
    @Override
    public SizeAttribute getWidth() {
        // For example, GRID_WIDTH "20" with no WIDTH yields a new SizeAttribute(20, CHARACTER) on
        // each call; after WIDTH is set, the stored object is returned whatever the grid width.
        return hasAuiWidth() ? mAuiWidth : new SizeAttribute(mAuiGridWidth, SizeAttribute.Unit.CHARACTER);
    }

    /**
     * The set height, else the grid height in lines of characters.
     */
    @Override
    public SizeAttribute getHeight() {
        // For example, GRID_HEIGHT "10" with no HEIGHT gives a new SizeAttribute(10, CHARACTER)
        // per call; a set HEIGHT wins from then on.
        return hasAuiHeight() ? mAuiHeight : new SizeAttribute(mAuiGridHeight, SizeAttribute.Unit.CHARACTER);
    }

    /**
     * The list may shrink and grow and stretches in both directions.
     */
    @Override
    public int getGridWidthLayoutFlags() {
        // Evaluates to 19; the height method below returns the same value, so both axes are laid
        // out alike.
        return 3 | 0x10;
    }

    @Override
    public int getGridHeightLayoutFlags() {
        return 3 | 0x10;
    }

    /**
     * Places no lower bound on width, while the height minimum comes from setGridMinimumHeight.
     */
    @Override
    public int getGridMinimumWidth() {
        return 0;
    }

    @Override
    public int getGridMinimumHeight() {
        return mGridMinimumHeight;
    }

    @Override
    public TableController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        Log.v("public TableController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        mController = new TableController(this);
        return mController;
    }

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        // No controller inside a navigator window
        final WindowNode windowNode = getAncestor(WindowNode.class);
        // A table with no WindowNode ancestor also gets a controller; only a navigator window
        // suppresses it, leaving getController to return null.
        if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
            createController(null, null);
        }
    }

    /**
     * Null before onAdded and inside a navigator window.
     */
    @Override
    public TableController getController() {
        return mController;
    }

    @Override
    public AbstractLineController createLineController(ValueNode valueNode) {
        Log.v("public AbstractLineController createLineController(valueNode='", valueNode, "')");
        return new TableColumnLineController(valueNode);
    }

    @Override
    public boolean isActive() {
        return mAuiActive;
    }

    /**
     * Looks at the table's own row actions.
     */
    @Override
    public boolean containsActionWithImage() {
        Log.v("public boolean containsActionWithImage()");
        for (TableActionsNode tableActionsNode : getChildren(TableActionsNode.class)) {
            for (TableActionNode tableActionNode : tableActionsNode.getChildren(TableActionNode.class)) {
                if (tableActionNode.hasAuiImage()) {
                    return true;
                }
            }
        }
        return false;
    }
}
