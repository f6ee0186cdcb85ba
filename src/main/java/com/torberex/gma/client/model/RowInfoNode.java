/*
 * Models a row-information node that carries one attribute, SELECTED, as a boolean with a presence
 * flag. setAttribute parses SELECTED and forwards every attribute to the superclass. hasAttribute
 * and getAttribute answer SELECTED locally and delegate all other types to the superclass.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class RowInfoNode extends AbstractNode
{

    private static final AttributeType[] mAttributeTypes = {
    AttributeType.SELECTED
    };

    /**
     * The value stays false and unreported until a SELECTED value parses; no code here resets the
     * flag.
     */
    private boolean mAuiSelected = false;
    private boolean mHasAuiSelected = false;

    public RowInfoNode(Application application, int idref, AbstractNode parent)
    {
        super(application, idref, parent);
        Log.v("public RowInfoNode(app='", application, "', idRef='", idref, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType()
    {
        return NodeType.ROW_INFO;
    }

    //********************************************************************************************
    //*** AuiAttributeDefinition
    @Override
    public AttributeType[] getAttributeTypes()
    {
        return mAttributeTypes;
    }
    //*** AuiAttributeDefinition
    //********************************************************************************************

    //********************************************************************************************
    //*** AuiAttributeExposer
    @Override
    public final boolean hasAttribute(AttributeType attr)
    {
        switch(attr)
        {
            case SELECTED: return mHasAuiSelected;
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr)
    {
        switch(attr)
        {
            // Normalises the stored boolean to 1 or 0, so a value set as "5" reads back as "1".
            case SELECTED: return mAuiSelected?"1":"0";
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value)
    {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        switch(attr)
        {
            // Integer.parseInt throws NumberFormatException on non-numeric text before either
            // field or the superclass is touched. Any other attribute type skips the switch and
            // only reaches the superclass.
            case SELECTED: mAuiSelected = Integer.parseInt(value) != 0; mHasAuiSelected = true; break;
        }
        super.setAttribute(attr, value);
    }

    public final boolean isAuiSelected() {
        return mAuiSelected;
    }
    public final boolean hasAuiSelected() {
        return mHasAuiSelected;
    }
    //*** AuiAttributeExposer
    //********************************************************************************************
}
