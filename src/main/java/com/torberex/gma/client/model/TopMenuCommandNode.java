/*
 * Holds one drawer-menu command of the program's UI tree and the attributes the program sends for
 * it. Each of the twelve attributes has a typed field plus a has-flag: setAttribute parses and
 * stores the value, and the generic hasAttribute and getAttribute switches read them back as
 * strings. Any attribute type not handled here is delegated to AbstractNode. The IActionNode
 * methods expose the name, text and active state to the controller. That controller is created in
 * onAdded, after the node is attached, so its window ancestor is known.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.TopMenuCommandController;
import com.torberex.gma.core.android.Log;

/**
 * Command of a top menu group: an item of the drawer menu that fires its action.
 */
public final class TopMenuCommandNode extends AbstractNode implements IActionNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACCELERATOR_NAME,
        AttributeType.ACCELERATOR_NAME2,
        AttributeType.ACCELERATOR_NAME3,
        AttributeType.ACCELERATOR_NAME4,
        AttributeType.ACTION_ACTIVE,
        AttributeType.COMMENT,
        AttributeType.HIDDEN,
        AttributeType.IMAGE,
        AttributeType.NAME,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.TEXT,
    };

    /**
     * These defaults are what getAttribute and the typed getters return until the matching
     * setAttribute arrives: empty strings, VISIBLE and an inactive action.
     */
    private String     mAuiAcceleratorName  = "";
    private String     mAuiAcceleratorName2 = "";
    private String     mAuiAcceleratorName3 = "";
    private String     mAuiAcceleratorName4 = "";
    private boolean    mAuiActionActive     = false;
    private String     mAuiComment          = "";
    private Visibility mAuiHidden           = Visibility.VISIBLE;
    private String     mAuiImage            = "";
    private String     mAuiName             = "";
    private String     mAuiStyle            = "";
    private String     mAuiTag              = "";
    private String     mAuiText             = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiAcceleratorName  = false;
    private boolean mHasAuiAcceleratorName2 = false;
    private boolean mHasAuiAcceleratorName3 = false;
    private boolean mHasAuiAcceleratorName4 = false;
    private boolean mHasAuiActionActive     = false;
    private boolean mHasAuiComment          = false;
    private boolean mHasAuiHidden           = false;
    private boolean mHasAuiImage            = false;
    private boolean mHasAuiName             = false;
    private boolean mHasAuiStyle            = false;
    private boolean mHasAuiTag              = false;
    private boolean mHasAuiText             = false;

    /**
     * No controller exists yet; it can only be created in onAdded, once the node sits in the tree
     * and its window ancestor can be looked up.
     */
    public TopMenuCommandNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TopMenuCommandNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.TOP_MENU_COMMAND;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Only the twelve listed types read a local has-flag; any other type is answered by
        // AbstractNode.
        switch (attr) {
            case ACCELERATOR_NAME:
                return mHasAuiAcceleratorName;
            case ACCELERATOR_NAME2:
                return mHasAuiAcceleratorName2;
            case ACCELERATOR_NAME3:
                return mHasAuiAcceleratorName3;
            case ACCELERATOR_NAME4:
                return mHasAuiAcceleratorName4;
            case ACTION_ACTIVE:
                return mHasAuiActionActive;
            case COMMENT:
                return mHasAuiComment;
            case HIDDEN:
                return mHasAuiHidden;
            case IMAGE:
                return mHasAuiImage;
            case NAME:
                return mHasAuiName;
            case STYLE:
                return mHasAuiStyle;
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
            case ACTION_ACTIVE:
                return mAuiActionActive ? "1" : "0";
            case COMMENT:
                return mAuiComment;
            case HIDDEN:
                // HIDDEN goes back through getDvmName, the counterpart of the fromDvmName parsing
                // in setAttribute.
                return mAuiHidden.getDvmName();
            case IMAGE:
                return mAuiImage;
            case NAME:
                return mAuiName;
            case STYLE:
                return mAuiStyle;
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
            case ACTION_ACTIVE:
                // Any non-zero integer counts as active, so "2" or "-1" give true, and
                // getAttribute then reports "1" rather than the original text.
                mAuiActionActive = (Integer.parseInt(value) != 0);
                mHasAuiActionActive = true;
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
            case STYLE:
                mAuiStyle = value;
                mHasAuiStyle = true;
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

        // This runs after the switch for every type, including those that fall to default, so
        // AbstractNode also sees each value.
        super.setAttribute(attr, value);
    }

    // attribute getters
    public final Visibility getAuiHidden() { return mAuiHidden; }
    /**
     * These return the stored fields directly, defaults included, without checking the has-flags.
     */
    public final String getAuiImage() { return mAuiImage; }
    public final String getAuiName() { return mAuiName; }
    public final String getAuiText() { return mAuiText; }

    // has-attribute predicates
    public final boolean hasAuiImage() { return mHasAuiImage; }
    /**
     * True once TEXT has been set, even to an empty string; hasActionText is stricter and also
     * requires a non-empty text.
     */
    public final boolean hasAuiText() { return mHasAuiText; }

    /**
     * Assigned only in onAdded and never reset here; it stays null for a command inside a
     * navigator window.
     */
    private TopMenuCommandController mController;

    @Override
    public boolean isActionActive() {
        // False until ACTION_ACTIVE arrives with a non-zero value.
        return mAuiActionActive;
    }

    /**
     * The name with everything up to and including the first dot removed, so "dialog.accept"
     * gives "accept". A name without a dot is returned whole.
     */
    @Override
    public String getActionName() {
        // Only the first dot counts, so "file.save.as" gives "save.as", and "menu." gives an empty
        // string.
        final int i = mAuiName.indexOf(".");
        if (i != -1) {
            return mAuiName.substring(i + 1);
        }
        return mAuiName;
    }

    @Override
    public String getQualifiedActionName() {
        // The full name, prefix included, e.g. "dialog.accept" rather than "accept".
        return mAuiName;
    }

    @Override
    public boolean hasActionName() {
        // Set by any NAME value, even an empty one, in which case both action-name getters return
        // "".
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
        // Returns the stored text even when hasActionText is false, so callers check that first.
        return mAuiText;
    }

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        // No controller for a top menu command inside a navigator window
        final WindowNode windowNode = getAncestor(WindowNode.class);
        // getAncestor gives null when there is no WindowNode above this node; such a command still
        // gets a controller, as does one in any window type other than NAVIGATOR.
        if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
            mController = new TopMenuCommandController(this);
        }
    }

    /**
     * Null before onAdded and inside a navigator window.
     */
    @Override
    public TopMenuCommandController getController() {
        return mController;
    }
}
