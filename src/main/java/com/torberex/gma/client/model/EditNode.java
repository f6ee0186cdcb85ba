/*
 * Holds the state of one edit node as pairs of fields per attribute: a typed value with a default,
 * and a has-flag that turns true once a value arrives. setAttribute parses the incoming string
 * into the typed field, sets the flag, and then always passes the same pair to the superclass.
 * getAttribute and hasAttribute read those pairs back, and any attribute type not listed in the
 * switches is delegated to the superclass. The typed getters and has-accessors expose the same
 * fields to controllers and layout code. The layout methods return fixed constants, except the
 * grid width flags, which depend on whether a size policy was set and which one.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.EditController;
import com.torberex.gma.core.android.Log;

/**
 * Data model representation of an Android Edit node.
 *
 * This class keeps a state for all the possible node attributes. Each attribute is represented by a pair of
 * fields:<br>
 * - "auiXxxx" holds the actual attribute value<br>
 * - "hasAuiXxxx" indicates if the attribute has a specific value or retains the inherited value<br>
 * <br>
 * The class have a reference to his attached Android Controller created with
 * {@code createController(IValueContainerNode, IValueNode)}
 */
public final class EditNode extends AbstractDecorationNode implements IStackLayoutableNode, ICompletableNode,
        IEditableNode, IAttributeNode {
    /**
     * Defines all the possible attributes for this node.
     */
    private static final AttributeType[] mAttributeTypes = {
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
            AttributeType.PLACEHOLDER,
            AttributeType.POS_X,
            AttributeType.POS_Y,
            AttributeType.PROGRAM,
            AttributeType.REVERSE,
            AttributeType.SAMPLE,
            AttributeType.SCROLL,
            AttributeType.SHIFT,
            AttributeType.SIZE_POLICY,
            AttributeType.STYLE,
            AttributeType.TAG,
            AttributeType.TEXT,
            AttributeType.TTY_ATTR,
            AttributeType.UNDERLINE,
            AttributeType.VERIFY,
            AttributeType.WIDTH
    };

    /**
     * Typed attribute values, each starting at a default; getAttribute and the getters report
     * these defaults even while the matching has-flag is still false, so the flags are the only
     * way to tell a default from an explicitly received value.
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
    private int mAuiGridHeight = 1;
    private int mAuiGridWidth = 1;
    /**
     * Starts as a default-constructed SizeAttribute; setAttribute replaces the instance rather
     * than changing it, so a reference handed out earlier keeps the old size.
     */
    private SizeAttribute mAuiHeight = new SizeAttribute();
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private boolean mAuiIsPassword = false;
    private TextJustify mAuiJustify = TextJustify.LEFT;
    private KeyboardHint mAuiKeyboardHint = KeyboardHint.UNKNOWN;
    private int mAuiMaxLength = 0;
    private String mAuiName = "";
    private String mAuiPicture = "";
    private String mAuiPlaceHolder = "";
    private int mAuiPosX = 0;
    private int mAuiPosY = 0;
    private String mAuiProgram = "";
    private boolean mAuiReverse = false;
    private String mAuiSample = "";
    private boolean mAuiScroll = false;
    private Shift mAuiShift = Shift.NONE;
    /**
     * Defaults to INITIAL, but getGridWidthLayoutFlags checks the has-flag first, so this default
     * alone does not select the INITIAL branch there.
     */
    private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
    private String mAuiStyle = "";
    private String mAuiTag = "";
    private String mAuiText = "";
    private String mAuiTtyAttr = "";
    private boolean mAuiUnderline = false;
    private boolean mAuiVerify = false;
    private SizeAttribute mAuiWidth = new SizeAttribute();
    /**
     * Has-flags start false and are set to true only in setAttribute, after the value has been
     * parsed; nothing in this class sets one back to false, so a flag stays true for the rest of
     * the node's life.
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
    private boolean mHasAuiPlaceHolder = false;
    private boolean mHasAuiPosX = false;
    private boolean mHasAuiPosY = false;
    private boolean mHasAuiProgram = false;
    private boolean mHasAuiReverse = false;
    private boolean mHasAuiSample = false;
    private boolean mHasAuiScroll = false;
    private boolean mHasAuiShift = false;
    private boolean mHasAuiSizePolicy = false;
    private boolean mHasAuiStyle = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiText = false;
    private boolean mHasAuiTtyAttr = false;
    private boolean mHasAuiUnderline = false;
    private boolean mHasAuiVerify = false;
    private boolean mHasAuiWidth = false;
    /**
     * Controller built by createController; it stays null until that method has been called at
     * least once.
     */
    private EditController mController;

    /**
     * Constructor for the node.
     *
     * @param app    The {@code Application} object.
     * @param idRef  The id of the tree reference.
     * @param parent Reference on the parent.
     */
    public EditNode(final Application app, final int idRef, final AbstractNode parent) {
        // The base class receives the application, tree reference id and parent; this class keeps
        // no copy of them.
        super(app, idRef, parent);
        Log.v("public EditNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        // Fixed type tag for every instance, whatever attributes it holds.
        return NodeType.EDIT;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        // Returns the shared static list, not a per-instance copy.
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(final AttributeType attr) {
        // Answers from the has-flag only, so an attribute explicitly set to its default value, for
        // example BOLD set to "0", still reports true here.
        switch (attr) {
            case AUTO_NEXT:
                return this.mHasAuiAutoNext;

            case BLINK:
                return this.mHasAuiBlink;

            case BOLD:
                return this.mHasAuiBold;

            case CENTURY:
                return this.mHasAuiCentury;

            case COLOR:
                return this.mHasAuiColor;

            case COLOR_CONDITION:
                return this.mHasAuiColorCondition;

            case COMMENT:
                return this.mHasAuiComment;

            case DIM:
                return this.mHasAuiDim;

            case FONT_PITCH:
                return this.mHasAuiFontPitch;

            case FORMAT:
                return this.mHasAuiFormat;

            case GRID_HEIGHT:
                return this.mHasAuiGridHeight;

            case GRID_WIDTH:
                return this.mHasAuiGridWidth;

            case HEIGHT:
                return this.mHasAuiHeight;

            case HIDDEN:
                return this.mHasAuiHidden;

            case IS_PASSWORD:
                return this.mHasAuiIsPassword;

            case JUSTIFY:
                return this.mHasAuiJustify;

            case KEYBOARD_HINT:
                return this.mHasAuiKeyboardHint;

            case MAX_LENGTH:
                return this.mHasAuiMaxLength;

            case NAME:
                return this.mHasAuiName;

            case PICTURE:
                return this.mHasAuiPicture;

            case PLACEHOLDER:
                return this.mHasAuiPlaceHolder;

            case POS_X:
                return this.mHasAuiPosX;

            case POS_Y:
                return this.mHasAuiPosY;

            case PROGRAM:
                return this.mHasAuiProgram;

            case REVERSE:
                return this.mHasAuiReverse;

            case SAMPLE:
                return this.mHasAuiSample;

            case SCROLL:
                return this.mHasAuiScroll;

            case SHIFT:
                return this.mHasAuiShift;

            case SIZE_POLICY:
                return this.mHasAuiSizePolicy;

            case STYLE:
                return this.mHasAuiStyle;

            case TAG:
                return this.mHasAuiTag;

            case TEXT:
                return this.mHasAuiText;

            case TTY_ATTR:
                return this.mHasAuiTtyAttr;

            case UNDERLINE:
                return this.mHasAuiUnderline;

            case VERIFY:
                return this.mHasAuiVerify;

            case WIDTH:
                return this.mHasAuiWidth;

            default:
                // Types outside this node's own set are answered by the superclass.
                return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(final AttributeType attr) {
        // Converts the typed field back to a string: booleans become "1" or "0", integers use
        // Integer.toString, enum-like values use getDvmName and sizes use SizeAttribute.toString.
        // The input string is therefore not kept verbatim, so BOLD set with "5" reads back as "1"
        // and GRID_HEIGHT set with "03" reads back as "3".
        switch (attr) {
            case AUTO_NEXT:
                // Boolean attributes are always reported as "1" or "0", whatever nonzero number
                // was originally received.
                return this.mAuiAutoNext ? "1" : "0";

            case BLINK:
                return this.mAuiBlink ? "1" : "0";

            case BOLD:
                return this.mAuiBold ? "1" : "0";

            case CENTURY:
                // String attributes are returned exactly as stored, so an unset one yields the
                // empty-string default.
                return this.mAuiCentury;

            case COLOR:
                // The Color value is turned back into its name through getDvmName, the counterpart
                // of the fromDvmName call in setAttribute.
                return this.mAuiColor.getDvmName();

            case COLOR_CONDITION:
                return this.mAuiColorCondition;

            case COMMENT:
                return this.mAuiComment;

            case DIM:
                return this.mAuiDim ? "1" : "0";

            case FONT_PITCH:
                return this.mAuiFontPitch.getDvmName();

            case FORMAT:
                return this.mAuiFormat;

            case GRID_HEIGHT:
                return Integer.toString(this.mAuiGridHeight);

            case GRID_WIDTH:
                return Integer.toString(this.mAuiGridWidth);

            case HEIGHT:
                // Height is rendered through SizeAttribute.toString, the string form of the object
                // that setAttribute built from the raw value.
                return this.mAuiHeight.toString();

            case HIDDEN:
                return this.mAuiHidden.getDvmName();

            case IS_PASSWORD:
                return this.mAuiIsPassword ? "1" : "0";

            case JUSTIFY:
                return this.mAuiJustify.getDvmName();

            case KEYBOARD_HINT:
                return this.mAuiKeyboardHint.getDvmName();

            case MAX_LENGTH:
                return Integer.toString(this.mAuiMaxLength);

            case NAME:
                return this.mAuiName;

            case PICTURE:
                return this.mAuiPicture;

            case PLACEHOLDER:
                return this.mAuiPlaceHolder;

            case POS_X:
                return Integer.toString(this.mAuiPosX);

            case POS_Y:
                return Integer.toString(this.mAuiPosY);

            case PROGRAM:
                return this.mAuiProgram;

            case REVERSE:
                return this.mAuiReverse ? "1" : "0";

            case SAMPLE:
                return this.mAuiSample;

            case SCROLL:
                return this.mAuiScroll ? "1" : "0";

            case SHIFT:
                return this.mAuiShift.getDvmName();

            case SIZE_POLICY:
                return this.mAuiSizePolicy.getDvmName();

            case STYLE:
                return this.mAuiStyle;

            case TAG:
                return this.mAuiTag;

            case TEXT:
                return this.mAuiText;

            case TTY_ATTR:
                return this.mAuiTtyAttr;

            case UNDERLINE:
                return this.mAuiUnderline ? "1" : "0";

            case VERIFY:
                return this.mAuiVerify ? "1" : "0";

            case WIDTH:
                return this.mAuiWidth.toString();

            default:
                // Any type without its own case here is read from the superclass.
                return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(final AttributeType attr, final String value) {
        // Logs every call before parsing, so a value that later makes parsing throw still appears
        // in the log.
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // Each case parses first and sets the has-flag second; if Integer.parseInt throws
        // NumberFormatException (for "", "yes" or an out-of-range number), the exception leaves
        // before the flag is set and before super.setAttribute runs, so neither this node nor its
        // base class records the value.
        switch (attr) {
            case AUTO_NEXT:
                // Any nonzero integer counts as true, so "1", "2" and "-1" all give true and only
                // "0" gives false; non-numeric text throws instead.
                this.mAuiAutoNext = Integer.parseInt(value) != 0;
                this.mHasAuiAutoNext = true;
                break;

            case BLINK:
                this.mAuiBlink = Integer.parseInt(value) != 0;
                this.mHasAuiBlink = true;
                break;

            case BOLD:
                this.mAuiBold = Integer.parseInt(value) != 0;
                this.mHasAuiBold = true;
                break;

            case CENTURY:
                // Plain string attributes are stored as received, with no parsing or trimming.
                this.mAuiCentury = value;
                this.mHasAuiCentury = true;
                break;

            case COLOR:
                // The name is converted to a Color through fromDvmName; getAttribute turns it back
                // with getDvmName.
                this.mAuiColor = Color.fromDvmName(value);
                this.mHasAuiColor = true;
                break;

            case COLOR_CONDITION:
                this.mAuiColorCondition = value;
                this.mHasAuiColorCondition = true;
                break;

            case COMMENT:
                this.mAuiComment = value;
                this.mHasAuiComment = true;
                break;

            case DIM:
                this.mAuiDim = Integer.parseInt(value) != 0;
                this.mHasAuiDim = true;
                break;

            case FONT_PITCH:
                this.mAuiFontPitch = FontPitch.fromDvmName(value);
                this.mHasAuiFontPitch = true;
                break;

            case FORMAT:
                this.mAuiFormat = value;
                this.mHasAuiFormat = true;
                break;

            case GRID_HEIGHT:
                // Stored as parsed with no range check here, so "0" or a negative number is kept
                // as given.
                this.mAuiGridHeight = Integer.parseInt(value);
                this.mHasAuiGridHeight = true;
                break;

            case GRID_WIDTH:
                this.mAuiGridWidth = Integer.parseInt(value);
                this.mHasAuiGridWidth = true;
                break;

            case HEIGHT:
                // A new SizeAttribute is built from the raw string and replaces the previous
                // instance.
                this.mAuiHeight = new SizeAttribute(value);
                this.mHasAuiHeight = true;
                break;

            case HIDDEN:
                this.mAuiHidden = Visibility.fromDvmName(value);
                this.mHasAuiHidden = true;
                break;

            case IS_PASSWORD:
                this.mAuiIsPassword = Integer.parseInt(value) != 0;
                this.mHasAuiIsPassword = true;
                break;

            case JUSTIFY:
                this.mAuiJustify = TextJustify.fromDvmName(value);
                this.mHasAuiJustify = true;
                break;

            case KEYBOARD_HINT:
                this.mAuiKeyboardHint = KeyboardHint.fromDvmName(value);
                this.mHasAuiKeyboardHint = true;
                break;

            case MAX_LENGTH:
                // Parsed and stored as is; zero is also the field's initial value, so only
                // hasAuiMaxLength shows whether a zero was actually received.
                this.mAuiMaxLength = Integer.parseInt(value);
                this.mHasAuiMaxLength = true;
                break;

            case NAME:
                this.mAuiName = value;
                this.mHasAuiName = true;
                break;

            case PICTURE:
                this.mAuiPicture = value;
                this.mHasAuiPicture = true;
                break;

            case PLACEHOLDER:
                this.mAuiPlaceHolder = value;
                this.mHasAuiPlaceHolder = true;
                break;

            case POS_X:
                // Positions are stored as parsed integers with no bounds check in this class.
                this.mAuiPosX = Integer.parseInt(value);
                this.mHasAuiPosX = true;
                break;

            case POS_Y:
                this.mAuiPosY = Integer.parseInt(value);
                this.mHasAuiPosY = true;
                break;

            case PROGRAM:
                this.mAuiProgram = value;
                this.mHasAuiProgram = true;
                break;

            case REVERSE:
                this.mAuiReverse = Integer.parseInt(value) != 0;
                this.mHasAuiReverse = true;
                break;

            case SAMPLE:
                this.mAuiSample = value;
                this.mHasAuiSample = true;
                break;

            case SCROLL:
                this.mAuiScroll = Integer.parseInt(value) != 0;
                this.mHasAuiScroll = true;
                break;

            case SHIFT:
                this.mAuiShift = Shift.fromDvmName(value);
                this.mHasAuiShift = true;
                break;

            case SIZE_POLICY:
                // Setting the size policy also sets its has-flag, which is what
                // getGridWidthLayoutFlags tests before looking at the value.
                this.mAuiSizePolicy = SizePolicy.fromDvmName(value);
                this.mHasAuiSizePolicy = true;
                break;

            case STYLE:
                this.mAuiStyle = value;
                this.mHasAuiStyle = true;
                break;

            case TAG:
                this.mAuiTag = value;
                this.mHasAuiTag = true;
                break;

            case TEXT:
                this.mAuiText = value;
                this.mHasAuiText = true;
                break;

            case TTY_ATTR:
                this.mAuiTtyAttr = value;
                this.mHasAuiTtyAttr = true;
                break;

            case UNDERLINE:
                this.mAuiUnderline = Integer.parseInt(value) != 0;
                this.mHasAuiUnderline = true;
                break;

            case VERIFY:
                this.mAuiVerify = Integer.parseInt(value) != 0;
                this.mHasAuiVerify = true;
                break;


            case WIDTH:
                // Width is handled like height: a fresh SizeAttribute parsed from the string
                // replaces the old one.
                this.mAuiWidth = new SizeAttribute(value);
                this.mHasAuiWidth = true;
                break;
            default:
                // Unknown types change nothing here but still reach the superclass below.
                break;
        }
        // Runs for every attribute, including those handled above, after the local fields have
        // been updated, so the base class sees each value this node accepted.
        super.setAttribute(attr, value);
    }

    /**
     * Typed getters return the stored field, or its default when nothing was set; pair them with
     * the matching has-accessor to tell a default apart from a received value.
     */
    public final boolean isAuiAutoNext() {
        return this.mAuiAutoNext;
    }

    public final boolean isAuiBlink() {
        return this.mAuiBlink;
    }

    @Override
    public final boolean isAuiBold() {
        return this.mAuiBold;
    }

    public final String getAuiCentury() {
        return this.mAuiCentury;
    }

    @Override
    public final Color getAuiColor() {
        // Returns the stored Color, which is BLACK until a COLOR attribute has been received.
        return this.mAuiColor;
    }

    public final String getAuiColorCondition() {
        return this.mAuiColorCondition;
    }

    public final String getAuiComment() {
        return this.mAuiComment;
    }

    public final boolean isAuiDim() {
        return this.mAuiDim;
    }

    @Override
    public final FontPitch getAuiFontPitch() {
        return this.mAuiFontPitch;
    }

    public final String getAuiFormat() {
        return this.mAuiFormat;
    }

    @Override
    public final int getAuiGridHeight() {
        return this.mAuiGridHeight;
    }

    @Override
    public final int getAuiGridWidth() {
        return this.mAuiGridWidth;
    }

    @Override
    public final SizeAttribute getAuiHeight() {
        // Returns the SizeAttribute instance currently held, the same one getHeight hands to
        // layout code.
        return this.mAuiHeight;
    }

    @Override
    public final Visibility getAuiHidden() {
        // Returns VISIBLE until a HIDDEN attribute has been received and converted through
        // fromDvmName.
        return this.mAuiHidden;
    }

    @Override
    public final boolean isAuiIsPassword() {
        return this.mAuiIsPassword;
    }

    @Override
    public final TextJustify getAuiJustify() {
        return this.mAuiJustify;
    }

    public final KeyboardHint getAuiKeyboardHint() {
        return this.mAuiKeyboardHint;
    }

    @Override
    public final int getAuiMaxLength() {
        return this.mAuiMaxLength;
    }

    public final String getAuiName() {
        return this.mAuiName;
    }

    public final String getAuiPicture() {
        return this.mAuiPicture;
    }

    public final String getAuiPlaceHolder() {
        return this.mAuiPlaceHolder;
    }

    @Override
    public final int getAuiPosX() {
        return this.mAuiPosX;
    }

    @Override
    public final int getAuiPosY() {
        return this.mAuiPosY;
    }

    public final String getAuiProgram() {
        return this.mAuiProgram;
    }

    @Override
    public final boolean isAuiReverse() {
        return this.mAuiReverse;
    }

    public final String getAuiSample() {
        return this.mAuiSample;
    }

    public final boolean isAuiScroll() {
        return this.mAuiScroll;
    }

    public final Shift getAuiShift() {
        return this.mAuiShift;
    }

    public final SizePolicy getAuiSizePolicy() {
        return this.mAuiSizePolicy;
    }

    public final String getAuiStyle() {
        return this.mAuiStyle;
    }

    public final String getAuiTag() {
        return this.mAuiTag;
    }

    @Override
    public final String getAuiText() {
        return this.mAuiText;
    }

    public final String getAuiTtyAttr() {
        return this.mAuiTtyAttr;
    }

    @Override
    public final boolean isAuiUnderline() {
        return this.mAuiUnderline;
    }

    public final boolean isAuiVerify() {
        return this.mAuiVerify;
    }

    @Override
    public final SizeAttribute getAuiWidth() {
        return this.mAuiWidth;
    }

    /**
     * Has-accessors mirror the flags that hasAttribute reads, giving typed access to the same
     * information.
     */
    public final boolean hasAuiAutoNext() {
        return this.mHasAuiAutoNext;
    }

    public final boolean hasAuiBlink() {
        return this.mHasAuiBlink;
    }

    @Override
    public final boolean hasAuiBold() {
        return this.mHasAuiBold;
    }

    public final boolean hasAuiCentury() {
        return this.mHasAuiCentury;
    }

    @Override
    public final boolean hasAuiColor() {
        return this.mHasAuiColor;
    }

    public final boolean hasAuiColorCondition() {
        return this.mHasAuiColorCondition;
    }

    public final boolean hasAuiComment() {
        return this.mHasAuiComment;
    }

    public final boolean hasAuiDim() {
        return this.mHasAuiDim;
    }

    @Override
    public final boolean hasAuiFontPitch() {
        return this.mHasAuiFontPitch;
    }

    public final boolean hasAuiFormat() {
        return this.mHasAuiFormat;
    }

    @Override
    public final boolean hasAuiGridHeight() {
        return this.mHasAuiGridHeight;
    }

    @Override
    public final boolean hasAuiGridWidth() {
        return this.mHasAuiGridWidth;
    }

    @Override
    public final boolean hasAuiHeight() {
        return this.mHasAuiHeight;
    }

    @Override
    public final boolean hasAuiHidden() {
        return this.mHasAuiHidden;
    }

    @Override
    public final boolean hasAuiIsPassword() {
        return this.mHasAuiIsPassword;
    }

    @Override
    public final boolean hasAuiJustify() {
        return this.mHasAuiJustify;
    }

    public final boolean hasAuiKeyboardHint() {
        return this.mHasAuiKeyboardHint;
    }

    @Override
    public final boolean hasAuiMaxLength() {
        return this.mHasAuiMaxLength;
    }

    public final boolean hasAuiName() {
        return this.mHasAuiName;
    }

    public final boolean hasAuiPicture() {
        return this.mHasAuiPicture;
    }

    public final boolean hasAuiPlaceHolder() {
        return this.mHasAuiPlaceHolder;
    }

    @Override
    public final boolean hasAuiPosX() {
        return this.mHasAuiPosX;
    }

    @Override
    public final boolean hasAuiPosY() {
        return this.mHasAuiPosY;
    }

    public final boolean hasAuiProgram() {
        return this.mHasAuiProgram;
    }

    @Override
    public final boolean hasAuiReverse() {
        return this.mHasAuiReverse;
    }

    public final boolean hasAuiSample() {
        return this.mHasAuiSample;
    }

    public final boolean hasAuiScroll() {
        return this.mHasAuiScroll;
    }

    public final boolean hasAuiShift() {
        return this.mHasAuiShift;
    }

    public final boolean hasAuiSizePolicy() {
        return this.mHasAuiSizePolicy;
    }

    public final boolean hasAuiStyle() {
        return this.mHasAuiStyle;
    }

    public final boolean hasAuiTag() {
        return this.mHasAuiTag;
    }

    public final boolean hasAuiText() {
        return this.mHasAuiText;
    }

    public final boolean hasAuiTtyAttr() {
        return this.mHasAuiTtyAttr;
    }

    @Override
    public final boolean hasAuiUnderline() {
        return this.mHasAuiUnderline;
    }

    public final boolean hasAuiVerify() {
        return this.mHasAuiVerify;
    }

    @Override
    public final boolean hasAuiWidth() {
        return this.mHasAuiWidth;
    }

    /**
     * Creates an Android Controller for this node and attach it for future use.
     *
     * @param valueContainerNode A reference to the parent value node.
     * @param valueNode          A reference to the linked value node.
     * @return An {@code EditController} object.
     */
    @Override
    public final EditController createController(final IValueContainerNode valueContainerNode, final IValueNode valueNode) {
        Log.v("public EditController createController(valueContainerNode='", valueContainerNode, "', valueNode='",
                valueNode, "')");
        // Each call builds a new EditController over this node and the given value nodes and
        // replaces any earlier one, so getController always returns the most recent controller.
        this.mController = new EditController(this, valueContainerNode, valueNode);
        return this.mController;
    }

    @Override
    public final EditController getController() {
        // Returns null when createController has not been called yet.
        return this.mController;
    }

    // Layout methods

    @Override
    public SizeAttribute getWidth() {
        // Layout sees the same SizeAttribute as getAuiWidth, including the default instance when
        // no width was received.
        return this.mAuiWidth;
    }

    @Override
    public SizeAttribute getHeight() {
        // Same instance as getAuiHeight, default-constructed until a HEIGHT attribute arrives.
        return this.mAuiHeight;
    }

    @Override
    public int getStackHeightFlags() {
        // Constant for every instance; no attribute affects the stack height flags.
        return 1;
    }

    @Override
    public int getStackMinimumHeight() {
        // No minimum stack height is imposed by this node.
        return 0;
    }

    @Override
    public int getGridWidthLayoutFlags() {
        // Flags depend on the size policy when one is set
        int layout = 8;

        // The has-flag is tested first because the field defaults to INITIAL; without this check
        // an unset policy would give 4 instead of 8.
        if (hasAuiSizePolicy()) {
            if (this.mAuiSizePolicy == SizePolicy.DYNAMIC) {
                layout = 3;
            } else if (this.mAuiSizePolicy == SizePolicy.INITIAL) {
                layout = 4;
            }
        }

        return layout;
    }

    @Override
    public int getGridHeightLayoutFlags() {
        // Constant for every instance, unlike the width flags, which depend on the size policy.
        return 7;
    }

    @Override
    public int getGridMinimumWidth() {
        // No minimum grid width is imposed by this node, whatever GRID_WIDTH or WIDTH hold.
        return 0;
    }

    @Override
    public int getGridMinimumHeight() {
        // No minimum grid height is imposed by this node, whatever GRID_HEIGHT or HEIGHT hold.
        return 0;
    }
}
