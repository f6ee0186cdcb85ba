/*
 * Holds the fourteen attributes of a dialog action: the eleven that ActionDefaultNode keeps plus
 * ACTIVE, HIDDEN and TAG. They sit in typed fields with has-flags behind the same kind of
 * hasAttribute, getAttribute and setAttribute switches. The action methods read those fields:
 * isActionActive reads ACTIVE, the two name methods read NAME and the text methods TEXT. isVisible
 * combines HIDDEN, DEFAULT_VIEW and the buttons of the enclosing window. A controller is chosen
 * only in onAdded, so getController means something only after the node has been added under its
 * parent.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractActionController;
import com.torberex.gma.client.controllers.ActionBarMenuActionController;
import com.torberex.gma.client.controllers.ActionBarMenuController;
import com.torberex.gma.client.controllers.FloatingActionButtonController;
import com.torberex.gma.core.android.Log;

/**
 * Action of a Dialog. Under a container drawn in the action bar it gets a menu item, or the
 * floating button when its window names it for that; navigator dialogs draw their actions
 * themselves.
 */
public final class ActionNode extends AbstractActionNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACCELERATOR_NAME,
        AttributeType.ACCELERATOR_NAME2,
        AttributeType.ACCELERATOR_NAME3,
        AttributeType.ACCELERATOR_NAME4,
        AttributeType.ACTIVE,
        AttributeType.COMMENT,
        AttributeType.CONTEXT_MENU,
        AttributeType.DEFAULT_VIEW,
        AttributeType.HIDDEN,
        AttributeType.IMAGE,
        AttributeType.NAME,
        AttributeType.TAG,
        AttributeType.TEXT,
        AttributeType.VALIDATE,
    };

    private String     mAuiAcceleratorName  = "";
    private String     mAuiAcceleratorName2 = "";
    private String     mAuiAcceleratorName3 = "";
    private String     mAuiAcceleratorName4 = "";
    /**
     * A new action is inactive: isActionActive returns false until ACTIVE is set to a non-zero
     * number.
     */
    private boolean    mAuiActive           = false;
    private String     mAuiComment          = "";
    private String     mAuiContextMenu      = "";
    /**
     * With this default, isVisible searches the window's buttons until DEFAULT_VIEW is set to
     * something else.
     */
    private ViewType   mAuiDefaultView      = ViewType.SHOW_IF_NO_EXPLICIT_VIEW;
    /**
     * Starts as VISIBLE, so isVisible hides the action for HIDDEN only once that attribute has
     * been set.
     */
    private Visibility mAuiHidden           = Visibility.VISIBLE;
    private String     mAuiImage            = "";
    private String     mAuiName             = "";
    private String     mAuiTag              = "";
    private String     mAuiText             = "";
    private String     mAuiValidate         = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiAcceleratorName  = false;
    /**
     * Each flag pairs with the value field of the same name above and is written in the same
     * setAttribute case, after the value.
     */
    private boolean mHasAuiAcceleratorName2 = false;
    private boolean mHasAuiAcceleratorName3 = false;
    private boolean mHasAuiAcceleratorName4 = false;
    private boolean mHasAuiActive           = false;
    private boolean mHasAuiComment          = false;
    private boolean mHasAuiContextMenu      = false;
    private boolean mHasAuiDefaultView      = false;
    private boolean mHasAuiHidden           = false;
    private boolean mHasAuiImage            = false;
    private boolean mHasAuiName             = false;
    private boolean mHasAuiTag              = false;
    private boolean mHasAuiText             = false;
    private boolean mHasAuiValidate         = false;

    public ActionNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ActionNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.ACTION;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Must list the same types as mAttributeTypes; any other type is answered by
        // AbstractActionNode.
        switch (attr) {
            case ACCELERATOR_NAME:
                return mHasAuiAcceleratorName;
            case ACCELERATOR_NAME2:
                return mHasAuiAcceleratorName2;
            case ACCELERATOR_NAME3:
                return mHasAuiAcceleratorName3;
            case ACCELERATOR_NAME4:
                return mHasAuiAcceleratorName4;
            case ACTIVE:
                return mHasAuiActive;
            case COMMENT:
                return mHasAuiComment;
            case CONTEXT_MENU:
                return mHasAuiContextMenu;
            case DEFAULT_VIEW:
                return mHasAuiDefaultView;
            case HIDDEN:
                return mHasAuiHidden;
            case IMAGE:
                return mHasAuiImage;
            case NAME:
                return mHasAuiName;
            case TAG:
                return mHasAuiTag;
            case TEXT:
                return mHasAuiText;
            case VALIDATE:
                return mHasAuiValidate;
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
        switch (attr) {
            case ACCELERATOR_NAME:
                return mAuiAcceleratorName;
            case ACCELERATOR_NAME2:
                return mAuiAcceleratorName2;
            case ACCELERATOR_NAME3:
                return mAuiAcceleratorName3;
            case ACCELERATOR_NAME4:
                return mAuiAcceleratorName4;
            case ACTIVE:
                return mAuiActive ? "1" : "0";
            case COMMENT:
                return mAuiComment;
            case CONTEXT_MENU:
                return mAuiContextMenu;
            case DEFAULT_VIEW:
                return mAuiDefaultView.getDvmName();
            case HIDDEN:
                // HIDDEN comes back as Visibility's getDvmName text, not as "1" or "0" like
                // ACTIVE.
                return mAuiHidden.getDvmName();
            case IMAGE:
                return mAuiImage;
            case NAME:
                return mAuiName;
            case TAG:
                return mAuiTag;
            case TEXT:
                return mAuiText;
            case VALIDATE:
                return mAuiValidate;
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
            case ACCELERATOR_NAME:
                mAuiAcceleratorName = value;
                mHasAuiAcceleratorName = true;
                break;
            case ACCELERATOR_NAME2:
                mAuiAcceleratorName2 = value;
                mHasAuiAcceleratorName2 = true;
                break;
            case ACCELERATOR_NAME3:
                mAuiAcceleratorName3 = value;
                mHasAuiAcceleratorName3 = true;
                break;
            case ACCELERATOR_NAME4:
                mAuiAcceleratorName4 = value;
                mHasAuiAcceleratorName4 = true;
                break;
            case ACTIVE:
                // Any non-zero number means active: "1" and "-1" give true, "0" gives false.
                mAuiActive = (Integer.parseInt(value) != 0);
                mHasAuiActive = true;
                break;
            case COMMENT:
                mAuiComment = value;
                mHasAuiComment = true;
                break;
            case CONTEXT_MENU:
                mAuiContextMenu = value;
                mHasAuiContextMenu = true;
                break;
            case DEFAULT_VIEW:
                mAuiDefaultView = ViewType.fromDvmName(value);
                mHasAuiDefaultView = true;
                break;
            case HIDDEN:
                // Parsed with Visibility.fromDvmName; isVisible treats every result other than
                // VISIBLE as hidden.
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
                break;
            case IMAGE:
                mAuiImage = value;
                mHasAuiImage = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            case TEXT:
                mAuiText = value;
                mHasAuiText = true;
                break;
            case VALIDATE:
                mAuiValidate = value;
                mHasAuiValidate = true;
                break;
            default:
                break;
        }

        // Runs after the field and flag are updated, so while super runs, this node's getAttribute
        // and hasAttribute already report the new value.
        super.setAttribute(attr, value);
    }

    // attribute getters
    public final boolean isAuiActive() { return mAuiActive; }
    /**
     * Typed getters exist only for these attributes; the accelerator names, context menu and
     * validate are read through getAttribute.
     */
    public final String getAuiComment() { return mAuiComment; }
    public final ViewType getAuiDefaultView() { return mAuiDefaultView; }
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final String getAuiImage() { return mAuiImage; }
    public final String getAuiName() { return mAuiName; }
    public final String getAuiTag() { return mAuiTag; }
    public final String getAuiText() { return mAuiText; }

    // has-attribute predicates
    public final boolean hasAuiComment() { return mHasAuiComment; }
    /**
     * There is no has-predicate for ACTIVE or DEFAULT_VIEW; hasAttribute answers for those.
     */
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    public final boolean hasAuiImage() { return mHasAuiImage; }
    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiTag() { return mHasAuiTag; }
    public final boolean hasAuiText() { return mHasAuiText; }

    /**
     * Set by the prompt and dialog controllers once they have shown this action.
     */
    private boolean mAlreadyAdded = false;

    /**
     * Assigned only in onAdded and never cleared here; a later onAdded replaces it only if the
     * parent's controller is again an ActionBarMenuController.
     */
    private AbstractActionController mController;

    public final boolean isAlreadyAdded() {
        return mAlreadyAdded;
    }

    public void setAlreadyAdded(boolean value) {
        Log.v("public void setAlreadyAdded(value='", value, "')");
        mAlreadyAdded = value;
    }

    @Override
    public boolean isActionActive() {
        return mAuiActive;
    }

    /**
     * The name with everything up to and including the first dot removed, so "dialog.accept"
     * gives "accept". A name without a dot is returned whole.
     */
    @Override
    public String getActionName() {
        // indexOf finds the first dot, so "a.b.c" gives "b.c", ".x" gives "x" and "x." gives "".
        final int i = mAuiName.indexOf(".");
        if (i != -1) {
            return mAuiName.substring(i + 1);
        }
        return mAuiName;
    }

    @Override
    public String getQualifiedActionName() {
        // The full NAME with any prefix kept; getActionName returns this with everything up to the
        // first dot removed.
        return mAuiName;
    }

    @Override
    public boolean hasActionName() {
        // True once NAME has been set, even to ""; in that case both name methods return "".
        return mHasAuiName;
    }

    /**
     * An empty text counts as none, so callers show the action name instead.
     */
    @Override
    public boolean hasActionText() {
        return mHasAuiText && !mAuiText.isEmpty();
    }

    @Override
    public String getActionText() {
        // Returned even when hasActionText is false, so it may be "".
        return mAuiText;
    }

    /**
     * Hidden actions and those whose default view is "no" are not shown. With "auto" the action
     * is shown only when no button of its window fires the same action.
     */
    @Override
    public boolean isVisible() {
        // Checked first: a hidden action stays invisible whatever its default view.
        if (mAuiHidden != Visibility.VISIBLE) {
            return false;
        }

        // Any ViewType other than the two cases listed shows the action.
        switch (mAuiDefaultView) {
            case SHOW_NEVER:
                return false;
            case SHOW_IF_NO_EXPLICIT_VIEW:
                // Example: action "dialog.accept" with DEFAULT_VIEW unset and a button in the same
                // window whose getActionName is "accept" makes hasExplicitView true, so the action
                // is hidden; with no such button it is shown.
                return !hasExplicitView();
            default:
                return true;
        }
    }

    private boolean hasExplicitView() {
        // Null when the action has no WindowNode ancestor; then no button can claim it, and an
        // action set to SHOW_IF_NO_EXPLICIT_VIEW is shown.
        final WindowNode windowNode = getAncestor(WindowNode.class);

        if (windowNode != null) {
            // Matching compares short names on both sides, this action's getActionName against
            // each button's, over every ButtonNode below the window wherever it sits in the tree.
            for (ButtonNode buttonNode : windowNode.getDescendants(ButtonNode.class)) {
                if (buttonNode.getActionName().equals(getActionName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onAdded() {
        Log.v("public void onAdded()");
        super.onAdded();

        // Only a container shown in the action bar gets controllers for its actions. The first
        // action the window lists for the floating button becomes that button.
        final AbstractNode parent = getParent();
        // A null parent, a parent without a controller, or one with any other controller type
        // leaves mController null.
        if (parent != null && parent.getController() instanceof ActionBarMenuController) {
            // isFloating is inherited; a floating action gets a FloatingActionButtonController
            // instead of a menu item.
            if (isFloating()) {
                mController = new FloatingActionButtonController(this);
            } else {
                mController = new ActionBarMenuActionController(this);
            }
        }
    }

    /**
     * Null until onAdded, and for actions of containers that draw them themselves.
     */
    @Override
    public AbstractActionController getController() {
        return mController;
    }
}
