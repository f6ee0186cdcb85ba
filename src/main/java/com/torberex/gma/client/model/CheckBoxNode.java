/*
 * Holds the attribute state of a check-box node in a node tree. Each supported attribute arrives
 * as a string through setAttribute, is parsed into a typed field and flagged as explicitly set,
 * and is read back as a typed value through the getters or as a string again through getAttribute.
 * hasAttribute reports those flags, and all three switch-based methods leave attributes outside
 * this node's list to the superclass. The node also supplies size and layout flags for stack and
 * grid layout, partly from the size policy, and creates a CheckBoxController bound to itself.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.CheckBoxController;
import com.torberex.gma.core.android.Log;

public final class CheckBoxNode extends AbstractDecorationNode implements IStackLayoutableNode, IAttributeNode {

	/**
	 * The 28 attribute types this node handles itself, each with a matching case in hasAttribute,
	 * getAttribute and setAttribute. Adding a type here needs a value field, a set flag and a case
	 * in all three switches. getAttributeTypes hands out this shared array, not a copy.
	 */
	private final static AttributeType[] mAttributeTypes = { AttributeType.BLINK, AttributeType.BOLD,
			AttributeType.COLOR, AttributeType.COLOR_CONDITION, AttributeType.COMMENT, AttributeType.DIM,
			AttributeType.FONT_PITCH, AttributeType.GRID_HEIGHT, AttributeType.GRID_WIDTH, AttributeType.HEIGHT,
			AttributeType.HIDDEN, AttributeType.IS_PASSWORD, AttributeType.JUSTIFY, AttributeType.NAME,
			AttributeType.POS_X, AttributeType.POS_Y, AttributeType.REVERSE, AttributeType.SAMPLE,
			AttributeType.SIZE_POLICY, AttributeType.STYLE, AttributeType.TAG, AttributeType.TEXT,
			AttributeType.TTY_ATTR, AttributeType.UNDERLINE, AttributeType.VALUE_CHECKED,
			AttributeType.VALUE_UNCHECKED, AttributeType.WIDTH, AttributeType.PLACEHOLDER };

	/**
	 * Typed attribute values with their defaults; the getters and getAttribute return these until
	 * setAttribute overwrites them, e.g. getAttribute(VALUE_CHECKED) on a fresh node gives "1".
	 */
	private boolean mAuiBlink = false;
	private boolean mAuiBold = false;
	private Color mAuiColor = Color.BLACK;
	private String mAuiColorCondition = "";
	private String mAuiComment = "";
	private boolean mAuiDim = false;
	private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
	private int mAuiGridHeight = 1;
	private int mAuiGridWidth = 1;
	private SizeAttribute mAuiHeight = new SizeAttribute();
	private Visibility mAuiHidden = Visibility.VISIBLE;
	private boolean mAuiIsPassword = false;
	private TextJustify mAuiJustify = TextJustify.LEFT;
	private String mAuiName = "";
	private String mAuiPlaceHolder = "";
	private int mAuiPosX = 0;
	private int mAuiPosY = 0;
	private boolean mAuiReverse = false;
	private String mAuiSample = "";
	private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
	private String mAuiStyle = "";
	private String mAuiTag = "";
	private String mAuiText = "";
	private String mAuiTtyAttr = "";
	private boolean mAuiUnderline = false;
	private String mAuiValueChecked = "1";
	private String mAuiValueUnchecked = "0";
	private SizeAttribute mAuiWidth = new SizeAttribute();

	/**
	 * One flag per value field, raised once setAttribute has stored that attribute; it separates
	 * an explicitly sent value from the default, since both read back the same way. No code in
	 * this class clears a flag again.
	 */
	private boolean mHasAuiBlink = false;
	private boolean mHasAuiBold = false;
	private boolean mHasAuiColor = false;
	private boolean mHasAuiColorCondition = false;
	private boolean mHasAuiComment = false;
	private boolean mHasAuiDim = false;
	private boolean mHasAuiFontPitch = false;
	private boolean mHasAuiGridHeight = false;
	private boolean mHasAuiGridWidth = false;
	private boolean mHasAuiHeight = false;
	private boolean mHasAuiHidden = false;
	private boolean mHasAuiIsPassword = false;
	private boolean mHasAuiJustify = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiPlaceHolder = false;
	private boolean mHasAuiPosX = false;
	private boolean mHasAuiPosY = false;
	private boolean mHasAuiReverse = false;
	private boolean mHasAuiSample = false;
	private boolean mHasAuiSizePolicy = false;
	private boolean mHasAuiStyle = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiTtyAttr = false;
	private boolean mHasAuiUnderline = false;
	private boolean mHasAuiValueChecked = false;
	private boolean mHasAuiValueUnchecked = false;
	private boolean mHasAuiWidth = false;

	public CheckBoxNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);

		Log.v("public CheckBoxNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");

		// Runs after the field initializers, so the SIZE_POLICY flag raised here is not reset by
		// them, and every node built here reports hasAuiSizePolicy true. The layout flag methods
		// therefore take the size-policy branch from the start; the value also reaches the
		// superclass through setAttribute.
		setAttribute(AttributeType.SIZE_POLICY, SizePolicy.INITIAL.getDvmName());
	}

	@Override
	public final NodeType getType() {
		return NodeType.CHECK_BOX;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		return CheckBoxNode.mAttributeTypes;
	}

	/**
	 * Reports whether the attribute was explicitly set on this node rather than holding its
	 * default; types outside this node's list are answered by the superclass.
	 */
	@Override
	public final boolean hasAttribute(final AttributeType attr) {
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

		case VALUE_CHECKED:
			return mHasAuiValueChecked;
		case VALUE_UNCHECKED:
			return mHasAuiValueUnchecked;

		case WIDTH:
			return mHasAuiWidth;

		default:
			return super.hasAttribute(attr);
		}
	}

	/**
	 * Serialises the typed field back into the string form setAttribute accepts: booleans become
	 * "1" or "0", enums use getDvmName, ints Integer.toString and sizes SizeAttribute.toString. A
	 * never-set attribute yields its default, so callers that must tell the two apart use
	 * hasAttribute. Boolean round trips normalise, e.g. BOLD set to "5" reads back as "1".
	 */
	@Override
	public final String getAttribute(final AttributeType attr) {

		String returnValue = null;

		switch (attr) {

		case BLINK:
			returnValue = mAuiBlink ? "1" : "0";
			break;
		case BOLD:
			returnValue = mAuiBold ? "1" : "0";
			break;

		case COLOR:
			returnValue = mAuiColor.getDvmName();
			break;
		case COLOR_CONDITION:
			returnValue = mAuiColorCondition;
			break;
		case COMMENT:
			returnValue = mAuiComment;
			break;

		case DIM:
			returnValue = mAuiDim ? "1" : "0";
			break;

		case FONT_PITCH:
			returnValue = mAuiFontPitch.getDvmName();
			break;

		case GRID_HEIGHT:
			returnValue = Integer.toString(mAuiGridHeight);
			break;
		case GRID_WIDTH:
			returnValue = Integer.toString(mAuiGridWidth);
			break;

		case HEIGHT:
			returnValue = mAuiHeight.toString();
			break;
		case HIDDEN:
			returnValue = mAuiHidden.getDvmName();
			break;

		case IS_PASSWORD:
			returnValue = mAuiIsPassword ? "1" : "0";
			break;

		case JUSTIFY:
			returnValue = mAuiJustify.getDvmName();
			break;

		case NAME:
			returnValue = mAuiName;
			break;

		case PLACEHOLDER:
			returnValue = mAuiPlaceHolder;
			break;

		case POS_X:
			returnValue = Integer.toString(mAuiPosX);
			break;
		case POS_Y:
			returnValue = Integer.toString(mAuiPosY);
			break;

		case REVERSE:
			returnValue = mAuiReverse ? "1" : "0";
			break;

		case SAMPLE:
			returnValue = mAuiSample;
			break;
		case SIZE_POLICY:
			returnValue = mAuiSizePolicy.getDvmName();
			break;
		case STYLE:
			returnValue = mAuiStyle;
			break;

		case TAG:
			returnValue = mAuiTag;
			break;
		case TEXT:
			returnValue = mAuiText;
			break;
		case TTY_ATTR:
			returnValue = mAuiTtyAttr;
			break;

		case UNDERLINE:
			returnValue = mAuiUnderline ? "1" : "0";
			break;

		case VALUE_CHECKED:
			returnValue = mAuiValueChecked;
			break;
		case VALUE_UNCHECKED:
			returnValue = mAuiValueUnchecked;
			break;

		case WIDTH:
			returnValue = mAuiWidth.toString();
			break;

		default:
			returnValue = super.getAttribute(attr);
			break;
		}

		return returnValue;
	}

	/**
	 * Parses the string for the attribute's type, stores it and raises its flag, then always
	 * passes the same pair to the superclass, including types handled here. Numeric and boolean
	 * types go through Integer.parseInt, so a non-numeric string throws NumberFormatException
	 * before the flag is raised or the superclass is reached. Any non-zero integer counts as true,
	 * e.g. "2" for BLINK gives true.
	 */
	@Override
	public void setAttribute(final AttributeType attr, final String value) {

		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		switch (attr) {

		case BLINK:
			mAuiBlink = Integer.parseInt(value) != 0;
			mHasAuiBlink = true;
			break;
		case BOLD:
			mAuiBold = Integer.parseInt(value) != 0;
			mHasAuiBold = true;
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
			mAuiDim = Integer.parseInt(value) != 0;
			mHasAuiDim = true;
			break;

		case FONT_PITCH:
			mAuiFontPitch = FontPitch.fromDvmName(value);
			mHasAuiFontPitch = true;
			break;

		case GRID_HEIGHT:
			mAuiGridHeight = Integer.parseInt(value);
			mHasAuiGridHeight = true;
			break;
		case GRID_WIDTH:
			mAuiGridWidth = Integer.parseInt(value);
			mHasAuiGridWidth = true;
			break;

		// A new SizeAttribute replaces the old one instead of being modified, so a reference taken
		// earlier from getAuiHeight or getHeight keeps the previous size; WIDTH below works the
		// same way.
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
			mAuiReverse = Integer.parseInt(value) != 0;
			mHasAuiReverse = true;
			break;

		case SAMPLE:
			mAuiSample = value;
			mHasAuiSample = true;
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

		case VALUE_CHECKED:
			mAuiValueChecked = value;
			mHasAuiValueChecked = true;
			break;
		case VALUE_UNCHECKED:
			mAuiValueUnchecked = value;
			mHasAuiValueUnchecked = true;
			break;

		case WIDTH:
			mAuiWidth = new SizeAttribute(value);
			mHasAuiWidth = true;
			break;

		// Types not in this node's list are stored only by the superclass call below.
		default:
			break;

		}

		// Runs for every attribute after the local switch, so the superclass also receives each
		// value this node stores.
		super.setAttribute(attr, value);

	}

	/**
	 * The typed accessors return the current field values, defaults included; pair each with its
	 * matching has accessor to know whether the value was actually sent.
	 */
	public final boolean isAuiBlink() {
		return mAuiBlink;
	}

	@Override
	public final boolean isAuiBold() {
		return mAuiBold;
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

	public final String getAuiName() {
		return mAuiName;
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

	@Override
	public final boolean isAuiReverse() {
		return mAuiReverse;
	}

	public final String getAuiSample() {
		return mAuiSample;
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

	public final String getAuiValueChecked() {
		return mAuiValueChecked;
	}

	public final String getAuiValueUnchecked() {
		return mAuiValueUnchecked;
	}

	@Override
	public final SizeAttribute getAuiWidth() {
		return mAuiWidth;
	}

	/**
	 * Each returns the flag setAttribute raises for its attribute, the same answer hasAttribute
	 * gives for that type.
	 */
	public final boolean hasAuiBlink() {
		return mHasAuiBlink;
	}

	@Override
	public final boolean hasAuiBold() {
		return mHasAuiBold;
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

	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	public final boolean hasAuiPlaceHolder() {
		return mHasAuiPlaceHolder;
	}

	@Override
	public final boolean hasAuiPosX() {
		return mHasAuiPosX;
	}

	@Override
	public final boolean hasAuiPosY() {
		return mHasAuiPosY;
	}

	@Override
	public final boolean hasAuiReverse() {
		return mHasAuiReverse;
	}

	public final boolean hasAuiSample() {
		return mHasAuiSample;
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

	public final boolean hasAuiValueChecked() {
		return mHasAuiValueChecked;
	}

	public final boolean hasAuiValueUnchecked() {
		return mHasAuiValueUnchecked;
	}

	@Override
	public final boolean hasAuiWidth() {
		return mHasAuiWidth;
	}

	/**
	 * Builds a new CheckBoxController on every call, bound to this node and to the value container
	 * and value node passed in; nothing is cached here.
	 */
	@Override
	public AbstractController createController(final IValueContainerNode valueContainerNode,
			final IValueNode valueNode) {

		Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='",
				valueNode, "')");

		return new CheckBoxController(this, valueContainerNode, valueNode);
	}

	/**
	 * Returns the same SizeAttribute objects as getAuiWidth and getAuiHeight, so WIDTH and HEIGHT
	 * sent through setAttribute are what layout reads.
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
	 * Fixed values that depend on no attribute: stack height flags 1 and minimum height 0.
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
	 * Starts from 8 and replaces it only when a size policy was set: DYNAMIC gives 3, INITIAL
	 * gives 4, and any other policy keeps 8. Since the constructor sets the INITIAL name, an
	 * unchanged node gets 4 when that name parses back to INITIAL.
	 */
	@Override
	public int getGridWidthLayoutFlags() {
		int layoutFlags = 8;
		if (hasAuiSizePolicy()) {
			if (mAuiSizePolicy == SizePolicy.DYNAMIC) {
				layoutFlags = 3;
			} else if (mAuiSizePolicy == SizePolicy.INITIAL) {
				layoutFlags = 4;
			}
		}
		return layoutFlags;
	}

	/**
	 * Same mapping as getGridWidthLayoutFlags, so width and height flags always agree for a given
	 * size policy.
	 */
	@Override
	public int getGridHeightLayoutFlags() {
		int layoutFlags = 8;
		if (hasAuiSizePolicy()) {
			if (mAuiSizePolicy == SizePolicy.DYNAMIC) {
				layoutFlags = 3;
			} else if (mAuiSizePolicy == SizePolicy.INITIAL) {
				layoutFlags = 4;
			}
		}
		return layoutFlags;
	}

	/**
	 * Grid minimums stay 0 whatever the width, height or grid size attributes hold.
	 */
	@Override
	public int getGridMinimumWidth() {
		return 0;
	}

	@Override
	public int getGridMinimumHeight() {
		return 0;
	}

}
