/*
 * Holds the attributes of a form field node that no controller draws: nine attribute types, each
 * in a typed field with a has-flag. setAttribute parses FIELD_ID and TAB_INDEX to int and VAR_TYPE
 * into a VariableType, stores the other six strings unchanged, marks the type present, and then
 * hands the raw type and value to AbstractNode. getAttribute converts the typed fields back to
 * strings. Types outside the list go to the super class in both getAttribute and hasAttribute.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Form field that is part of the program record but not shown. No controller draws it.
 */
public final class PhantomFormFieldNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.COL_NAME,
        AttributeType.FIELD_ID,
        AttributeType.NAME,
        AttributeType.SQL_TAB_NAME,
        AttributeType.SQL_TYPE,
        AttributeType.TAB_INDEX,
        AttributeType.TAG,
        AttributeType.VALUE,
        AttributeType.VAR_TYPE,
    };

    private String       mAuiColName    = "";
    /**
     * Until set, the int fields read back as "0", which getAttribute cannot tell apart from a set
     * 0; check hasAttribute instead.
     */
    private int          mAuiFieldId    = 0;
    private String       mAuiName       = "";
    private String       mAuiSqlTabName = "";
    private String       mAuiSqlType    = "";
    private int          mAuiTabIndex   = 0;
    private String       mAuiTag        = "";
    /**
     * VALUE is stored and returned exactly as passed, with no parsing, so any string is accepted.
     */
    private String       mAuiValue      = "";
    /**
     * A fresh default VariableType per node; getAttribute reports its getDvmName until VAR_TYPE is
     * set.
     */
    private VariableType mAuiVarType    = new VariableType();

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiColName    = false;
    private boolean mHasAuiFieldId    = false;
    private boolean mHasAuiName       = false;
    private boolean mHasAuiSqlTabName = false;
    private boolean mHasAuiSqlType    = false;
    private boolean mHasAuiTabIndex   = false;
    private boolean mHasAuiTag        = false;
    private boolean mHasAuiValue      = false;
    private boolean mHasAuiVarType    = false;

    public PhantomFormFieldNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public PhantomFormFieldNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.PHANTOM_FORM_FIELD;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case COL_NAME:
                return mHasAuiColName;
            case FIELD_ID:
                return mHasAuiFieldId;
            case NAME:
                return mHasAuiName;
            case SQL_TAB_NAME:
                return mHasAuiSqlTabName;
            case SQL_TYPE:
                return mHasAuiSqlType;
            case TAB_INDEX:
                return mHasAuiTabIndex;
            case TAG:
                return mHasAuiTag;
            case VALUE:
                return mHasAuiValue;
            case VAR_TYPE:
                return mHasAuiVarType;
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
            case COL_NAME:
                return mAuiColName;
            case FIELD_ID:
                // Reading goes through the stored int, so a set value of "0042" comes back as
                // "42".
                return Integer.toString(mAuiFieldId);
            case NAME:
                return mAuiName;
            case SQL_TAB_NAME:
                return mAuiSqlTabName;
            case SQL_TYPE:
                return mAuiSqlType;
            case TAB_INDEX:
                return Integer.toString(mAuiTabIndex);
            case TAG:
                return mAuiTag;
            case VALUE:
                return mAuiValue;
            case VAR_TYPE:
                return mAuiVarType.getDvmName();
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
            case COL_NAME:
                mAuiColName = value;
                mHasAuiColName = true;
                break;
            case FIELD_ID:
                // Only a decimal integer with an optional sign parses; "5" gives 5, but "", "5.0"
                // or a number beyond the int range throws NumberFormatException, leaving the field
                // as it was and skipping the super call below.
                mAuiFieldId = Integer.parseInt(value);
                mHasAuiFieldId = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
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
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            case VALUE:
                mAuiValue = value;
                mHasAuiValue = true;
                break;
            case VAR_TYPE:
                // A new VariableType replaces the previous object on every set.
                mAuiVarType = new VariableType(value);
                mHasAuiVarType = true;
                break;
            default:
                break;
        }

        // The super class sees the raw string, not the converted int or VariableType.
        super.setAttribute(attr, value);
    }
}
