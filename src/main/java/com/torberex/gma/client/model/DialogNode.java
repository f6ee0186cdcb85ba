/*
 * Holds a dialog element's active, name and tag attributes, each with a flag recording whether it
 * was ever set, and picks on attachment the controller that will drive its actions. setAttribute
 * stores these three and always forwards to the base class, while getAttribute and hasAttribute
 * answer them locally and defer every other type to the base class. getController returns null
 * until onAdded has run, and the controller chosen depends on the enclosing window's type.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractActionContainerController;
import com.torberex.gma.client.controllers.ActionBarMenuController;
import com.torberex.gma.client.controllers.NavigatorDialogController;
import com.torberex.gma.core.android.Log;

import java.util.Iterator;

public final class DialogNode extends AbstractNode implements IActionContainerNode {

    private static final AttributeType[] mAttributeTypes = {
            AttributeType.ACTIVE,
            AttributeType.NAME,
            AttributeType.TAG
    };

    private boolean mAuiActive = false;
    private String mAuiName = "";
    private String mAuiTag = "";
    /**
     * Presence flags separate an attribute never received from one received with a default-looking
     * value, e.g. a name explicitly set to an empty string.
     */
    private boolean mHasAuiActive = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiTag = false;
    private AbstractActionContainerController mActionContainerController;


    public DialogNode(final Application app, final int idRef, final AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public DialogNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }


    @Override
    public final NodeType getType() {
        return NodeType.DIALOG;
    }


    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }


    @Override
    public final boolean hasAttribute(final AttributeType type) {
        switch (type) {
            case ACTIVE:
                return mHasAuiActive;
            case NAME:
                return mHasAuiName;
            case TAG:
                return mHasAuiTag;
            default:
                return super.hasAttribute(type);
        }
    }


    @Override
    public final String getAttribute(final AttributeType type) {
        switch (type) {
            case ACTIVE:
                // Reports "0" even when no active value was ever set, so callers that need
                // presence must use hasAttribute.
                return mAuiActive ? "1" : "0";
            case NAME:
                return mAuiName;
            case TAG:
                return mAuiTag;
            default:
                return super.getAttribute(type);
        }
    }


    @Override
    public void setAttribute(final AttributeType type, final String attrValue) {
        Log.v("public void setAttribute(attr='", type, "', value='", attrValue, "')");
        switch (type) {
            case ACTIVE:
                // Any nonzero integer counts as active, so "2" gives true; a non-numeric value
                // makes parseInt throw before the presence flag is set.
                mAuiActive = Integer.parseInt(attrValue) != 0;
                mHasAuiActive = true;
                break;
            case NAME:
                mAuiName = attrValue;
                mHasAuiName = true;
                break;
            case TAG:
                mAuiTag = attrValue;
                mHasAuiTag = true;
                break;
        }
        // Every type is forwarded, including the three stored here, so the base class sees all
        // attribute updates.
        super.setAttribute(type, attrValue);
    }


    public final boolean isAuiActive() {
        return mAuiActive;
    }


    @Override
    public final String getAuiName() {
        return mAuiName;
    }


    public final String getAuiTag() {
        return mAuiTag;
    }


    public final boolean hasAuiActive() {
        return mHasAuiActive;
    }


    @Override
    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }


    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");
        // Inside a navigator window, only a dialog that is the window's first and only
        // action-container child gets a NavigatorDialogController, and otherwise there the
        // controller stays null; any other placement, including no enclosing window, gets an
        // ActionBarMenuController.
        final WindowNode windowNode = getAncestor(WindowNode.class);
        if ((windowNode != null) && (windowNode.getAuiWindowType() == WindowType.NAVIGATOR)) {
            final Iterator<IActionContainerNode> iChildIt = windowNode.getChildren(IActionContainerNode.class).iterator();
            final IActionContainerNode windowNavigatorDialogNode = iChildIt.next();
            if ((windowNavigatorDialogNode == this) && !iChildIt.hasNext()) {
                mActionContainerController = new NavigatorDialogController(this);
            }
        } else {
            mActionContainerController = new ActionBarMenuController(this);
        }
    }


    @Override
    public final AbstractActionContainerController getController() {
        return mActionContainerController;
    }


    @Override
    public IMenuActionNode getActionNode(final String qualifiedActionName) {
        // Returns the first child action whose qualified name matches exactly, or null when none
        // does.
        for (final IMenuActionNode actionNode : getChildren(IMenuActionNode.class)) {
            if (actionNode.getQualifiedActionName().equals(qualifiedActionName)) {
                return actionNode;
            }
        }

        return null;
    }


    @Override
    public boolean containsActionWithImage() {
        Log.v("public boolean containsActionWithImage()");
        for (ActionNode action : getChildren(ActionNode.class)) {
            if (action.hasAuiImage()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Gives the same value as isAuiActive, here through the container interface.
     */
    @Override
    public boolean isActive() {
        return mAuiActive;
    }
}
