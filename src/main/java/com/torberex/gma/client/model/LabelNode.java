/*
 * Holds the attributes of a label node, keeps each one in a typed field, and creates the label's
 * controller once the node is added to the tree. Values arrive as strings through setAttribute. It
 * parses each one into its field, raises a matching has-flag, then forwards the same pair to the
 * superclass. getAttribute turns the fields back into strings and writes booleans as "1" or "0".
 * hasAttribute reads only the has-flags, so a field still at its initial value counts as absent
 * until something sets it. The layout methods report fixed stack values and grid flags chosen from
 * the size policy, which the constructor sets so that every new label starts with that flag
 * raised.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.LabelController;
import com.torberex.gma.core.android.Log;

/**
 * Final, so the switches below are the whole attribute mapping for a label; any type outside its
 * list reaches the superclass through the default branches.
 */
public final class LabelNode extends AbstractDecorationNode implements IStackLayoutableNode, IAttributeNode {
    /**
     * The attribute types a label accepts, each also a case in hasAttribute, getAttribute and
     * setAttribute; adding one means adding a value field, a has-flag and a case in all three
     * switches. getAttributeTypes returns this one static array for every label.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.BLINK,
        AttributeType.BOLD,
        AttributeType.CLONE_COLUMNS,
        AttributeType.CLONE_COUNT,
        AttributeType.COLOR,
        AttributeType.COLOR_CONDITION,
        AttributeType.COMMENT,
        AttributeType.DIM,
        AttributeType.FONT_PITCH,
        AttributeType.FORMAT,
        AttributeType.GRID_HEIGHT,
        AttributeType.GRID_WIDTH,
        AttributeType.HEIGHT,
        AttributeType.HIDDEN,
        AttributeType.IS_PASSWORD,
        AttributeType.JUSTIFY,
        AttributeType.NAME,
        AttributeType.POS_X,
        AttributeType.POS_Y,
        AttributeType.REVERSE,
        AttributeType.SAMPLE,
        AttributeType.SIZE_POLICY,
        AttributeType.STEP_X,
        AttributeType.STEP_Y,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.TEXT,
        AttributeType.TTY_ATTR,
        AttributeType.UNDERLINE,
        AttributeType.WIDTH,
    };

    /**
     * Always LABEL, whatever attributes have been set.
     */
    public final NodeType getType() {
        return NodeType.LABEL;
    }

    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    /**
     * The size policy is set in the body, after super returns, so the field initializers below
     * have already run and cannot overwrite it. Going through setAttribute raises
     * mHasAuiSizePolicy and passes the value to the superclass, so a fresh label already reports
     * hasAttribute(SIZE_POLICY) as true.
     */
    public LabelNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public LabelNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");

