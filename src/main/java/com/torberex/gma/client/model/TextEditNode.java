/*
 * Stores the attributes of a multi-line text field as typed fields, each paired with a flag that
 * records whether the attribute was ever sent. setAttribute parses the incoming string into the
 * typed field and sets its flag. getAttribute turns the field back into a string, and hasAttribute
 * reports the flag. Types not handled here go to the super class. The layout methods build their
 * stack and grid flags from the size policy and stretch fields. createController binds a
 * TextEditController to this node and keeps it for getController.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.TextEditController;
import com.torberex.gma.core.android.Log;

/**
 * Multi-line text field. HEIGHT gives its lines, WANT_RETURNS lets the user type new lines and
 * STRETCH lets it grow with its grid.
 */
public final class TextEditNode extends AbstractDecorationNode
        implements IStackLayoutableNode, IEditableNode, IStretchableNode, IAttributeNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.BLINK,
        AttributeType.BOLD,
        AttributeType.COLOR,
        AttributeType.COLOR_CONDITION,
        AttributeType.COMMENT,
        AttributeType.DIM,
        AttributeType.FONT_PITCH,
        AttributeType.GRID_HEIGHT,
        AttributeType.GRID_WIDTH,
        AttributeType.HEIGHT,
        AttributeType.HIDDEN,
        AttributeType.IS_PASSWORD,
        AttributeType.JUSTIFY,
        AttributeType.MAX_LENGTH,
        AttributeType.NAME,
        AttributeType.PLACEHOLDER,
        AttributeType.POS_X,
        AttributeType.POS_Y,
        AttributeType.REVERSE,
        AttributeType.SAMPLE,
        AttributeType.SCROLL_BARS,
        AttributeType.SHIFT,
        AttributeType.SIZE_POLICY,
        AttributeType.STRETCH,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.TEXT,
        AttributeType.TTY_ATTR,
        AttributeType.UNDERLINE,
        AttributeType.WANT_RETURNS,
        AttributeType.WANT_TABS,
        AttributeType.WIDTH,
    };

    private boolean       mAuiBlink          = false;
    private boolean       mAuiBold           = false;
    /**
     * getAttribute(COLOR) returns this default's dvm name even before any COLOR arrives, so
     * callers must use hasAttribute to tell a sent value from the default.
     */
    private Color         mAuiColor          = Color.BLACK;
    private String        mAuiColorCondition = "";
    private String        mAuiComment        = "";
    private boolean       mAuiDim            = false;
    private FontPitch     mAuiFontPitch      = FontPitch.DEFAULT;
    /**
     * Both grid spans start at 1, so getAttribute reports "1" for them before the attribute is
     * set.
     */
    private int           mAuiGridHeight     = 1;
    private int           mAuiGridWidth      = 1;
    /**
     * setAttribute replaces this object with a new SizeAttribute instead of changing it, so a
     * reference obtained earlier from getWidth or getHeight keeps the old size.
     */
    private SizeAttribute mAuiHeight         = new SizeAttribute();
    private Visibility    mAuiHidden         = Visibility.VISIBLE;
    private boolean       mAuiIsPassword     = false;
    private TextJustify   mAuiJustify        = TextJustify.LEFT;
    /**
     * Reported as "0" until MAX_LENGTH is set.
     */
    private int           mAuiMaxLength      = 0;
    private String        mAuiName           = "";
    private String        mAuiPlaceHolder    = "";
    private int           mAuiPosX           = 0;
    private int           mAuiPosY           = 0;
    private boolean       mAuiReverse        = false;
    private String        mAuiSample         = "";
    /**
     * Until SCROLL_BARS is set, getAttribute returns the dvm name of VERTICAL.
     */
    private ScrollBars    mAuiScrollBars     = ScrollBars.VERTICAL;
    private Shift         mAuiShift          = Shift.NONE;
    /**
     * The grid flag methods read this field only once hasAuiSizePolicy is true, so this INITIAL
     * default gives flags 8, not the 4 an explicit INITIAL gives.
     */
    private SizePolicy    mAuiSizePolicy     = SizePolicy.INITIAL;
    /**
     * With NONE, neither grid flag method adds 0x10 until STRETCH is set.
     */
    private Stretch       mAuiStretch        = Stretch.NONE;
    private String        mAuiStyle          = "";
    private String        mAuiTag            = "";
    private String        mAuiText           = "";
    private String        mAuiTtyAttr        = "";
    private boolean       mAuiUnderline      = false;
    private boolean       mAuiWantReturns    = false;
    private boolean       mAuiWantTabs       = false;
    private SizeAttribute mAuiWidth          = new SizeAttribute();

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiBlink          = false;
    private boolean mHasAuiBold           = false;
    private boolean mHasAuiColor          = false;
    private boolean mHasAuiColorCondition = false;
    private boolean mHasAuiComment        = false;
    private boolean mHasAuiDim            = false;
    private boolean mHasAuiFontPitch      = false;
    private boolean mHasAuiGridHeight     = false;
    private boolean mHasAuiGridWidth      = false;
    private boolean mHasAuiHeight         = false;
    private boolean mHasAuiHidden         = false;
    private boolean mHasAuiIsPassword     = false;
    private boolean mHasAuiJustify        = false;
    private boolean mHasAuiMaxLength      = false;
    private boolean mHasAuiName           = false;
    private boolean mHasAuiPlaceHolder    = false;
    private boolean mHasAuiPosX           = false;
    private boolean mHasAuiPosY           = false;
    private boolean mHasAuiReverse        = false;
    private boolean mHasAuiSample         = false;
    private boolean mHasAuiScrollBars     = false;
    private boolean mHasAuiShift          = false;
    private boolean mHasAuiSizePolicy     = false;
    private boolean mHasAuiStretch        = false;
    private boolean mHasAuiStyle          = false;
    private boolean mHasAuiTag            = false;
    private boolean mHasAuiText           = false;
    private boolean mHasAuiTtyAttr        = false;
    private boolean mHasAuiUnderline      = false;
    private boolean mHasAuiWantReturns    = false;
    private boolean mHasAuiWantTabs       = false;
    private boolean mHasAuiWidth          = false;

    /**
     * The super constructor runs first, so the node is already built when the log call runs.
     */
    public TextEditNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TextEditNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        // Declared final, so a subclass cannot report a different node type.
        return NodeType.TEXT_EDIT;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        // Returns the one static array shared by all instances, not a copy, so writing into the
        // result changes it for every TextEditNode.
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // A type handled here is answered only from its own flag. Any other type is passed to the
        // super class, which decides for the attributes it owns.
        switch (attr) {
            case BLINK:
                return mHasAuiBlink;
            case BOLD:
                return mHasAuiBold;
            case COLOR:
                return mHasAuiColor;
            case COLOR_CONDITION:
                return mHasAuiColorCondition;
            case COMMENT:
                return mHasAuiComment;
            case DIM:
                return mHasAuiDim;
            case FONT_PITCH:
                return mHasAuiFontPitch;
            case GRID_HEIGHT:
                return mHasAuiGridHeight;
            case GRID_WIDTH:
                return mHasAuiGridWidth;
            case HEIGHT:
                return mHasAuiHeight;
            case HIDDEN:
                return mHasAuiHidden;
            case IS_PASSWORD:
                return mHasAuiIsPassword;
            case JUSTIFY:
                return mHasAuiJustify;
            case MAX_LENGTH:
                return mHasAuiMaxLength;
            case NAME:
                return mHasAuiName;
            case PLACEHOLDER:
                return mHasAuiPlaceHolder;
            case POS_X:
                return mHasAuiPosX;
            case POS_Y:
                return mHasAuiPosY;
            case REVERSE:
                return mHasAuiReverse;
            case SAMPLE:
                return mHasAuiSample;
            case SCROLL_BARS:
                return mHasAuiScrollBars;
            case SHIFT:
                return mHasAuiShift;
            case SIZE_POLICY:
                return mHasAuiSizePolicy;
            case STRETCH:
                return mHasAuiStretch;
            case STYLE:
                return mHasAuiStyle;
            case TAG:
                return mHasAuiTag;
            case TEXT:
                return mHasAuiText;
            case TTY_ATTR:
                return mHasAuiTtyAttr;
            case UNDERLINE:
                return mHasAuiUnderline;
            case WANT_RETURNS:
                return mHasAuiWantReturns;
            case WANT_TABS:
                return mHasAuiWantTabs;
            case WIDTH:
                return mHasAuiWidth;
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
        // Enum fields are converted through getDvmName, int fields through Integer.toString, and
        // size fields through SizeAttribute.toString. Booleans do not round-trip exactly: setting
        // BLINK to "7" stores true, and reading it back gives "1".
        switch (attr) {
            case BLINK:
                return mAuiBlink ? "1" : "0";
            case BOLD:
                return mAuiBold ? "1" : "0";
            case COLOR:
                return mAuiColor.getDvmName();
            case COLOR_CONDITION:
                return mAuiColorCondition;
            case COMMENT:
                return mAuiComment;
            case DIM:
                return mAuiDim ? "1" : "0";
            case FONT_PITCH:
                return mAuiFontPitch.getDvmName();
            case GRID_HEIGHT:
                return Integer.toString(mAuiGridHeight);
            case GRID_WIDTH:
                return Integer.toString(mAuiGridWidth);
            case HEIGHT:
                return mAuiHeight.toString();
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case IS_PASSWORD:
                return mAuiIsPassword ? "1" : "0";
            case JUSTIFY:
                return mAuiJustify.getDvmName();
            case MAX_LENGTH:
                return Integer.toString(mAuiMaxLength);
            case NAME:
                return mAuiName;
            case PLACEHOLDER:
                return mAuiPlaceHolder;
            case POS_X:
                return Integer.toString(mAuiPosX);
            case POS_Y:
                return Integer.toString(mAuiPosY);
            case REVERSE:
                return mAuiReverse ? "1" : "0";
            case SAMPLE:
                return mAuiSample;
            case SCROLL_BARS:
                return mAuiScrollBars.getDvmName();
            case SHIFT:
                return mAuiShift.getDvmName();
            case SIZE_POLICY:
                return mAuiSizePolicy.getDvmName();
            case STRETCH:
                return mAuiStretch.getDvmName();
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
            case WANT_RETURNS:
                return mAuiWantReturns ? "1" : "0";
            case WANT_TABS:
                return mAuiWantTabs ? "1" : "0";
            case WIDTH:
                return mAuiWidth.toString();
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

        // Each handled case writes the field before its flag. The default branch does nothing, so
        // an unknown type reaches only super.setAttribute.
        switch (attr) {
            case BLINK:
                // Any non-zero integer counts as true, so "2" and "-1" both turn blinking on, and
                // "0" turns it off.
                mAuiBlink = (Integer.parseInt(value) != 0);
                mHasAuiBlink = true;
                break;
            case BOLD:
                mAuiBold = (Integer.parseInt(value) != 0);
                mHasAuiBold = true;
                break;
            case COLOR:
                // The string goes to Color.fromDvmName, which is the reverse of the getDvmName
                // call in getAttribute.
                mAuiColor = Color.fromDvmName(value);
                mHasAuiColor = true;
                break;
            case COLOR_CONDITION:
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
            case GRID_HEIGHT:
                // Integer.parseInt takes the string as it is, with no trimming and no range check,
                // so negative spans are stored unchanged.
                mAuiGridHeight = Integer.parseInt(value);
                mHasAuiGridHeight = true;
                break;
            case GRID_WIDTH:
                mAuiGridWidth = Integer.parseInt(value);
                mHasAuiGridWidth = true;
                break;
            case HEIGHT:
                // The value is parsed by the SizeAttribute constructor. Whatever that constructor
                // accepts becomes the new height returned by getHeight.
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
            case MAX_LENGTH:
                // Stored as parsed; no rule here ties it to the current length of mAuiText.
                mAuiMaxLength = Integer.parseInt(value);
                mHasAuiMaxLength = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case PLACEHOLDER:
                mAuiPlaceHolder = value;
                mHasAuiPlaceHolder = true;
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
            case SCROLL_BARS:
                mAuiScrollBars = ScrollBars.fromDvmName(value);
                mHasAuiScrollBars = true;
                break;
            case SHIFT:
                mAuiShift = Shift.fromDvmName(value);
                mHasAuiShift = true;
                break;
            case SIZE_POLICY:
                mAuiSizePolicy = SizePolicy.fromDvmName(value);
                mHasAuiSizePolicy = true;
                break;
            case STRETCH:
                mAuiStretch = Stretch.fromDvmName(value);
                mHasAuiStretch = true;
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
                // Only the attribute value is updated; nothing here notifies the controller, so a
                // shown field changes only through whatever path reaches it outside this method.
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
            case WANT_RETURNS:
                mAuiWantReturns = (Integer.parseInt(value) != 0);
                mHasAuiWantReturns = true;
                break;
            case WANT_TABS:
                mAuiWantTabs = (Integer.parseInt(value) != 0);
                mHasAuiWantTabs = true;
                break;
            case WIDTH:
                mAuiWidth = new SizeAttribute(value);
                mHasAuiWidth = true;
                break;
            default:
                break;
        }

        // The super class sees every attribute after the local fields are updated, handled ones
        // included. If a parse above throws, this call is skipped, and the local field and its
        // flag stay as they were.
        super.setAttribute(attr, value);
    }

    // attribute getters
    public final boolean isAuiBold() { return mAuiBold; }
    /**
     * These getters return the stored field whether or not it was ever set, so an unset attribute
     * reads as its declared default.
     */
    public final Color getAuiColor() { return mAuiColor; }
    public final String getAuiComment() { return mAuiComment; }
    public final FontPitch getAuiFontPitch() { return mAuiFontPitch; }
    public final int getAuiGridHeight() { return mAuiGridHeight; }
    public final int getAuiGridWidth() { return mAuiGridWidth; }
    public final SizeAttribute getAuiHeight() { return mAuiHeight; }
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final boolean isAuiIsPassword() { return mAuiIsPassword; }
    public final TextJustify getAuiJustify() { return mAuiJustify; }
    public final int getAuiMaxLength() { return mAuiMaxLength; }
    public final String getAuiName() { return mAuiName; }
    public final String getAuiPlaceHolder() { return mAuiPlaceHolder; }
    public final int getAuiPosX() { return mAuiPosX; }
    public final int getAuiPosY() { return mAuiPosY; }
    public final boolean isAuiReverse() { return mAuiReverse; }
    public final Shift getAuiShift() { return mAuiShift; }
    public final Stretch getAuiStretch() { return mAuiStretch; }
    public final String getAuiText() { return mAuiText; }
    public final boolean isAuiUnderline() { return mAuiUnderline; }
    public final boolean isAuiWantReturns() { return mAuiWantReturns; }
    public final SizeAttribute getAuiWidth() { return mAuiWidth; }

    // has-attribute predicates
    public final boolean hasAuiBold() { return mHasAuiBold; }
    /**
     * These predicates read the flags that setAttribute sets. A value sent equal to the default
     * still counts as present.
     */
    public final boolean hasAuiColor() { return mHasAuiColor; }
    public final boolean hasAuiFontPitch() { return mHasAuiFontPitch; }
    public final boolean hasAuiGridHeight() { return mHasAuiGridHeight; }
    public final boolean hasAuiGridWidth() { return mHasAuiGridWidth; }
    public final boolean hasAuiHeight() { return mHasAuiHeight; }
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    public final boolean hasAuiIsPassword() { return mHasAuiIsPassword; }
    public final boolean hasAuiJustify() { return mHasAuiJustify; }
    public final boolean hasAuiMaxLength() { return mHasAuiMaxLength; }
    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiPosX() { return mHasAuiPosX; }
    public final boolean hasAuiPosY() { return mHasAuiPosY; }
    public final boolean hasAuiReverse() { return mHasAuiReverse; }
    public final boolean hasAuiSizePolicy() { return mHasAuiSizePolicy; }
    public final boolean hasAuiStretch() { return mHasAuiStretch; }
    public final boolean hasAuiUnderline() { return mHasAuiUnderline; }
    public final boolean hasAuiWidth() { return mHasAuiWidth; }

    /**
     * Null until createController runs. It then holds the most recently created controller.
     */
    private TextEditController mController;

    /**
     * Replaces the controller held before; getController returns the latest.
     */
    @Override
    public TextEditController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        Log.v("public TextEditController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        // The controller gets this node and the two value nodes passed in. An earlier controller
        // is dropped from this field but is not otherwise shut down here.
        mController = new TextEditController(this, valueContainerNode, valueNode);
        return mController;
    }

    @Override
    public TextEditController getController() {
        // Returns null if createController has not been called yet.
        return mController;
    }

    @Override
    public SizeAttribute getWidth() {
        // This is the same instance as getAuiWidth, so the layout and the attribute getter always
        // agree on the width.
        return mAuiWidth;
    }

    @Override
    public SizeAttribute getHeight() {
        // The same instance as getAuiHeight. Its value comes from the HEIGHT attribute, or the
        // default SizeAttribute if HEIGHT was never set.
        return mAuiHeight;
    }

    /**
     * A set height (in lines) is kept in a stacked layout; otherwise the field wraps its text.
     */
    @Override
    public int getStackHeightFlags() {
        // The result is a constant. It does not change with HEIGHT, WANT_RETURNS or any other
        // attribute of this node.
        return 3;
    }

    @Override
    public int getStackMinimumHeight() {
        // No minimum stack height is imposed beyond what the height flags produce.
        return 0;
    }

    /**
     * Without a size policy the width is fixed; DYNAMIC gives 3 and INITIAL 4.
     * Stretching in x adds the stretchable flag.
     */
    @Override
    public int getGridWidthLayoutFlags() {
        // Starts at 8, the value used when no size policy was sent or when the policy is neither
        // DYNAMIC nor INITIAL.
        int flags = 8;
        // For example, with SIZE_POLICY set to DYNAMIC and STRETCH set to X, flags becomes 3 and
        // then 3 | 0x10 = 19. If the policy was never set, the result is 8 | 0x10 = 24.
        if (hasAuiSizePolicy()) {
            if (mAuiSizePolicy == SizePolicy.DYNAMIC) {
                flags = 3;
            } else if (mAuiSizePolicy == SizePolicy.INITIAL) {
                flags = 4;
            }
        }
        // Only X and BOTH add the bit here, so a field stretched only in Y keeps a width result
        // with no stretch bit.
        if (mAuiStretch == Stretch.X || mAuiStretch == Stretch.BOTH) {
            flags |= 0x10;
        }
        return flags;
    }

    /**
     * Same mapping as the width, stretching in y instead of x.
     */
    @Override
    public int getGridHeightLayoutFlags() {
        // Same start as the width: 8 whenever no policy was sent or the policy is neither DYNAMIC
        // nor INITIAL.
        int flags = 8;
        if (hasAuiSizePolicy()) {
            if (mAuiSizePolicy == SizePolicy.DYNAMIC) {
                flags = 3;
            } else if (mAuiSizePolicy == SizePolicy.INITIAL) {
                flags = 4;
            }
        }
        // Only Y and BOTH add the bit. With BOTH and an INITIAL policy that was actually set, both
        // methods return 4 | 0x10 = 20.
        if (mAuiStretch == Stretch.Y || mAuiStretch == Stretch.BOTH) {
            flags |= 0x10;
        }
        return flags;
    }

    @Override
    public int getGridMinimumWidth() {
        // No minimum grid width is reported, whatever the WIDTH attribute holds.
        return 0;
    }

    @Override
    public int getGridMinimumHeight() {
        // No minimum grid height is reported either, even though the field's HEIGHT attribute
        // gives its lines.
        return 0;
    }
}
