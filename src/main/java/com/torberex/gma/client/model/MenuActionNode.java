/*
 * Keeps the attributes of one menu action as typed fields with has-flags, exposes them through the
 * action methods of AbstractActionNode, and owns the controller that shows the action.
 * setAttribute parses and stores the values, and the action methods read the name, text, active
 * and hidden fields. The controller is created in onAdded from the kind of the parent menu's
 * controller. refreshController replaces it whenever that kind changes, so the parent's controller
 * has to be in place at either call for the action to get one. A separate flag records whether a
 * dialog menu has already built a button for this action.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractActionController;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ActionBarMenuActionController;
import com.torberex.gma.client.controllers.ActionBarMenuController;
import com.torberex.gma.client.controllers.ListMenuActionController;
import com.torberex.gma.client.controllers.ListMenuController;
import com.torberex.gma.core.android.Log;

/**
 * Action of a Menu. Its controller follows the menu's: a list line for a list menu, a menu item
 * for an action bar menu, none for a dialog menu, which builds its buttons itself.
 */
public final class MenuActionNode extends AbstractActionNode {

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
        AttributeType.HIDDEN,
        AttributeType.IMAGE,
        AttributeType.NAME,
        AttributeType.TAG,
        AttributeType.TEXT,
    };

    /**
     * The four accelerator slots are stored exactly as received. No getter exposes them, so they
     * are reached only through getAttribute and hasAttribute.
     */
    private String     mAuiAcceleratorName  = "";
    private String     mAuiAcceleratorName2 = "";
    private String     mAuiAcceleratorName3 = "";
    private String     mAuiAcceleratorName4 = "";
    private boolean    mAuiActive           = false;
    private String     mAuiComment          = "";
    private Visibility mAuiHidden           = Visibility.VISIBLE;
    private String     mAuiImage            = "";
    /**
     * Holds the qualified name: getActionName strips its prefix and getQualifiedActionName returns
     * it whole. It stays empty until NAME arrives, so getActionName returns "" before then.
     */
    private String     mAuiName             = "";
    private String     mAuiTag              = "";
    private String     mAuiText             = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiAcceleratorName  = false;
    /**
     * Read by hasAttribute, the hasAui predicates, hasActionName and hasActionText.
     */
    private boolean mHasAuiAcceleratorName2 = false;
    private boolean mHasAuiAcceleratorName3 = false;
    private boolean mHasAuiAcceleratorName4 = false;
    private boolean mHasAuiActive           = false;
    private boolean mHasAuiComment          = false;
    private boolean mHasAuiHidden           = false;
    private boolean mHasAuiImage            = false;
    private boolean mHasAuiName             = false;
    private boolean mHasAuiTag              = false;
    private boolean mHasAuiText             = false;

    /**
     * No controller is made here; it is created later, in onAdded.
     */
    public MenuActionNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public MenuActionNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.MENU_ACTION;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Any type not in this switch is answered by AbstractActionNode.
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
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case IMAGE:
                return mAuiImage;
            case NAME:
                return mAuiName;
            case TAG:
                return mAuiTag;
            case TEXT:
                return mAuiText;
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

        // An exception from Integer.parseInt in the ACTIVE case keeps the old value and flag, and
        // it also skips the super.setAttribute call below.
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
                // Any non-zero integer means true, so "2" is stored as true and reads back as "1".
                // Strings such as "true" or "" throw NumberFormatException.
                mAuiActive = (Integer.parseInt(value) != 0);
                mHasAuiActive = true;
                break;
            case COMMENT:
                mAuiComment = value;
                mHasAuiComment = true;
                break;
            case HIDDEN:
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
            default:
                break;
        }

        // Runs after the local field is updated, for every type, so AbstractActionNode sees each
        // attribute too.
        super.setAttribute(attr, value);
    }

    // attribute getters
    public final boolean isAuiActive() { return mAuiActive; }
    public final String getAuiComment() { return mAuiComment; }
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final String getAuiImage() { return mAuiImage; }
    public final String getAuiName() { return mAuiName; }
    public final String getAuiTag() { return mAuiTag; }
    public final String getAuiText() { return mAuiText; }

    // has-attribute predicates
    public final boolean hasAuiComment() { return mHasAuiComment; }
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    public final boolean hasAuiImage() { return mHasAuiImage; }
    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiTag() { return mHasAuiTag; }
    public final boolean hasAuiText() { return mHasAuiText; }

    /**
     * Set by the dialog menu once it has made a button for this action.
     */
    private boolean mAlreadyAdded = false;

    /**
     * Null until onAdded. It then holds a list or action-bar controller, or stays null under a
     * dialog menu, and refreshController replaces it when the parent's controller changes kind.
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
        // Reads the ACTIVE field directly, so a new action counts as inactive until an ACTIVE
        // attribute arrives.
        return mAuiActive;
    }

    /**
     * The name with everything up to and including the first dot removed, so "dialog.accept"
     * gives "accept". A name without a dot is returned whole.
     */
    @Override
    public String getActionName() {
        // Only the first dot counts: "a.b.c" gives "b.c", ".x" gives "x", and "a." gives the empty
        // string.
        final int i = mAuiName.indexOf(".");
        if (i != -1) {
            return mAuiName.substring(i + 1);
        }
        return mAuiName;
    }

    @Override
    public String getQualifiedActionName() {
        // The full NAME, prefix included, or "" when NAME was never sent.
        return mAuiName;
    }

    @Override
    public boolean hasActionName() {
        // Reflects only whether NAME arrived, so a NAME of "" still counts as a name.
        return mHasAuiName;
    }

    /**
     * An empty text counts as none, so callers show the action name instead.
     */
    @Override
    public boolean hasActionText() {
        // Only length zero counts as empty, so a TEXT of " " is reported as text.
        return mHasAuiText && !mAuiText.isEmpty();
    }

    @Override
    public String getActionText() {
        return mAuiText;
    }

    @Override
    public boolean isVisible() {
        // Any Visibility other than VISIBLE counts as not visible.
        return mAuiHidden == Visibility.VISIBLE;
    }

    @Override
    public void onAdded() {
        Log.v("public void onAdded()");
        // super.onAdded runs while mController is still unset.
        super.onAdded();

        // The choice depends on the parent's controller at this moment. If the parent has none
        // yet, the action stays without a controller until refreshController is called.
        mController = createControllerForMenu();
    }

    /**
     * Called by the menu after it changed its own controller. A controller of the wrong kind is
     * replaced, an action bar item being removed from the bar first, and the new controller gets
     * the attributes again.
     */
    public final void refreshController() {
        Log.v("public void refreshController()");
        // Unlike createControllerForMenu, this reads getParent() without a null check, so it must
        // only be called on an action that has a parent.
        final AbstractController menuController = getParent().getController();
        final boolean listWanted = menuController instanceof ListMenuController;
        final boolean barWanted = menuController instanceof ActionBarMenuController;

        // Returns early when the current controller already fits. Example: after a menu switches
        // from a list to an action bar, listWanted is false and barWanted is true, while
        // mController is still a ListMenuActionController, so no clause matches and the controller
        // is replaced.
        if ((listWanted && mController instanceof ListMenuActionController)
                || (barWanted && mController instanceof ActionBarMenuActionController)
                || (!listWanted && !barWanted && mController == null)) {
            return;
        }

        // A replaced list controller gets no onRemoved call here.
        if (mController instanceof ActionBarMenuActionController) {
            mController.onRemoved();
        }
        mController = createControllerForMenu();
        if (mController != null) {
            // When the menu has become a dialog menu, the new controller is null and
            // resetAttributes is skipped.
            resetAttributes();
        }
    }

    private AbstractActionController createControllerForMenu() {
        // A missing parent, or a parent without a controller, yields null, the same result as
        // under a dialog menu.
        final AbstractController menuController = (getParent() != null) ? getParent().getController() : null;

        // The parent's controller is only checked for its class. Each new controller is built
        // around this node.
        if (menuController instanceof ListMenuController) {
            return new ListMenuActionController(this);
        } else if (menuController instanceof ActionBarMenuController) {
            return new ActionBarMenuActionController(this);
        }
        return null;
    }

    /**
     * Null in a dialog menu and before onAdded.
     */
    @Override
    public AbstractActionController getController() {
        return mController;
    }
}
