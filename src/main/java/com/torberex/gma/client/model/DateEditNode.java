/*
 * Holds the attributes of a date-edit element from the AUI tree as typed fields, each paired with
 * a presence flag. setAttribute parses the incoming string into its field, marks the flag, and
 * then always forwards the pair to the superclass; getAttribute turns the typed value back into a
 * string, and hasAttribute reports the flag. Attributes outside this node's list fall through to
 * the superclass in all three. The typed getters feed the DateEditController built by
 * createController, and the remaining methods answer stack and grid layout queries, with grid
 * width depending on whether a size policy has been received.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.DateEditController;
import com.torberex.gma.core.android.Log;

/**
 * Node of a DateEdit element in the AUI tree.
 */
public final class DateEditNode extends AbstractDecorationNode implements IStackLayoutableNode, IAttributeNode {

	/**
	 * The list of AUI attributes handled by this node.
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
		AttributeType.STYLE,
		AttributeType.TAG,
		AttributeType.TEXT,
		AttributeType.TTY_ATTR,
		AttributeType.UNDERLINE,
		AttributeType.VERIFY,
		AttributeType.WIDTH,
		AttributeType.PLACEHOLDER
	};

	/* AUI attributes. */
	private boolean mAuiAutoNext = false;
	/**
	 * This field and the others in this block hold the values getAttribute reports before any
	 * setAttribute call, e.g. grid width and height read as "1", max length as "0", and color as
	 * Color.BLACK's dvm name.
	 */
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
	private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
	private String mAuiStyle = "";
	private String mAuiTag = "";
	private String mAuiText = "";
	private String mAuiTtyAttr = "";
	private boolean mAuiUnderline = false;
	private boolean mAuiVerify = false;
	private SizeAttribute mAuiWidth = new SizeAttribute();

