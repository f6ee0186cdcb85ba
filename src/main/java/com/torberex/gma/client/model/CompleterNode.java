/*
 * Models a completer node that stores three attributes, NAME, TAG and SIZE, each with a has-flag,
 * and passes every attribute on to the base class after recording it. When added to the tree, it
 * builds a CompleterController for its parent. It does so only if that parent is completable and
 * already has its own controller.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.CompleterController;
import com.torberex.gma.core.android.Log;

public final class CompleterNode extends AbstractNode
{
    /**
     * Only these attributes get their own fields; getAttributeTypes returns this shared array
     * itself.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[]{
            AttributeType.NAME,
            AttributeType.TAG,
            AttributeType.SIZE
    };

    private String mAuiName = "";

    private String mAuiTag = "";

    private int mAuiSize = 0;

    /**
     * Flags turn true on the first matching setAttribute call and are never cleared.
     */
    private boolean mHasAuiName = false;

    private boolean mHasAuiTag = false;

    private boolean mHasAuiSize = false;

    private CompleterController mController = null;

    /**
     * Constructor
     *
     * @param app
     *            the application instance
     * @param idRef
     *            the reference ID
     * @param parent
     *            the parent node
     */
    public CompleterNode(Application app, int idRef, AbstractNode parent)
    {
        super(app, idRef, parent);

        Log.v("public CompleterNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType()
    {
        return NodeType.COMPLETER;
    }

    @Override
    public AttributeType[] getAttributeTypes()
    {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr)
    {
        switch(attr)
        {
        case NAME:
            return mHasAuiName;

        case SIZE:
            return mHasAuiSize;

        case TAG:
            return mHasAuiTag;

        default:
            return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr)
    {
        switch(attr)
        {
        case NAME:
            return mAuiName;

        case SIZE:
            return Integer.toString(mAuiSize);

        case TAG:
            return mAuiTag;

        default:
            return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value)
    {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        // SIZE uses Integer.parseInt, so a non-integer value throws NumberFormatException before
        // the flag is raised and before the base class sees the pair; NAME and TAG are stored as
        // given.
        switch(attr)
        {
        case NAME:
            mAuiName = value;
            mHasAuiName = true;
            break;

        case SIZE:
            mAuiSize = Integer.parseInt(value);
            mHasAuiSize = true;
            break;

        case TAG:
            mAuiTag = value;
            mHasAuiTag = true;
            break;

        default:
            // Other attributes are handled by the parent class below
            break;
        }

        super.setAttribute(attr, value);
    }

    public final String getAuiName()
    {
        return mAuiName;
    }

    public final int getAuiSize()
    {
        return mAuiSize;
    }

    public final String getAuiTag()
    {
        return mAuiTag;
    }

    public final boolean hasAuiName()
    {
        return mHasAuiName;
    }

    public final boolean hasAuiSize()
    {
        return mHasAuiSize;
    }

    public final boolean hasAuiTag()
    {
        return mHasAuiTag;
    }

    @Override
    public final void onAdded()
    {
        Log.v("public void onAdded()");

        // The parent's controller must already exist when this node is added. Otherwise
        // mController stays null and no completer controller is built; the instanceof test guards
        // the cast below.
        if (getParent() instanceof ICompletableNode && getParent().getController() != null)
        {
            mController = new CompleterController(this, (ICompletableNode) getParent());
        }
    }

    @Override
    public CompleterController getController()
    {
        // Returns null if onAdded has not run or found no completable parent with a controller.
        return mController;
    }
}
