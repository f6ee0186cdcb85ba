/*
 * Holds the display and behaviour attributes of one editable field node, each kept as a parsed,
 * typed value next to a flag recording whether it was ever received. Incoming name/value strings
 * go through setAttribute, which parses them into the typed fields and then passes the same pair
 * on to the superclass. getAttribute and hasAttribute answer from these fields for the types in
 * mAttributeTypes and defer to the superclass for any other type. createController builds the
 * XEditController for this node and keeps it for getController. The action and layout methods
 * derive their answers from the stored action string and size policy.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.XEditController;
import com.torberex.gma.core.android.Log;

public final class XEditNode extends AbstractDecorationNode implements IActionNode, IEditableNode, IAttributeNode {

	/**
	 * The same attribute types that the switch statements below handle locally. getAttributeTypes
	 * returns this one static array instance to every caller and every node, so any change to its
	 * contents would be seen by all XEditNode objects.
	 */
	private static final AttributeType[] mAttributeTypes = new AttributeType[] {
		AttributeType.ACTION,
		AttributeType.ACTION_IMAGE,
		AttributeType.ACTION_ACTIVE,
		AttributeType.ACTION_TEXT,
		AttributeType.AUTO_NEXT,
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
		AttributeType.BLINK,
		AttributeType.KEYBOARD_HINT,
		AttributeType.MAX_LENGTH,
		AttributeType.NAME,
		AttributeType.PICTURE,
		AttributeType.ACTION_ID_REF,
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
	};

	/**
	 * Null until createController runs, and replaced by each later call, so it always refers to
	 * the most recently created controller.
	 */
	private XEditController mController;
	
	/**
	 * Value fields start at defaults and are overwritten only by setAttribute. The getters and
	 * getAttribute return these defaults even when the matching has-flag is false. For example,
	 * getAttribute(GRID_WIDTH) yields "1" before any grid width arrives, so callers must use
	 * hasAttribute to tell a received value from a default.
	 */
	private String mAuiAction = ""; // $.action
	/**
	 * -1 is the default action id reference until ACTION_ID_REF is parsed from an incoming value.
	 */
	private int mAuiActionIdRef = -1; // $.actionIdRef
	private boolean mAuiActionActive = false; // $.actionActive
	private String mAuiActionImage = ""; // $.actionImage
	private String mAuiActionText = ""; // $.actionText
	private boolean mAuiAutoNext = false; // $.autoNext
	private boolean mAuiBlink = false; // $.blink
	private boolean mAuiBold = false; // $.bold
	private String mAuiCentury = ""; // $.century
	private Color mAuiColor = Color.BLACK; // $.color
	private String mAuiColorCondition = ""; // $.colorCondition
	private String mAuiComment = ""; // $.comment
	private boolean mAuiDim = false; // $.dim
	private FontPitch mAuiFontPitch = FontPitch.DEFAULT; // $.fontPitch
	private String mAuiFormat = ""; // $.format
	private int mAuiGridHeight = 1; // $.gridHeight
	private int mAuiGridWidth = 1; // $.gridWidth
	/**
	 * setAttribute replaces this instance with a new SizeAttribute on each HEIGHT update rather
	 * than changing the existing object; WIDTH below is handled the same way.
	 */
	private SizeAttribute mAuiHeight = new SizeAttribute(); // $.height
	private Visibility mAuiHidden = Visibility.VISIBLE; // $.hidden
	private boolean mAuiIsPassword = false; // $.isPassword
	private TextJustify mAuiJustify = TextJustify.LEFT; // $.justify
	private KeyboardHint mAuiKeyboardHint = KeyboardHint.UNKNOWN; // $.keyboardHint
	private int mAuiMaxLength = 0; // $.maxLength
	private String mAuiName = ""; // $.name
	private String mAuiPicture = ""; // $.picture
	private int mAuiPosX = 0; // $.posX
	private int mAuiPosY = 0; // $.posY
	private String mAuiProgram = ""; // $.program
	private boolean mAuiReverse = false; // $.reverse
	private String mAuiSample = ""; // $.sample
	private boolean mAuiScroll = false; // $.scroll
	private Shift mAuiShift = Shift.NONE; // $.shift
	private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL; // $.sizePolicy
	private String mAuiStyle = ""; // $.style
	private String mAuiTag = ""; // $.tag
	private String mAuiText = ""; // $.text
	private String mAuiTtyAttr = ""; // $.ttyAttr
	private boolean mAuiUnderline = false; // $.underline
	private boolean mAuiVerify = false; // $.verify
	private SizeAttribute mAuiWidth = new SizeAttribute(); // $.width
	
	/**
	 * Each flag is set to true by the matching case in setAttribute, and nothing in this class
	 * sets one back to false, so a flag stays true once its attribute has been received.
	 */
	private boolean mHasAuiAction = false; // $.action
	private boolean mHasAuiActionIdRef = false; // $.actionIdRef
	private boolean mHasAuiActionActive = false; // $.actionActive
	private boolean mHasAuiActionImage = false; // $.actionImage
	private boolean mHasAuiActionText = false; // $.actionText
	private boolean mHasAuiAutoNext = false; // $.autoNext
	private boolean mHasAuiBlink = false; // $.blink
	private boolean mHasAuiBold = false; // $.bold
	private boolean mHasAuiCentury = false; // $.century
	private boolean mHasAuiColor = false; // $.color
	private boolean mHasAuiColorCondition = false; // $.colorCondition
	private boolean mHasAuiComment = false; // $.comment
	private boolean mHasAuiDim = false; // $.dim
	private boolean mHasAuiFontPitch = false; // $.fontPitch
	private boolean mHasAuiFormat = false; // $.format
	private boolean mHasAuiGridHeight = false; // $.gridHeight
	private boolean mHasAuiGridWidth = false; // $.gridWidth
	private boolean mHasAuiHeight = false; // $.height
	private boolean mHasAuiHidden = false; // $.hidden
	private boolean mHasAuiIsPassword = false; // $.isPassword
	private boolean mHasAuiJustify = false; // $.justify
	private boolean mHasAuiKeyboardHint = false; // $.keyboardHint
	private boolean mHasAuiMaxLength = false; // $.maxLength
	private boolean mHasAuiName = false; // $.name
	private boolean mHasAuiPicture = false; // $.picture
	private boolean mHasAuiPosX = false; // $.posX
	private boolean mHasAuiPosY = false; // $.posY
	private boolean mHasAuiProgram = false; // $.program
	private boolean mHasAuiReverse = false; // $.reverse
	private boolean mHasAuiSample = false; // $.sample
	private boolean mHasAuiScroll = false; // $.scroll
	private boolean mHasAuiShift = false; // $.shift
	private boolean mHasAuiSizePolicy = false; // $.sizePolicy
	private boolean mHasAuiStyle = false; // $.style
	private boolean mHasAuiTag = false; // $.tag
	private boolean mHasAuiText = false; // $.text
	private boolean mHasAuiTtyAttr = false; // $.ttyAttr
	private boolean mHasAuiUnderline = false; // $.underline
	private boolean mHasAuiVerify = false; // $.verify
	private boolean mHasAuiWidth = false; // $.width

	/**
	 * Only forwards to the superclass and logs; every has-flag starts false and every value holds
	 * its field default.
	 */
	public XEditNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public XEditNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		return NodeType.XEDIT;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		// Returns the shared static array itself rather than a copy.
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(AttributeType attr) {
		// Switching on an enum means a null attr throws NullPointerException here. Types not named
		// in a case skip the switch and are answered by the superclass.
		switch (attr) {
			case ACTION:
				return mHasAuiAction;
			case ACTION_ID_REF:
				return mHasAuiActionIdRef;
			case ACTION_ACTIVE:
				return mHasAuiActionActive;
			case ACTION_IMAGE:
				return mHasAuiActionImage;
			case ACTION_TEXT:
				return mHasAuiActionText;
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
		}
		
		return super.hasAttribute(attr);
	}

	@Override
	public final String getAttribute(AttributeType attr) {
		// Turns each typed value back into a string. Booleans become "1" or "0", ints go through
		// Integer.toString, enums through getDvmName, and sizes through toString. The round trip
		// is not always exact: setting BOLD to "2" stores true, and getAttribute then returns "1".
		switch (attr) {
			case ACTION:
				return mAuiAction;
			case ACTION_ID_REF:
				return Integer.toString(mAuiActionIdRef);
			case ACTION_ACTIVE:
				return mAuiActionActive ? "1" : "0";
			case ACTION_IMAGE:
				return mAuiActionImage;
			case ACTION_TEXT:
				return mAuiActionText;
			case AUTO_NEXT:
				return mAuiAutoNext ? "1" : "0";
			case BLINK:
				return mAuiBlink ? "1" : "0";
			case BOLD:
				return mAuiBold ? "1" : "0";
			case CENTURY:
				return mAuiCentury;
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
			case FORMAT:
				return mAuiFormat;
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
			case KEYBOARD_HINT:
				return mAuiKeyboardHint.getDvmName();
			case MAX_LENGTH:
				return Integer.toString(mAuiMaxLength);
			case NAME:
				return mAuiName;
			case PICTURE:
				return mAuiPicture;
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
		}
		
		// Reached only for types with no case above, so the superclass handles those.
		return super.getAttribute(attr);
	}

	@Override
	public void setAttribute(AttributeType attr, String value) {
		// Logs every call with its raw value before any parsing is done.
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
		
		// Integer.parseInt throws NumberFormatException on null, empty or non-numeric text, and
		// also on text with spaces around it, such as " 1". When that happens the exception leaves
		// before the has-flag is set and before super.setAttribute runs, so neither this node nor
		// the superclass records the value. String-valued cases store the value exactly as given.
		switch (attr) {
			case ACTION:
				mAuiAction = value;
				mHasAuiAction = true;
				break;
			case ACTION_ID_REF:
				mAuiActionIdRef = Integer.parseInt(value);
				mHasAuiActionIdRef = true;
				break;
			case ACTION_ACTIVE:
				// Any nonzero integer counts as true, so "1", "5" and "-1" all set the flag on and
				// only "0" turns it off. The same rule applies to every boolean case in this
				// switch.
				mAuiActionActive = Integer.parseInt(value) != 0;
				mHasAuiActionActive = true;
				break;
			case ACTION_IMAGE:
				mAuiActionImage = value;
				mHasAuiActionImage = true;
				break;
			case ACTION_TEXT:
				mAuiActionText = value;
				mHasAuiActionText = true;
				break;
			case AUTO_NEXT:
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
				// The enum cases depend on each type's fromDvmName to map the incoming name, and
				// getAttribute maps it back with getDvmName.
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
				mAuiGridHeight = Integer.parseInt(value);
				mHasAuiGridHeight = true;
				break;
			case GRID_WIDTH:
				mAuiGridWidth = Integer.parseInt(value);
				mHasAuiGridWidth = true;
				break;
			case HEIGHT:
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
			// Types without a case change nothing here and are left to the superclass call below.
			default:
				break;
		}
		
		// Runs for every attribute, including those handled above, so the superclass also sees
		// each value after the local fields have been updated.
		super.setAttribute(attr, value);
	}

	/**
	 * Each getter returns the stored value whether or not the attribute was received; pair it with
	 * the matching hasAui method when the difference matters.
	 */
	public final String getAuiAction() {
		return mAuiAction;
	}

	public final int getAuiActionIdRef() {
		return mAuiActionIdRef;
	}

	public final boolean isAuiActionActive() {
		return mAuiActionActive;
	}

	public final String getAuiActionImage() {
		return mAuiActionImage;
	}

	public final String getAuiActionText() {
		return mAuiActionText;
	}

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

	@Override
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
	 * These flag accessors return the same flags that hasAttribute reports for the corresponding
	 * attribute types.
	 */
	public final boolean hasAuiAction() {
		return mHasAuiAction;
	}

	public final boolean hasAuiActionIdRef() {
		return mHasAuiActionIdRef;
	}

	public final boolean hasAuiActionActive() {
		return mHasAuiActionActive;
	}

	public final boolean hasAuiActionImage() {
		return mHasAuiActionImage;
	}

	public final boolean hasAuiActionText() {
		return mHasAuiActionText;
	}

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

	@Override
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
	public XEditController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
		Log.v("public XEditController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
		mController = new XEditController(this, valueContainerNode, valueNode);
		return mController;
	}

	@Override
	public XEditController getController() {
		// Returns null if createController has not yet been called on this node.
		return mController;
	}

	@Override
	public boolean isActionActive() {
		// Delegates to the actionActive attribute, which is false until ACTION_ACTIVE is received
		// with a nonzero value.
		return isAuiActionActive();
	}

	@Override
	public boolean hasActionName() {
		// True once ACTION has been set, even if it was set to an empty string.
		return mHasAuiAction;
	}

	@Override
	public boolean hasActionText() {
		// Returns false whatever ACTION_TEXT holds or whether it was ever set.
		return false;
	}

	@Override
	public String getActionName() {
		// Drops everything up to and including the first dot. For example, "dialog.accept" gives
		// "accept" and "a.b.c" gives "b.c". A string with no dot, including the empty default, is
		// returned unchanged.
		int i = mAuiAction.indexOf(".");
		if (i != -1) {
			return mAuiAction.substring(i + 1);
		}
		return mAuiAction;
	}

	@Override
	public String getQualifiedActionName() {
		// Returns the full action string, with any dotted prefix still in place.
		return mAuiAction;
	}

	@Override
	public String getActionText() {
		// Returns the action string itself, the same value as getQualifiedActionName, not the
		// ACTION_TEXT field.
		return mAuiAction;
	}

	@Override
	public SizeAttribute getWidth() {
		// Builds a new SizeAttribute from the stored value and unit, so the caller gets a separate
		// object. getHeight below returns the stored instance itself instead.
		return new SizeAttribute(mAuiWidth.getValue(), mAuiWidth.getUnit());
	}

	@Override
	public SizeAttribute getHeight() {
		return mAuiHeight;
	}

	@Override
	public int getGridWidthLayoutFlags() {
		// The result depends on whether a size policy was received. DYNAMIC gives 3, INITIAL gives
		// 4, and any other policy gives 8. With no SIZE_POLICY received the result is 8, even
		// though the field's default is INITIAL, because hasAuiSizePolicy is still false.
		int flags = 8;
		if (hasAuiSizePolicy()) {
			if (mAuiSizePolicy == AbstractNode.SizePolicy.DYNAMIC) {
				flags = 3;
			}
			else if(mAuiSizePolicy == AbstractNode.SizePolicy.INITIAL) {
				flags = 4;
			}
		}
		return flags;
	}

	@Override
	public int getGridHeightLayoutFlags() {
		// A constant 7, whatever attributes the node holds.
		return 7;
	}

	@Override
	public int getGridMinimumWidth() {
		// The minimum width is 0 regardless of MAX_LENGTH, WIDTH or any other attribute.
		return 0;
	}

	@Override
	public int getGridMinimumHeight() {
		// The minimum height is likewise 0 regardless of the HEIGHT attribute.
		return 0;
	}
}
