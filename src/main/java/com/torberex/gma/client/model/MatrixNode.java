/*
 * Holds the attributes of one scroll-grid field as typed fields, each paired with a has-flag, and
 * converts them to and from the string form used by the generic attribute methods. setAttribute
 * parses an incoming string into its field and raises the flag, getAttribute turns the field back
 * into a string, and hasAttribute reports the flag; any type not handled here is passed to
 * AbstractNode. The typed getters read the same fields directly. After attributes change,
 * onSetAttributes forwards the list of changed types to every Value under the first ValueList
 * child, so each row's Value sees the field-level change.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;
import java.util.List;

/**
 * Field of a scroll grid: its first child is the widget, and its ValueList holds one Value per
 * row. A current row of -1 means the field has none.
 */
public final class MatrixNode extends AbstractNode implements IValueContainerNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTIVE,
        AttributeType.COL_NAME,
        AttributeType.CURRENT_ROW,
        AttributeType.CURSOR,
        AttributeType.CURSOR2,
        AttributeType.DEFAULT_VALUE,
        AttributeType.DIALOG_TYPE,
        AttributeType.DIRTY,
        AttributeType.FIELD_ID,
        AttributeType.HIDDEN,
        AttributeType.INCLUDE,
        AttributeType.NAME,
        AttributeType.NO_ENTRY,
        AttributeType.NOT_NULL,
        AttributeType.NUM_ALIGN,
        AttributeType.OFFSET,
        AttributeType.PAGE_SIZE,
        AttributeType.REQUIRED,
        AttributeType.SCREEN_RECORD,
        AttributeType.SIZE,
        AttributeType.SQL_TAB_NAME,
        AttributeType.SQL_TYPE,
        AttributeType.TAB_INDEX,
        AttributeType.TAB_INDEX_RT,
        AttributeType.TAG,
        AttributeType.TEXT,
        AttributeType.TOUCHED,
        AttributeType.UNHIDABLE,
        AttributeType.UNMOVABLE,
        AttributeType.UNSIZABLE,
        AttributeType.UNSORTABLE,
        AttributeType.VAR_TYPE,
    };

    /**
     * These defaults are what getAttribute reports before anything is received, in the same form
     * as real values: CURSOR reads "0" and ACTIVE reads "0". Only the matching has-flag tells a
     * default apart from a value that was actually sent.
     */
    private boolean      mAuiActive       = false;
    private String       mAuiColName      = "";
    /**
     * Before any CURRENT_ROW arrives, getAttribute(CURRENT_ROW) returns "-1" and getAuiCurrentRow
     * returns -1.
     */
    private int          mAuiCurrentRow   = -1;
    private int          mAuiCursor       = 0;
    private int          mAuiCursor2      = 0;
    private String       mAuiDefaultValue = "";
    /**
     * Replaced by DialogType.fromDvmName on each DIALOG_TYPE attribute and read back through
     * getDvmName.
     */
    private DialogType   mAuiDialogType   = DialogType.NONE;
    private boolean      mAuiDirty        = false;
    private int          mAuiFieldId      = 0;
    /**
     * Starts as VISIBLE, so the field counts as shown until a HIDDEN attribute arrives.
     */
    private Visibility   mAuiHidden       = Visibility.VISIBLE;
    private String       mAuiInclude      = "";
    private String       mAuiName         = "";
    private boolean      mAuiNoEntry      = false;
    private boolean      mAuiNotNull      = false;
    private boolean      mAuiNumAlign     = false;
    private int          mAuiOffset       = 0;
    private int          mAuiPageSize     = 0;
    private boolean      mAuiRequired     = false;
    private String       mAuiScreenRecord = "";
    private int          mAuiSize         = 0;
    private String       mAuiSqlTabName   = "";
    private String       mAuiSqlType      = "";
    private int          mAuiTabIndex     = 0;
    private int          mAuiTabIndexRt   = 0;
    private String       mAuiTag          = "";
    private String       mAuiText         = "";
    private boolean      mAuiTouched      = false;
    private boolean      mAuiUnhidable    = false;
    private boolean      mAuiUnmovable    = false;
    private boolean      mAuiUnsizable    = false;
    private boolean      mAuiUnsortable   = false;
    /**
     * Each node starts with its own default VariableType. A VAR_TYPE attribute replaces the object
     * instead of changing it, so a reference taken earlier from getAuiVarType keeps pointing at
     * the previous object.
     */
    private VariableType mAuiVarType      = new VariableType();

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiActive       = false;
    /**
     * hasAttribute and the hasAui predicates read these flags. A value set back to its default,
     * such as DIRTY "0", still leaves the flag true.
     */
    private boolean mHasAuiColName      = false;
    private boolean mHasAuiCurrentRow   = false;
    private boolean mHasAuiCursor       = false;
    private boolean mHasAuiCursor2      = false;
    private boolean mHasAuiDefaultValue = false;
    private boolean mHasAuiDialogType   = false;
    private boolean mHasAuiDirty        = false;
    private boolean mHasAuiFieldId      = false;
    private boolean mHasAuiHidden       = false;
    private boolean mHasAuiInclude      = false;
    private boolean mHasAuiName         = false;
    private boolean mHasAuiNoEntry      = false;
    private boolean mHasAuiNotNull      = false;
    private boolean mHasAuiNumAlign     = false;
    private boolean mHasAuiOffset       = false;
    private boolean mHasAuiPageSize     = false;
    private boolean mHasAuiRequired     = false;
    private boolean mHasAuiScreenRecord = false;
    private boolean mHasAuiSize         = false;
    private boolean mHasAuiSqlTabName   = false;
    private boolean mHasAuiSqlType      = false;
    private boolean mHasAuiTabIndex     = false;
    private boolean mHasAuiTabIndexRt   = false;
    private boolean mHasAuiTag          = false;
    private boolean mHasAuiText         = false;
    private boolean mHasAuiTouched      = false;
    private boolean mHasAuiUnhidable    = false;
    private boolean mHasAuiUnmovable    = false;
    private boolean mHasAuiUnsizable    = false;
    private boolean mHasAuiUnsortable   = false;
    private boolean mHasAuiVarType      = false;

    /**
     * The node starts with every attribute at its default and every has-flag false; values arrive
     * afterwards through setAttribute.
     */
    public MatrixNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public MatrixNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.MATRIX;
    }

    /**
     * Returns the shared static array, not a copy, so callers must treat it as read-only. It lists
     * the 32 types handled by the switches below.
     */
    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // True only once setAttribute has stored a value for that type. A type missing from this
        // switch, for example one that only AbstractNode handles, is answered by the super class.
        switch (attr) {
            case ACTIVE:
                return mHasAuiActive;
            case COL_NAME:
                return mHasAuiColName;
            case CURRENT_ROW:
                return mHasAuiCurrentRow;
            case CURSOR:
                return mHasAuiCursor;
            case CURSOR2:
                return mHasAuiCursor2;
            case DEFAULT_VALUE:
                return mHasAuiDefaultValue;
            case DIALOG_TYPE:
                return mHasAuiDialogType;
            case DIRTY:
                return mHasAuiDirty;
            case FIELD_ID:
                return mHasAuiFieldId;
            case HIDDEN:
                return mHasAuiHidden;
            case INCLUDE:
                return mHasAuiInclude;
            case NAME:
                return mHasAuiName;
            case NO_ENTRY:
                return mHasAuiNoEntry;
            case NOT_NULL:
                return mHasAuiNotNull;
            case NUM_ALIGN:
                return mHasAuiNumAlign;
            case OFFSET:
                return mHasAuiOffset;
            case PAGE_SIZE:
                return mHasAuiPageSize;
            case REQUIRED:
                return mHasAuiRequired;
            case SCREEN_RECORD:
                return mHasAuiScreenRecord;
            case SIZE:
                return mHasAuiSize;
            case SQL_TAB_NAME:
                return mHasAuiSqlTabName;
            case SQL_TYPE:
                return mHasAuiSqlType;
            case TAB_INDEX:
                return mHasAuiTabIndex;
            case TAB_INDEX_RT:
                return mHasAuiTabIndexRt;
            case TAG:
                return mHasAuiTag;
            case TEXT:
                return mHasAuiText;
            case TOUCHED:
                return mHasAuiTouched;
            case UNHIDABLE:
                return mHasAuiUnhidable;
            case UNMOVABLE:
                return mHasAuiUnmovable;
            case UNSIZABLE:
                return mHasAuiUnsizable;
            case UNSORTABLE:
                return mHasAuiUnsortable;
            case VAR_TYPE:
                return mHasAuiVarType;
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
        // Numbers are rendered with Integer.toString, which parseInt reads back unchanged, so -1
        // gives "-1". DIALOG_TYPE, HIDDEN and VAR_TYPE are rendered by getDvmName on their stored
        // objects.
        switch (attr) {
            case ACTIVE:
                // The incoming digits are not kept: an ACTIVE of "5" was stored as true and reads
                // back as "1".
                return mAuiActive ? "1" : "0";
            case COL_NAME:
                return mAuiColName;
            case CURRENT_ROW:
                return Integer.toString(mAuiCurrentRow);
            case CURSOR:
                return Integer.toString(mAuiCursor);
            case CURSOR2:
                return Integer.toString(mAuiCursor2);
            case DEFAULT_VALUE:
                return mAuiDefaultValue;
            case DIALOG_TYPE:
                return mAuiDialogType.getDvmName();
            case DIRTY:
                return mAuiDirty ? "1" : "0";
            case FIELD_ID:
                return Integer.toString(mAuiFieldId);
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case INCLUDE:
                return mAuiInclude;
            case NAME:
                return mAuiName;
            case NO_ENTRY:
                return mAuiNoEntry ? "1" : "0";
            case NOT_NULL:
                return mAuiNotNull ? "1" : "0";
            case NUM_ALIGN:
                return mAuiNumAlign ? "1" : "0";
            case OFFSET:
                return Integer.toString(mAuiOffset);
            case PAGE_SIZE:
                return Integer.toString(mAuiPageSize);
            case REQUIRED:
                return mAuiRequired ? "1" : "0";
            case SCREEN_RECORD:
                return mAuiScreenRecord;
            case SIZE:
                return Integer.toString(mAuiSize);
            case SQL_TAB_NAME:
                return mAuiSqlTabName;
            case SQL_TYPE:
                return mAuiSqlType;
            case TAB_INDEX:
                return Integer.toString(mAuiTabIndex);
            case TAB_INDEX_RT:
                return Integer.toString(mAuiTabIndexRt);
            case TAG:
                return mAuiTag;
            case TEXT:
                return mAuiText;
            case TOUCHED:
                return mAuiTouched ? "1" : "0";
            case UNHIDABLE:
                return mAuiUnhidable ? "1" : "0";
            case UNMOVABLE:
                return mAuiUnmovable ? "1" : "0";
            case UNSIZABLE:
                return mAuiUnsizable ? "1" : "0";
            case UNSORTABLE:
                return mAuiUnsortable ? "1" : "0";
            case VAR_TYPE:
                return mAuiVarType.getDvmName();
            default:
                // Types not handled above are rendered by AbstractNode, so getAttribute covers
                // both this class's types and the super class's.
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

        // Each case converts the string and stores it before raising the flag. An exception from a
        // conversion leaves the old value and the old flag in place, and it also skips the
        // super.setAttribute call at the end.
        switch (attr) {
            case ACTIVE:
                // Any non-zero integer means true: "1", "2" and "-1" all give true, and "0" gives
                // false. Strings such as "true", "" or " 1" make Integer.parseInt throw
                // NumberFormatException, because it does no trimming.
                mAuiActive = (Integer.parseInt(value) != 0);
                mHasAuiActive = true;
                break;
            case COL_NAME:
                mAuiColName = value;
                mHasAuiColName = true;
                break;
            case CURRENT_ROW:
                // Stored as sent, with no range check, so any int is accepted. A value beyond the
                // int range, such as "2147483648", throws NumberFormatException.
                mAuiCurrentRow = Integer.parseInt(value);
                mHasAuiCurrentRow = true;
                break;
            case CURSOR:
                mAuiCursor = Integer.parseInt(value);
                mHasAuiCursor = true;
                break;
            case CURSOR2:
                mAuiCursor2 = Integer.parseInt(value);
                mHasAuiCursor2 = true;
                break;
            case DEFAULT_VALUE:
                mAuiDefaultValue = value;
                mHasAuiDefaultValue = true;
                break;
            case DIALOG_TYPE:
                // The stored object is whatever DialogType.fromDvmName returns for the string. Its
                // handling of an unknown name decides what getAttribute reports later.
                mAuiDialogType = DialogType.fromDvmName(value);
                mHasAuiDialogType = true;
                break;
            case DIRTY:
                mAuiDirty = (Integer.parseInt(value) != 0);
                mHasAuiDirty = true;
                break;
            case FIELD_ID:
                // Parsed like the other integers, so a malformed id throws and leaves
                // hasAuiFieldId false.
                mAuiFieldId = Integer.parseInt(value);
                mHasAuiFieldId = true;
                break;
            case HIDDEN:
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
                break;
            case INCLUDE:
                mAuiInclude = value;
                mHasAuiInclude = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case NO_ENTRY:
                mAuiNoEntry = (Integer.parseInt(value) != 0);
                mHasAuiNoEntry = true;
                break;
            case NOT_NULL:
                mAuiNotNull = (Integer.parseInt(value) != 0);
                mHasAuiNotNull = true;
                break;
            case NUM_ALIGN:
                mAuiNumAlign = (Integer.parseInt(value) != 0);
                mHasAuiNumAlign = true;
                break;
            case OFFSET:
                mAuiOffset = Integer.parseInt(value);
                mHasAuiOffset = true;
                break;
            case PAGE_SIZE:
                mAuiPageSize = Integer.parseInt(value);
                mHasAuiPageSize = true;
                break;
            case REQUIRED:
                mAuiRequired = (Integer.parseInt(value) != 0);
                mHasAuiRequired = true;
                break;
            case SCREEN_RECORD:
                mAuiScreenRecord = value;
                mHasAuiScreenRecord = true;
                break;
            case SIZE:
                mAuiSize = Integer.parseInt(value);
                mHasAuiSize = true;
                break;
            case SQL_TAB_NAME:
                mAuiSqlTabName = value;
                mHasAuiSqlTabName = true;
                break;
            case SQL_TYPE:
                mAuiSqlType = value;
                mHasAuiSqlType = true;
                break;
            case TAB_INDEX:
                mAuiTabIndex = Integer.parseInt(value);
                mHasAuiTabIndex = true;
                break;
            case TAB_INDEX_RT:
                mAuiTabIndexRt = Integer.parseInt(value);
                mHasAuiTabIndexRt = true;
                break;
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            case TEXT:
                mAuiText = value;
                mHasAuiText = true;
                break;
            case TOUCHED:
                mAuiTouched = (Integer.parseInt(value) != 0);
                mHasAuiTouched = true;
                break;
            case UNHIDABLE:
                mAuiUnhidable = (Integer.parseInt(value) != 0);
                mHasAuiUnhidable = true;
                break;
            case UNMOVABLE:
                mAuiUnmovable = (Integer.parseInt(value) != 0);
                mHasAuiUnmovable = true;
                break;
            case UNSIZABLE:
                mAuiUnsizable = (Integer.parseInt(value) != 0);
                mHasAuiUnsizable = true;
                break;
            case UNSORTABLE:
                mAuiUnsortable = (Integer.parseInt(value) != 0);
                mHasAuiUnsortable = true;
                break;
            case VAR_TYPE:
                // A new VariableType is built from the string each time. Any parsing, and any
                // failure on a bad string, happens inside its constructor before the flag is
                // raised.
                mAuiVarType = new VariableType(value);
                mHasAuiVarType = true;
                break;
            // Types not listed above change no field here and are left entirely to the super
            // class.
            default:
                break;
        }

        // Runs after the local field has been updated, for handled and unhandled types alike, so
        // every attribute also reaches AbstractNode's own setAttribute.
        super.setAttribute(attr, value);
    }

    // attribute getters
    public final boolean isAuiActive() { return mAuiActive; }
    /**
     * These typed reads return the same fields that getAttribute formats. OFFSET, PAGE_SIZE,
     * SCREEN_RECORD and SIZE have no getter here and can be read only through getAttribute.
     */
    public final String getAuiColName() { return mAuiColName; }
    public final int getAuiCurrentRow() { return mAuiCurrentRow; }
    public final int getAuiCursor() { return mAuiCursor; }
    public final int getAuiCursor2() { return mAuiCursor2; }
    public final String getAuiDefaultValue() { return mAuiDefaultValue; }
    public final DialogType getAuiDialogType() { return mAuiDialogType; }
    public final boolean isAuiDirty() { return mAuiDirty; }
    public final int getAuiFieldId() { return mAuiFieldId; }
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final String getAuiInclude() { return mAuiInclude; }
    public final String getAuiName() { return mAuiName; }
    public final boolean isAuiNoEntry() { return mAuiNoEntry; }
    public final boolean isAuiNotNull() { return mAuiNotNull; }
    public final boolean isAuiNumAlign() { return mAuiNumAlign; }
    public final boolean isAuiRequired() { return mAuiRequired; }
    public final String getAuiSqlTabName() { return mAuiSqlTabName; }
    public final String getAuiSqlType() { return mAuiSqlType; }
    public final int getAuiTabIndex() { return mAuiTabIndex; }
    public final int getAuiTabIndexRt() { return mAuiTabIndexRt; }
    public final String getAuiTag() { return mAuiTag; }
    public final String getAuiText() { return mAuiText; }
    public final boolean isAuiTouched() { return mAuiTouched; }
    public final boolean isAuiUnhidable() { return mAuiUnhidable; }
    public final boolean isAuiUnmovable() { return mAuiUnmovable; }
    public final boolean isAuiUnsizable() { return mAuiUnsizable; }
    public final boolean isAuiUnsortable() { return mAuiUnsortable; }
    public final VariableType getAuiVarType() { return mAuiVarType; }

    // has-attribute predicates
    public final boolean hasAuiActive() { return mHasAuiActive; }
    /**
     * CURRENT_ROW, OFFSET, PAGE_SIZE, SCREEN_RECORD and SIZE have no predicate here; hasAttribute
     * answers for them.
     */
    public final boolean hasAuiColName() { return mHasAuiColName; }
    public final boolean hasAuiCursor() { return mHasAuiCursor; }
    public final boolean hasAuiCursor2() { return mHasAuiCursor2; }
    public final boolean hasAuiDefaultValue() { return mHasAuiDefaultValue; }
    public final boolean hasAuiDialogType() { return mHasAuiDialogType; }
    public final boolean hasAuiDirty() { return mHasAuiDirty; }
    public final boolean hasAuiFieldId() { return mHasAuiFieldId; }
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    public final boolean hasAuiInclude() { return mHasAuiInclude; }
    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiNoEntry() { return mHasAuiNoEntry; }
    public final boolean hasAuiNotNull() { return mHasAuiNotNull; }
    public final boolean hasAuiNumAlign() { return mHasAuiNumAlign; }
    public final boolean hasAuiRequired() { return mHasAuiRequired; }
    public final boolean hasAuiSqlTabName() { return mHasAuiSqlTabName; }
    public final boolean hasAuiSqlType() { return mHasAuiSqlType; }
    public final boolean hasAuiTabIndex() { return mHasAuiTabIndex; }
    public final boolean hasAuiTabIndexRt() { return mHasAuiTabIndexRt; }
    public final boolean hasAuiTag() { return mHasAuiTag; }
    public final boolean hasAuiText() { return mHasAuiText; }
    public final boolean hasAuiTouched() { return mHasAuiTouched; }
    public final boolean hasAuiUnhidable() { return mHasAuiUnhidable; }
    public final boolean hasAuiUnmovable() { return mHasAuiUnmovable; }
    public final boolean hasAuiUnsizable() { return mHasAuiUnsizable; }
    public final boolean hasAuiUnsortable() { return mHasAuiUnsortable; }
    public final boolean hasAuiVarType() { return mHasAuiVarType; }

    /**
     * As for a table column, changes go to each Value of the first ValueList child, which hands
     * them to its line controller. A matrix without a value list ignores them.
     */
    @Override
    public void onSetAttributes(List<AttributeType> attributes) {
        Log.v("public void onSetAttributes(attributes='", attributes, "')");
        // Only the first ValueListNode child is used; any further value list gets nothing.
        final ValueListNode valueListNode = getFirstChild(ValueListNode.class);
        if (valueListNode != null) {
            // Values are visited in the order getChildren returns them, and each one receives the
            // same attributes list.
            for (ValueNode valueNode : valueListNode.getChildren(ValueNode.class)) {
                // The list names only which types changed, while the values stay on this node,
                // which is why this node is passed along with it.
                valueNode.onSetAttributes(this, attributes);
            }
        }
    }
}
