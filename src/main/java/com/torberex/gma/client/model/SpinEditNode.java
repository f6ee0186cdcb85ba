/*
 * Holds the attributes of a spin-edit node in a client-side model tree and exposes them to a
 * controller and to stack and grid layout. Attributes arrive as strings through setAttribute,
 * which parses each listed type into a typed field, marks a matching has flag, and then passes the
 * pair to the superclass. hasAttribute and getAttribute read those pairs back, writing booleans as
 * "1" or "0", enums by their Dvm names and numbers in decimal, and defer unlisted types to the
 * superclass. Typed getters feed the controller built by createController, and the layout methods
 * derive sizes, steps and flags from width, height, size policy and step.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.SpinEditController;
import com.torberex.gma.core.android.Log;

public final class SpinEditNode extends AbstractDecorationNode implements IStackLayoutableNode, IAttributeNode {
    /**
     * Attribute types this node reports. Each entry has its own case in hasAttribute, getAttribute
     * and setAttribute. getAttributeTypes returns this same static array object to every caller,
     * so writing into it affects every instance.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.AUTO_NEXT,
        AttributeType.BLINK,
        AttributeType.BOLD,
        AttributeType.CENTURY,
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
        AttributeType.KEYBOARD_HINT,
        AttributeType.MAX_LENGTH,
        AttributeType.NAME,
        AttributeType.PICTURE,
        AttributeType.POS_X,
        AttributeType.POS_Y,
        AttributeType.PROGRAM,
        AttributeType.REVERSE,
        AttributeType.SAMPLE,
        AttributeType.SCROLL,
        AttributeType.SHIFT,
        AttributeType.SIZE_POLICY,
        AttributeType.STEP,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.TEXT,
        AttributeType.TTY_ATTR,
        AttributeType.UNDERLINE,
        AttributeType.VALUE_MAX,
        AttributeType.VALUE_MIN,
        AttributeType.VERIFY,
        AttributeType.WIDTH,
    };

    /**
     * All attribute fields start at their declared defaults, and every has flag starts false,
     * until setAttribute is called for that type.
     */
    public SpinEditNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        // Verbose trace of the constructor arguments, logged after the superclass constructor has
        // run.
        Log.v("public SpinEditNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        // Fixed for every instance, whatever attributes have been set.
        return NodeType.SPIN_EDIT;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        final boolean result;

        switch (attr) {
        case AUTO_NEXT:
            result = mHasAuiAutoNext;
            break;

        case BLINK:
            result = mHasAuiBlink;
            break;

        case BOLD:
            result = mHasAuiBold;
            break;

        case CENTURY:
            result = mHasAuiCentury;
            break;

        case COLOR:
            result = mHasAuiColor;
            break;

        case COLOR_CONDITION:
            result = mHasAuiColorCondition;
            break;

        case COMMENT:
            result = mHasAuiComment;
            break;

        case DIM:
            result = mHasAuiDim;
            break;

        case FONT_PITCH:
            result = mHasAuiFontPitch;
            break;

        case FORMAT:
            result = mHasAuiFormat;
            break;

        case GRID_HEIGHT:
            result = mHasAuiGridHeight;
            break;

        case GRID_WIDTH:
            result = mHasAuiGridWidth;
            break;

        case HEIGHT:
            result = mHasAuiHeight;
            break;

        case HIDDEN:
            result = mHasAuiHidden;
            break;

        case IS_PASSWORD:
            result = mHasAuiIsPassword;
            break;

        case JUSTIFY:
            result = mHasAuiJustify;
            break;

        case KEYBOARD_HINT:
            result = mHasAuiKeyboardHint;
            break;

        case MAX_LENGTH:
            result = mHasAuiMaxLength;
            break;

        case NAME:
            result = mHasAuiName;
            break;

        case PICTURE:
            result = mHasAuiPicture;
            break;

        case POS_X:
            result = mHasAuiPosX;
            break;

        case POS_Y:
            result = mHasAuiPosY;
            break;

        case PROGRAM:
            result = mHasAuiProgram;
            break;

        case REVERSE:
            result = mHasAuiReverse;
            break;

        case SAMPLE:
            result = mHasAuiSample;
            break;

        case SCROLL:
            result = mHasAuiScroll;
            break;

        case SHIFT:
            result = mHasAuiShift;
            break;

        case SIZE_POLICY:
            result = mHasAuiSizePolicy;
            break;

        case STEP:
            result = mHasAuiStep;
            break;

        case STYLE:
            result = mHasAuiStyle;
            break;

        case TAG:
            result = mHasAuiTag;
            break;

        case TEXT:
            result = mHasAuiText;
            break;

        case TTY_ATTR:
            result = mHasAuiTtyAttr;
            break;

        case UNDERLINE:
            result = mHasAuiUnderline;
            break;

        case VALUE_MAX:
            result = mHasAuiValueMax;
            break;

        case VALUE_MIN:
            result = mHasAuiValueMin;
            break;

        case VERIFY:
            result = mHasAuiVerify;
            break;

        case WIDTH:
            result = mHasAuiWidth;
            break;

        default:
            // Types not listed in mAttributeTypes are answered by the superclass, so this method
            // and getAttribute share the same split between local and inherited attributes.
            result = super.hasAttribute(attr);
            break;
        }

        return result;
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        final String result;

        switch (attr) {
        case AUTO_NEXT:
            result = (mAuiAutoNext ? "1" : "0");
            break;

        case BLINK:
            result = (mAuiBlink ? "1" : "0");
            break;

        case BOLD:
            result = (mAuiBold ? "1" : "0");
            break;

        case CENTURY:
            result = mAuiCentury;
            break;

        case COLOR:
            // getDvmName is the reverse direction of the Color.fromDvmName call in setAttribute;
            // the same pattern is used below for font pitch, visibility, justify, keyboard hint,
            // shift and size policy.
            result = mAuiColor.getDvmName();
            break;

        case COLOR_CONDITION:
            result = mAuiColorCondition;
            break;

        case COMMENT:
            result = mAuiComment;
            break;

        case DIM:
            result = (mAuiDim ? "1" : "0");
            break;

        case FONT_PITCH:
            result = mAuiFontPitch.getDvmName();
            break;

        case FORMAT:
            result = mAuiFormat;
            break;

        case GRID_HEIGHT:
            result = Integer.toString(mAuiGridHeight);
            break;

        case GRID_WIDTH:
            result = Integer.toString(mAuiGridWidth);
            break;

        case HEIGHT:
            // Text comes from SizeAttribute.toString on the object that setAttribute built from
            // the input string.
            result = mAuiHeight.toString();
            break;

        case HIDDEN:
            result = mAuiHidden.getDvmName();
            break;

        case IS_PASSWORD:
            result = (mAuiIsPassword ? "1" : "0");
            break;

        case JUSTIFY:
            result = mAuiJustify.getDvmName();
            break;

        case KEYBOARD_HINT:
            result = mAuiKeyboardHint.getDvmName();
            break;

        case MAX_LENGTH:
            result = Integer.toString(mAuiMaxLength);
            break;

        case NAME:
            result = mAuiName;
            break;

        case PICTURE:
            result = mAuiPicture;
            break;

        case POS_X:
            result = Integer.toString(mAuiPosX);
            break;

        case POS_Y:
            result = Integer.toString(mAuiPosY);
            break;

        case PROGRAM:
            result = mAuiProgram;
            break;

        case REVERSE:
            result = (mAuiReverse ? "1" : "0");
            break;

        case SAMPLE:
            result = mAuiSample;
            break;

        case SCROLL:
            result = (mAuiScroll ? "1" : "0");
            break;

        case SHIFT:
            result = mAuiShift.getDvmName();
            break;

        case SIZE_POLICY:
            result = mAuiSizePolicy.getDvmName();
            break;

        case STEP:
            result = Integer.toString(mAuiStep);
            break;

        case STYLE:
            result = mAuiStyle;
            break;

        case TAG:
            result = mAuiTag;
            break;

        case TEXT:
            result = mAuiText;
            break;

        case TTY_ATTR:
            result = mAuiTtyAttr;
            break;

        case UNDERLINE:
            result = (mAuiUnderline ? "1" : "0");
            break;

        case VALUE_MAX:
            // With no VALUE_MAX set, this yields "1073741823", and VALUE_MIN yields "-1073741823".
            result = Integer.toString(mAuiValueMax);
            break;

        case VALUE_MIN:
            result = Integer.toString(mAuiValueMin);
            break;

        case VERIFY:
            result = (mAuiVerify ? "1" : "0");
            break;

        case WIDTH:
            result = mAuiWidth.toString();
            break;

        default:
            result = super.getAttribute(attr);
            break;
        }

        return result;
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
        case AUTO_NEXT:
            // Any nonzero integer counts as true: "0" gives false, while "1" and "-1" both give
            // true. getAttribute writes the result back as "1" or "0".
            mAuiAutoNext = (Integer.parseInt(value) != 0);
            mHasAuiAutoNext = true;
            break;

        case BLINK:
            mAuiBlink = (Integer.parseInt(value) != 0);
            mHasAuiBlink = true;
            break;

        case BOLD:
            mAuiBold = (Integer.parseInt(value) != 0);
            mHasAuiBold = true;
            break;

        case CENTURY:
            mAuiCentury = value;
            mHasAuiCentury = true;
            break;

        case COLOR:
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
            mAuiFontPitch = AbstractNode.FontPitch.fromDvmName(value);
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
            // A fresh SizeAttribute replaces the field. References returned earlier by
            // getAuiHeight or getHeight keep pointing at the previous object.
            mAuiHeight = new SizeAttribute(value);
            mHasAuiHeight = true;
            break;

        case HIDDEN:
            mAuiHidden = AbstractNode.Visibility.fromDvmName(value);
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

        case KEYBOARD_HINT:
            mAuiKeyboardHint = KeyboardHint.fromDvmName(value);
            mHasAuiKeyboardHint = true;
            break;

        case MAX_LENGTH:
            mAuiMaxLength = Integer.parseInt(value);
            mHasAuiMaxLength = true;
            break;

        case NAME:
            mAuiName = value;
            mHasAuiName = true;
            break;

        case PICTURE:
            mAuiPicture = value;
            mHasAuiPicture = true;
            break;

        case POS_X:
            mAuiPosX = Integer.parseInt(value);
            mHasAuiPosX = true;
            break;

        case POS_Y:
            mAuiPosY = Integer.parseInt(value);
            mHasAuiPosY = true;
            break;

        case PROGRAM:
            mAuiProgram = value;
            mHasAuiProgram = true;
            break;

        case REVERSE:
            mAuiReverse = (Integer.parseInt(value) != 0);
            mHasAuiReverse = true;
            break;

        case SAMPLE:
            mAuiSample = value;
            mHasAuiSample = true;
            break;

        case SCROLL:
            mAuiScroll = (Integer.parseInt(value) != 0);
            mHasAuiScroll = true;
            break;

        case SHIFT:
            mAuiShift = AbstractNode.Shift.fromDvmName(value);
            mHasAuiShift = true;
            break;

        case SIZE_POLICY:
            mAuiSizePolicy = AbstractNode.SizePolicy.fromDvmName(value);
            mHasAuiSizePolicy = true;
            break;

        case STEP:
            mAuiStep = Integer.parseInt(value);
            mHasAuiStep = true;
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

        case VALUE_MAX:
            mAuiValueMax = Integer.parseInt(value);
            mHasAuiValueMax = true;
            break;

        case VALUE_MIN:
            mAuiValueMin = Integer.parseInt(value);
            mHasAuiValueMin = true;
            break;

        case VERIFY:
            mAuiVerify = (Integer.parseInt(value) != 0);
            mHasAuiVerify = true;
            break;

        case WIDTH:
            mAuiWidth = new SizeAttribute(value);
            mHasAuiWidth = true;
            break;

        // Unlisted types are not stored here. They reach only the superclass call below.
        default:
            break;
        }

        // Runs for every attribute, listed or not, so the superclass sees each successful set
        // after this class has updated its own field and flag.
        super.setAttribute(attr, value);
    }

    /**
     * Typed getters return the stored field whether or not it was ever set. Pair them with the
     * matching has method to tell a received value from its default.
     */
    public final boolean isAuiAutoNext() {
        return mAuiAutoNext;
    }

    public final boolean isAuiBlink() {
        return mAuiBlink;
    }

    @Override
    public final boolean isAuiBold() {
        return mAuiBold;
    }

    public final String getAuiCentury() {
        return mAuiCentury;
    }

    @Override
    public final Color getAuiColor() {
        return mAuiColor;
    }

    public final String getAuiColorCondition() {
        return mAuiColorCondition;
    }

    public final String getAuiComment() {
        return mAuiComment;
    }

    public final boolean isAuiDim() {
        return mAuiDim;
    }

    @Override
    public final FontPitch getAuiFontPitch() {
        return mAuiFontPitch;
    }

    public final String getAuiFormat() {
        return mAuiFormat;
    }

    @Override
    public final int getAuiGridHeight() {
        return mAuiGridHeight;
    }

    @Override
    public final int getAuiGridWidth() {
        return mAuiGridWidth;
    }

    /**
     * Returns the field's object itself, the same one getHeight returns, so any change made
     * through it is seen by both getters.
     */
    @Override
    public final SizeAttribute getAuiHeight() {
        return mAuiHeight;
    }

    @Override
    public final Visibility getAuiHidden() {
        return mAuiHidden;
    }

    @Override
    public final boolean isAuiIsPassword() {
        return mAuiIsPassword;
    }

    @Override
    public final TextJustify getAuiJustify() {
        return mAuiJustify;
    }

    public final KeyboardHint getAuiKeyboardHint() {
        return mAuiKeyboardHint;
    }

    public final int getAuiMaxLength() {
        return mAuiMaxLength;
    }

    public final String getAuiName() {
        return mAuiName;
    }

    public final String getAuiPicture() {
        return mAuiPicture;
    }

    @Override
    public final int getAuiPosX() {
        return mAuiPosX;
    }

    @Override
    public final int getAuiPosY() {
        return mAuiPosY;
    }

    public final String getAuiProgram() {
        return mAuiProgram;
    }

    @Override
    public final boolean isAuiReverse() {
        return mAuiReverse;
    }

    public final String getAuiSample() {
        return mAuiSample;
    }

    public final boolean isAuiScroll() {
        return mAuiScroll;
    }

    public final Shift getAuiShift() {
        return mAuiShift;
    }

    public final SizePolicy getAuiSizePolicy() {
        return mAuiSizePolicy;
    }

    /**
     * Raw stored step, which may be zero or negative. getStep applies the lower bound used for
     * stepping.
     */
    public final int getAuiStep() {
        return mAuiStep;
    }

    public final String getAuiStyle() {
        return mAuiStyle;
    }

    public final String getAuiTag() {
        return mAuiTag;
    }

    public final String getAuiText() {
        return mAuiText;
    }

    public final String getAuiTtyAttr() {
        return mAuiTtyAttr;
    }

    @Override
    public final boolean isAuiUnderline() {
        return mAuiUnderline;
    }

    /**
     * Raw upper bound. Unless set, it is DEFAULT_VALUE, mirrored by the negative default of
     * getAuiValueMin.
     */
    public final int getAuiValueMax() {
        return mAuiValueMax;
    }

    public final int getAuiValueMin() {
        return mAuiValueMin;
    }

    public final boolean isAuiVerify() {
        return mAuiVerify;
    }

    @Override
    public final SizeAttribute getAuiWidth() {
        return mAuiWidth;
    }

    /**
     * Each has method returns the flag that setAttribute sets for its attribute, the same value
     * hasAttribute reports for that type.
     */
    public final boolean hasAuiAutoNext() {
        return mHasAuiAutoNext;
    }

    public final boolean hasAuiBlink() {
        return mHasAuiBlink;
    }

    @Override
    public final boolean hasAuiBold() {
        return mHasAuiBold;
    }

    public final boolean hasAuiCentury() {
        return mHasAuiCentury;
    }

    @Override
    public final boolean hasAuiColor() {
        return mHasAuiColor;
    }

    public final boolean hasAuiColorCondition() {
        return mHasAuiColorCondition;
    }

    public final boolean hasAuiComment() {
        return mHasAuiComment;
    }

    public final boolean hasAuiDim() {
        return mHasAuiDim;
    }

    @Override
    public final boolean hasAuiFontPitch() {
        return mHasAuiFontPitch;
    }

    public final boolean hasAuiFormat() {
        return mHasAuiFormat;
    }

    @Override
    public final boolean hasAuiGridHeight() {
        return mHasAuiGridHeight;
    }

    @Override
    public final boolean hasAuiGridWidth() {
        return mHasAuiGridWidth;
    }

    @Override
    public final boolean hasAuiHeight() {
        return mHasAuiHeight;
    }

    @Override
    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
    }

    @Override
    public final boolean hasAuiIsPassword() {
        return mHasAuiIsPassword;
    }

    @Override
    public final boolean hasAuiJustify() {
        return mHasAuiJustify;
    }

    public final boolean hasAuiKeyboardHint() {
        return mHasAuiKeyboardHint;
    }

    public final boolean hasAuiMaxLength() {
        return mHasAuiMaxLength;
    }

    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiPicture() {
        return mHasAuiPicture;
    }

    @Override
    public final boolean hasAuiPosX() {
        return mHasAuiPosX;
    }

    @Override
    public final boolean hasAuiPosY() {
        return mHasAuiPosY;
    }

    public final boolean hasAuiProgram() {
        return mHasAuiProgram;
    }

    @Override
    public final boolean hasAuiReverse() {
        return mHasAuiReverse;
    }

    public final boolean hasAuiSample() {
        return mHasAuiSample;
    }

    public final boolean hasAuiScroll() {
        return mHasAuiScroll;
    }

    public final boolean hasAuiShift() {
        return mHasAuiShift;
    }

    public final boolean hasAuiSizePolicy() {
        return mHasAuiSizePolicy;
    }

    public final boolean hasAuiStep() {
        return mHasAuiStep;
    }

    public final boolean hasAuiStyle() {
        return mHasAuiStyle;
    }

    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    public final boolean hasAuiText() {
        return mHasAuiText;
    }

    public final boolean hasAuiTtyAttr() {
        return mHasAuiTtyAttr;
    }

    @Override
    public final boolean hasAuiUnderline() {
        return mHasAuiUnderline;
    }

    public final boolean hasAuiValueMax() {
        return mHasAuiValueMax;
    }

    public final boolean hasAuiValueMin() {
        return mHasAuiValueMin;
    }

    public final boolean hasAuiVerify() {
        return mHasAuiVerify;
    }

    @Override
    public final boolean hasAuiWidth() {
        return mHasAuiWidth;
    }

    @Override
    public final SpinEditController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        Log.v("public SpinEditController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        return new SpinEditController(this, valueContainerNode, valueNode);
    }

    /**
     * Defaults returned by getters and getAttribute until setAttribute stores a value. String
     * attributes default to the empty string, not null.
     */
    private boolean mAuiAutoNext = false;
    private boolean mAuiBlink = false;
    private boolean mAuiBold = false;
    private String mAuiCentury = "";
    private Color mAuiColor = Color.BLACK;
    private String mAuiColorCondition = "";
    private String mAuiComment = "";
    private boolean mAuiDim = false;
    private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
    private String mAuiFormat = "";
    /**
     * Grid span defaults to one cell in each direction.
     */
    private int mAuiGridHeight = 1;
    private int mAuiGridWidth = 1;
    /**
     * Width and height start as SizeAttribute objects built with no argument. getWidth and
     * getHeight return these same objects until setAttribute replaces them.
     */
    private SizeAttribute mAuiHeight = new SizeAttribute();
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private boolean mAuiIsPassword = false;
    private TextJustify mAuiJustify = TextJustify.LEFT;
    private KeyboardHint mAuiKeyboardHint = KeyboardHint.UNKNOWN;
    private int mAuiMaxLength = 0;
    private String mAuiName = "";
    private String mAuiPicture = "";
    private int mAuiPosX = 0;
    private int mAuiPosY = 0;
    private String mAuiProgram = "";
    private boolean mAuiReverse = false;
    private String mAuiSample = "";
    private boolean mAuiScroll = false;
    private Shift mAuiShift = Shift.NONE;
    /**
     * The default equals INITIAL, but getGridWidthLayoutFlags checks the has flag first. An unset
     * policy yields flag 8 even though this field reads INITIAL, while an explicitly set INITIAL
     * yields 4.
     */
    private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
    /**
     * Default step of 0 is raised to 1 by getStep.
     */
    private int mAuiStep = 0;
    private String mAuiStyle = "";
    private String mAuiTag = "";
    private String mAuiText = "";
    private String mAuiTtyAttr = "";
    private boolean mAuiUnderline = false;
    /**
     * Default range runs from -1073741823 to 1073741823. The span, max minus min, is 2147483646,
     * which still fits in an int by one.
     */
    private int mAuiValueMax = DEFAULT_VALUE;
    private int mAuiValueMin = -DEFAULT_VALUE;
    private boolean mAuiVerify = false;
    private SizeAttribute mAuiWidth = new SizeAttribute();

    /**
     * Presence flags set only by setAttribute after a successful parse. Nothing in this class sets
     * them back to false, so once set, an attribute stays reported as present.
     */
    private boolean mHasAuiAutoNext = false;
    private boolean mHasAuiBlink = false;
    private boolean mHasAuiBold = false;
    private boolean mHasAuiCentury = false;
    private boolean mHasAuiColor = false;
    private boolean mHasAuiColorCondition = false;
    private boolean mHasAuiComment = false;
    private boolean mHasAuiDim = false;
    private boolean mHasAuiFontPitch = false;
    private boolean mHasAuiFormat = false;
    private boolean mHasAuiGridHeight = false;
    private boolean mHasAuiGridWidth = false;
    private boolean mHasAuiHeight = false;
    private boolean mHasAuiHidden = false;
    private boolean mHasAuiIsPassword = false;
    private boolean mHasAuiJustify = false;
    private boolean mHasAuiKeyboardHint = false;
    private boolean mHasAuiMaxLength = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiPicture = false;
    private boolean mHasAuiPosX = false;
    private boolean mHasAuiPosY = false;
    private boolean mHasAuiProgram = false;
    private boolean mHasAuiReverse = false;
    private boolean mHasAuiSample = false;
    private boolean mHasAuiScroll = false;
    private boolean mHasAuiShift = false;
    private boolean mHasAuiSizePolicy = false;
    private boolean mHasAuiStep = false;
    private boolean mHasAuiStyle = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiText = false;
    private boolean mHasAuiTtyAttr = false;
    private boolean mHasAuiUnderline = false;
    private boolean mHasAuiValueMax = false;
    private boolean mHasAuiValueMin = false;
    private boolean mHasAuiVerify = false;
    private boolean mHasAuiWidth = false;

    @Override
    public SizeAttribute getWidth() {
        // Layout width ignores mHasAuiWidth and returns the stored object, default or not.
        return mAuiWidth;
    }

    @Override
    public SizeAttribute getHeight() {
        // Same object as getAuiHeight, returned whether or not HEIGHT was set.
        return mAuiHeight;
    }

    @Override
    public int getStackHeightFlags() {
        // Constant for every instance, independent of any attribute.
        return 1;
    }

    @Override
    public int getStackMinimumHeight() {
        // No minimum stack height is imposed, whatever HEIGHT holds.
        return 0;
    }

    /**
     * Public bound used as the default maximum and, negated, as the default minimum; 1073741823 is
     * 2^30 - 1.
     */
    public static final int DEFAULT_VALUE = 1073741823;

    public int getStep() {
        // A step of zero or below is replaced by 1. Example: STEP "5" gives 5, while STEP "0",
        // STEP "-3" or no STEP at all each give 1.
        return getAuiStep() > 0 ? getAuiStep(): 1;
    }

    // Horizontal layout flags depend on the size policy
    @Override
    public int getGridWidthLayoutFlags() {
        // Example: SIZE_POLICY never set gives 8, set to DYNAMIC gives 3, set to INITIAL gives 4.
        // Any other set policy keeps 8.
        int flag = 8;
        // Checking the has flag first is what separates an unset policy from a field that merely
        // holds the INITIAL default.
        if (hasAuiSizePolicy()) {
            if (mAuiSizePolicy == SizePolicy.DYNAMIC) {
                flag = 3;
            } else if (mAuiSizePolicy == SizePolicy.INITIAL) {
                flag = 4;
            }
        }
        return flag;
    }

    @Override
    public int getGridHeightLayoutFlags() {
        // Vertical flags are fixed at 7, unlike the width flags, which depend on the size policy.
        return 7;
    }

    @Override
    public int getGridMinimumWidth() {
        // Grid minimum width and height are both zero, so neither this method nor
        // getGridMinimumHeight adds a floor beyond what layout derives elsewhere.
        return 0;
    }

    @Override
    public int getGridMinimumHeight() {
        return 0;
    }
}
