package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionDefaultListNode;
import com.torberex.gma.client.model.ActionDefaultNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

/**
 * Base of the controllers that show one action (action bar item, list row, floating button, top
 * menu command). The action's image arrives through onDrawableRetrieved.
 */
public abstract class AbstractActionController extends AbstractController implements IDrawableRequester {

    public AbstractActionController(final IActionNode actionNode) {
        super(actionNode);
        Log.v("public AbstractActionController(actionNode='", actionNode, "')");
    }

    /**
     * Shows or hides the action for the current state of its container and window.
     */
    abstract void setItemVisible(boolean visible);

    /**
     * Hides the action until it is made visible permanently again, whatever setItemVisible says.
     */
    abstract void setItemVisiblePermanently(boolean visible);

    /**
     * The image currently shown for the action, or null.
     */
    public abstract Drawable getImageDrawable();

    /**
     * Lets a list container adapt the action's view to its place in the list: actionConfig holds
     * the position and the count of the shown actions.
     */
    public void configureView(final Bundle actionConfig, final ViewGroup actionList) {
        Log.v("public void configureView(bundle='", actionConfig, "', parent='", actionList, "')");
    }

    /**
     * An action without image of its own takes the image of the action default that has its name,
     * looked up from the nearest action default list up to the user interface.
     */
    protected void fetchDefaultActionImageWithName(final IActionNode actionNode, final String actionName) {
        Log.v("protected void fetchDefaultActionImageWithName(actionNode='", actionNode, "', actionName='", actionName, "')");
        if (actionName == null || actionName.isEmpty()) {
            return;
        }
        for (AbstractNode ancestor = actionNode.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
            for (final ActionDefaultListNode actionDefaultList : ancestor.getChildren(ActionDefaultListNode.class)) {
                for (final ActionDefaultNode actionDefault : actionDefaultList.getChildren(ActionDefaultNode.class)) {
                    if (actionName.equals(actionDefault.getAttribute(AbstractNode.AttributeType.NAME))
                            && actionDefault.hasAttribute(AbstractNode.AttributeType.IMAGE)) {
                        final String image = actionDefault.getAttribute(AbstractNode.AttributeType.IMAGE);
                        if (image != null && !image.isEmpty()) {
                            actionNode.getApplication().getDrawableFactory().build(this, actionNode)
                                    .setUri(UriHelper.parseAndCleanUri(image))
                                    .setWidth(Application.MENU_ICON_SIZE)
                                    .setHeight(Application.MENU_ICON_SIZE)
                                    .fire();
                        }
                        return;
                    }
                }
            }
        }
    }
}
