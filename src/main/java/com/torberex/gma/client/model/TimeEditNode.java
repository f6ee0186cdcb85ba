/*
 * Models one time-entry field of the user interface tree as a node that keeps its own copy of each
 * AUI attribute it supports. For every attribute it holds a typed value and a flag telling whether
 * a value has been received. String values arrive through setAttribute, are parsed into the typed
 * fields and marked present, then are passed on to the parent class as well. getAttribute turns
 * the typed values back into strings, hasAttribute reports the flags, and typed getters and
 * has-accessors expose the same fields directly. createController builds the controller that binds
 * this node to its data, and the layout methods report fixed flags and minimums, with the width
 * flags chosen from the size policy.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.TimeEditController;
import com.torberex.gma.core.android.Log;

/**
 * Final, so the attribute switches in this class are not overridden further; attribute types it
 * does not handle fall through to AbstractDecorationNode in each of hasAttribute, getAttribute and
 * setAttribute.
 */
public final class TimeEditNode extends AbstractDecorationNode
		implements IStackLayoutableNode, IAttributeNode {

	/**
	 * The attribute types supported by a TimeEdit node.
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

	/**
	 * Holds the value of the AUI attribute "auto-next".
	 */
	private boolean mAuiAutoNext = false;

	/**
	 * Holds the value of the AUI attribute "blink".
	 */
	private boolean mAuiBlink = false;

	/**
	 * Holds the value of the AUI attribute "bold".
	 */
	private boolean mAuiBold = false;

	/**
	 * Holds the value of the AUI attribute "century".
	 */
	private String mAuiCentury = "";

	/**
	 * Holds the value of the AUI attribute "color".
	 */
	private Color mAuiColor = Color.BLACK;
	/**
	 * Holds the value of the color condition attribute; like the other string attributes it starts
	 * empty and stays empty until setAttribute receives COLOR_CONDITION.
	 */
	private String mAuiColorCondition = "";

	/**
	 * Holds the value of the AUI attribute "comment".
	 */
	private String mAuiComment = "";

	/**
	 * Holds the value of the AUI attribute "dim".
	 */
	private boolean mAuiDim = false;

	/**
	 * Holds the value of the AUI attribute "fontPitch".
	 */
	private FontPitch mAuiFontPitch = FontPitch.DEFAULT;

	/**
	 * Holds the value of the AUI attribute "format".
	 */
	private String mAuiFormat = "";

	/**
	 * Holds the value of the AUI attribute "gridHeight".
	 */
	private int mAuiGridHeight = 1;

	/**
	 * Holds the value of the AUI attribute "gridWidth".
	 */
	private int mAuiGridWidth = 1;

	/**
	 * Holds the value of the AUI attribute "height".
	 */
	private SizeAttribute mAuiHeight = new SizeAttribute();

	/**
	 * Holds the value of the AUI attribute "hidden".
	 */
	private Visibility mAuiHidden = Visibility.VISIBLE;

	/**
	 * Holds the value of the AUI attribute "isPassword".
	 */
	private boolean mAuiIsPassword = false;

	/**
	 * Holds the value of the AUI attribute "justify".
	 */
	private TextJustify mAuiJustify = TextJustify.LEFT;

	/**
	 * Holds the value of the AUI attribute "keyboardHint".
	 */
	private KeyboardHint mAuiKeyboardHint = KeyboardHint.UNKNOWN;

	/**
	 * Holds the value of the AUI attribute "maxLength".
	 */
	private int mAuiMaxLength = 0;

	/**
	 * Holds the value of the AUI attribute "name".
	 */
	private String mAuiName = "";

	/**
	 * Holds the value of the AUI attribute "picture".
	 */
	private String mAuiPicture = "";

	/**
	 * Holds the value of the AUI attribute "posX".
	 */
	private int mAuiPosX = 0;

	/**
	 * Holds the value of the AUI attribute "posY".
	 */
	private int mAuiPosY = 0;

	/**
	 * Holds the value of the AUI attribute "program".
	 */
	private String mAuiProgram = "";

	/**
	 * Holds the value of the AUI attribute "reverse".
	 */
	private boolean mAuiReverse = false;

	/**
	 * Holds the value of the AUI attribute "sample".
	 */
	private String mAuiSample = "";

	/**
	 * Holds the value of the AUI attribute "scroll".
	 */
	private boolean mAuiScroll = false;

	/**
	 * Holds the value of the AUI attribute "shift".
	 */
	private Shift mAuiShift = Shift.NONE;

	/**
	 * Holds the value of the AUI attribute "sizePolicy".
	 */
	private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;

	/**
	 * Holds the value of the AUI attribute "style".
	 */
	private String mAuiStyle = "";

	/**
	 * Holds the value of the AUI attribute "tag".
	 */
	private String mAuiTag = "";

	/**
	 * Holds the value of the AUI attribute "text".
	 */
	private String mAuiText = "";

	/**
	 * Holds the value of the AUI attribute "ttyAttr".
	 */
	private String mAuiTtyAttr = "";

	/**
	 * Holds the value of the AUI attribute "underline".
	 */
	private boolean mAuiUnderline = false;

	/**
	 * Holds the value of the AUI attribute "verify".
	 */
	private boolean mAuiVerify = false;

	/**
	 * Holds the value of the AUI attribute "placeholder".
	 */
	private String mAuiPlaceHolder = "";

	/**
	 * Holds the value of the AUI attribute "width".
	 */
	private SizeAttribute mAuiWidth = new SizeAttribute();

	/**
	 * Presence flags, one per attribute field above: each starts false and is set to true only by
	 * the matching case of setAttribute, after its value has been parsed, so a flag tells a
	 * received value apart from the field's default. Nothing in this class sets a flag back to
	 * false.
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
	private boolean mHasAuiStyle = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiTtyAttr = false;
	private boolean mHasAuiUnderline = false;
	private boolean mHasAuiVerify = false;
	private boolean mHasAuiWidth = false;
	private boolean mHasAuiPlaceholder = false;

	/**
	 * Only passes app, idRef and parent to the parent constructor and logs them; every attribute
	 * starts at its field default with its presence flag false until setAttribute is called.
	 */
	public TimeEditNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);

		Log.v("public TimeEditNode(app='", app,
				"', idRef='", idRef,
				"', parent='", parent, "')");
	}

	@Override
	public final NodeType getType(){
		// The same constant for every instance, independent of any attribute value.
		return NodeType.TIME_EDIT;
	}

	@Override
	public AttributeType[] getAttributeTypes()
	{
		// Returns the shared static array itself rather than a copy, so every TimeEdit instance
		// hands out one and the same array object.
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(AttributeType attr)
	{
		// Reports whether setAttribute has received the attribute, not whether its value differs
		// from the default: a node given BOLD with value "0" answers true here although
		// isAuiBold() is false. Types outside this list are answered by the parent class.
		switch(attr)
		{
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
			case PLACEHOLDER:
				return mHasAuiPlaceholder;
			default:
				return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(AttributeType attr)
	{
		// Turns the typed fields back into strings: booleans become "1" or "0", integers their
		// decimal form, enums their DVM name and sizes their toString form. The value is returned
		// whether or not the attribute was ever set, so an unset BOLD yields "0" and an unset
		// GRID_WIDTH yields "1"; pair it with hasAttribute to tell defaults from received values.
		switch(attr)
		{
			case AUTO_NEXT:
				// Setting AUTO_NEXT to "5" stores true, so it reads back here as "1", not as the
				// string that was set; the same holds for every boolean attribute.
				return mAuiAutoNext ? "1" : "0";
			case BLINK:
				return mAuiBlink ? "1" : "0";
			case BOLD:
				return mAuiBold ? "1" : "0";
			case CENTURY:
				return mAuiCentury;
			case COLOR:
				// Gives the DVM name of the stored Color, which is Color.BLACK's when COLOR was
				// never set.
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
				// Delegates to SizeAttribute.toString(); for an unset height this is the string of
				// a default-constructed SizeAttribute.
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
				return super.getAttribute(attr);
		}
	}

	/**
	 * Parses value into the typed field for attr and marks it present, then forwards the same pair
	 * to the parent class, so both levels see every attribute type. Boolean and integer cases use
	 * Integer.parseInt, which throws NumberFormatException for null, empty or non-numeric text
	 * such as "true"; the exception leaves field and flag unchanged and skips the parent call.
	 * Setting an attribute again overwrites the earlier value while the flag stays true.
	 */
	@Override
	public void setAttribute(AttributeType attr, String value)
	{
		// Logged before any parsing, so a value that then fails to parse still appears in the
		// verbose log.
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		switch(attr)
		{
			case AUTO_NEXT:
				// Any nonzero integer counts as true: "1" and "-3" both give true, "0" gives
				// false. The flag is set after the parse, so a failed parse does not mark the
				// attribute present.
				mAuiAutoNext = Integer.parseInt(value) != 0;
				mHasAuiAutoNext = true;
				break;

			case BLINK:
				mAuiBlink = Integer.parseInt(value) != 0;
				mHasAuiBlink = true;
				break;

			case BOLD:
				mAuiBold = Integer.parseInt(value) != 0;
				mHasAuiBold = true;
				break;

			case CENTURY:
				mAuiCentury = value;
				mHasAuiCentury = true;
				break;

			case COLOR:
				// Conversion from the DVM name is left to Color.fromDvmName; the flag is set to
				// true whatever that call returns.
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
				mAuiDim = Integer.parseInt(value) != 0;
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
				// Stored as given with no range check, so "0" or a negative grid height is kept as
				// is.
				mAuiGridHeight = Integer.parseInt(value);
				mHasAuiGridHeight = true;
				break;

			case GRID_WIDTH:
				mAuiGridWidth = Integer.parseInt(value);
				mHasAuiGridWidth = true;
				break;

			case HEIGHT:
				// Each HEIGHT update assigns a new SizeAttribute instead of changing the old one,
				// so a reference obtained earlier from getAuiHeight() or getHeight() keeps
				// pointing at the previous object.
				mAuiHeight = new SizeAttribute(value);
				mHasAuiHeight = true;
				break;

			case HIDDEN:
				mAuiHidden = Visibility.fromDvmName(value);
				mHasAuiHidden = true;
				break;

			case IS_PASSWORD:
				mAuiIsPassword = Integer.parseInt(value) != 0;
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
				mAuiReverse = Integer.parseInt(value) != 0;
				mHasAuiReverse = true;
				break;

			case SAMPLE:
				mAuiSample = value;
				mHasAuiSample = true;
				break;

			case SCROLL:
				mAuiScroll = Integer.parseInt(value) != 0;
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
				mAuiUnderline = Integer.parseInt(value) != 0;
				mHasAuiUnderline = true;
				break;

			case VERIFY:
				mAuiVerify = Integer.parseInt(value) != 0;
				mHasAuiVerify = true;
				break;

			case WIDTH:
				mAuiWidth = new SizeAttribute(value);
				mHasAuiWidth = true;
				break;

			// Types this node does not store are not recorded here, but still reach the parent
			// class below.
			default:
				break;
		}

		// Runs after the local switch for handled and unhandled types alike, so the parent's own
		// handling of attr is applied in addition to the fields set above.
		super.setAttribute(attr, value);
	}
 
	/**
	 * The typed getters below return the stored field directly, with no check of its presence
	 * flag, so each yields its field default until the matching attribute is set.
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
	/**
	 * Returns the condition string exactly as received; this class does not evaluate it.
	 */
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
		// The same SizeAttribute object that getHeight() returns.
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

	/**
	 * Stays KeyboardHint.UNKNOWN until KEYBOARD_HINT is received.
	 */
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
	 * The has-accessors below read the same presence flags that hasAttribute switches on, so for
	 * example hasAuiBold() and hasAttribute(AttributeType.BOLD) always agree.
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
	 * Reads mHasAuiPlaceholder, the flag set by the PLACEHOLDER case of setAttribute.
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

	/**
	 * Each call builds a new TimeEditController around this node and the given value container and
	 * value node; this method stores no reference to it and hands it to the caller.
	 */
	@Override
	public final TimeEditController createController(IValueContainerNode valueContainerNode,
													 IValueNode valueNode){

		Log.v("public TimeEditController createController(valueContainerNode='", valueContainerNode,
																"', valueNode='", valueNode, "')");

		return new TimeEditController(this, valueContainerNode, valueNode);
	}

	/**
	 * Same objects as getAuiWidth() and getAuiHeight(), so the layout methods see the WIDTH and
	 * HEIGHT attributes and follow them only when setAttribute replaces the SizeAttribute.
	 */
	@Override
	public SizeAttribute getWidth() {
		return mAuiWidth;
	}

	@Override
	public SizeAttribute getHeight() {
		return mAuiHeight;
	}

	/**
	 * A fixed value, like the minimum stack height below, independent of any attribute: stack
	 * height flags 1 and minimum height 0.
	 */
	@Override
	public int getStackHeightFlags() {
		return 1;
	}

	@Override
	public int getStackMinimumHeight() {
		return 0;
	}

	/**
	 * The width layout flags depend on the size policy, when one is set.
	 */
	@Override
	public int getGridWidthLayoutFlags() {
		// Starts from 8, used when no size policy was received. With a received policy, DYNAMIC
		// gives 3 and INITIAL gives 4, and any other policy keeps 8. The check uses the presence
		// flag, not the field: the field defaults to SizePolicy.INITIAL, yet a node that never got
		// SIZE_POLICY returns 8, while one given INITIAL's DVM name returns 4.
		int layoutFlags = 8;
		if(hasAuiSizePolicy()){
			if(mAuiSizePolicy == SizePolicy.DYNAMIC){
				layoutFlags = 3;
			}else if(mAuiSizePolicy == SizePolicy.INITIAL){
				layoutFlags = 4;
			}
		}
		return layoutFlags;
	}

	@Override
	public int getGridHeightLayoutFlags() {
		// The height flags, like the minimum grid sizes below, are constant and do not depend on
		// the size policy or any other attribute.
		return 7;
	}

	@Override
	public int getGridMinimumWidth() {
		return 0;
	}

	@Override
	public int getGridMinimumHeight() {
		return 0;
	}
}
