/*
 * Models a form node of the client's node tree: for each of 25 form attributes it keeps a typed
 * value plus a flag telling whether that value was ever set. setAttribute parses an incoming
 * string into the typed field, raises the flag and then forwards the pair to the base class.
 * getAttribute turns the field back into a string and hasAttribute reports the flag, and both
 * defer to the base class for any other attribute. When the node is added, onAdded creates the
 * FormController that getController returns, unless the form lies below a window node whose window
 * type is NAVIGATOR.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.FormController;
import com.torberex.gma.core.android.Log;

public final class FormNode extends AbstractNode {
	public FormNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public FormNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() { return NodeType.FORM; }

	/**
	 * Attributes this node handles itself. Each entry has its own case in hasAttribute,
	 * getAttribute and setAttribute, so an entry added here also needs a value field, a flag field
	 * and a case in all three switches. getAttributeTypes returns this same static array, so a
	 * caller that writes into it changes it for every FormNode.
	 */
	private static final AttributeType[] sAttributeTypes = {
		AttributeType.BLINK, AttributeType.BOLD, AttributeType.BUILD, AttributeType.COLOR,
		AttributeType.DELIMITERS, AttributeType.DIM, AttributeType.FORM_LINE, AttributeType.HEIGHT,
		AttributeType.HIDDEN, AttributeType.IMAGE, AttributeType.IS_PASSWORD, AttributeType.MIN_HEIGHT,
		AttributeType.MIN_WIDTH, AttributeType.NAME, AttributeType.REVERSE, AttributeType.SPACING,
		AttributeType.SQL_DB_NAME, AttributeType.STYLE, AttributeType.TAG, AttributeType.TEXT,
		AttributeType.UNDERLINE, AttributeType.VERSION, AttributeType.VISIBLE_ID, AttributeType.WIDTH,
		AttributeType.WINDOW_STYLE
	};

	@Override
	public AttributeType[] getAttributeTypes() { return sAttributeTypes; }
	
	/**
	 * Answers from the mHas flags rather than from the values, so an attribute still at its
	 * default, such as COLOR holding BLACK, reports false until setAttribute has stored it. Any
	 * attribute outside the list goes to the base class.
	 */
	@Override
	public final boolean hasAttribute(AttributeType attr) {
		switch (attr) {
		case BLINK: return mHasAuiBlink;
		case BOLD: return mHasAuiBold;
		case BUILD: return mHasAuiBuild;
		case COLOR: return mHasAuiColor;
		case DELIMITERS: return mHasAuiDelimiters;
		case DIM: return mHasAuiDim;
		case FORM_LINE: return mHasAuiFormLine;
		case HEIGHT: return mHasAuiHeight;
		case HIDDEN: return mHasAuiHidden;
		case IMAGE: return mHasAuiImage;
		case IS_PASSWORD: return mHasAuiIsPassword;
		case MIN_HEIGHT: return mHasAuiMinHeight;
		case MIN_WIDTH: return mHasAuiMinWidth;
		case NAME: return mHasAuiName;
		case REVERSE: return mHasAuiReverse;
		case SPACING: return mHasAuiSpacing;
		case SQL_DB_NAME: return mHasAuiSqlDbName;
		case STYLE: return mHasAuiStyle;
		case TAG: return mHasAuiTag;
		case TEXT: return mHasAuiText;
		case UNDERLINE: return mHasAuiUnderline;
		case VERSION: return mHasAuiVersion;
		case VISIBLE_ID: return mHasAuiVisibleId;
		case WIDTH: return mHasAuiWidth;
		case WINDOW_STYLE: return mHasAuiWindowStyle;
		default: return super.hasAttribute(attr);
		}
	}

	/**
	 * Returns the current value even when it was never set, so a caller that must tell a default
	 * from a received value checks hasAttribute first.
	 */
	@Override
	public final String getAttribute(AttributeType attr) {
		switch (attr) {
		// Booleans are rendered as "1" or "0": a BLINK received as "5" was stored as true and
		// reads back as "1", not "5".
		case BLINK: return mAuiBlink ? "1" : "0";
		case BOLD: return mAuiBold ? "1" : "0";
		case BUILD: return mAuiBuild;
		// Enum-valued attributes read back through getDvmName, the same name form that the
		// matching fromDvmName call in setAttribute accepts.
		case COLOR: return mAuiColor.getDvmName();
		case DELIMITERS: return mAuiDelimiters;
		case DIM: return mAuiDim ? "1" : "0";
		case FORM_LINE: return Integer.toString(mAuiFormLine);
		case HEIGHT: return mAuiHeight.toString();
		case HIDDEN: return mAuiHidden.getDvmName();
		case IMAGE: return mAuiImage;
		case IS_PASSWORD: return mAuiIsPassword ? "1" : "0";
		case MIN_HEIGHT: return Integer.toString(mAuiMinHeight);
		case MIN_WIDTH: return Integer.toString(mAuiMinWidth);
		case NAME: return mAuiName;
		case REVERSE: return mAuiReverse ? "1" : "0";
		case SPACING: return mAuiSpacing.getDvmName();
		case SQL_DB_NAME: return mAuiSqlDbName;
		case STYLE: return mAuiStyle;
		case TAG: return mAuiTag;
		case TEXT: return mAuiText;
		case UNDERLINE: return mAuiUnderline ? "1" : "0";
		case VERSION: return mAuiVersion;
		case VISIBLE_ID: return Integer.toString(mAuiVisibleId);
		case WIDTH: return mAuiWidth.toString();
		case WINDOW_STYLE: return mAuiWindowStyle;
		default: return super.getAttribute(attr);
		}
	}

	/**
	 * Each case converts the string, stores it and only then raises the matching flag. If
	 * Integer.parseInt rejects the text, for example "yes" for BLINK, the NumberFormatException
	 * leaves both field and flag untouched, and the base class is not called either.
	 */
	@Override
	public void setAttribute(AttributeType attr, String value) {
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		switch (attr) {
		// Any non-zero integer counts as true: "0" gives false, while "1" and "-3" both give true.
		case BLINK: mAuiBlink = Integer.parseInt(value) != 0; mHasAuiBlink = true; break;
		case BOLD: mAuiBold = Integer.parseInt(value) != 0; mHasAuiBold = true; break;
		case BUILD: mAuiBuild = value; mHasAuiBuild = true; break;
		case COLOR: mAuiColor = Color.fromDvmName(value); mHasAuiColor = true; break;
		case DELIMITERS: mAuiDelimiters = value; mHasAuiDelimiters = true; break;
		case DIM: mAuiDim = Integer.parseInt(value) != 0; mHasAuiDim = true; break;
		// Integer attributes keep only the parsed number, so a FORM_LINE received as "007" reads
		// back from getAttribute as "7".
		case FORM_LINE: mAuiFormLine = Integer.parseInt(value); mHasAuiFormLine = true; break;
		case HEIGHT: mAuiHeight = new SizeAttribute(value); mHasAuiHeight = true; break;
		case HIDDEN: mAuiHidden = Visibility.fromDvmName(value); mHasAuiHidden = true; break;
		case IMAGE: mAuiImage = value; mHasAuiImage = true; break;
		case IS_PASSWORD: mAuiIsPassword = Integer.parseInt(value) != 0; mHasAuiIsPassword = true; break;
		case MIN_HEIGHT: mAuiMinHeight = Integer.parseInt(value); mHasAuiMinHeight = true; break;
		case MIN_WIDTH: mAuiMinWidth = Integer.parseInt(value); mHasAuiMinWidth = true; break;
		case NAME: mAuiName = value; mHasAuiName = true; break;
		case REVERSE: mAuiReverse = Integer.parseInt(value) != 0; mHasAuiReverse = true; break;
		case SPACING: mAuiSpacing = Spacing.fromDvmName(value); mHasAuiSpacing = true; break;
		case SQL_DB_NAME: mAuiSqlDbName = value; mHasAuiSqlDbName = true; break;
		case STYLE: mAuiStyle = value; mHasAuiStyle = true; break;
		case TAG: mAuiTag = value; mHasAuiTag = true; break;
		case TEXT: mAuiText = value; mHasAuiText = true; break;
		case UNDERLINE: mAuiUnderline = Integer.parseInt(value) != 0; mHasAuiUnderline = true; break;
		case VERSION: mAuiVersion = value; mHasAuiVersion = true; break;
		case VISIBLE_ID: mAuiVisibleId = Integer.parseInt(value); mHasAuiVisibleId = true; break;
		case WIDTH: mAuiWidth = new SizeAttribute(value); mHasAuiWidth = true; break;
		case WINDOW_STYLE: mAuiWindowStyle = value; mHasAuiWindowStyle = true; break;
		}

		// Runs for every attribute, including the ones handled above, so the base class sees all
		// updates. Attributes with no case in this switch are handled by the base class alone.
		super.setAttribute(attr, value);
	}

	/**
	 * Defaults returned by the getters and by getAttribute until setAttribute overwrites them. The
	 * matching mHas flag further down tells whether a value came from setAttribute.
	 */
	private boolean mAuiBlink = false;
	private boolean mAuiBold = false;
	private String mAuiBuild = "";
	private Color mAuiColor = Color.BLACK;
	private String mAuiDelimiters = "";
	private boolean mAuiDim = false;
	private int mAuiFormLine = 0;
	private SizeAttribute mAuiHeight = new SizeAttribute();
	private Visibility mAuiHidden = Visibility.VISIBLE;
	private String mAuiImage = "";
	private boolean mAuiIsPassword = false;
	private int mAuiMinHeight = 0;
	private int mAuiMinWidth = 0;
	private String mAuiName = "";
	private boolean mAuiReverse = false;
	private Spacing mAuiSpacing = Spacing.NORMAL;
	private String mAuiSqlDbName = "";
	private String mAuiStyle = "";
	private String mAuiTag = "";
	private String mAuiText = "";
	private boolean mAuiUnderline = false;
	private String mAuiVersion = "";
	private int mAuiVisibleId = 0;
	private SizeAttribute mAuiWidth = new SizeAttribute();
	private String mAuiWindowStyle = "";

	/**
	 * Typed getters return the stored value or its default whether or not it was ever set; the
	 * hasAui getters below tell the two cases apart.
	 */
	public final boolean isAuiBlink() { return mAuiBlink; }
	public final boolean isAuiBold() { return mAuiBold; }
	public final String getAuiBuild() { return mAuiBuild; }
	public final Color getAuiColor() { return mAuiColor; }
	public final String getAuiDelimiters() { return mAuiDelimiters; }
	public final boolean isAuiDim() { return mAuiDim; }
	public final int getAuiFormLine() { return mAuiFormLine; }
	public final SizeAttribute getAuiHeight() { return mAuiHeight; }
	public final Visibility getAuiHidden() { return mAuiHidden; }
	public final String getAuiImage() { return mAuiImage; }
	public final boolean isAuiIsPassword() { return mAuiIsPassword; }
	public final int getAuiMinHeight() { return mAuiMinHeight; }
	public final int getAuiMinWidth() { return mAuiMinWidth; }
	public final String getAuiName() { return mAuiName; }
	public final boolean isAuiReverse() { return mAuiReverse; }
	public final Spacing getAuiSpacing() { return mAuiSpacing; }
	public final String getAuiSqlDbName() { return mAuiSqlDbName; }
	public final String getAuiStyle() { return mAuiStyle; }
	public final String getAuiTag() { return mAuiTag; }
	public final String getAuiText() { return mAuiText; }
	public final boolean isAuiUnderline() { return mAuiUnderline; }
	public final String getAuiVersion() { return mAuiVersion; }
	public final int getAuiVisibleId() { return mAuiVisibleId; }
	public final SizeAttribute getAuiWidth() { return mAuiWidth; }
	public final String getAuiWindowStyle() { return mAuiWindowStyle; }

	/**
	 * One flag per attribute. setAttribute sets it true and nothing in this class clears it;
	 * hasAttribute and the hasAui getters read it.
	 */
	private boolean mHasAuiBlink = false;
	private boolean mHasAuiBold = false;
	private boolean mHasAuiBuild = false;
	private boolean mHasAuiColor = false;
	private boolean mHasAuiDelimiters = false;
	private boolean mHasAuiDim = false;
	private boolean mHasAuiFormLine = false;
	private boolean mHasAuiHeight = false;
	private boolean mHasAuiHidden = false;
	private boolean mHasAuiImage = false;
	private boolean mHasAuiIsPassword = false;
	private boolean mHasAuiMinHeight = false;
	private boolean mHasAuiMinWidth = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiReverse = false;
	private boolean mHasAuiSpacing = false;
	private boolean mHasAuiSqlDbName = false;
	private boolean mHasAuiStyle = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiUnderline = false;
	private boolean mHasAuiVersion = false;
	private boolean mHasAuiVisibleId = false;
	private boolean mHasAuiWidth = false;
	private boolean mHasAuiWindowStyle = false;

	public final boolean hasAuiBlink() { return mHasAuiBlink; }
	public final boolean hasAuiBold() { return mHasAuiBold; }
	public final boolean hasAuiBuild() { return mHasAuiBuild; }
	public final boolean hasAuiColor() { return mHasAuiColor; }
	public final boolean hasAuiDelimiters() { return mHasAuiDelimiters; }
	public final boolean hasAuiDim() { return mHasAuiDim; }
	public final boolean hasAuiFormLine() { return mHasAuiFormLine; }
	public final boolean hasAuiHeight() { return mHasAuiHeight; }
	public final boolean hasAuiHidden() { return mHasAuiHidden; }
	public final boolean hasAuiImage() { return mHasAuiImage; }
	public final boolean hasAuiIsPassword() { return mHasAuiIsPassword; }
	public final boolean hasAuiMinHeight() { return mHasAuiMinHeight; }
	public final boolean hasAuiMinWidth() { return mHasAuiMinWidth; }
	public final boolean hasAuiName() { return mHasAuiName; }
	public final boolean hasAuiReverse() { return mHasAuiReverse; }
	public final boolean hasAuiSpacing() { return mHasAuiSpacing; }
	public final boolean hasAuiSqlDbName() { return mHasAuiSqlDbName; }
	public final boolean hasAuiStyle() { return mHasAuiStyle; }
	public final boolean hasAuiTag() { return mHasAuiTag; }
	public final boolean hasAuiText() { return mHasAuiText; }
	public final boolean hasAuiUnderline() { return mHasAuiUnderline; }
	public final boolean hasAuiVersion() { return mHasAuiVersion; }
	public final boolean hasAuiVisibleId() { return mHasAuiVisibleId; }
	public final boolean hasAuiWidth() { return mHasAuiWidth; }
	public final boolean hasAuiWindowStyle() { return mHasAuiWindowStyle; }

	/**
	 * Decides whether this form gets a controller. A form below a window node whose type is
	 * NAVIGATOR returns early and keeps mFormController null. Any other form, including one with
	 * no window ancestor at all, gets a new FormController bound to this node.
	 */
	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");

		WindowNode windowNode = getAncestor(WindowNode.class);
		if (windowNode != null && windowNode.getAuiWindowType() == WindowType.NAVIGATOR) {
			return;
		}

		mFormController = new FormController(this);
	}

	/**
	 * Assigned only in onAdded, so it is null before that call and stays null for forms below a
	 * navigator window; callers of getController must allow for null.
	 */
	private FormController mFormController;

	@Override
	public FormController getController() { return mFormController; }
}