	/* AUI attribute presence. */
	private boolean mHasAuiAutoNext = false;
	/**
	 * Each flag in this block, like the one above it, turns true the first time setAttribute
	 * stores its attribute and is never set back to false. This lets hasAttribute tell a default
	 * apart from a value the tree actually sent, even one equal to the default.
	 */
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
	private boolean mHasAuiPlaceholder = false;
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
	 * Creates a new node.
	 * @param app the application owning the node.
	 * @param idRef the node ID in the AUI tree.
	 * @param parent the parent node.
	 */
	public DateEditNode(Application app, int idRef, AbstractNode parent) {
		// The superclass receives the owning application, the tree ID and the parent; this class
		// adds no further setup.
		super(app, idRef, parent);
		// Verbose trace of the construction arguments.
		Log.v("public DateEditNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		return NodeType.DATE_EDIT;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		// Every node shares this one static array; its entries are the attributes that the
		// switches below handle directly instead of passing to the superclass.
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(AttributeType attr) {
		// Each case returns only the presence flag, not the value, so a field still at its default
		// reports false here.
		switch (attr) {
		case AUTO_NEXT:
			return mHasAuiAutoNext;
		case BLINK:
			return mHasAuiBlink;
		case BOLD:
			return mHasAuiBold;
		case CENTURY:
			return mHasAuiCentury;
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
		case FORMAT:
			return mHasAuiFormat;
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
		case KEYBOARD_HINT:
			return mHasAuiKeyboardHint;
		case MAX_LENGTH:
			return mHasAuiMaxLength;
		case NAME:
			return mHasAuiName;
		case PICTURE:
			return mHasAuiPicture;
		case PLACEHOLDER:
			return mHasAuiPlaceholder;
		case POS_X:
			return mHasAuiPosX;
		case POS_Y:
			return mHasAuiPosY;
		case PROGRAM:
			return mHasAuiProgram;
		case REVERSE:
			return mHasAuiReverse;
		case SAMPLE:
			return mHasAuiSample;
		case SCROLL:
			return mHasAuiScroll;
		case SHIFT:
			return mHasAuiShift;
		case SIZE_POLICY:
			return mHasAuiSizePolicy;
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
		case VERIFY:
			return mHasAuiVerify;
		case WIDTH:
			return mHasAuiWidth;
		default:
			// Attributes not declared by this node are answered by the superclass.
			return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(AttributeType attr) {
		switch (attr) {
		case AUTO_NEXT:
			// Booleans come back as "1" or "0". For example, setAttribute(AUTO_NEXT, "5") stores
			// true because 5 != 0, so this returns "1", not the original "5".
			return mAuiAutoNext ? "1" : "0";
		case BLINK:
			return mAuiBlink ? "1" : "0";
		case BOLD:
			return mAuiBold ? "1" : "0";
		case CENTURY:
			return mAuiCentury;
		case COLOR:
			// getDvmName is the counterpart of the Color.fromDvmName call in setAttribute.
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
			// Integer attributes are rendered with Integer.toString, so a stored 3 reads back as
			// "3".
			return Integer.toString(mAuiGridHeight);
		case GRID_WIDTH:
			return Integer.toString(mAuiGridWidth);
		case HEIGHT:
			// The size is reported through SizeAttribute's own toString, whose format is defined
			// by that class.
			return mAuiHeight.toString();
		case HIDDEN:
			return mAuiHidden.getDvmName();
		case IS_PASSWORD:
			return mAuiIsPassword ? "1" : "0";
		case JUSTIFY:
			return mAuiJustify.getDvmName();
		case KEYBOARD_HINT:
			return mAuiKeyboardHint.getDvmName();
		case MAX_LENGTH:
			return Integer.toString(mAuiMaxLength);
		case NAME:
			return mAuiName;
		case PICTURE:
			return mAuiPicture;
		case PLACEHOLDER:
			return mAuiPlaceHolder;
		case POS_X:
			return Integer.toString(mAuiPosX);
		case POS_Y:
			return Integer.toString(mAuiPosY);
		case PROGRAM:
			return mAuiProgram;
		case REVERSE:
			return mAuiReverse ? "1" : "0";
		case SAMPLE:
			return mAuiSample;
		case SCROLL:
			return mAuiScroll ? "1" : "0";
		case SHIFT:
			return mAuiShift.getDvmName();
		case SIZE_POLICY:
			return mAuiSizePolicy.getDvmName();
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
		case VERIFY:
			return mAuiVerify ? "1" : "0";
		case WIDTH:
			return mAuiWidth.toString();
		default:
			// Anything outside this node's list is read from the superclass.
			return super.getAttribute(attr);
		}
	}

	@Override
	public void setAttribute(AttributeType attr, String value) {
		// Verbose trace of every attribute update, including those that fall through to the
		// superclass.
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
		switch (attr) {
		case AUTO_NEXT:
			// Integer.parseInt throws NumberFormatException on a null or non-numeric value such as
			// "true". That happens before the flag is set, so the flag keeps its old state and
			// super.setAttribute is never reached.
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
			// String attributes are stored exactly as received, with no trimming or validation; an
			// empty string still sets the presence flag.
			mAuiCentury = value;
			mHasAuiCentury = true;
			break;
		case COLOR:
			// Enum-like attributes are converted by their fromDvmName factories, the inverse of
			// getDvmName in getAttribute.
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
		case FORMAT:
			mAuiFormat = value;
			mHasAuiFormat = true;
			break;
		case GRID_HEIGHT:
			// No range check is applied, so "0" or a negative number is stored as given.
			mAuiGridHeight = Integer.parseInt(value);
			mHasAuiGridHeight = true;
			break;
		case GRID_WIDTH:
			mAuiGridWidth = Integer.parseInt(value);
			mHasAuiGridWidth = true;
			break;
		case HEIGHT:
			// Assigning a new SizeAttribute instead of changing the old one means that objects
			// returned earlier by getAuiHeight or getHeight keep the previous size.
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
		case PLACEHOLDER:
			mAuiPlaceHolder = value;
			mHasAuiPlaceholder = true;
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
			mAuiShift = Shift.fromDvmName(value);
			mHasAuiShift = true;
			break;
		case SIZE_POLICY:
			mAuiSizePolicy = SizePolicy.fromDvmName(value);
			mHasAuiSizePolicy = true;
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
		case VERIFY:
			mAuiVerify = (Integer.parseInt(value) != 0);
			mHasAuiVerify = true;
			break;
		case WIDTH:
			mAuiWidth = new SizeAttribute(value);
			mHasAuiWidth = true;
			break;
		// Unknown attributes change nothing here but still reach the superclass below.
		default:
			break;
		}
		// This node's field and flag are updated first; then the superclass sees every attribute
		// too, including the ones handled above.
		super.setAttribute(attr, value);
	}

	public final boolean isAuiAutoNext() {
		return mAuiAutoNext;
	}

	public final boolean isAuiBlink() {
		return mAuiBlink;
	}

	/**
	 * The overridden getters here and below implement methods declared by the superclass or an
	 * implemented interface; the others exist only on this class.
	 */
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

	public final String getAuiPlaceHolder() {
		return mAuiPlaceHolder;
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

	public final boolean isAuiVerify() {
		return mAuiVerify;
	}

	@Override
	public final SizeAttribute getAuiWidth() {
		return mAuiWidth;
	}

	/**
	 * Presence getters mirror hasAttribute for callers holding a DateEditNode directly.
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

	/**
	 * This reads the same flag that hasAttribute(PLACEHOLDER) returns, despite the different
	 * spelling of the field name.
	 */
	public final boolean hasAuiPlaceHolder() {
		return mHasAuiPlaceholder;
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

	public final boolean hasAuiVerify() {
		return mHasAuiVerify;
	}

	@Override
	public final boolean hasAuiWidth() {
		return mHasAuiWidth;
	}

	@Override
	public AbstractController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
		Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
		// Each call builds a new controller bound to this node and the given value container and
		// value nodes.
		return new DateEditController(this, valueContainerNode, valueNode);
	}

	@Override
	public SizeAttribute getWidth() {
		// A new SizeAttribute is built from the stored value and unit, so callers can change the
		// result without touching mAuiWidth.
		return new SizeAttribute(mAuiWidth.getValue(), mAuiWidth.getUnit());
	}

	@Override
	public SizeAttribute getHeight() {
		// Unlike getWidth, this returns the stored object itself, the same one getAuiHeight gives.
		return mAuiHeight;
	}

	@Override
	public int getStackHeightFlags() {
		// A constant that does not depend on any attribute of this node.
		return 1;
	}

	@Override
	public int getStackMinimumHeight() {
		// No minimum height is imposed for stack layout.
		return 0;
	}

	@Override
	public int getGridWidthLayoutFlags() {
		// Layout flags depend on the size policy, when one is set
		int layoutFlags = 8;
		// The flag is checked instead of the field because mAuiSizePolicy starts as INITIAL. With
		// no size policy received, the result is 8; a received DYNAMIC gives 3, a received INITIAL
		// gives 4, and any other received policy keeps 8.
		if (hasAuiSizePolicy()) {
			SizePolicy sizePolicy = getAuiSizePolicy();
			if (sizePolicy == SizePolicy.DYNAMIC) {
				layoutFlags = 3;
			} else if (sizePolicy == SizePolicy.INITIAL) {
				layoutFlags = 4;
			}
		}
		return layoutFlags;
	}

	@Override
	public int getGridHeightLayoutFlags() {
		// Grid height flags stay fixed at 7 whatever the size policy is.
		return 7;
	}

	@Override
	public int getGridMinimumWidth() {
		// Grid layout imposes no minimum width for this node.
		return 0;
	}

	@Override
	public int getGridMinimumHeight() {
		// Grid layout likewise imposes no minimum height.
		return 0;
	}

}
