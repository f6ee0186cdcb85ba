package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * One parameter of a FunctionCall: its data type, its value and whether it is null (1).
 */
public final class FunctionCallParameterNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.DATA_TYPE,
        AttributeType.IS_NULL,
        AttributeType.VALUE,
    };

    private String mAuiDataType = "";
    private int    mAuiIsNull   = 0;
    private String mAuiValue    = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiDataType = false;
    private boolean mHasAuiIsNull   = false;
    private boolean mHasAuiValue    = false;

    public FunctionCallParameterNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public FunctionCallParameterNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.FUNCTION_CALL_PARAMETER;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case DATA_TYPE:
                return mHasAuiDataType;
            case IS_NULL:
                return mHasAuiIsNull;
            case VALUE:
                return mHasAuiValue;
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
            case DATA_TYPE:
                return mAuiDataType;
            case IS_NULL:
                return Integer.toString(mAuiIsNull);
            case VALUE:
                return mAuiValue;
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
            case DATA_TYPE:
                mAuiDataType = value;
                mHasAuiDataType = true;
                break;
            case IS_NULL:
                mAuiIsNull = Integer.parseInt(value);
                mHasAuiIsNull = true;
                break;
            case VALUE:
                mAuiValue = value;
                mHasAuiValue = true;
                break;
            default:
                break;
        }

        super.setAttribute(attr, value);
    }

    // attribute getters
    public final String getAuiDataType() { return mAuiDataType; }
    public final int getAuiIsNull() { return mAuiIsNull; }
    public final String getAuiValue() { return mAuiValue; }
}