        // override default attribute value
        setAttribute(AttributeType.SIZE_POLICY, SizePolicy.INITIAL.getDvmName());
    }

    // === ATTRIBUTES ============================================================================

    // attribute raw value(s)
    private boolean       mAuiBlink          = false;
    /**
     * These initial values are what getAttribute and the typed getters return before any
     * setAttribute call; for example getAttribute(GRID_WIDTH) gives "1" on a fresh label while
     * hasAttribute(GRID_WIDTH) is still false.
     */
    private boolean       mAuiBold           = false;
    private int           mAuiCloneColumns   = 0;
    private int           mAuiCloneCount     = 0;
    /**
     * Replaced only through Color.fromDvmName in setAttribute and written back with getDvmName in
     * getAttribute.
     */
    private Color         mAuiColor          = Color.BLACK;
    /**
     * String attributes start empty rather than null, so getAttribute never returns null for them
     * unless a caller has stored null.
     */
    private String        mAuiColorCondition = "";
    private String        mAuiComment        = "";
    private boolean       mAuiDim            = false;
    private FontPitch     mAuiFontPitch      = FontPitch.DEFAULT;
    private String        mAuiFormat         = "";
    /**
     * Grid sizes start at 1, while the other integer attributes start at 0.
     */
    private int           mAuiGridHeight     = 1;
    private int           mAuiGridWidth      = 1;
    /**
     * Each node gets its own SizeAttribute; setAttribute replaces it with one built from the
     * string, and getAttribute writes it back through toString.
     */
    private SizeAttribute mAuiHeight         = new SizeAttribute();
    private Visibility    mAuiHidden         = Visibility.VISIBLE;
    private boolean       mAuiIsPassword     = false;
    private TextJustify   mAuiJustify        = TextJustify.LEFT;
    private String        mAuiName           = "";
    private int           mAuiPosX           = 0;
    private int           mAuiPosY           = 0;
    private boolean       mAuiReverse        = false;
    private String        mAuiSample         = "";
    /**
     * Set to INITIAL here and again by the constructor through setAttribute; only the second
     * assignment raises the has-flag.
     */
    private SizePolicy    mAuiSizePolicy     = SizePolicy.INITIAL;
    private int           mAuiStepX          = 0;
    private int           mAuiStepY          = 0;
    private String        mAuiStyle          = "";
    private String        mAuiTag            = "";
    private String        mAuiText           = "";
    private String        mAuiTtyAttr        = "";
    private boolean       mAuiUnderline      = false;
    private SizeAttribute mAuiWidth          = new SizeAttribute();

    /**
     * One flag per attribute, raised by setAttribute once the value has parsed and never lowered
     * by any code here, so it tells whether a value was ever supplied, not whether it differs from
     * the initial value.
     */
    private boolean mHasAuiBlink          = false;
    private boolean mHasAuiBold           = false;
    private boolean mHasAuiCloneColumns   = false;
    private boolean mHasAuiCloneCount     = false;
    private boolean mHasAuiColor          = false;
    private boolean mHasAuiColorCondition = false;
    private boolean mHasAuiComment        = false;
    private boolean mHasAuiDim            = false;
    private boolean mHasAuiFontPitch      = false;
    private boolean mHasAuiFormat         = false;
    private boolean mHasAuiGridHeight     = false;
    private boolean mHasAuiGridWidth      = false;
    private boolean mHasAuiHeight         = false;
    private boolean mHasAuiHidden         = false;
    private boolean mHasAuiIsPassword     = false;
    private boolean mHasAuiJustify        = false;
    private boolean mHasAuiName           = false;
    private boolean mHasAuiPosX           = false;
    private boolean mHasAuiPosY           = false;
    private boolean mHasAuiReverse        = false;
    private boolean mHasAuiSample         = false;
    private boolean mHasAuiSizePolicy     = false;
    private boolean mHasAuiStepX          = false;
    private boolean mHasAuiStepY          = false;
    private boolean mHasAuiStyle          = false;
    private boolean mHasAuiTag            = false;
    private boolean mHasAuiText           = false;
    private boolean mHasAuiTtyAttr        = false;
    private boolean mHasAuiUnderline      = false;
    private boolean mHasAuiWidth          = false;

    /**
     * Answers from the has-flags for the label's own types and asks the superclass only for other
     * types. For the label's types the superclass is not consulted, even though setAttribute also
     * forwarded those values to it.
     */
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            // call hasAuixxx()
            case BLINK:          return hasAuiBlink();
            case BOLD:           return hasAuiBold();
            case CLONE_COLUMNS:  return hasAuiCloneColumns();
            case CLONE_COUNT:    return hasAuiCloneCount();
            case COLOR:          return hasAuiColor();
            case COLOR_CONDITION:return hasAuiColorCondition();
            case COMMENT:        return hasAuiComment();
            case DIM:            return hasAuiDim();
            case FONT_PITCH:     return hasAuiFontPitch();
            case FORMAT:         return hasAuiFormat();
            case GRID_HEIGHT:    return hasAuiGridHeight();
            case GRID_WIDTH:     return hasAuiGridWidth();
            case HEIGHT:         return hasAuiHeight();
            case HIDDEN:         return hasAuiHidden();
            case IS_PASSWORD:    return hasAuiIsPassword();
            case JUSTIFY:        return hasAuiJustify();
            case NAME:           return hasAuiName();
            case POS_X:          return hasAuiPosX();
            case POS_Y:          return hasAuiPosY();
            case REVERSE:        return hasAuiReverse();
            case SAMPLE:         return hasAuiSample();
            case SIZE_POLICY:    return hasAuiSizePolicy();
            case STEP_X:         return hasAuiStepX();
            case STEP_Y:         return hasAuiStepY();
            case STYLE:          return hasAuiStyle();
            case TAG:            return hasAuiTag();
            case TEXT:           return hasAuiText();
            case TTY_ATTR:       return hasAuiTtyAttr();
            case UNDERLINE:      return hasAuiUnderline();
            case WIDTH:          return hasAuiWidth();
            default:             return super.hasAttribute(attr);
        }
    }

    /**
     * Formats the typed fields back into strings. Booleans come out as "1" or "0" whatever digits
     * were stored, so setAttribute(BOLD, "5") followed by getAttribute(BOLD) gives "1". An unset
     * attribute returns its initial value.
     */
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
            // manually mapped because some attributes must be converted before being returned as String
            case BLINK:
                return mAuiBlink ? "1" : "0";
            case BOLD:
                return mAuiBold ? "1" : "0";
            case CLONE_COLUMNS:
                return Integer.toString(mAuiCloneColumns);
            case CLONE_COUNT:
                return Integer.toString(mAuiCloneCount);
            case COLOR:
                // Enum-backed attributes are written with getDvmName, the counterpart of the
                // fromDvmName call used when setting.
                return mAuiColor.getDvmName();
            case COLOR_CONDITION:
                return mAuiColorCondition;
            case COMMENT:
                return mAuiComment;
            case DIM:
                return mAuiDim ? "1" : "0";
            case FONT_PITCH:
                return mAuiFontPitch.getDvmName();
            case FORMAT:
                return mAuiFormat;
            case GRID_HEIGHT:
                return Integer.toString(mAuiGridHeight);
            case GRID_WIDTH:
                return Integer.toString(mAuiGridWidth);
            case HEIGHT:
                // Uses SizeAttribute.toString, the counterpart of the SizeAttribute(String)
                // constructor used in setAttribute.
                return mAuiHeight.toString();
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case IS_PASSWORD:
                return mAuiIsPassword ? "1" : "0";
            case JUSTIFY:
                return mAuiJustify.getDvmName();
            case NAME:
                return mAuiName;
            case POS_X:
                return Integer.toString(mAuiPosX);
            case POS_Y:
                return Integer.toString(mAuiPosY);
            case REVERSE:
                return mAuiReverse ? "1" : "0";
            case SAMPLE:
                return mAuiSample;
            case SIZE_POLICY:
                return mAuiSizePolicy.getDvmName();
            case STEP_X:
                return Integer.toString(mAuiStepX);
            case STEP_Y:
                return Integer.toString(mAuiStepY);
            case STYLE:
                return mAuiStyle;
            case TAG:
                return mAuiTag;
            case TEXT:
                return mAuiText;
            case TTY_ATTR:
                return mAuiTtyAttr;
            case UNDERLINE:
                return mAuiUnderline ? "1" : "0";
            case WIDTH:
                return mAuiWidth.toString();
            default:
                return super.getAttribute(attr);
        }
    }

    /**
     * Parses the string according to the type, stores it, raises the has-flag, then forwards the
     * same pair to the superclass for every type, including the label's own. If Integer.parseInt
     * rejects the value, for example null or "abc", the NumberFormatException leaves the field and
     * flag unchanged and skips the superclass call.
     */
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
            // manually mapped because some attributes must be converted before being assigned to a local variable
            case BLINK:
                // "0" gives false, while "1", "2" or "-1" give true; a non-integer such as "true"
                // throws NumberFormatException before the flag is raised.
                mAuiBlink = (Integer.parseInt(value) != 0);
                mHasAuiBlink = true;
                break;
            case BOLD:
                mAuiBold = (Integer.parseInt(value) != 0);
                mHasAuiBold = true;
                break;
            case CLONE_COLUMNS:
                // No range check: zero or negative counts are stored as given.
                mAuiCloneColumns = Integer.parseInt(value);
                mHasAuiCloneColumns = true;
                break;
            case CLONE_COUNT:
                mAuiCloneCount = Integer.parseInt(value);
                mHasAuiCloneCount = true;
                break;
            case COLOR:
                mAuiColor = Color.fromDvmName(value);
                mHasAuiColor = true;
                break;
            case COLOR_CONDITION:
                // String attributes are stored as passed, with no parsing, so these cases cannot
                // throw here.
                mAuiColorCondition = value;
                mHasAuiColorCondition = true;
                break;
            case COMMENT:
                mAuiComment = value;
                mHasAuiComment = true;
                break;
            case DIM:
                mAuiDim = (Integer.parseInt(value) != 0);
                mHasAuiDim = true;
                break;
            case FONT_PITCH:
                mAuiFontPitch = FontPitch.fromDvmName(value);
                mHasAuiFontPitch = true;
                break;
            case FORMAT:
                mAuiFormat = value;
                mHasAuiFormat = true;
                break;
            case GRID_HEIGHT:
                mAuiGridHeight = Integer.parseInt(value);
                mHasAuiGridHeight = true;
                break;
            case GRID_WIDTH:
                mAuiGridWidth = Integer.parseInt(value);
                mHasAuiGridWidth = true;
                break;
            case HEIGHT:
                // A new SizeAttribute is built from the string each time, replacing the previous
                // object rather than changing it.
                mAuiHeight = new SizeAttribute(value);
                mHasAuiHeight = true;
                break;
            case HIDDEN:
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
                break;
            case IS_PASSWORD:
                mAuiIsPassword = (Integer.parseInt(value) != 0);
                mHasAuiIsPassword = true;
                break;
            case JUSTIFY:
                mAuiJustify = TextJustify.fromDvmName(value);
                mHasAuiJustify = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case POS_X:
                mAuiPosX = Integer.parseInt(value);
                mHasAuiPosX = true;
                break;
            case POS_Y:
                mAuiPosY = Integer.parseInt(value);
                mHasAuiPosY = true;
                break;
            case REVERSE:
                mAuiReverse = (Integer.parseInt(value) != 0);
                mHasAuiReverse = true;
                break;
            case SAMPLE:
                mAuiSample = value;
                mHasAuiSample = true;
                break;
            case SIZE_POLICY:
                // The stored policy is what getGridWidthLayoutFlags and getGridHeightLayoutFlags
                // read, so setting SIZE_POLICY changes the label's grid flags.
                mAuiSizePolicy = SizePolicy.fromDvmName(value);
                mHasAuiSizePolicy = true;
                break;
            case STEP_X:
                mAuiStepX = Integer.parseInt(value);
                mHasAuiStepX = true;
                break;
            case STEP_Y:
                mAuiStepY = Integer.parseInt(value);
                mHasAuiStepY = true;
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
            case TTY_ATTR:
                mAuiTtyAttr = value;
                mHasAuiTtyAttr = true;
                break;
            case UNDERLINE:
                mAuiUnderline = (Integer.parseInt(value) != 0);
                mHasAuiUnderline = true;
                break;
            case WIDTH:
                mAuiWidth = new SizeAttribute(value);
                mHasAuiWidth = true;
                break;
            // Types outside the label's list change no field here and only reach the superclass
            // call below.
            default:
                break;
        }

        // Runs after the switch, so a parse failure above keeps the value from reaching the
        // superclass as well.
        super.setAttribute(attr, value);
    }

    // attribute getters
    public final boolean isAuiBlink() { return mAuiBlink; }
    /**
     * The typed getters return the stored fields directly and do not check the has-flags; a caller
     * that must tell an unset value from a default should ask the matching hasAui method first.
     */
    public final boolean isAuiBold() { return mAuiBold; }
    public final int getAuiCloneColumns() { return mAuiCloneColumns; }
    public final int getAuiCloneCount() { return mAuiCloneCount; }
    public final Color getAuiColor() { return mAuiColor; }
    public final String getAuiColorCondition() { return mAuiColorCondition; }
    public final String getAuiComment() { return mAuiComment; }
    public final boolean isAuiDim() { return mAuiDim; }
    public final FontPitch getAuiFontPitch() { return mAuiFontPitch; }
    public final String getAuiFormat() { return mAuiFormat; }
    public final int getAuiGridHeight() { return mAuiGridHeight; }
    public final int getAuiGridWidth() { return mAuiGridWidth; }
    public final SizeAttribute getAuiHeight() { return mAuiHeight; }
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final boolean isAuiIsPassword() { return mAuiIsPassword; }
    public final TextJustify getAuiJustify() { return mAuiJustify; }
    public final String getAuiName() { return mAuiName; }
    public final int getAuiPosX() { return mAuiPosX; }
    public final int getAuiPosY() { return mAuiPosY; }
    public final boolean isAuiReverse() { return mAuiReverse; }
    public final String getAuiSample() { return mAuiSample; }
    public final SizePolicy getAuiSizePolicy() { return mAuiSizePolicy; }
    public final int getAuiStepX() { return mAuiStepX; }
    public final int getAuiStepY() { return mAuiStepY; }
    public final String getAuiStyle() { return mAuiStyle; }
    public final String getAuiTag() { return mAuiTag; }
    public final String getAuiText() { return mAuiText; }
    public final String getAuiTtyAttr() { return mAuiTtyAttr; }
    public final boolean isAuiUnderline() { return mAuiUnderline; }
    public final SizeAttribute getAuiWidth() { return mAuiWidth; }

    // hasAttribute predicates
    public final boolean hasAuiBlink() { return mHasAuiBlink; }
    /**
     * Each predicate is true only after setAttribute has accepted a value for that attribute,
     * including the size policy set by the constructor.
     */
    public final boolean hasAuiBold() { return mHasAuiBold; }
    public final boolean hasAuiCloneColumns() { return mHasAuiCloneColumns; }
    public final boolean hasAuiCloneCount() { return mHasAuiCloneCount; }
    public final boolean hasAuiColor() { return mHasAuiColor; }
    public final boolean hasAuiColorCondition() { return mHasAuiColorCondition; }
    public final boolean hasAuiComment() { return mHasAuiComment; }
    public final boolean hasAuiDim() { return mHasAuiDim; }
    public final boolean hasAuiFontPitch() { return mHasAuiFontPitch; }
    public final boolean hasAuiFormat() { return mHasAuiFormat; }
    public final boolean hasAuiGridHeight() { return mHasAuiGridHeight; }
    public final boolean hasAuiGridWidth() { return mHasAuiGridWidth; }
    public final boolean hasAuiHeight() { return mHasAuiHeight; }
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    public final boolean hasAuiIsPassword() { return mHasAuiIsPassword; }
    public final boolean hasAuiJustify() { return mHasAuiJustify; }
    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiPosX() { return mHasAuiPosX; }
    public final boolean hasAuiPosY() { return mHasAuiPosY; }
    public final boolean hasAuiReverse() { return mHasAuiReverse; }
    public final boolean hasAuiSample() { return mHasAuiSample; }
    public final boolean hasAuiSizePolicy() { return mHasAuiSizePolicy; }
    public final boolean hasAuiStepX() { return mHasAuiStepX; }
    public final boolean hasAuiStepY() { return mHasAuiStepY; }
    public final boolean hasAuiStyle() { return mHasAuiStyle; }
    public final boolean hasAuiTag() { return mHasAuiTag; }
    public final boolean hasAuiText() { return mHasAuiText; }
    public final boolean hasAuiTtyAttr() { return mHasAuiTtyAttr; }
    public final boolean hasAuiUnderline() { return mHasAuiUnderline; }
    public final boolean hasAuiWidth() { return mHasAuiWidth; }

    // === CONTROLLER ======================================================================

    public final void onAdded() {
        Log.v("public void onAdded()");

        // no controller for labels of navigator windows
        WindowNode windowNode = getAncestor(WindowNode.class);
        // Labels that have a navigator window as ancestor get no controller, and getController
        // then stays null. When getAncestor finds no WindowNode, this check falls through to the
        // parent test.
        if (windowNode != null && windowNode.getAuiWindowType() == WindowType.NAVIGATOR)
            return;
        // labels inside a value container are left to the container
        if (getParent() instanceof IValueContainerNode)
            return;

        // Reached only when neither early return applied, so the controller gets neither a value
        // container nor a value node. A label whose parent is an IValueContainerNode keeps a null
        // controller until something calls createController with that container.
        mController = createController(null, null);
    }

    /**
     * Null until onAdded or createController assigns it; every later createController call
     * replaces it.
     */
    private LabelController mController = null;

    public LabelController getController() { return mController; }
    /**
     * Builds a LabelController for this node with the given container and value node, either of
     * which may be null as onAdded shows. It stores the controller before returning it, so the
     * caller and getController share one instance.
     */
    public LabelController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        Log.v("public LabelController createController(valueContainerNode='", valueContainerNode,
                                                   "', valueNode='"         , valueNode        , "')");
        mController = new LabelController(this, valueContainerNode, valueNode);
        return mController;
    }

    // === LAYOUT FUNCTIONS ========================================================

    public SizeAttribute getWidth()  { return mAuiWidth;  }
    /**
     * getWidth and getHeight return the same objects as getAuiWidth and getAuiHeight, the values
     * last set for WIDTH and HEIGHT.
     */
    public SizeAttribute getHeight() { return mAuiHeight; }

    /**
     * The constant 1, whatever attributes are set.
     */
    public int getStackHeightFlags() {
        return 1;
    }
    /**
     * A label reports no minimum stacking height.
     */
    public int getStackMinimumHeight() {
        return 0;
    }
    /**
     * Starts at 8 and switches to 3 for DYNAMIC or 4 for INITIAL, but only once a size policy has
     * been set; any other policy keeps 8. Because the constructor sets INITIAL, a fresh label
     * returns 4, and setting SIZE_POLICY to DYNAMIC changes the result to 3.
     */
    public int getGridWidthLayoutFlags() {
        int flags = 8;
        if (hasAuiSizePolicy()) {
            if (mAuiSizePolicy == SizePolicy.DYNAMIC) {
                flags = 3;
            } else if (mAuiSizePolicy == SizePolicy.INITIAL) {
                flags = 4;
            }
        }
        return flags;
    }
    /**
     * Same choice as the width flags, so a label always reports identical grid flags in both
     * directions.
     */
    public int getGridHeightLayoutFlags() {
        int flags = 8;
        if (hasAuiSizePolicy()) {
            if (mAuiSizePolicy == SizePolicy.DYNAMIC) {
                flags = 3;
            } else if (mAuiSizePolicy == SizePolicy.INITIAL) {
                flags = 4;
            }
        }
        return flags;
    }
    /**
     * A label reports no minimum grid width.
     */
    public int getGridMinimumWidth() {
        return 0;
    }
    /**
     * Even an empty label reports one text line of height, Application.TEXT_LINE_HEIGHT, as its
     * minimum grid height.
     */
    public int getGridMinimumHeight() {
        return Application.TEXT_LINE_HEIGHT;
    }
}
