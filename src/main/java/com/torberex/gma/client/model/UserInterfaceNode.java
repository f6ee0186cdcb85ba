/*
 * Holds the attributes of the user-interface root node. Each attribute lives in a typed field with
 * a paired flag that records whether a value was ever received. setAttribute parses the incoming
 * string into the field, sets the flag and then passes the pair to the superclass. getAttribute
 * turns the field back into a string, and hasAttribute reports the flag; any attribute not listed
 * is delegated to the superclass. The helper methods work out the displayed title and image from
 * the current window and its first form or last menu, and collect the action containers from the
 * whole subtree.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.UserInterfaceController;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.List;

public final class UserInterfaceNode extends AbstractNode {
	// Attributes supported by this node
	private static final AbstractNode.AttributeType[] mAttributeTypes = {
		AbstractNode.AttributeType.CHAR_LENGTH_SEMANTICS,
		AbstractNode.AttributeType.CLICKED_CANVAS_ITEM_ID,
		AbstractNode.AttributeType.COMMENT_LINE,
		AbstractNode.AttributeType.COMMENT_LINE_HIDDEN,
		AbstractNode.AttributeType.CONTAINER,
		AbstractNode.AttributeType.CURRENT_WINDOW,
		AbstractNode.AttributeType.DB_CENTURY,
		AbstractNode.AttributeType.DB_DATE,
		AbstractNode.AttributeType.DECIMAL_SEPARATOR,
		AbstractNode.AttributeType.ERROR_LINE,
		AbstractNode.AttributeType.FIELD_ORDER,
		AbstractNode.AttributeType.FIELD_SELECTION,
		AbstractNode.AttributeType.FOCUS,
		AbstractNode.AttributeType.FORM_LINE,
		AbstractNode.AttributeType.HEIGHT,
		AbstractNode.AttributeType.IMAGE,
		AbstractNode.AttributeType.INPUT_WRAP,
		AbstractNode.AttributeType.MENU_LINE,
		AbstractNode.AttributeType.MESSAGE_LINE,
		AbstractNode.AttributeType.NAME,
		AbstractNode.AttributeType.PROC_ID,
		AbstractNode.AttributeType.PROC_ID_PARENT,
		AbstractNode.AttributeType.PROC_ID_WAITING,
		AbstractNode.AttributeType.PROMPT_LINE,
		AbstractNode.AttributeType.RUNTIME_STATUS,
		AbstractNode.AttributeType.TAG,
		AbstractNode.AttributeType.TEXT,
		AbstractNode.AttributeType.THOUSANDS_SEPARATOR,
		AbstractNode.AttributeType.TYPE,
		AbstractNode.AttributeType.UI_MODE,
		AbstractNode.AttributeType.WIDTH,
	};

	// Members
	private boolean mAuiCharLengthSemantics = false;
	/**
	 * These fields start at defaults, and getAttribute and the getters return those defaults
	 * before any setAttribute call. The matching mHas flag is the only way to tell a received
	 * value from a default.
	 */
	private int mAuiClickedCanvasItemId = 0;
	private int mAuiCommentLine = 0;
	private int mAuiCommentLineHidden = 0;
	private String mAuiContainer = "";
	private int mAuiCurrentWindow = 0;
	private String mAuiDbCentury = "";
	private String mAuiDbDate = "";
	private String mAuiDecimalSeparator = "";
	private int mAuiErrorLine = 0;
	private FieldOrder mAuiFieldOrder = FieldOrder.UNCONSTRAINED;
	private int mAuiFieldSelection = 0;
	private int mAuiFocus = 0;
	private int mAuiFormLine = 0;
	private SizeAttribute mAuiHeight = new SizeAttribute();
	private String mAuiImage = "";
	private boolean mAuiInputWrap = false;
	private int mAuiMenuLine = 0;
	private int mAuiMessageLine = 0;
	private String mAuiName = "";
	private String mAuiProcId = "";
	private String mAuiProcIdParent = "";
	private String mAuiProcIdWaiting = "";
	private int mAuiPromptLine = 0;
	private RuntimeStatus mAuiRuntimeStatus = RuntimeStatus.INTERACTIVE;
	private String mAuiTag = "";
	private String mAuiText = "";
	private String mAuiThousandsSeparator = "";
	private String mAuiType = "";
	private UiMode mAuiUiMode = UiMode.DEFAULT;
	private SizeAttribute mAuiWidth = new SizeAttribute();

	/**
	 * Each flag turns true on the first successful setAttribute for its attribute and is never
	 * cleared in this class. A received value that equals the default, such as FOCUS "0", still
	 * counts as present.
	 */
	private boolean mHasAuiCharLengthSemantics = false;
	private boolean mHasAuiClickedCanvasItemId = false;
	private boolean mHasAuiCommentLine = false;
	private boolean mHasAuiCommentLineHidden = false;
	private boolean mHasAuiContainer = false;
	private boolean mHasAuiCurrentWindow = false;
	private boolean mHasAuiDbCentury = false;
	private boolean mHasAuiDbDate = false;
	private boolean mHasAuiDecimalSeparator = false;
	private boolean mHasAuiErrorLine = false;
	private boolean mHasAuiFieldOrder = false;
	private boolean mHasAuiFieldSelection = false;
	private boolean mHasAuiFocus = false;
	private boolean mHasAuiFormLine = false;
	private boolean mHasAuiHeight = false;
	private boolean mHasAuiImage = false;
	private boolean mHasAuiInputWrap = false;
	private boolean mHasAuiMenuLine = false;
	private boolean mHasAuiMessageLine = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiProcId = false;
	private boolean mHasAuiProcIdParent = false;
	private boolean mHasAuiProcIdWaiting = false;
	private boolean mHasAuiPromptLine = false;
	private boolean mHasAuiRuntimeStatus = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiThousandsSeparator = false;
	private boolean mHasAuiType = false;
	private boolean mHasAuiUiMode = false;
	private boolean mHasAuiWidth = false;

	/**
	 * Assigned only in onAdded, so getController returns null until the node has been added.
	 */
	private UserInterfaceController mUserInterfaceController;

	/**
	 * Only logs after the superclass constructor runs; the controller is created later, in
	 * onAdded.
	 */
	public UserInterfaceNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public UserInterfaceNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}
	
	@Override
	public final NodeType getType() {
		return NodeType.USER_INTERFACE;
	}

	/**
	 * Returns the shared static array itself rather than a copy, so callers must not write into it
	 * or they change the list for every instance.
	 */
	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}

	/**
	 * Reports whether setAttribute has stored a value for attr, not whether the attribute is
	 * supported; supported but unset attributes return false.
	 */
	@Override
	public final boolean hasAttribute(AttributeType attr) {
		switch(attr) {
			case CHAR_LENGTH_SEMANTICS :     return mHasAuiCharLengthSemantics;
			case CLICKED_CANVAS_ITEM_ID :    return mHasAuiClickedCanvasItemId;
			case COMMENT_LINE :              return mHasAuiCommentLine;
			case COMMENT_LINE_HIDDEN :       return mHasAuiCommentLineHidden;
			case CONTAINER :                 return mHasAuiContainer;
			case CURRENT_WINDOW :            return mHasAuiCurrentWindow;
			case DB_CENTURY :                return mHasAuiDbCentury;
			case DB_DATE :                   return mHasAuiDbDate;
			case DECIMAL_SEPARATOR :         return mHasAuiDecimalSeparator;
			case ERROR_LINE :                return mHasAuiErrorLine;
			case FIELD_ORDER :               return mHasAuiFieldOrder;
			case FIELD_SELECTION :           return mHasAuiFieldSelection;
			case FOCUS :                     return mHasAuiFocus;
			case FORM_LINE :                 return mHasAuiFormLine;
			case HEIGHT :                    return mHasAuiHeight;
			case IMAGE :                     return mHasAuiImage;
			case INPUT_WRAP :                return mHasAuiInputWrap;
			case MENU_LINE :                 return mHasAuiMenuLine;
			case MESSAGE_LINE :              return mHasAuiMessageLine;
			case NAME :                      return mHasAuiName;
			case PROC_ID :                   return mHasAuiProcId;
			case PROC_ID_PARENT :            return mHasAuiProcIdParent;
			case PROC_ID_WAITING :           return mHasAuiProcIdWaiting;
			case PROMPT_LINE :               return mHasAuiPromptLine;
			case RUNTIME_STATUS :            return mHasAuiRuntimeStatus;
			case TAG :                       return mHasAuiTag;
			case TEXT :                      return mHasAuiText;
			case THOUSANDS_SEPARATOR :       return mHasAuiThousandsSeparator;
			case TYPE :                      return mHasAuiType;
			case UI_MODE :                   return mHasAuiUiMode;
			case WIDTH :                     return mHasAuiWidth;
			default :
				return super.hasAttribute(attr);
		}
	}
	
	/**
	 * Serialises the typed field for attr. Booleans become "1" or "0", ints go through
	 * Integer.toString, enums use getDvmName, and sizes use SizeAttribute.toString. For example,
	 * an unset FOCUS yields "0", and an unset FIELD_ORDER yields the DVM name of UNCONSTRAINED.
	 */
	@Override
	public final String getAttribute(AttributeType attr) {
		switch(attr) {
			case CHAR_LENGTH_SEMANTICS :     return (mAuiCharLengthSemantics ? "1" : "0");
			case CLICKED_CANVAS_ITEM_ID :    return Integer.toString(mAuiClickedCanvasItemId);
			case COMMENT_LINE :              return Integer.toString(mAuiCommentLine);
			case COMMENT_LINE_HIDDEN :       return Integer.toString(mAuiCommentLineHidden);
			case CONTAINER :                 return mAuiContainer;
			case CURRENT_WINDOW :            return Integer.toString(mAuiCurrentWindow);
			case DB_CENTURY :                return mAuiDbCentury;
			case DB_DATE :                   return mAuiDbDate;
			case DECIMAL_SEPARATOR :         return mAuiDecimalSeparator;
			case ERROR_LINE :                return Integer.toString(mAuiErrorLine);
			case FIELD_ORDER :               return mAuiFieldOrder.getDvmName();
			case FIELD_SELECTION :           return Integer.toString(mAuiFieldSelection);
			case FOCUS :                     return Integer.toString(mAuiFocus);
			case FORM_LINE :                 return Integer.toString(mAuiFormLine);
			case HEIGHT :                    return mAuiHeight.toString();
			case IMAGE :                     return mAuiImage;
			case INPUT_WRAP :                return (mAuiInputWrap ? "1" : "0");
			case MENU_LINE :                 return Integer.toString(mAuiMenuLine);
			case MESSAGE_LINE :              return Integer.toString(mAuiMessageLine);
			case NAME :                      return mAuiName;
			case PROC_ID :                   return mAuiProcId;
			case PROC_ID_PARENT :            return mAuiProcIdParent;
			case PROC_ID_WAITING :           return mAuiProcIdWaiting;
			case PROMPT_LINE :               return Integer.toString(mAuiPromptLine);
			case RUNTIME_STATUS :            return mAuiRuntimeStatus.getDvmName();
			case TAG :                       return mAuiTag;
			case TEXT :                      return mAuiText;
			case THOUSANDS_SEPARATOR :       return mAuiThousandsSeparator;
			case TYPE :                      return mAuiType;
			case UI_MODE :                   return mAuiUiMode.getDvmName();
			case WIDTH :                     return mAuiWidth.toString();
			default :
				return super.getAttribute(attr);
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException on an empty or non-numeric value. In that case
	 * neither the field nor its flag changes and super.setAttribute is not reached.
	 */
	@Override
	public void setAttribute(AttributeType attr, String value) {
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
		switch(attr) {
			case CHAR_LENGTH_SEMANTICS :
				// Any non-zero integer counts as true, so "2" is stored as true and getAttribute
				// later returns "1".
				mAuiCharLengthSemantics = (Integer.parseInt(value) != 0);
				mHasAuiCharLengthSemantics = true;
				break;
			case CLICKED_CANVAS_ITEM_ID :
				mAuiClickedCanvasItemId = Integer.parseInt(value);
				mHasAuiClickedCanvasItemId = true;
				break;
			case COMMENT_LINE :
				mAuiCommentLine = Integer.parseInt(value);
				mHasAuiCommentLine = true;
				break;
			case COMMENT_LINE_HIDDEN :
				mAuiCommentLineHidden = Integer.parseInt(value);
				mHasAuiCommentLineHidden = true;
				break;
			case CONTAINER :
				mAuiContainer = value;
				mHasAuiContainer = true;
				break;
			case CURRENT_WINDOW :
				mAuiCurrentWindow = Integer.parseInt(value);
				mHasAuiCurrentWindow = true;
				break;
			case DB_CENTURY :
				mAuiDbCentury = value;
				mHasAuiDbCentury = true;
				break;
			case DB_DATE :
				mAuiDbDate = value;
				mHasAuiDbDate = true;
				break;
			case DECIMAL_SEPARATOR :
				mAuiDecimalSeparator = value;
				mHasAuiDecimalSeparator = true;
				break;
			case ERROR_LINE :
				mAuiErrorLine = Integer.parseInt(value);
				mHasAuiErrorLine = true;
				break;
			case FIELD_ORDER :
				// The flag is set to whatever FieldOrder.fromDvmName returns for this text; the
				// same pattern applies to RUNTIME_STATUS and UI_MODE below.
				mAuiFieldOrder = FieldOrder.fromDvmName(value);
				mHasAuiFieldOrder = true;
				break;
			case FIELD_SELECTION :
				mAuiFieldSelection = Integer.parseInt(value);
				mHasAuiFieldSelection = true;
				break;
			case FOCUS :
				mAuiFocus = Integer.parseInt(value);
				mHasAuiFocus = true;
				break;
			case FORM_LINE :
				mAuiFormLine = Integer.parseInt(value);
				mHasAuiFormLine = true;
				break;
			case HEIGHT :
				// A new SizeAttribute is parsed and replaces the old one. The instance held before
				// is not modified here, so a reference a caller got earlier from getAuiHeight
				// keeps the old value. WIDTH works the same way.
				mAuiHeight = new SizeAttribute(value);
				mHasAuiHeight = true;
				break;
			case IMAGE :
				mAuiImage = value;
				mHasAuiImage = true;
				break;
			case INPUT_WRAP :
				mAuiInputWrap = (Integer.parseInt(value) != 0);
				mHasAuiInputWrap = true;
				break;
			case MENU_LINE :
				mAuiMenuLine = Integer.parseInt(value);
				mHasAuiMenuLine = true;
				break;
			case MESSAGE_LINE :
				mAuiMessageLine = Integer.parseInt(value);
				mHasAuiMessageLine = true;
				break;
			case NAME :
				mAuiName = value;
				mHasAuiName = true;
				break;
			case PROC_ID :
				mAuiProcId = value;
				mHasAuiProcId = true;
				break;
			case PROC_ID_PARENT :
				mAuiProcIdParent = value;
				mHasAuiProcIdParent = true;
				break;
			case PROC_ID_WAITING :
				mAuiProcIdWaiting = value;
				mHasAuiProcIdWaiting = true;
				break;
			case PROMPT_LINE :
				mAuiPromptLine = Integer.parseInt(value);
				mHasAuiPromptLine = true;
				break;
			case RUNTIME_STATUS :
				mAuiRuntimeStatus = RuntimeStatus.fromDvmName(value);
				mHasAuiRuntimeStatus = true;
				break;
			case TAG :
				mAuiTag = value;
				mHasAuiTag = true;
				break;
			case TEXT :
				mAuiText = value;
				mHasAuiText = true;
				break;
			case THOUSANDS_SEPARATOR :
				mAuiThousandsSeparator = value;
				mHasAuiThousandsSeparator = true;
				break;
			case TYPE :
				mAuiType = value;
				mHasAuiType = true;
				break;
			case UI_MODE :
				mAuiUiMode = UiMode.fromDvmName(value);
				mHasAuiUiMode = true;
				break;
			case WIDTH :
				mAuiWidth = new SizeAttribute(value);
				mHasAuiWidth = true;
				break;
			// Attributes that this class does not handle are left entirely to the superclass call
			// below.
			default :
				break;
		}

		// Runs for every attribute, including those handled above, so the superclass also records
		// each value. It runs only if no parse above threw.
		super.setAttribute(attr, value);
	}

	/**
	 * Each getter returns the stored value or its default. Call the matching hasAui method to
	 * learn whether the value was actually received.
	 */
	public final boolean isAuiCharLengthSemantics() {
		return mAuiCharLengthSemantics;
	}

	public final int getAuiClickedCanvasItemId() {
		return mAuiClickedCanvasItemId;
	}

	public final int getAuiCommentLine() {
		return mAuiCommentLine;
	}

	public final int getAuiCommentLineHidden() {
		return mAuiCommentLineHidden;
	}

	public final String getAuiContainer() {
		return mAuiContainer;
	}

	public final int getAuiCurrentWindow() {
		return mAuiCurrentWindow;
	}

	public final String getAuiDbCentury() {
		return mAuiDbCentury;
	}

	public final String getAuiDbDate() {
		return mAuiDbDate;
	}

	public final String getAuiDecimalSeparator() {
		return mAuiDecimalSeparator;
	}

	public final int getAuiErrorLine() {
		return mAuiErrorLine;
	}

	public final FieldOrder getAuiFieldOrder() {
		return mAuiFieldOrder;
	}

	public final int getAuiFieldSelection() {
		return mAuiFieldSelection;
	}

	public final int getAuiFocus() {
		return mAuiFocus;
	}

	public final int getAuiFormLine() {
		return mAuiFormLine;
	}

	/**
	 * Returns the held SizeAttribute instance, not a copy.
	 */
	public final SizeAttribute getAuiHeight() {
		return mAuiHeight;
	}

	public final String getAuiImage() {
		return mAuiImage;
	}

	public final boolean isAuiInputWrap() {
		return mAuiInputWrap;
	}

	public final int getAuiMenuLine() {
		return mAuiMenuLine;
	}

	public final int getAuiMessageLine() {
		return mAuiMessageLine;
	}

	public final String getAuiName() {
		return mAuiName;
	}

	public final String getAuiProcId() {
		return mAuiProcId;
	}

	public final String getAuiProcIdParent() {
		return mAuiProcIdParent;
	}

	public final String getAuiProcIdWaiting() {
		return mAuiProcIdWaiting;
	}

	public final int getAuiPromptLine() {
		return mAuiPromptLine;
	}

	public final RuntimeStatus getAuiRuntimeStatus() {
		return mAuiRuntimeStatus;
	}

	public final String getAuiTag() {
		return mAuiTag;
	}

	public final String getAuiText() {
		return mAuiText;
	}

	public final String getAuiThousandsSeparator() {
		return mAuiThousandsSeparator;
	}

	public final String getAuiType() {
		return mAuiType;
	}

	public final UiMode getAuiUiMode() {
		return mAuiUiMode;
	}

	public final SizeAttribute getAuiWidth() {
		return mAuiWidth;
	}

	/**
	 * These accessors expose the presence flags that hasAttribute reads through its switch.
	 */
	public final boolean hasAuiCharLengthSemantics() {
		return mHasAuiCharLengthSemantics;
	}

	public final boolean hasAuiClickedCanvasItemId() {
		return mHasAuiClickedCanvasItemId;
	}

	public final boolean hasAuiCommentLine() {
		return mHasAuiCommentLine;
	}

	public final boolean hasAuiCommentLineHidden() {
		return mHasAuiCommentLineHidden;
	}

	public final boolean hasAuiContainer() {
		return mHasAuiContainer;
	}

	public final boolean hasAuiCurrentWindow() {
		return mHasAuiCurrentWindow;
	}

	public final boolean hasAuiDbCentury() {
		return mHasAuiDbCentury;
	}

	public final boolean hasAuiDbDate() {
		return mHasAuiDbDate;
	}

	public final boolean hasAuiDecimalSeparator() {
		return mHasAuiDecimalSeparator;
	}

	public final boolean hasAuiErrorLine() {
		return mHasAuiErrorLine;
	}

	public final boolean hasAuiFieldOrder() {
		return mHasAuiFieldOrder;
	}

	public final boolean hasAuiFieldSelection() {
		return mHasAuiFieldSelection;
	}

	public final boolean hasAuiFocus() {
		return mHasAuiFocus;
	}

	public final boolean hasAuiFormLine() {
		return mHasAuiFormLine;
	}

	public final boolean hasAuiHeight() {
		return mHasAuiHeight;
	}

	public final boolean hasAuiImage() {
		return mHasAuiImage;
	}

	public final boolean hasAuiInputWrap() {
		return mHasAuiInputWrap;
	}

	public final boolean hasAuiMenuLine() {
		return mHasAuiMenuLine;
	}

	public final boolean hasAuiMessageLine() {
		return mHasAuiMessageLine;
	}

	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	public final boolean hasAuiProcId() {
		return mHasAuiProcId;
	}

	public final boolean hasAuiProcIdParent() {
		return mHasAuiProcIdParent;
	}

	public final boolean hasAuiProcIdWaiting() {
		return mHasAuiProcIdWaiting;
	}

	public final boolean hasAuiPromptLine() {
		return mHasAuiPromptLine;
	}

	public final boolean hasAuiRuntimeStatus() {
		return mHasAuiRuntimeStatus;
	}

	public final boolean hasAuiTag() {
		return mHasAuiTag;
	}

	public final boolean hasAuiText() {
		return mHasAuiText;
	}

	public final boolean hasAuiThousandsSeparator() {
		return mHasAuiThousandsSeparator;
	}

	public final boolean hasAuiType() {
		return mHasAuiType;
	}

	public final boolean hasAuiUiMode() {
		return mHasAuiUiMode;
	}

	public final boolean hasAuiWidth() {
		return mHasAuiWidth;
	}

	/**
	 * Creates a new controller bound to this node each time it runs, replacing any earlier one.
	 */
	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");
		mUserInterfaceController = new UserInterfaceController(this);
	}

	/**
	 * Runs the superclass removal first, then tells the activity's DVM connection it is closed.
	 * Removing this node is therefore treated as closing that connection.
	 */
	@Override
	public final void onRemoved() {
		Log.v("public void onRemoved()");
		super.onRemoved();

		final Application app = getApplication();

		app.getActivity().getDvmConnection().onClosed();
	}

	@Override
	public final UserInterfaceController getController() {
		return mUserInterfaceController;
	}

	/**
	 * Looks up the node whose id is the FOCUS value. When FOCUS was never set, the lookup is made
	 * with id 0.
	 */
	public AbstractNode getFocusedNode() {
		return getNodesManager().getNode(mAuiFocus);
	}

	/**
	 * Returns null unless CURRENT_WINDOW was received with a positive id. The cast throws
	 * ClassCastException if that id refers to a node that is not a WindowNode.
	 */
	public WindowNode getCurrentWindowNode() {
		if (mHasAuiCurrentWindow && (mAuiCurrentWindow > 0)) {
			return ((WindowNode) getNodesManager().getNode(mAuiCurrentWindow));
		}

		return null;
	}

	/**
	 * Scans the windows returned by getChildren(WindowNode.class) in order and returns the first
	 * one of type NAVIGATOR, or null if none matches.
	 */
	public WindowNode getNavigatorWindowNode() {
		for (WindowNode window : getChildren(WindowNode.class)) {
			if (window.getAuiWindowType() == AbstractNode.WindowType.NAVIGATOR) {
				return window;
			}
		}

		return null;
	}

	/**
	 * The node's own TEXT is the starting point when it was received, otherwise its NAME, which
	 * may be empty. A current window can then override this choice. If the window has neither a
	 * form nor a menu, that starting value is kept.
	 */
	public String getTitle() {
		String title = (mHasAuiText ? mAuiText : mAuiName);

		WindowNode window = getCurrentWindowNode();

		if (window != null) {
			// When a form is present, only the window's text or name is considered; any menu is
			// ignored.
			FormNode form = window.getFirstChild(FormNode.class);

			if (form != null) {
				// hasAuiText checks whether the text was received, not whether it has content. An
				// empty received text is used as is, whereas an empty name is skipped.
				if (window.hasAuiText()) {
					title = window.getAuiText();
				}
				else if (!window.getAuiName().isEmpty()) {
					title = window.getAuiName();
				}
			}
			else {
				// With no form, the last menu decides the order: menu text, then window text, then
				// a non-empty menu name, then a non-empty window name. For example, if no text is
				// set, the menu name is "main" and the window name is "w1", the title is "main".
				MenuNode menu = window.getLastChild(MenuNode.class);

				if (menu != null) {
					if (menu.hasAuiText()) {
						title = menu.getAuiText();
					}
					else if (window.hasAuiText()) {
						title = window.getAuiText();
					}
					else if (!menu.getAuiName().isEmpty()) {
						title = menu.getAuiName();
					}
					else if (!window.getAuiName().isEmpty()) {
						title = window.getAuiName();
					}
				}
			}
		}

		return title;
	}

	/**
	 * Starts from the node's own IMAGE, or null if none was received. Later checks overwrite it,
	 * so the last matching source wins.
	 */
	public String getImage() {
		String image = (mHasAuiImage ? mAuiImage : null);

		WindowNode window = getCurrentWindowNode();

		if (window != null) {
			FormNode form = window.getFirstChild(FormNode.class);

			// A window image replaces the node's image, but the form or menu checks below can
			// replace it again.
			if (window.hasAuiImage()) {
				image = window.getAuiImage();
			}
			// The else branch runs when there is no form or the form has no image. A menu image
			// can therefore override the window image even when a form exists.
			if ((form != null) && form.hasAuiImage()) {
				image = form.getAuiImage();
			}
			else {
				MenuNode menu = window.getLastChild(MenuNode.class);

				if (menu != null) {
					// Menus in DIALOG style never supply the image. For example, a window with
					// image "a" and a dialog-style menu with image "b" yields "a".
					if (menu.hasAuiImage() && (menu.getAuiStyle() != MenuNode.MenuStyle.DIALOG)) {
						image = menu.getAuiImage();
					}
				}
			}
		}

		return image;
	}

	/**
	 * Returns a new list in depth-first pre-order starting at this node, so a container always
	 * comes before any containers nested inside it.
	 */
	public ArrayList<IActionContainerNode> getActionContainerNodes() {
		ArrayList<IActionContainerNode> containerNodes = new ArrayList<IActionContainerNode>();

		fillActionContainerNodes(this, containerNodes);

		return containerNodes;
	}

	/**
	 * A node that matches one of the four types is added, and its children are still visited, so
	 * nested containers are listed as well. The cast relies on each of these four classes
	 * implementing IActionContainerNode.
	 */
	private void fillActionContainerNodes(AbstractNode node, ArrayList<IActionContainerNode> containerNodes) {
		Log.v("private void fillActionContainerNodes(node='", node, "', containerNodes='", containerNodes, "')");
		if ((node instanceof ToolBarNode) ||
		    (node instanceof TableNode)   ||
		    (node instanceof DialogNode)  ||
		    (node instanceof MenuNode)) {
			containerNodes.add((IActionContainerNode) node);
		}

		for (AbstractNode child : node.getChildren()) {
			fillActionContainerNodes(child, containerNodes);
		}
	}

	/**
	 * The superclass handles the batch first. After that, each RUNTIME_STATUS entry in the list
	 * sends the already-stored status to the application. A duplicate entry would therefore notify
	 * twice, and setAttribute must have run before this call for the new value to be sent.
	 */
	@Override
	public void onSetAttributes(List<AttributeType> attributes) {
		Log.v("public void onSetAttributes(attributes='", attributes, "')");
		super.onSetAttributes(attributes);

		for (AttributeType attributeType : attributes) {
			switch (attributeType) {
				case RUNTIME_STATUS :
					getApplication().onRuntimeStatusChanged(mAuiRuntimeStatus);
					break;
				default:
					break;
			}
		}
	}
}
