package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ScreenGeneroController;
import com.torberex.gma.client.controllers.ScreenPromptController;
import com.torberex.gma.core.android.Log;

/**
 * Screen of a form without layout: a grid of WIDTH characters by HEIGHT lines. In a prompt window
 * its rows are stacked instead.
 */
public final class ScreenNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.HEIGHT,
        AttributeType.HIDDEN,
        AttributeType.NAME,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.WIDTH,
    };

    private SizeAttribute mAuiHeight = new SizeAttribute();
    private Visibility    mAuiHidden = Visibility.VISIBLE;
    private String        mAuiName   = "";
    private String        mAuiStyle  = "";
    private String        mAuiTag    = "";
    private SizeAttribute mAuiWidth  = new SizeAttribute();

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiHeight = false;
    private boolean mHasAuiHidden = false;
    private boolean mHasAuiName   = false;
    private boolean mHasAuiStyle  = false;
    private boolean mHasAuiTag    = false;
    private boolean mHasAuiWidth  = false;

    public ScreenNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ScreenNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.SCREEN;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case HEIGHT:
                return mHasAuiHeight;
            case HIDDEN:
                return mHasAuiHidden;
            case NAME:
                return mHasAuiName;
            case STYLE:
                return mHasAuiStyle;
            case TAG:
                return mHasAuiTag;
            case WIDTH:
                return mHasAuiWidth;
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
            case HEIGHT:
                return mAuiHeight.toString();
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case NAME:
                return mAuiName;
            case STYLE:
                return mAuiStyle;
            case TAG:
                return mAuiTag;
            case WIDTH:
                return mAuiWidth.toString();
            default:
                return super.getAttribute(attr);
        }
    }

    /**
     * Every attribute is also passed to the super class.
     */
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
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
            case STYLE:
                mAuiStyle = value;
                mHasAuiStyle = true;
                break;
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            case WIDTH:
                mAuiWidth = new SizeAttribute(value);
                mHasAuiWidth = true;
                break;
            default:
                break;
        }

        super.setAttribute(attr, value);
    }

    // attribute getters
    public final Visibility getAuiHidden() { return mAuiHidden; }

    private AbstractController mController;

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        final WindowNode windowNode = getAncestor(WindowNode.class);
        // No controller inside a navigator window
        if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
            if (windowNode != null && windowNode.isPromptWindow()) {
                mController = new ScreenPromptController(this);
            } else {
                mController = new ScreenGeneroController(this);
            }
        }
    }

    /**
     * Null before onAdded and inside a navigator window.
     */
    @Override
    public AbstractController getController() {
        return mController;
    }

    /**
     * Columns of the screen: the set width, or the room its children take when that is larger.
     */
    public SizeAttribute getWidth() {
        return new SizeAttribute(Math.max(mAuiWidth.getValue(), GridNode.getChildrenGridExtent(this, Orientation.HORIZONTAL)),
                mAuiWidth.getUnit());
    }

    /**
     * Lines of the screen, as getWidth.
     */
    public SizeAttribute getHeight() {
        return new SizeAttribute(Math.max(mAuiHeight.getValue(), GridNode.getChildrenGridExtent(this, Orientation.VERTICAL)),
                mAuiHeight.getUnit());
    }
}
