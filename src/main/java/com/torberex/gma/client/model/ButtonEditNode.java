/*
 * Models a BUTTON_EDIT node whose attributes arrive as name/value strings and are kept as typed
 * fields. setAttribute parses each string into its typed field and sets a matching presence flag,
 * then passes the same pair on to the superclass. getAttribute turns the fields back into strings,
 * and hasAttribute and the has* accessors report the presence flags. createController builds the
 * controller and stores it for getController, so getController returns null until createController
 * has run. The remaining overrides supply action names and sizes, and the layout methods return
 * fixed stack and grid flags, except that the grid width flags depend on whether and how
 * SIZE_POLICY was set.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ButtonEditController;
import com.torberex.gma.core.android.Log;

public final class ButtonEditNode extends AbstractDecorationNode
implements IStackLayoutableNode, IActionNode, ICompletableNode,
IEditableNode, IAttributeNode
{
	/**
	 * getAttributeTypes returns this one static array itself, not a copy, so every instance and
	 * every caller share it. A change to its contents would change the reported attribute list for
	 * all ButtonEditNodes. The switches in hasAttribute, getAttribute and setAttribute name the
	 * same types.
	 */
	private static final AttributeType mAttributeTypes[] = {
		AttributeType.ACTION,
		AttributeType.ACTION_ACTIVE,
		AttributeType.ACTION_ID_REF,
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
		AttributeType.IMAGE,
		AttributeType.IS_PASSWORD,
		AttributeType.JUSTIFY,
		AttributeType.KEYBOARD_HINT,
		AttributeType.MAX_LENGTH,
		AttributeType.NAME,
		AttributeType.NOT_EDITABLE,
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
		AttributeType.PLACEHOLDER,
	};
	
	/**
	 * Each value field starts at a default that getAttribute and the getters report even if the
	 * attribute never arrived. For example, ACTION_ID_REF reads as "-1" and GRID_WIDTH as "1"
	 * before any setAttribute call. Callers must check the matching presence flag to tell a
	 * default from a received value.
	 */
	private String mAuiAction = "";
	private boolean mAuiActionActive = false;
	private int mAuiActionIdRef = -1;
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
	 * Both size fields start as default-constructed SizeAttribute objects, and setAttribute
	 * replaces them with new instances rather than changing them in place.
	 */
	private SizeAttribute mAuiHeight = new SizeAttribute();
	private Visibility mAuiHidden = Visibility.VISIBLE;
	private String mAuiImage = "";
	private boolean mAuiIsPassword = false;
	private TextJustify mAuiJustify = TextJustify.LEFT;
	private KeyboardHint mAuiKeyboardHint = KeyboardHint.UNKNOWN;
	private int mAuiMaxLength = 0;
	private String mAuiName = "";
	private boolean mAuiNotEditable = false;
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
	
	/**
	 * Presence flags pair one-to-one with the value fields above. Only setAttribute sets them to
	 * true, and nothing in this class resets them, so once set a flag stays true for the life of
	 * the node.
	 */
	private boolean mHasAuiAction = false;
	private boolean mHasAuiActionActive = false;
	private boolean mHasAuiActionIdRef = false;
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
	private boolean mHasAuiImage = false;
	private boolean mHasAuiIsPassword = false;
	private boolean mHasAuiJustify = false;
	private boolean mHasAuiKeyboardHint = false;
	private boolean mHasAuiMaxLength = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiNotEditable = false;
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
	 * Null until createController runs. Each later call replaces the stored controller.
	 */
	private ButtonEditController mController;

	public ButtonEditNode(Application app, int idRef, AbstractNode parent)
	{
		super(app, idRef, parent);
		Log.v("public ButtonEditNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType()
	{
		return NodeType.BUTTON_EDIT;
	}
	
	@Override
	public AttributeType[] getAttributeTypes()
	{
		return mAttributeTypes;
	}
	
	/**
	 * Types not handled here, such as ones the superclass defines, fall through to
	 * super.hasAttribute, so this switch only answers for the attributes of this node.
	 */
	@Override
	public final boolean hasAttribute(AttributeType type)
	{
		switch (type)
		{
			case ACTION: return mHasAuiAction;
			case ACTION_ACTIVE: return mHasAuiActionActive;
			case ACTION_ID_REF: return mHasAuiActionIdRef;
			case AUTO_NEXT: return mHasAuiAutoNext;
			case BLINK: return mHasAuiBlink;
			case BOLD: return mHasAuiBold;
			case CENTURY: return mHasAuiCentury;
			case COLOR: return mHasAuiColor;
			case COLOR_CONDITION: return mHasAuiColorCondition;
			case COMMENT: return mHasAuiComment;
			case DIM: return mHasAuiDim;
			case FONT_PITCH: return mHasAuiFontPitch;
			case FORMAT: return mHasAuiFormat;
			case GRID_HEIGHT: return mHasAuiGridHeight;
			case GRID_WIDTH: return mHasAuiGridWidth;
			case HEIGHT: return mHasAuiHeight;
			case HIDDEN: return mHasAuiHidden;
			case IMAGE: return mHasAuiImage;
			case IS_PASSWORD: return mHasAuiIsPassword;
			case JUSTIFY: return mHasAuiJustify;
			case KEYBOARD_HINT: return mHasAuiKeyboardHint;
			case MAX_LENGTH: return mHasAuiMaxLength;
			case NAME: return mHasAuiName;
			case NOT_EDITABLE: return mHasAuiNotEditable;
			case PICTURE: return mHasAuiPicture;
			case PLACEHOLDER: return mHasAuiPlaceHolder;
			case POS_X: return mHasAuiPosX;
			case POS_Y: return mHasAuiPosY;
			case PROGRAM: return mHasAuiProgram;
			case REVERSE: return mHasAuiReverse;
			case SAMPLE: return mHasAuiSample;
			case SCROLL: return mHasAuiScroll;
			case SHIFT: return mHasAuiShift;
			case SIZE_POLICY: return mHasAuiSizePolicy;
			case STYLE: return mHasAuiStyle;
			case TAG: return mHasAuiTag;
			case TEXT: return mHasAuiText;
			case TTY_ATTR: return mHasAuiTtyAttr;
			case UNDERLINE: return mHasAuiUnderline;
			case VERIFY: return mHasAuiVerify;
			case WIDTH: return mHasAuiWidth;
			default: return super.hasAttribute(type);
		}
	}
	
	/**
	 * Booleans come out as "1" or "0", ints through Integer.toString, enums through getDvmName and
	 * sizes through toString. A round trip can change the text: setAttribute(BOLD, "5") stores
	 * true, and getAttribute(BOLD) then returns "1".
	 */
	@Override
	public final String getAttribute(AttributeType type)
	{
		switch (type)
		{
			case ACTION: return mAuiAction;
			case ACTION_ACTIVE: return mAuiActionActive ? "1" : "0";
			case ACTION_ID_REF: return Integer.toString(mAuiActionIdRef);
			case AUTO_NEXT: return mAuiAutoNext ? "1" : "0";
			case BLINK: return mAuiBlink ? "1" : "0";
			case BOLD: return mAuiBold ? "1" : "0";
			case CENTURY: return mAuiCentury;
			case COLOR: return mAuiColor.getDvmName();
			case COLOR_CONDITION: return mAuiColorCondition;
			case COMMENT: return mAuiComment;
			case DIM: return mAuiDim ? "1" : "0";
			case FONT_PITCH: return mAuiFontPitch.getDvmName();
			case FORMAT: return mAuiFormat;
			case GRID_HEIGHT: return Integer.toString(mAuiGridHeight);
			case GRID_WIDTH: return Integer.toString(mAuiGridWidth);
			case HEIGHT: return mAuiHeight.toString();
			case HIDDEN: return mAuiHidden.getDvmName();
			case IMAGE: return mAuiImage;
			case IS_PASSWORD: return mAuiIsPassword ? "1" : "0";
			case JUSTIFY: return mAuiJustify.getDvmName();
			case KEYBOARD_HINT: return mAuiKeyboardHint.getDvmName();
			case MAX_LENGTH: return Integer.toString(mAuiMaxLength);
			case NAME: return mAuiName;
			case NOT_EDITABLE: return mAuiNotEditable ? "1" : "0";
			case PICTURE: return mAuiPicture;
			case PLACEHOLDER: return mAuiPlaceHolder;
			case POS_X: return Integer.toString(mAuiPosX);
			case POS_Y: return Integer.toString(mAuiPosY);
			case PROGRAM: return mAuiProgram;
			case REVERSE: return mAuiReverse ? "1" : "0";
			case SAMPLE: return mAuiSample;
			case SCROLL: return mAuiScroll ? "1" : "0";
			case SHIFT: return mAuiShift.getDvmName();
			case SIZE_POLICY: return mAuiSizePolicy.getDvmName();
			case STYLE: return mAuiStyle;
			case TAG: return mAuiTag;
			case TEXT: return mAuiText;
			case TTY_ATTR: return mAuiTtyAttr;
			case UNDERLINE: return mAuiUnderline ? "1" : "0";
			case VERIFY: return mAuiVerify ? "1" : "0";
			case WIDTH: return mAuiWidth.toString();
			default: return super.getAttribute(type);
		}
	}
	
	@Override
	public void setAttribute(AttributeType type, String value)
	{
		// The value is logged before any parsing, so a value that later fails to parse still
		// appears in the log.
		Log.v("public void setAttribute(attr='", type, "', value='", value, "')");
		switch (type)
		{
			case ACTION:
			{
				mAuiAction = value;
				mHasAuiAction = true;
				break;
			}
			case ACTION_ACTIVE:
			{
				// Boolean attributes accept any integer text and treat every nonzero value as
				// true, so "2" and "-1" also give true. Non-numeric or empty text makes
				// Integer.parseInt throw NumberFormatException before the flag is set. In that
				// case the flag stays as it was and super.setAttribute is not reached.
				mAuiActionActive = Integer.parseInt(value) != 0;
				mHasAuiActionActive = true;
				break;
			}
			case ACTION_ID_REF:
			{
				// Stored as the parsed int with no range check. A value outside int range throws
				// NumberFormatException, like any other unparsable text.
				mAuiActionIdRef = Integer.parseInt(value);
				mHasAuiActionIdRef = true;
				break;
			}
			case AUTO_NEXT:
			{
				mAuiAutoNext = Integer.parseInt(value) != 0;
				mHasAuiAutoNext = true;
				break;
			}
			case BLINK:
			{
				mAuiBlink = Integer.parseInt(value) != 0;
				mHasAuiBlink = true;
				break;
			}
			case BOLD:
			{
				mAuiBold = Integer.parseInt(value) != 0;
				mHasAuiBold = true;
				break;
			}
			case CENTURY:
			{
				mAuiCentury = value;
				mHasAuiCentury = true;
				break;
			}
			case COLOR:
			{
				// The enum attributes (color, font pitch, visibility, justify, keyboard hint,
				// shift, size policy) delegate the string-to-constant mapping entirely to each
				// enum's fromDvmName. getAttribute maps back through getDvmName.
				mAuiColor = Color.fromDvmName(value);
				mHasAuiColor = true;
				break;
			}
			case COLOR_CONDITION:
			{
				mAuiColorCondition = value;
				mHasAuiColorCondition = true;
				break;
			}
			case COMMENT:
			{
				mAuiComment = value;
				mHasAuiComment = true;
				break;
			}
			case DIM:
			{
				mAuiDim = Integer.parseInt(value) != 0;
				mHasAuiDim = true;
				break;
			}
			case FONT_PITCH:
			{
				mAuiFontPitch = FontPitch.fromDvmName(value);
				mHasAuiFontPitch = true;
				break;
			}
			case FORMAT:
			{
				mAuiFormat = value;
				mHasAuiFormat = true;
				break;
			}
			case GRID_HEIGHT:
			{
				mAuiGridHeight = Integer.parseInt(value);
				mHasAuiGridHeight = true;
				break;
			}
			case GRID_WIDTH:
			{
				mAuiGridWidth = Integer.parseInt(value);
				mHasAuiGridWidth = true;
				break;
			}
			case HEIGHT:
			{
				// A fresh SizeAttribute is built from the raw text, so parsing and its failure
				// modes belong to SizeAttribute's string constructor.
				mAuiHeight = new SizeAttribute(value);
				mHasAuiHeight = true;
				break;
			}
			case HIDDEN:
			{
				mAuiHidden = Visibility.fromDvmName(value);
				mHasAuiHidden = true;
				break;
			}
			case IMAGE:
			{
				mAuiImage = value;
				mHasAuiImage = true;
				break;
			}
			case IS_PASSWORD:
			{
				mAuiIsPassword = Integer.parseInt(value) != 0;
				mHasAuiIsPassword = true;
				break;
			}
			case JUSTIFY:
			{
				mAuiJustify = TextJustify.fromDvmName(value);
				mHasAuiJustify = true;
				break;
			}
			case KEYBOARD_HINT:
			{
				mAuiKeyboardHint = KeyboardHint.fromDvmName(value);
				mHasAuiKeyboardHint = true;
				break;
			}
			case MAX_LENGTH:
			{
				// MAX_LENGTH keeps whatever integer arrives, including 0 (the default) or a
				// negative number. This class applies no bound itself.
				mAuiMaxLength = Integer.parseInt(value);
				mHasAuiMaxLength = true;
				break;
			}
			case NAME:
			{
				mAuiName = value;
				mHasAuiName = true;
				break;
			}
			case NOT_EDITABLE:
			{
				mAuiNotEditable = Integer.parseInt(value) != 0;
				mHasAuiNotEditable = true;
				break;
			}
			case PICTURE:
			{
				mAuiPicture = value;
				mHasAuiPicture = true;
				break;
			}
			// The PLACEHOLDER case stores the text as given, like the other string attributes,
			// with no trimming or checks.
			case PLACEHOLDER:
			{
				mAuiPlaceHolder = value;
				mHasAuiPlaceHolder = true;
				break;
			}
			case POS_X:
			{
				mAuiPosX = Integer.parseInt(value);
				mHasAuiPosX = true;
				break;
			}
			case POS_Y:
			{
				mAuiPosY = Integer.parseInt(value);
				mHasAuiPosY = true;
				break;
			}
			case PROGRAM:
			{
				mAuiProgram = value;
				mHasAuiProgram = true;
				break;
			}
			case REVERSE:
			{
				mAuiReverse = Integer.parseInt(value) != 0;
				mHasAuiReverse = true;
				break;
			}
			case SAMPLE:
			{
				mAuiSample = value;
				mHasAuiSample = true;
				break;
			}
			case SCROLL:
			{
				mAuiScroll = Integer.parseInt(value) != 0;
				mHasAuiScroll = true;
				break;
			}
			case SHIFT:
			{
				mAuiShift = Shift.fromDvmName(value);
				mHasAuiShift = true;
				break;
			}
			case SIZE_POLICY:
			{
				mAuiSizePolicy = SizePolicy.fromDvmName(value);
				mHasAuiSizePolicy = true;
				break;
			}
			case STYLE:
			{
				mAuiStyle = value;
				mHasAuiStyle = true;
				break;
			}
			case TAG:
			{
				mAuiTag = value;
				mHasAuiTag = true;
				break;
			}
			case TEXT:
			{
				mAuiText = value;
				mHasAuiText = true;
				break;
			}
			case TTY_ATTR:
			{
				mAuiTtyAttr = value;
				mHasAuiTtyAttr = true;
				break;
			}
			case UNDERLINE:
			{
				mAuiUnderline = Integer.parseInt(value) != 0;
				mHasAuiUnderline = true;
				break;
			}
			case VERIFY:
			{
				mAuiVerify = Integer.parseInt(value) != 0;
				mHasAuiVerify = true;
				break;
			}
			case WIDTH:
			{
				mAuiWidth = new SizeAttribute(value);
				mHasAuiWidth = true;
				break;
			}
		}
		
		// Runs for every type after the local switch, including types already handled above, so
		// the base class sees each value too. Types missing from the switch reach only this call.
		// Because the local fields are updated first, the superclass already sees the new state if
		// it reads back through this node.
		super.setAttribute(type, value);
	}

	/**
	 * Plain accessors. Each returns the stored field, which holds the declared default until
	 * setAttribute replaces it.
	 */
	public final String getAuiAction()
	{
		return mAuiAction;
	}

	public final boolean isAuiActionActive()
	{
		return mAuiActionActive;
	}

	public final int getAuiActionIdRef()
	{
		return mAuiActionIdRef;
	}

	public final boolean isAuiAutoNext()
	{
		return mAuiAutoNext;
	}

	public final boolean isAuiBlink()
	{
		return mAuiBlink;
	}

	@Override
	public final boolean isAuiBold()
	{
		return mAuiBold;
	}

	public final String getAuiCentury()
	{
		return mAuiCentury;
	}

	@Override
	public final Color getAuiColor()
	{
		return mAuiColor;
	}

	public final String getAuiColorCondition()
	{
		return mAuiColorCondition;
	}

	public final String getAuiComment()
	{
		return mAuiComment;
	}

	public final boolean isAuiDim()
	{
		return mAuiDim;
	}

	@Override
	public final FontPitch getAuiFontPitch()
	{
		return mAuiFontPitch;
	}

	public final String getAuiFormat()
	{
		return mAuiFormat;
	}

	@Override
	public final int getAuiGridHeight()
	{
		return mAuiGridHeight;
	}

	@Override
	public final int getAuiGridWidth()
	{
		return mAuiGridWidth;
	}

	@Override
	public final SizeAttribute getAuiHeight()
	{
		return mAuiHeight;
	}

	@Override
	public final Visibility getAuiHidden()
	{
		return mAuiHidden;
	}

	public final String getAuiImage()
	{
		return mAuiImage;
	}

	@Override
	public final boolean isAuiIsPassword()
	{
		return mAuiIsPassword;
	}

	@Override
	public final TextJustify getAuiJustify()
	{
		return mAuiJustify;
	}

	public final KeyboardHint getAuiKeyboardHint()
	{
		return mAuiKeyboardHint;
	}

	@Override
	public final int getAuiMaxLength()
	{
		return mAuiMaxLength;
	}

	public final String getAuiName()
	{
		return mAuiName;
	}

	public final boolean isAuiNotEditable()
	{
		return mAuiNotEditable;
	}

	public final String getAuiPicture()
	{
		return mAuiPicture;
	}

	public final String getAuiPlaceHolder()
	{
		return mAuiPlaceHolder;
	}

	@Override
	public final int getAuiPosX()
	{
		return mAuiPosX;
	}

	@Override
	public final int getAuiPosY()
	{
		return mAuiPosY;
	}

	public final String getAuiProgram()
	{
		return mAuiProgram;
	}

	@Override
	public final boolean isAuiReverse()
	{
		return mAuiReverse;
	}

	public final String getAuiSample()
	{
		return mAuiSample;
	}

	public final boolean isAuiScroll()
	{
		return mAuiScroll;
	}

	public final Shift getAuiShift()
	{
		return mAuiShift;
	}

	public final SizePolicy getAuiSizePolicy()
	{
		return mAuiSizePolicy;
	}

	public final String getAuiStyle()
	{
		return mAuiStyle;
	}

	public final String getAuiTag()
	{
		return mAuiTag;
	}

	@Override
	public final String getAuiText()
	{
		return mAuiText;
	}

	public final String getAuiTtyAttr()
	{
		return mAuiTtyAttr;
	}

	@Override
	public final boolean isAuiUnderline()
	{
		return mAuiUnderline;
	}

	public final boolean isAuiVerify()
	{
		return mAuiVerify;
	}

	@Override
	public final SizeAttribute getAuiWidth()
	{
		return mAuiWidth;
	}

	/**
	 * The has* accessors return the same flags that hasAttribute reports for the matching
	 * AttributeType.
	 */
	public final boolean hasAuiAction()
	{
		return mHasAuiAction;
	}

	public final boolean hasAuiActionActive()
	{
		return mHasAuiActionActive;
	}

	public final boolean hasAuiActionIdRef()
	{
		return mHasAuiActionIdRef;
	}

	public final boolean hasAuiAutoNext()
	{
		return mHasAuiAutoNext;
	}

	public final boolean hasAuiBlink()
	{
		return mHasAuiBlink;
	}

	@Override
	public final boolean hasAuiBold()
	{
		return mHasAuiBold;
	}

	public final boolean hasAuiCentury()
	{
		return mHasAuiCentury;
	}

	@Override
	public final boolean hasAuiColor()
	{
		return mHasAuiColor;
	}

	public final boolean hasAuiColorCondition()
	{
		return mHasAuiColorCondition;
	}

	public final boolean hasAuiComment()
	{
		return mHasAuiComment;
	}

	public final boolean hasAuiDim()
	{
		return mHasAuiDim;
	}

	@Override
	public final boolean hasAuiFontPitch()
	{
		return mHasAuiFontPitch;
	}

	public final boolean hasAuiFormat()
	{
		return mHasAuiFormat;
	}

	@Override
	public final boolean hasAuiGridHeight()
	{
		return mHasAuiGridHeight;
	}

	@Override
	public final boolean hasAuiGridWidth()
	{
		return mHasAuiGridWidth;
	}

	@Override
	public final boolean hasAuiHeight()
	{
		return mHasAuiHeight;
	}

	@Override
	public final boolean hasAuiHidden()
	{
		return mHasAuiHidden;
	}

	public final boolean hasAuiImage()
	{
		return mHasAuiImage;
	}

	@Override
	public final boolean hasAuiIsPassword()
	{
		return mHasAuiIsPassword;
	}

	@Override
	public final boolean hasAuiJustify()
	{
		return mHasAuiJustify;
	}

	public final boolean hasAuiKeyboardHint()
	{
		return mHasAuiKeyboardHint;
	}

	@Override
	public final boolean hasAuiMaxLength()
	{
		return mHasAuiMaxLength;
	}

	public final boolean hasAuiName()
	{
		return mHasAuiName;
	}

	public final boolean hasAuiNotEditable()
	{
		return mHasAuiNotEditable;
	}

	public final boolean hasAuiPicture()
	{
		return mHasAuiPicture;
	}

	public final boolean hasAuiPlaceHolder()
	{
		return mHasAuiPlaceHolder;
	}

	@Override
	public final boolean hasAuiPosX()
	{
		return mHasAuiPosX;
	}

	@Override
	public final boolean hasAuiPosY()
	{
		return mHasAuiPosY;
	}

	public final boolean hasAuiProgram()
	{
		return mHasAuiProgram;
	}

	@Override
	public final boolean hasAuiReverse()
	{
		return mHasAuiReverse;
	}

	public final boolean hasAuiSample()
	{
		return mHasAuiSample;
	}

	public final boolean hasAuiScroll()
	{
		return mHasAuiScroll;
	}

	public final boolean hasAuiShift()
	{
		return mHasAuiShift;
	}

	public final boolean hasAuiSizePolicy()
	{
		return mHasAuiSizePolicy;
	}

	public final boolean hasAuiStyle()
	{
		return mHasAuiStyle;
	}

	public final boolean hasAuiTag()
	{
		return mHasAuiTag;
	}

	public final boolean hasAuiText()
	{
		return mHasAuiText;
	}

	public final boolean hasAuiTtyAttr()
	{
		return mHasAuiTtyAttr;
	}

	@Override
	public final boolean hasAuiUnderline()
	{
		return mHasAuiUnderline;
	}

	public final boolean hasAuiVerify()
	{
		return mHasAuiVerify;
	}

	@Override
	public final boolean hasAuiWidth()
	{
		return mHasAuiWidth;
	}

	/**
	 * Each call builds a new controller bound to this node and the given container and value
	 * nodes. The last one built is the one getController returns.
	 */
	@Override
	public AbstractController createController(IValueContainerNode container, IValueNode value)
	{
		Log.v("public AbstractController createController(valueContainerNode='", container, "', valueNode='", value, "')");
		mController = new ButtonEditController(this, container, value);
		return mController;
	}

	@Override
	public ButtonEditController getController()
	{
		return mController;
	}

	/**
	 * Reports the parsed ACTION_ACTIVE value, which is false until that attribute arrives as a
	 * nonzero integer.
	 */
	@Override
	public boolean isActionActive()
	{
		return mAuiActionActive;
	}

	/**
	 * True only once ACTION has been received, even if its value was an empty string.
	 */
	@Override
	public boolean hasActionName()
	{
		return mHasAuiAction;
	}
	
	/**
	 * Always false, although getActionText still returns the ACTION value.
	 */
	@Override
	public boolean hasActionText()
	{
		return false;
	}

	/**
	 * Strips everything up to and including the first dot. "a.b" gives "b", "a.b.c" gives "b.c",
	 * and "x." gives an empty string. With no dot, the whole ACTION value is returned, and before
	 * ACTION arrives that value is the empty default.
	 */
	@Override
	public String getActionName()
	{
		int pos = mAuiAction.indexOf(".");
		if (pos != -1)
		{
			return mAuiAction.substring(pos + 1);
		}
		
		return mAuiAction;
	}

	/**
	 * The qualified name is the ACTION value with any dotted prefix kept, so it stays empty
	 * until ACTION has been received.
	 */
	@Override
	public String getQualifiedActionName()
	{
		return mAuiAction;
	}

	/**
	 * Returns the same unparsed ACTION value as getQualifiedActionName.
	 */
	@Override
	public String getActionText()
	{
		return mAuiAction;
	}
	
	/**
	 * Builds a new SizeAttribute from the stored value and unit, so a caller gets its own object.
	 * getHeight instead returns the stored instance, which the caller then shares with this node.
	 */
	@Override
	public SizeAttribute getWidth()
	{
		return new SizeAttribute(mAuiWidth.getValue(), mAuiWidth.getUnit());
	}

	@Override
	public SizeAttribute getHeight()
	{
		return mAuiHeight;
	}

	/**
	 * The stack layout methods return fixed constants that do not depend on any attribute.
	 */
	@Override
	public int getStackHeightFlags()
	{
		return 1;
	}

	@Override
	public int getStackMinimumHeight()
	{
		return 0;
	}

	@Override
	public int getGridWidthLayoutFlags()
	{
		// Layout flags depend on the size policy
		int flags = 8;
		// Gating on the presence flag matters: the field already defaults to INITIAL, but without
		// a received SIZE_POLICY the result stays 8, not 4. If SIZE_POLICY was received as DYNAMIC
		// the result is 3, as INITIAL it is 4, and any other policy keeps 8.
		if (hasAuiSizePolicy())
		{
			if (mAuiSizePolicy == SizePolicy.DYNAMIC)
			{
				flags = 3;
			}
			else if (mAuiSizePolicy == SizePolicy.INITIAL)
			{
				flags = 4;
			}
		}
		
		return flags;
	}

	/**
	 * The grid height flags and both grid minimums are constants, so GRID_HEIGHT, HEIGHT and
	 * SIZE_POLICY do not affect them here.
	 */
	@Override
	public int getGridHeightLayoutFlags()
	{
		return 7;
	}

	@Override
	public int getGridMinimumWidth()
	{
		return 0;
	}

	@Override
	public int getGridMinimumHeight()
	{
		return 0;
	}
}
